/*
 * Registers /twitchtale, which opens the Twitchtale events page for a player. The sender checks
 * run on the calling thread. The entity lookup, access check, draft reset and page open are then
 * handed to the player's world as the executor of runAsync. Each failure ends the command with a
 * chat message, and a console sender gets no reply.
 */
package io.github.eldarex.twitchtale.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.commands.player.inventory.InventorySeeCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.ui.TwitchtaleEventsPage;
import io.github.eldarex.twitchtale.user.TwitchtaleAccess;
import io.github.eldarex.twitchtale.user.UserData;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class TwitchtaleCommand extends AbstractAsyncCommand {

    public TwitchtaleCommand() {
        super("twitchtale", "Open Twitchtale UI");
        // No server permission is required; access is decided later per player by
        // TwitchtaleAccess.
        requireNoPermission();
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext ctx) {
        // A non-player sender gets an already-completed future and no message.
        if (!ctx.isPlayer()) return CompletableFuture.completedFuture(null);

        final PlayerRef playerRef = ctx.senderAs(PlayerRef.class);
        final UUID worldUuid = playerRef.getWorldUuid();
        // A player with no world is answered at once, and nothing is scheduled.
        if (worldUuid == null) {
            ctx.sendMessage(InventorySeeCommand.MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD);
            return CompletableFuture.completedFuture(null);
        }

        final World world = Universe.get().getWorld(worldUuid);
        if (world == null) {
            ctx.sendMessage(InventorySeeCommand.MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD);
            return CompletableFuture.completedFuture(null);
        }

        // The world is passed as the Executor, so the body runs on that world's thread, where the
        // entity store is read. The returned future completes when the body finishes.
        return CompletableFuture.runAsync(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            // The player may have left between scheduling and running, so the reference is checked
            // again on the world thread.
            if (ref == null || !ref.isValid()) {
                ctx.sendMessage(InventorySeeCommand.MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD);
                return;
            }

            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                ctx.sendMessage(InventorySeeCommand.MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD);
                return;
            }

            try {
                // If setup aborted, the manager is null, and the exception is caught below and
                // reported as a failed open.
                UserData userData = TwitchtalePlugin.getUserDataManager().get(playerRef.getUuid());

                if (!TwitchtaleAccess.isAllowed(playerRef.getUuid(), userData)) {
                    playerRef.sendMessage(Message.raw("Twitchtale is not enabled for your profile."));
                    return;
                }

                // Any stored drafts for this player are cleared before the new page is constructed
                // and opened.
                TwitchtaleEventsPage.clearAllDrafts(playerRef.getUuid());
                player.getPageManager().openCustomPage(ref, store, new TwitchtaleEventsPage(playerRef, CustomPageLifetime.CanDismiss));
            } catch (Exception e) {
                // The player sees a generic message, and the exception with its stack trace goes
                // to the plugin log.
                playerRef.sendMessage(Message.raw("Failed to open Twitchtale UI (see server logs)."));
                TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] /twitchtale failed");
            }
        }, world);
    }
}
