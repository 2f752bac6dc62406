// Stand-in of the Hytale server API (not the real server): a player's connection.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Packets are printed on the player's line, e.g. {@code [Alice] packet ViewRadius 96}. */
public final class PacketHandler {

    private final PlayerRef playerRef;

    public PacketHandler(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public void writeNoCache(Object packet) {
        playerRef.print("packet " + packet);
    }
}
