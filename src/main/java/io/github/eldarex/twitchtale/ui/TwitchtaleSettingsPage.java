/*
 * Builds and handles a settings page where a player picks a donation source from a two-entry
 * dropdown, enters a socket value and saves both. build fills the dropdown and shows a fixed mask
 * instead of any stored socket. Focusing the socket field sends an event that sets socketEditing,
 * keeps the dropdown's value and calls sendUpdate, so the rebuilt page shows an empty field with
 * the same source selected. Save works out the source and socket, writes them through the user
 * data manager, reconnects one stream service when access is allowed, and closes the page. Cancel
 * closes it without saving.
 */
package io.github.eldarex.twitchtale.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.TwitchtaleAccess;
import io.github.eldarex.twitchtale.user.UserData;

import java.util.List;

import javax.annotation.Nonnull;

public final class TwitchtaleSettingsPage extends InteractiveCustomUIPage<TwitchtaleUiData> {

    /**
     * Shown in place of a stored socket, so the stored value itself is never written into the
     * field. Save treats this exact text as "keep the stored socket".
     */
    private static final String SOCKET_MASK = "********************************";
    /**
     * Set only by the first SocketFocus event and never reset on this page instance, so every
     * later rebuild shows an empty socket field instead of the mask.
     */
    private boolean socketEditing = false;
    /** The dropdown's value sent with the first focus of the socket field, kept across its rebuild. */
    private String sourceEditing;

