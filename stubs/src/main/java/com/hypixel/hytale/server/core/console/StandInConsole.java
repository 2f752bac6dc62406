// Stand-in of the Hytale server (not the real server): the host's console, which loads one plugin.
package com.hypixel.hytale.server.core.console;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.auth.ServerAuthManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.StandInGameplay;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code java -jar twitchtale-stubs-host.jar [--root DIR] [--singleplayer NAME] <plugin jar>} loads the
 * class named by the jar's manifest.json {@code Main}, runs its setup() and then one console line
 * at a time from standard input until {@code stop} or the end of input. In-process (tests):
 * {@code new StandInConsole(root, loader, owner)}, {@link #start()}, {@link #run(String)}, {@link #stop()}.
 */
public final class StandInConsole {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\S+): /(.*)");
    /** Players stand on the flat ground, whose top solid block is at y = 64. */
    private static final Vector3d SPAWN = new Vector3d(0.5, 65.0, 0.5);
    private static final long WAIT_SECONDS = 10;

    private final Path root;
    private final ClassLoader loader;
    private final String singleplayerOwner;
    private JavaPlugin plugin;

    /**
     * @param root              the server folder; the plugin's data directory is {@code <root>/mods/<Group>_<Name>}
     * @param loader            where manifest.json and the plugin classes are found
     * @param singleplayerOwner the owner of a singleplayer world, or null for a dedicated server
     */
    public StandInConsole(Path root, ClassLoader loader, String singleplayerOwner) {
        this.root = root.toAbsolutePath();
        this.loader = loader;
        this.singleplayerOwner = singleplayerOwner;
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of(".");
        String owner = null;
        Path jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--root" -> root = Path.of(args[++i]);
                case "--singleplayer" -> owner = args[++i];
                default -> jar = Path.of(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("Usage: [--root DIR] [--singleplayer NAME] <plugin jar>");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInConsole.class.getClassLoader());
        StandInConsole console = new StandInConsole(root, loader, owner);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean running = true;
        while (running && (line = in.readLine()) != null) running = console.run(line);
        if (running) console.stop();
        System.exit(0);
    }

    /** The UUID of a player, derived from the name so that data persists across runs. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts a fresh server (commands, universe, auth), then constructs the plugin and runs its setup(). */
    public void start() throws IOException, ReflectiveOperationException {
        HytaleServer.reset();
        Universe.reset();
        ServerAuthManager.getInstance().setSingleplayerOwner(singleplayerOwner == null ? null : uuidOf(singleplayerOwner));
        JsonObject manifest;
        URL url = loader instanceof URLClassLoader jar ? jar.findResource("manifest.json") : loader.getResource("manifest.json");
        if (url == null) throw new IOException("manifest.json not found");
        try (InputStream stream = url.openStream()) {
            manifest = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString();
        Path dataDirectory = Files.createDirectories(root.resolve("mods").resolve(id));
        Class<?> main = Class.forName(manifest.get("Main").getAsString(), true, loader);
        plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        LOGGER.atInfo().log("Loading " + id + " " + manifest.get("Version").getAsString()
                + (singleplayerOwner == null ? " on a dedicated server" : " in " + singleplayerOwner + "'s singleplayer world"));
        plugin.runSetup();
    }

    /** Runs the plugin's shutdown() and stops the world threads. */
    public void stop() {
        plugin.runShutdown();
        Universe.get().shutdown();
        LOGGER.atInfo().log("Stopped");
    }

    /**
     * Runs one console line and waits for the world thread to finish what it started.
     * Returns false after {@code stop}.
     */
    public boolean run(String line) {
        line = line.strip();
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        Matcher playerCommand = PLAYER_COMMAND.matcher(line);
        try {
            if (line.isEmpty()) return true;
            if (line.equals("stop")) {
                stop();
                return false;
            }
            if (line.startsWith("/")) {
                command(ConsoleSender.INSTANCE, line.substring(1));
            } else if (playerCommand.matches()) {
                PlayerRef player = online(playerCommand.group(1));
                if (player != null) command(player, playerCommand.group(2));
            } else {
                switch (words[0]) {
                    case "join" -> join(arg);
                    case "leave" -> leave(arg);
                    case "player" -> showPlayer(arg);
                    case "entities" -> onWorldThread(this::showEntities);
                    case "click", "type", "fill", "focus", "page", "hud" -> {
                        if (!StandInUiConsole.run(line)) reply("Not handled: " + line);
                    }
                    default -> reply("Unknown line. Use join/leave/player <name>, <name>: /<command>, /<command>, "
                            + "entities, click/type/fill/focus/page/hud ..., stop");
                }
            }
            onWorldThread(() -> { });
        } catch (RuntimeException e) {
            LOGGER.atSevere().withCause(e).log("Console line failed: " + line);
        }
        return true;
    }

    private void command(CommandSender sender, String commandLine) {
        try {
            HytaleServer.get().getCommandManager().handleCommand(sender, commandLine).get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            sender.sendMessage(Message.raw("Command failed: " + e.getCause().getMessage()));
        } catch (InterruptedException | TimeoutException e) {
            reply("Command still running: " + commandLine);
        }
    }

    /** Adds the player to the universe and its entity to the default world, then fires PlayerReadyEvent. */
    private void join(String name) {
        if (name.isEmpty() || Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE) != null) {
            reply("Cannot join: '" + name + "' is empty or already online");
            return;
        }
        PlayerRef playerRef = new PlayerRef(uuidOf(name), name);
        Universe.get().addPlayer(playerRef);
        World world = Universe.get().getDefaultWorld();
        onWorldThread(() -> {
            Store<EntityStore> store = world.getEntityStore();
            Ref<EntityStore> ref = store.addEntity();
            Rotation3f rotation = new Rotation3f(0f, 0f, 0f);
            store.addComponent(ref, PlayerRef.getComponentType(), playerRef);
            store.addComponent(ref, Player.getComponentType(), new Player(playerRef));
            store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(SPAWN), rotation));
            store.addComponent(ref, HeadRotation.getComponentType(), new HeadRotation(new Rotation3f(rotation)));
            store.addComponent(ref, EntityTrackerSystems.EntityViewer.getComponentType(), new EntityTrackerSystems.EntityViewer(6 * 32));
            StandInGameplay.addPlayerComponents(store, ref);
            playerRef.setTransform(SPAWN, rotation);
            playerRef.setWorld(world.getWorldUuid(), ref);
            LOGGER.atInfo().log(name + " (" + playerRef.getUuid() + ") joined world " + world.getName());
            plugin.getEventRegistry().dispatch(new PlayerReadyEvent(ref));
        });
    }

    /** Fires PlayerDisconnectEvent, then removes the player's entity and the player. */
    private void leave(String name) {
        PlayerRef playerRef = online(name);
        if (playerRef == null) return;
        plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(playerRef));
        onWorldThread(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
            playerRef.setWorld(null, null);
        });
        Universe.get().removePlayer(playerRef.getUuid());
        LOGGER.atInfo().log(playerRef.getUsername() + " left");
    }

    /** Prints the player's world and each component of its entity. */
    private void showPlayer(String name) {
        PlayerRef playerRef = online(name);
        if (playerRef == null) return;
        onWorldThread(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            World world = Universe.get().getWorld(playerRef.getWorldUuid());
            reply(playerRef.getUsername() + " " + playerRef.getUuid() + " in " + (world == null ? "no world" : world.getName()));
            if (ref != null && ref.isValid()) {
                for (Object component : ref.getStore().getComponents(ref)) reply("  " + component);
            }
        });
    }

    /** Prints every entity that is not a player, with its components. */
    private void showEntities() {
        Store<EntityStore> store = Universe.get().getDefaultWorld().getEntityStore();
        int count = 0;
        for (Ref<EntityStore> ref : store.getEntityRefs()) {
            if (store.getComponent(ref, PlayerRef.getComponentType()) != null) continue;
            count++;
            reply(ref.toString());
            for (Object component : store.getComponents(ref)) reply("  " + component);
        }
        reply(count + " entities besides players");
    }

    private PlayerRef online(String name) {
        PlayerRef player = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (player == null) reply(name + " is not online");
        return player;
    }

    /** Runs a task on the default world's thread and waits for it (and for what was queued before it). */
    private static void onWorldThread(Runnable task) {
        try {
            CompletableFuture.runAsync(task, Universe.get().getDefaultWorld()).get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            LOGGER.atSevere().withCause(e.getCause()).log("World task failed");
        } catch (InterruptedException | TimeoutException e) {
            LOGGER.atWarning().log("World thread busy for " + WAIT_SECONDS + " s");
        }
    }

    private static void reply(String text) {
        ConsoleSender.INSTANCE.sendMessage(Message.raw(text));
    }
}
