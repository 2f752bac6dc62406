/*
 * Keeps at most one StreamElementsConnection per user UUID in a concurrent map and routes connect,
 * disconnect and hot-reload calls to it. A user who has no token, or who is already registered, is
 * skipped on connect.
 */
package io.github.eldarex.twitchtale.streamelements;

import com.hypixel.hytale.logger.HytaleLogger;

import io.github.eldarex.twitchtale.user.UserData;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class StreamElementsManager {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  private final ConcurrentMap<UUID, StreamElementsConnection> activeConnections = new ConcurrentHashMap<>();

  /**
   * Only a registered connection receives the update; any exception from it is logged, not
   * rethrown.
   */
  public void applyUpdatedUserData(final UserData updated) {
    if (updated == null || updated.uuid == null) return;
    final StreamElementsConnection conn = activeConnections.get(updated.uuid);
    if (conn == null) return;
    try {
      conn.applyUpdatedUserData(updated);
    } catch (final Exception e) {
      LOGGER.atWarning().log("Failed to hot-reload actions for " + updated.displayName + ": " + e.getMessage());
    }
  }

  public void connect(final UserData user) {
    if (user == null || user.uuid == null) return;
    if (user.socket == null || user.socket.isEmpty()) {
      LOGGER.atInfo().log(user.displayName + " does not have a StreamElements token.");
      return;
    }

    final StreamElementsConnection conn = new StreamElementsConnection(user);
    // The connection is registered before it connects, so two concurrent calls cannot both open
    // sockets; the losing object is discarded without ever connecting.
    final StreamElementsConnection existing = activeConnections.putIfAbsent(user.uuid, conn);
    if (existing != null) {
      return;
    }

    try {
      conn.connect();
    } catch (final Exception e) {
      // The two-argument remove drops the entry only if it still maps to this connection.
      activeConnections.remove(user.uuid, conn);
      LOGGER.atSevere().log("Failed to connect StreamElements for " + user.displayName + ": " + e.getMessage());
    }
  }

  public void disconnect(final UserData user) {
    if (user == null || user.uuid == null) return;
    // Removing before disconnecting lets a new connect for the same user register at once.
    final StreamElementsConnection conn = activeConnections.remove(user.uuid);
    if (conn == null) return;
    try {
      conn.disconnect();
    } catch (final Exception ignored) {
      // noop
    }
  }

  public void disconnectAll() {
    // Takes a snapshot and clears the map before disconnecting, so each connection is closed at
    // most once by this call, and a failure in one does not stop the rest.
    final ArrayList<StreamElementsConnection> snapshot = new ArrayList<>(activeConnections.values());
    activeConnections.clear();
    for (final StreamElementsConnection conn : snapshot) {
      try {
        conn.disconnect();
      } catch (final Exception ignored) {
        // noop
      }
    }
    LOGGER.atInfo().log("Disconnected all StreamElements connections.");
  }
}
