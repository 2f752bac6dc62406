/*
 * Builds the plugin's shared services on startup and tears them down on shutdown. setup creates a
 * "Twitchtale" directory, then the user data manager, the Streamlabs and StreamElements managers
 * and the goal HUD service, in that order. Any failure logs and returns at once, so later services
 * stay null and the player listeners and /twitchtale are never registered. Other classes reach the
 * services through the static getters. shutdown stops each service in its own try block, so one
 * failing step does not block the rest.
 */
package io.github.eldarex.twitchtale;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import io.github.eldarex.twitchtale.command.TwitchtaleCommand;
import io.github.eldarex.twitchtale.gameplay.morph.TwitchtaleMorph;
import io.github.eldarex.twitchtale.hud.GoalHudService;
import io.github.eldarex.twitchtale.lifecycle.PlayerEvents;
import io.github.eldarex.twitchtale.streamelements.StreamElementsManager;
import io.github.eldarex.twitchtale.streamlabs.StreamlabsManager;
import io.github.eldarex.twitchtale.user.UserDataManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

public final class TwitchtalePlugin extends JavaPlugin {

    /**
     * Public so other classes can log through it; TwitchtaleCommand writes its failures here.
     */
    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Set once by setup and read through the static getters. A field stays null if setup returned
     * before reaching it.
     */
    private static UserDataManager userDataManager;
    private static StreamlabsManager streamlabsManager;
    private static StreamElementsManager streamElementsManager;
    private static GoalHudService goalHudService;

    public TwitchtalePlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Resolved against the parent of this plugin's data directory, so the folder sits beside
        // it rather than inside it.
        Path baseDir = getDataDirectory().getParent().resolve("Twitchtale");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            LOGGER.atSevere().withCause(e).log("Failed to create Twitchtale base directory: " + baseDir);
            // Returning here leaves every manager null and registers neither the listeners nor the
            // command.
            return;
        }

        try {
            // Only this manager is given the base directory; the others take no arguments.
            userDataManager = new UserDataManager(baseDir);
        } catch (Exception e) {
            LOGGER.atSevere().withCause(e).log("Failed to initialize UserDataManager. Plugin disabled.");
            return;
        }

        try {
            streamlabsManager = new StreamlabsManager();
        } catch (Exception e) {
            LOGGER.atSevere().withCause(e).log("Failed to initialize StreamlabsManager. Plugin disabled.");
            return;
        }

        try {
            streamElementsManager = new StreamElementsManager();
        } catch (Exception e) {
            LOGGER.atSevere().withCause(e).log("Failed to initialize StreamElementsManager. Plugin disabled.");
            return;
        }

        try {
            goalHudService = new GoalHudService();
        } catch (Exception e) {
            LOGGER.atSevere().withCause(e).log("Failed to initialize GoalHudService. Plugin disabled.");
            return;
        }

        // Player lifecycle
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, PlayerEvents::onPlayerReady);
        // Reached only when all four services were built, so /twitchtale's call to
        // getUserDataManager() finds an instance.
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, PlayerEvents::onPlayerDisconnect);

        // Command
        getCommandRegistry().registerCommand(new TwitchtaleCommand());

        LOGGER.atInfo().log("Twitchtale initialized at " + baseDir + " (no startup reconnect; per-player only)");
    }

    @Override
    protected void shutdown() {
        try {
            // The null checks cover a setup that returned early. Network managers are disconnected
            // first and user data is closed last.
            if (streamlabsManager != null) streamlabsManager.disconnectAll();
        } catch (Exception ignored) {
        }
        try {
            if (streamElementsManager != null) streamElementsManager.disconnectAll();
        } catch (Exception ignored) {
        }
        // Revert any morphed players to avoid leaving permanent model changes.
        try {
            // Not null-checked because the morph state is static in TwitchtaleMorph and exists
            // whether or not setup finished.
            TwitchtaleMorph.shutdown();
        } catch (Exception ignored) {
        }
        // Shut down the HUD service
        try {
            if (goalHudService != null) goalHudService.shutdown();
        } catch (Exception ignored) {
        }
        try {
            if (userDataManager != null) userDataManager.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * These getters return null before setup runs or when setup aborted, so callers outside this
     * class must handle that.
     */
    public static UserDataManager getUserDataManager() {
        return userDataManager;
    }

    public static StreamlabsManager getStreamlabsManager() {
        return streamlabsManager;
    }

    public static StreamElementsManager getStreamElementsManager() {
        return streamElementsManager;
    }

    public static GoalHudService getGoalHudService() {
        return goalHudService;
    }
}
