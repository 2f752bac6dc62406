package io.github.eldarex.twitchtale.actions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.text.PlaceholderEngine;
import io.github.eldarex.twitchtale.user.UserData;

import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes a server command, after placeholder expansion.
 * <p>
 * Commands are run as the console through {@link HytaleServer#getCommandManager()};
 * failures are only logged.
 */
public final class CommandExecutor {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private CommandExecutor() {}

    /**
     * Expand placeholders in a command template and execute it, unless it is an internal action.
     */
    public static void execute(
        @Nonnull UserData userData,
        @Nonnull String displayName,
        @Nullable String command,
        @Nullable BiConsumer<java.util.UUID, Ref<EntityStore>> onNpcSpawn
    ) {
        // A null or blank template is a no-op.
        if (command == null || command.isBlank()) return;

        // The template is trimmed before expansion. If expansion yields only whitespace, nothing
        // runs.
        String expanded = PlaceholderEngine.expand(command.trim());
        if (expanded.isBlank()) return;

        // Internal actions are not Hytale commands. Intercept them so they
        // are not sent to the command manager.
        if (InternalActionHandler.handle(userData, displayName, expanded, onNpcSpawn)) {
            return;
        }

        // The log shows a leading slash, but the string handed to the command manager has none.
        LOGGER.atInfo().log("Executing Streamlabs command for " + displayName + ": /" + expanded);

        try {
            // The command runs with console authority, not with the streamer's player permissions.
            HytaleServer.get().getCommandManager()
                .handleCommand(ConsoleSender.INSTANCE, expanded)
                .whenComplete((v, throwable) -> {
                    // Failures that surface through the returned future are handled here. The
                    // catch below covers exceptions thrown before a future exists. Neither is
                    // rethrown, so the caller never learns that the command failed.
                    if (throwable != null) {
                        LOGGER.atSevere().log("Failed to execute command for " + displayName + ": " + throwable.getMessage());
                    }
                });
        } catch (Exception e) {
            LOGGER.atSevere().log("Failed to execute command for " + displayName + ": " + e.getMessage());
        }
    }
}