    public TwitchtaleSettingsPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        super(playerRef, lifetime, TwitchtaleUiData.CODEC);
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder cmd,
            @Nonnull UIEventBuilder ev,
            @Nonnull Store<EntityStore> store) {
        // The layout and tab bar are set up before the player checks, so they still appear when
        // the method returns early.
        cmd.append("Pages/Twitchtale/Twitchtale_Settings.ui");
        TabBarHelper.setup(cmd, ev, "settings");

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (playerRef == null || player == null) {
            return;
        }

        try {
            UserData data = TwitchtalePlugin.getUserDataManager().get(playerRef.getUuid());
            // Without user data the dropdown gets no entries or value and no buttons are bound.
            if (data == null) {
                return;
            }

                List<DropdownEntryInfo> entries = List.of(
                    new DropdownEntryInfo(LocalizableString.fromString("Streamlabs"), "streamlabs"),
                    new DropdownEntryInfo(LocalizableString.fromString("StreamElements"), "streamelements")
                );
                cmd.set("#SourceDropdown.Entries", entries);
                // The value captured at focus wins; otherwise the stored source is lowercased, or
                // "streamlabs" is used when it is null or blank. Example: stored "StreamElements"
                // with no focus yet gives "streamelements".
                cmd.set("#SourceDropdown.Value", sourceEditing != null ? sourceEditing
                    : (data.source == null || data.source.isBlank()) ? "streamlabs" : data.source.toLowerCase());

                String storedSocket = data.socket == null ? "" : data.socket;
                // While editing, the field is empty. Otherwise it shows the mask when a socket is
                // stored and stays empty when the stored socket is null or blank.
                if (socketEditing) {
                    cmd.set("#SocketInput.Value", "");
                } else {
                    cmd.set("#SocketInput.Value", storedSocket.isBlank() ? "" : SOCKET_MASK);
                }

                // Focusing the field sends "SocketFocus", which clears the mask so the user types
                // into an empty field. It carries the dropdown's value, which the rebuild keeps.
                ev.addEventBinding(CustomUIEventBindingType.FocusGained, "#SocketInput",
                    EventData.of(TwitchtaleUiData.KEY_BUTTON, "SocketFocus")
                        .append(TwitchtaleUiData.KEY_SOURCE, "#SourceDropdown.Value"), false);
                ev.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton",
                    EventData.of(TwitchtaleUiData.KEY_BUTTON, "Cancel"), false);
                // Sends the field's current text. When the user never focused the field, that text
                // is the mask itself.
                ev.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton",
                    EventData.of(TwitchtaleUiData.KEY_BUTTON, "Save")
                        .append(TwitchtaleUiData.KEY_SOURCE, "#SourceDropdown.Value")
                        .append(TwitchtaleUiData.KEY_SOCKET, "#SocketInput.Value"), false);
        } catch (Exception e) {
            TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Settings UI build failed");
        }
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull TwitchtaleUiData data) {
        // The base handler runs first, before any Twitchtale handling.
        super.handleDataEvent(ref, store, data);

        // When handleTab reports the event as a tab event, nothing below runs.
        if (TabBarHelper.handleTab(ref, store, data.tab, () -> {})) {
            return;
        }

        if (data.button == null) {
            return;
        }

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (playerRef == null || player == null) {
            return;
        }

        if ("SocketFocus".equals(data.button)) {
            // Only the first focus triggers an update. A repeat would rebuild the page with the
            // field set back to empty and lose what was typed.
            if (!socketEditing) {
                socketEditing = true;
                sourceEditing = data.source;
                sendUpdate();
            }
            return;
        }

        if ("Cancel".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if (!"Save".equals(data.button)) {
            return;
        }

        try {
            UserData userData = TwitchtalePlugin.getUserDataManager().get(playerRef.getUuid());
            // Access is checked before anything is written, so a player without access changes
            // nothing.
            if (!TwitchtaleAccess.isAllowed(playerRef.getUuid(), userData)) {
                playerRef.sendMessage(Message.raw("Twitchtale is not enabled for your profile."));
                return;
            }

            String source = resolveSource(data, userData);

            // The mask means the stored socket was left unchanged
            String socketInput = data.socket == null ? "" : data.socket.trim();
            String socket;
            // Blank or absent input clears the socket, the exact mask keeps the stored one (or ""
            // when there is none), and any other text is saved trimmed. Example: "  abc " saves
            // "abc".
            if (socketInput.isEmpty()) {
                socket = "";
            } else if (SOCKET_MASK.equals(socketInput)) {
                socket = userData.socket == null ? "" : userData.socket;
            } else {
                socket = socketInput;
            }
            TwitchtalePlugin.getUserDataManager().updateSettings(
                playerRef.getUuid(),
                source,
                socket
            );

            playerRef.sendMessage(Message.raw("Twitchtale saved."));

            // The data is read again after the update, so the disconnect and connect calls below
            // get the saved source and socket.
            UserData updated = TwitchtalePlugin.getUserDataManager().get(playerRef.getUuid());
            if (TwitchtaleAccess.isAllowed(playerRef.getUuid(), updated)) {
                // Both services are disconnected first so at most one stays connected. Each call
                // catches its own failure (a failed connect is logged) so the others and the page
                // close still run.
                try {
                    TwitchtalePlugin.getStreamlabsManager().disconnect(updated);
                } catch (Exception ignored) {
                }
                try {
                    TwitchtalePlugin.getStreamElementsManager().disconnect(updated);
                } catch (Exception ignored) {
                }
                // The source is already lowercased, so only "streamelements" or "streamlabs"
                // connects a service. Any other value leaves both disconnected.
                if ("streamelements".equals(source)) {
                    try {
                        TwitchtalePlugin.getStreamElementsManager().connect(updated);
                    } catch (Exception e) {
                        TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] StreamElements connect failed after saving settings");
                    }
                } else {
                    if ("streamlabs".equals(source)) {
                        try {
                            TwitchtalePlugin.getStreamlabsManager().connect(updated);
                        } catch (Exception e) {
                            TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Streamlabs connect failed after saving settings");
                        }
                    }
                }
            }

            // The page closes only when no exception escapes. On failure the catch below logs it,
            // tells the player and leaves the page open.
            player.getPageManager().setPage(ref, store, Page.None);
        } catch (Exception e) {
            TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Failed saving settings");
            playerRef.sendMessage(Message.raw("Failed to save settings (see server logs)."));
        }
    }

    /**
     * Uses the trimmed, lowercased dropdown value when it is not blank, else the stored source
     * handled the same way, else "streamlabs". Example: " StreamLabs " gives "streamlabs". A blank
     * stored source gives "", which connects neither service.
     */
    private static String resolveSource(TwitchtaleUiData data, UserData userData) {
        return (data.source == null || data.source.isBlank())
                ? (userData.source == null ? "streamlabs" : userData.source.trim().toLowerCase())
                : data.source.trim().toLowerCase();
    }
}
