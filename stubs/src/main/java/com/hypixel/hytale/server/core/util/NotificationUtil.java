// Stand-in of the Hytale server API (not the real server): toast notifications.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

/**
 * A toast is printed on the player's line:
 * {@code [Alice] toast Success: primary | secondary} or {@code [Alice] toast primary | secondary (icon Id)}.
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /** The two middle arguments (unused by the plugin, always null) are not shown. */
    public static void sendNotification(PacketHandler handler, Message primary, Message secondary,
                                        Object unused4, Object unused5, NotificationStyle style) {
        handler.getPlayerRef().print("toast " + style + ": " + text(primary, secondary));
    }

    public static void sendNotification(PacketHandler handler, Message primary, Message secondary, ItemWithAllMetadata icon) {
        handler.getPlayerRef().print("toast " + text(primary, secondary) + " (icon " + icon.itemId + ")");
    }

    private static String text(Message primary, Message secondary) {
        return primary.getText() + (secondary == null ? "" : " | " + secondary.getText());
    }
}
