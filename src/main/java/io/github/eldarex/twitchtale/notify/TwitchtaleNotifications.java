/*
 * Sends on-screen notifications to an online player found by UUID. toPlayer sends plain text in
 * the given style. toPlayerWithItemIcon adds an item icon and colors the text from the style, and
 * falls back to toPlayer when the icon id is blank, the item cannot be built or the icon send
 * throws. A null UUID, blank primary text or a player who is not online drops the notification
 * silently.
 */
package io.github.eldarex.twitchtale.notify;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.UUID;

public final class TwitchtaleNotifications {
	private TwitchtaleNotifications() {
	}

	public static void toPlayer(
			UUID playerUuid,
			String primaryText,
			String secondaryText,
			NotificationStyle style
	) {
		if (playerUuid == null || primaryText == null || primaryText.isBlank()) return;

		PlayerRef playerRef =
				Universe.get().getPlayer(playerUuid);
		if (playerRef == null) return;

		// Blank secondary text is passed as null rather than as an empty message.
		NotificationUtil.sendNotification(
				playerRef.getPacketHandler(),
				Message.raw(primaryText),
				(secondaryText == null || secondaryText.isBlank() ? null : Message.raw(secondaryText)),
				null,
				null,
				style
		);
	}

	public static void toPlayerWithItemIcon(
			UUID playerUuid,
			String primaryText,
			String secondaryText,
			NotificationStyle style,
			String iconItemId
	) {
		if (playerUuid == null || primaryText == null || primaryText.isBlank()) return;
		if (iconItemId == null || iconItemId.isBlank()) {
			toPlayer(playerUuid, primaryText, secondaryText, style);
			return;
		}

		PlayerRef playerRef =
				Universe.get().getPlayer(playerUuid);
		if (playerRef == null) return;

		ItemWithAllMetadata iconPacket;
		try {
			// Builds a one-item stack only to get its packet form, and an unknown id lands in the
			// catch below.
			iconPacket = new ItemStack(iconItemId, 1).toPacket();
		} catch (Exception ignored) {
			// Fall back to text-only notification if item resolution fails.
			toPlayer(playerUuid, primaryText, secondaryText, style);
			return;
		}

		Message primary =
				Message.raw(primaryText);
		Message secondary =
				(secondaryText == null || secondaryText.isBlank() ? null : Message.raw(secondaryText));

		// Best-effort coloring; keep uncolored text if it fails.
		try {
			// Index 0 colors the primary line and index 1 the secondary line, so Warning gives
			// #FFD700 and #B8860B. Catching Throwable means a coloring failure never blocks
			// sending.
			String[] colors = styleColors(style);
			primary = primary.color(colors[0]);
			if (secondary != null) secondary = secondary.color(colors[1]);
		} catch (Throwable ignored) {
		}

		try {
			// This overload takes no style argument, so the style reaches the player only through
			// the colors set above.
			NotificationUtil.sendNotification(playerRef.getPacketHandler(), primary, secondary, iconPacket);
		} catch (Exception ignored) {
			toPlayer(playerUuid, primaryText, secondaryText, style);
		}
	}

	private static String[] styleColors(NotificationStyle style) {
		// A null style and any style not listed below both get white and silver.
		if (style == null) return new String[]{"#FFFFFF", "#C0C0C0"};

		return switch (style) {
			case Success -> new String[]{"#00FF00", "#228B22"};
			case Warning -> new String[]{"#FFD700", "#B8860B"};
			case Danger -> new String[]{"#FF3333", "#B22222"};
			default -> new String[]{"#FFFFFF", "#C0C0C0"};
		};
	}
}
