/*
 * Keeps at most one StreamlabsConnection per user UUID in a concurrent map and forwards connect,
 * disconnect and user-data updates to it. connect registers the connection with putIfAbsent before
 * starting it and unregisters it if starting throws, disconnect removes the entry before closing
 * it, and applyUpdatedUserData reaches only users who already have an entry.
 */
package io.github.eldarex.twitchtale.streamlabs;

import com.hypixel.hytale.logger.HytaleLogger;

import io.github.eldarex.twitchtale.user.UserData;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages active StreamlabsConnection instances (one per UserData UUID).
 */
public final class StreamlabsManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Holds a connection from the moment it is registered, even before its connect call has
     * returned.
     */
    private final ConcurrentMap<UUID, StreamlabsConnection> activeConnections = new ConcurrentHashMap<>();

    public void applyUpdatedUserData(UserData updated) {
        if (updated == null || updated.uuid == null) return;

        StreamlabsConnection conn = activeConnections.get(updated.uuid);
        if (conn == null) return; // not connected => nothing to hot-reload

        try {
            // If this throws, the failure is logged and the existing connection stays registered.
            conn.applyUpdatedUserData(updated);
        } catch (Exception e) {
            LOGGER.atWarning().log("Failed to hot-reload actions for " + updated.displayName + ": " + e.getMessage());
        }
    }

    public void connect(UserData user) {
        if (user == null || user.uuid == null) return;

        // Users without a socket value get no connection and no map entry.
        if (user.socket == null || user.socket.isEmpty()) {
            LOGGER.atInfo().log(user.displayName + " does not have a Streamlabs socket.");
            return;
        }

        // Built before the check, so when a connection is already registered this one is discarded
        // without its connect ever running.
        StreamlabsConnection conn = new StreamlabsConnection(user);
        StreamlabsConnection existing = activeConnections.putIfAbsent(user.uuid, conn);
        if (existing != null) {
            // already active; keep existing
            return;
        }

        try {
            conn.connect();
        } catch (Exception e) {
            // cleanup if connect threw immediately
            activeConnections.remove(user.uuid, conn);
            LOGGER.atSevere().log("Failed to connect Streamlabs for " + user.displayName + ": " + e.getMessage());
        }
    }

    public void disconnect(UserData user) {
        if (user == null || user.uuid == null) return;

        // Removing first lets a later connect for the same UUID register a fresh connection while
        // this one is closing; errors from closing are ignored.
        StreamlabsConnection conn = activeConnections.remove(user.uuid);
        if (conn != null) {
            try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    public void disconnectAll() {
        // snapshot to avoid concurrency issues
        var snapshot = new ArrayList<>(activeConnections.values());
        activeConnections.clear();

        for (StreamlabsConnection conn : snapshot) {
            try { conn.disconnect(); } catch (Exception ignored) {}
        }

        LOGGER.atInfo().log("Disconnected all Streamlabs connections.");
    }
}
