// Stand-in of the Hytale server API (not the real server): server identity and world ownership.
package com.hypixel.hytale.server.core.auth;

import java.util.UUID;

/** A dedicated server unless the console names a singleplayer owner; there is no sign-in service. */
public final class ServerAuthManager {

    private static final ServerAuthManager INSTANCE = new ServerAuthManager();

    private volatile UUID owner;

    public static ServerAuthManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in: null makes a dedicated server, a UUID a singleplayer world owned by that player. */
    public void setSingleplayerOwner(UUID owner) {
        this.owner = owner;
    }

    public boolean isSingleplayer() {
        return owner != null;
    }

    public boolean isOwner(UUID playerUuid) {
        return playerUuid != null && playerUuid.equals(owner);
    }

    /** No sign-in service: always null. */
    public String getIdentityToken() {
        return null;
    }
}
