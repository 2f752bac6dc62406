// Stand-in of the Hytale server API (not the real server): the online players and the worlds.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One world, "default". */
public final class Universe {

    private static volatile Universe instance = new Universe();

    private final Map<UUID, PlayerRef> players = new LinkedHashMap<>();
    private final Map<UUID, World> worlds = new LinkedHashMap<>();
    private final World defaultWorld = new World("default");

    private Universe() {
        worlds.put(defaultWorld.getWorldUuid(), defaultWorld);
    }

    public static Universe get() {
        return instance;
    }

    /** Stand-in: stops the current worlds and starts an empty universe (the console's start calls this). */
    public static synchronized void reset() {
        instance.shutdown();
        instance = new Universe();
    }

    /** Null when the player is not online. */
    public synchronized PlayerRef getPlayer(UUID playerUuid) {
        return players.get(playerUuid);
    }

    public synchronized PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef player : players.values()) {
            if (player.getUsername().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public synchronized Collection<PlayerRef> getPlayers() {
        return new ArrayList<>(players.values());
    }

    /** Null for an unknown world. */
    public synchronized World getWorld(UUID worldUuid) {
        return worlds.get(worldUuid);
    }

    /** Stand-in: the world players join. */
    public World getDefaultWorld() {
        return defaultWorld;
    }

    /** Stand-in: the host adds a player on join and removes it on leave. */
    public synchronized void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public synchronized void removePlayer(UUID playerUuid) {
        players.remove(playerUuid);
    }

    /** Stand-in: stops the world threads. */
    public synchronized void shutdown() {
        for (World world : worlds.values()) world.shutdown();
    }
}
