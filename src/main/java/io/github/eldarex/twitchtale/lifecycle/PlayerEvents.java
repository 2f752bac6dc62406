/*
 * Opens or closes a player's stream-alert socket connection when the player becomes ready or
 * disconnects. On ready, it reads the PlayerRef component, creates or updates userdata, loads it
 * with validation and checks access. It then connects through the StreamElements or Streamlabs
 * manager, chosen by the normalized source field, but only when a socket token is set. On
 * disconnect it clears the goal HUD, repeats the access, source and token checks against the
 * stored userdata, and disconnects through the matching manager. Each handler catches and logs
 * exceptions instead of throwing them.
 */
package io.github.eldarex.twitchtale.lifecycle;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.TwitchtaleAccess;
import io.github.eldarex.twitchtale.user.UserData;
import io.github.eldarex.twitchtale.user.UserDataValidator;

import java.util.UUID;

public final class PlayerEvents {
	private static final HytaleLogger LOGGER =
			HytaleLogger.forEnclosingClass();

	public static void onPlayerReady(PlayerReadyEvent event) {
		try {
			Ref<EntityStore> ref =
					event.getPlayerRef();
			Store<EntityStore> store =
					ref.getStore();
			PlayerRef playerRef =
					store.getComponent(ref, PlayerRef.getComponentType());
			// The component lookup can return null, and without this guard the getUsername call
			// below would throw.
			if (playerRef == null) {
				LOGGER
						.atWarning()
						.log("[Twitchtale] PlayerRef component missing during PlayerReadyEvent");
				return;
			}
			String displayName =
					playerRef.getUsername();
			UUID uuid =
					playerRef.getUuid();
			LOGGER
					.atInfo()
					.log("[Twitchtale] PlayerReadyEvent fired for " + displayName + " (" + uuid + ")");

			// Ensure userdata exists for this joining player
			TwitchtalePlugin
					.getUserDataManager()
					.createOrUpdate(uuid, displayName);

			// Autostart the alert socket connection if configured and authorized.
			// If the profile isn't eligible, silently do nothing.
			UserDataValidator.Result vr =
					TwitchtalePlugin
							.getUserDataManager()
							.loadValidated(uuid);
			// Null data means loading failed outright, so the errors are logged and no connection
			// is attempted.
			if (vr.data() == null) {
				LOGGER
						.atSevere()
						.log("[Twitchtale][Config] Failed to load userdata for " + displayName + " (" + uuid + ")");
				for (String err : vr.errors())
					LOGGER.atSevere().log("[Twitchtale][Config]  - " + err);
				return;
			}

			// Warnings and errors that still come with usable data are only logged, and the
			// connection attempt goes ahead.
			if (vr.hasProblems()) {
				for (String w : vr.warnings()) LOGGER.atWarning().log("[Twitchtale][Config] " + uuid + ": " + w);
				for (String err : vr.errors()) LOGGER.atSevere().log("[Twitchtale][Config] " + uuid + ": " + err);
			}

			UserData userData =
					vr.data();
			if (!TwitchtaleAccess.isAllowed(uuid, userData)) return;

			// Normalizes the source name, for example " StreamElements " becomes "streamelements"
			// and null becomes "streamlabs". Any value other than "streamelements", such as "foo",
			// takes the Streamlabs branch below.
			String src =
					(userData.source == null
							? "streamlabs"
							: userData.source)
							.trim()
							.toLowerCase();

			// A missing token is reported as a warning here, unlike onPlayerDisconnect, which
			// returns silently in the same case.
			if (userData.socket == null || userData.socket.isBlank()) {
				LOGGER
						.atWarning()
						.log(
								"[Twitchtale][Config] " + uuid + ": profile authorized and source=" + src + ", but socket/token is missing/blank. Not connecting.");
				return;
			}

			if ("streamelements".equals(src))
				TwitchtalePlugin
						.getStreamElementsManager()
						.connect(userData);
			else TwitchtalePlugin
					.getStreamlabsManager()
					.connect(userData);
		} catch (Exception e) {
			LOGGER
					.atSevere()
					.withCause(e)
					.log("[Twitchtale] onPlayerReady failed");

		}
	}

	public static void onPlayerDisconnect(PlayerDisconnectEvent event) {
		try {
			PlayerRef ref =
					event.getPlayerRef();
			UUID uuid =
					ref.getUuid();

			// Clear any active goal HUD instance for this player.
			try {
				// This call has its own catch so that a HUD failure cannot stop the socket
				// disconnect that follows.
				TwitchtalePlugin
						.getGoalHudService()
						.clear(uuid);
			} catch (Exception ignored) {
			}

			// Only disconnect if userdata is loaded for this player
			UserData userData =
					TwitchtalePlugin
							.getUserDataManager()
							.get(uuid);

			// A null lookup leaves no profile to disconnect with.
			if (userData == null) return;
			if (!TwitchtaleAccess.isAllowed(uuid, userData)) return;

			// Uses the same normalization as onPlayerReady, so a given source value picks the same
			// manager for disconnect as it did for connect.
			String src =
					(userData.source == null
							? "streamlabs"
							: userData.source).trim().toLowerCase();
			if (userData.socket == null || userData.socket.isBlank()) return;

			if ("streamelements".equals(src)) TwitchtalePlugin
					.getStreamElementsManager()
					.disconnect(userData);
			else TwitchtalePlugin
					.getStreamlabsManager()
					.disconnect(userData);
		} catch (Exception e) {
			LOGGER
					.atSevere()
					.withCause(e)
					.log("Failed to handle player disconnect for Twitchtale alert connection");
		}
	}
}
