/*
 * Decides whether a player may use the integration. A player whose UserData is enabled always
 * passes. Otherwise, access is granted only in a singleplayer world, either to the owner or to a
 * player named as subject by the server identity token. isAllowed checks these conditions in that
 * order and logs only the final denial, while matchesSingleplayerIdentity reads the claims from
 * the token's middle segment.
 */
package io.github.eldarex.twitchtale.user;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.auth.ServerAuthManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class TwitchtaleAccess {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private TwitchtaleAccess() {
    }

    public static boolean isAllowed(UUID playerUuid, UserData data) {
        if (data == null || playerUuid == null) {
            return false;
        }

        if (data.enabled) {
            return true;
        }

        ServerAuthManager auth = ServerAuthManager.getInstance();
        // A missing auth manager, or any server that is not singleplayer, denies a disabled user
        // without logging.
        if (auth == null || !auth.isSingleplayer()) {
            return false;
        }

        if (auth.isOwner(playerUuid)) {
            return true;
        }

        if (matchesSingleplayerIdentity(auth.getIdentityToken(), playerUuid)) {
            return true;
        }

        LOGGER.atInfo().log("[Twitchtale][Access] Automatic local-world access denied: player=" + playerUuid
                + ", isSingleplayer=true, isOwner=false, identityMatch=false");
        return false;
    }

    private static boolean matchesSingleplayerIdentity(String token, UUID playerUuid) {
        if (token == null || token.isBlank()) {
            return false;
        }

        try {
            // The token must have exactly three dot-separated segments. The middle one is
            // base64url-decoded as UTF-8 JSON and must carry iss, sub and scope, with iss and
            // scope equal to fixed values.
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return false;
            }

            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(json).getAsJsonObject();
            if (!claims.has("iss") || !claims.has("sub") || !claims.has("scope")) {
                return false;
            }

            if (!"https://sessions.hytale.com".equals(claims.get("iss").getAsString())) {
                return false;
            }

            if (!"hytale:server".equals(claims.get("scope").getAsString())) {
                return false;
            }

            // The sub claim is compared case-insensitively against the UUID's canonical string
            // form.
            return playerUuid.toString().equalsIgnoreCase(claims.get("sub").getAsString());
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
