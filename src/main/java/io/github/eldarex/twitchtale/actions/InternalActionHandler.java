package io.github.eldarex.twitchtale.actions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.gameplay.inventory.TwitchtaleInventory;
import io.github.eldarex.twitchtale.gameplay.morph.TwitchtaleMorph;
import io.github.eldarex.twitchtale.gameplay.npc.TwitchtaleNpcSpawner;
import io.github.eldarex.twitchtale.gameplay.teleport.TwitchtaleTeleport;
import io.github.eldarex.twitchtale.user.UserData;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the plugin's own {@code tt <action> ...} steps (inventory, morph, NPC, teleport) on the
 * streamer, instead of handing them to the command manager. The syntax is listed in README.md.
 */
public final class InternalActionHandler {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private InternalActionHandler() {}

    /**
     * Runs an expanded step if its first word is {@code tt} (any case).
     *
     * @return false if the line is not an internal action; true otherwise, even when it failed
     *     (a line that does not parse, or a call that returns false, is only logged)
     */
    public static boolean handle(
        @Nonnull UserData userData,
        @Nonnull String displayName,
        @Nonnull String line,
        @Nullable BiConsumer<UUID, Ref<EntityStore>> onNpcSpawn
    ) {
        String[] a = line.trim().split("\\s+");
        if (!a[0].equalsIgnoreCase("tt")) return false;

        try {
            if (!run(userData.uuid, displayName, a, onNpcSpawn)) {
                LOGGER.atWarning().log("Internal action failed for " + displayName + ": " + line);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.atWarning().log("Invalid internal action for " + displayName + ": " + line);
        } catch (RuntimeException e) {
            LOGGER.atSevere().withCause(e).log("Internal action failed for " + displayName + ": " + line);
        }
        return true;
    }

    /** a[0] is "tt", a[1] the action, a[2..] its arguments. Throws IllegalArgumentException on bad syntax. */
    private static boolean run(UUID uuid, String username, String[] a, BiConsumer<UUID, Ref<EntityStore>> onNpcSpawn) {
        String action = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
        return switch (action) {
            case "give" -> args(a, 1, 2) && TwitchtaleInventory.giveByUsername(username, a[2], intArg(a, 3, 1));
            case "spawnitem" -> args(a, 1, 2) && TwitchtaleInventory.spawnByUsername(username, a[2], intArg(a, 3, 1));
            case "drop" -> args(a, 1, 2) && (a[2].matches("\\d+")
                ? TwitchtaleInventory.dropByUsername(username, Integer.parseInt(a[2]), intArg(a, 3, 0))
                : TwitchtaleInventory.dropByUsername(username, a[2], intArg(a, 3, 0)));
            case "drophand" -> args(a, 0, 1) && TwitchtaleInventory.dropHoldingByUsername(username, intArg(a, 2, 0));
            case "swapslots" -> args(a, 2, 2)
                && TwitchtaleInventory.swapByUsername(username, Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            case "shuffle" -> args(a, 0, 0) && TwitchtaleInventory.shuffleByUsername(username);
            case "clear" -> args(a, 0, 0) && TwitchtaleInventory.clearByUsername(username);
            case "morph" -> args(a, 2, 2) && TwitchtaleMorph.morphPlayer(uuid, a[2], parsed(TwitchtaleMorph.parseDurationMs(a[3])));
            case "npc" -> {
                args(a, 1, Integer.MAX_VALUE);
                long despawnTicks = a.length > 4 ? parsed(TwitchtaleNpcSpawner.parseDespawnToTicks(a[4])) : 0L;
                double radius = a.length > 5 ? Double.parseDouble(a[5]) : 0.0;
                String name = a.length > 6 ? String.join(" ", Arrays.copyOfRange(a, 6, a.length)) : null;
                // spawnOnPlayer returns nothing; it skips an offline streamer or unknown role silently.
                TwitchtaleNpcSpawner.spawnOnPlayer(uuid, a[2], intArg(a, 3, 1), name, radius, onNpcSpawn, despawnTicks);
                yield true;
            }
            case "tp" -> {
                args(a, 3, 5);
                Double toward = null;
                Double away = null;
                if (a.length == 7) {
                    switch (a[5].toLowerCase(Locale.ROOT)) {
                        case "toward" -> toward = Double.parseDouble(a[6]);
                        case "away" -> away = Double.parseDouble(a[6]);
                        default -> throw new IllegalArgumentException();
                    }
                } else if (a.length == 6) {
                    throw new IllegalArgumentException();
                }
                yield TwitchtaleTeleport.safeTeleportCommand(uuid, a[2], a[3], a[4], toward, away);
            }
            case "randomtp" -> args(a, 1, 1) && TwitchtaleTeleport.randomDirectionTeleport(uuid, Double.parseDouble(a[2]));
            case "swapplaces" -> args(a, 0, 0)
                && TwitchtaleTeleport.swapPlacesCommand(uuid, TwitchtaleTeleport.pickRandomOnlinePlayerUuid(uuid));
            case "swaprandom" -> {
                args(a, 0, 0);
                UUID[] pair = TwitchtaleTeleport.pickTwoDistinctRandomOnlinePlayerUuids(null, null);
                yield pair != null && TwitchtaleTeleport.swapPlacesCommand(pair[0], pair[1]);
            }
            default -> throw new IllegalArgumentException();
        };
    }

    /** Checks that the action has min..max arguments; always true so it can lead an && chain. */
    private static boolean args(String[] a, int min, int max) {
        int n = a.length - 2;
        if (n < min || n > max) throw new IllegalArgumentException();
        return true;
    }

    /** The integer argument at index i, or def when the line is shorter. */
    private static int intArg(String[] a, int i, int def) {
        return a.length > i ? Integer.parseInt(a[i]) : def;
    }

    /** Rejects the -1 that parseDurationMs and parseDespawnToTicks return for bad input. */
    private static long parsed(long v) {
        if (v < 0L) throw new IllegalArgumentException();
        return v;
    }
}
