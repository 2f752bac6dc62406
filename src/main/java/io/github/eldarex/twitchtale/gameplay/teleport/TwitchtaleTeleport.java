/*
 * Teleports online players: it swaps two players, picks random players, moves one player a set
 * distance in a random horizontal direction, or moves one to parsed coordinates with an optional
 * toward/away offset. The coordinate path parses each axis, applies the offset, and loads the
 * chunk sections around the destination asynchronously. Then, on the world's executor, it
 * re-resolves the player, lifts a destination inside water to its surface, and searches nearby for
 * a safe standing cell. It lowers the client view radius, adds the Teleport component, and
 * schedules a stepwise restore of the radius. Two concurrent maps keyed by player UUID hold the
 * newest request id and the staged view radius, so only the newest request acts and stale restore
 * chains stop.
 */
package io.github.eldarex.twitchtale.gameplay.teleport;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.setup.ViewRadius;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

public final class TwitchtaleTeleport {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Upward limit, in blocks, for the water-surface scan. The chunk preload adds 5 to it to cover
     * the clearance probe above the surface (yy+4, plus the head block).
     */
    private static final int SURFACE_SNAP_MAX_UP_SCAN = 96;
    /**
     * Blocks searched both up and down in each column by findSafeYAtColumn, so one column costs at
     * most 97 Y checks. The preload adds 1 at each end for the ground block below and the head
     * block above.
     */
    private static final int SAFE_LANDING_VERTICAL_SCAN = 48;
    /**
     * Chunks on each side of the destination chunk to load, which gives a 5 by 5 grid of columns.
     */
    private static final int DESTINATION_PRELOAD_RADIUS_CHUNKS = 2;
    /**
     * Client view radius, in chunks, used right after a teleport. Players already at or below it
     * are left unchanged.
     */
    private static final int TELEPORT_INITIAL_VIEW_RADIUS_CHUNKS = 2;
    /**
     * Each restore stage widens the radius by this many chunks, and stages run this many seconds
     * apart. For an original radius of 10, the stages are 2→4 at 5 s, 4→6 at 10 s, 6→8 at 15 s and
     * 8→10 at 20 s.
     */
    private static final int VIEW_RADIUS_RESTORE_STEP_CHUNKS = 2;
    private static final long VIEW_RADIUS_RESTORE_STEP_SECONDS = 5L;
    /**
     * The combined preload future fails after this long, and the teleport is then cancelled
     * instead of run.
     */
    private static final long DESTINATION_PRELOAD_TIMEOUT_SECONDS = 30L;
    /**
     * Gives each coordinate teleport a strictly increasing id, so a newer request for the same
     * player always compares greater and replaces the older one.
     */
    private static final AtomicLong TELEPORT_SEQUENCE = new AtomicLong();
    /**
     * Newest request id per player. It is written when a request is created and removed with
     * remove(key, value) once that request finishes, so a newer id stored meanwhile is never
     * cleared by an older request.
     */
    private static final ConcurrentHashMap<UUID, Long> LATEST_TELEPORT_REQUEST = new ConcurrentHashMap<>();
    /**
     * The radius a player's staged view-radius restore leads back to, and the teleport request that
     * owns that restore. A teleport during the restore reads its original radius from here, not the
     * reduced current one.
     */
    private static final ConcurrentHashMap<UUID, StagedViewRadius> STAGED_VIEW_RADIUS = new ConcurrentHashMap<>();

    /**
     * Record equality covers both fields, so remove(uuid, new StagedViewRadius(id, radius)) drops
     * the entry only when this exact request still owns it.
     */
    private record StagedViewRadius(long requestId, int originalRadius) {
    }

    private TwitchtaleTeleport() {
    }

    /** Swap two players between their current locations. */
    public static boolean swapPlacesCommand(UUID aUuid, UUID bUuid) {
        if (aUuid == null || bUuid == null) return false;
        if (aUuid.equals(bUuid)) return false;

        PlayerRef aRef = Universe.get().getPlayer(aUuid);
        PlayerRef bRef = Universe.get().getPlayer(bUuid);
        if (aRef == null || bRef == null) return false;

        UUID aWorldUuid = aRef.getWorldUuid();
        UUID bWorldUuid = bRef.getWorldUuid();
        if (aWorldUuid == null || bWorldUuid == null) return false;
        if (!aWorldUuid.equals(bWorldUuid)) return false; // cross-world swaps are not supported safely here

        World world = Universe.get().getWorld(aWorldUuid);
        if (world == null) return false;

        // The positions are read now, before the queued task runs, so each player lands where the
        // other stood when the command was issued. This path uses no chunk preload and no safety
        // scan, and both players get a zero rotation.
        Vector3d aPos = aRef.getTransform().getPosition();
        Vector3d bPos = bRef.getTransform().getPosition();

        // The lookups and component changes run inside the world's executor. Failures there are
        // only logged, because the method has already returned.
        world.execute(() -> {
            try {
                Ref<EntityStore> aEntRef = world.getEntityRef(aUuid);
                Ref<EntityStore> bEntRef = world.getEntityRef(bUuid);
                if (aEntRef == null || bEntRef == null) {
                    LOGGER.atWarning().log("[TwitchtaleTeleport] Swap failed: entity ref missing (a=" + aUuid + ", b=" + bUuid + ")");
                    return;
                }

                Store<EntityStore> aStore = aEntRef.getStore();
                Store<EntityStore> bStore = bEntRef.getStore();

                Player aPlayer = aStore.getComponent(aEntRef, Player.getComponentType());
                Player bPlayer = bStore.getComponent(bEntRef, Player.getComponentType());
                if (aPlayer == null || bPlayer == null) {
                    LOGGER.atWarning().log("[TwitchtaleTeleport] Swap failed: Player component missing (a=" + aUuid + ", b=" + bUuid + ")");
                    return;
                }

                // Keep this simple: teleport both to the other's current location.
                Teleport tpA = Teleport.createForPlayer(world, bPos, new Rotation3f(0.0f, 0.0f, 0.0f));
                Teleport tpB = Teleport.createForPlayer(world, aPos, new Rotation3f(0.0f, 0.0f, 0.0f));

                aStore.addComponent(aEntRef, Teleport.getComponentType(), tpA);
                bStore.addComponent(bEntRef, Teleport.getComponentType(), tpB);

                LOGGER.atInfo().log("[TwitchtaleTeleport] Swapped places: " + aRef.getUsername() + " <-> " + bRef.getUsername());
            } catch (Exception e) {
                LOGGER.atSevere().withCause(e).log("[TwitchtaleTeleport] Swap failed");
            }
        });

        // A true result means only that the swap was queued, not that it happened.
        return true;
    }

    /** Pick a random online player UUID, optionally excluding a specific UUID. */
    public static UUID pickRandomOnlinePlayerUuid(UUID excludeUuid) {
        List<PlayerRef> players = getOnlinePlayersSnapshot();
        if (players.isEmpty()) return null;

        ArrayList<UUID> eligible = new ArrayList<>(players.size());
        for (PlayerRef p : players) {
            if (p == null) continue;
            UUID id = p.getUuid();
            if (excludeUuid != null && excludeUuid.equals(id)) continue;
            eligible.add(id);
        }

        if (eligible.isEmpty()) return null;

        // Picks uniformly among eligible players. Null entries and the excluded UUID never count.
        int idx = ThreadLocalRandom.current().nextInt(eligible.size());
        return eligible.get(idx);
    }

    /** Pick two distinct random online player UUIDs, optionally excluding specific UUIDs. */
    public static UUID[] pickTwoDistinctRandomOnlinePlayerUuids(UUID excludeA, UUID excludeB) {
        List<PlayerRef> players = getOnlinePlayersSnapshot();
        if (players.isEmpty()) return null;

        ArrayList<UUID> eligible = new ArrayList<>(players.size());
        for (PlayerRef p : players) {
            if (p == null) continue;
            UUID id = p.getUuid();
            if (excludeA != null && excludeA.equals(id)) continue;
            if (excludeB != null && excludeB.equals(id)) continue;
            eligible.add(id);
        }

        // At least two candidates are needed. Without this check, the redraw loop below could
        // never find a j different from i.
        if (eligible.size() < 2) return null;

        int i = ThreadLocalRandom.current().nextInt(eligible.size());
        // Redraws j until it differs from i, which gives an unordered pair of distinct players.
        // With two eligible players, each redraw has a 1/2 chance to end the loop.
        int j = i;
        while (j == i) {
            j = ThreadLocalRandom.current().nextInt(eligible.size());
        }
        return new UUID[] { eligible.get(i), eligible.get(j) };
    }

    /**
     * Copies the live player collection and drops nulls. Callers iterate a fixed list instead of
     * the universe's live collection.
     */
    private static List<PlayerRef> getOnlinePlayersSnapshot() {
        Universe universe = Universe.get();
        if (universe == null) return Collections.emptyList();

        Collection<PlayerRef> players = universe.getPlayers();
        if (players == null || players.isEmpty()) return Collections.emptyList();

        ArrayList<PlayerRef> snapshot = new ArrayList<>(players.size());
        for (PlayerRef player : players) {
            if (player != null) {
                snapshot.add(player);
            }
        }

        // List.copyOf gives an unmodifiable list, and callers only read it.
        return snapshot.isEmpty() ? Collections.emptyList() : List.copyOf(snapshot);
    }

    /**
     * Teleport a player a fixed distance in a random horizontal direction from their current position.
     */
    public static boolean randomDirectionTeleport(UUID playerUuid, double distance) {
        if (playerUuid == null) return false;
        if (!Double.isFinite(distance)) return false;
        if (distance <= 0.0) return false;

        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) return false;

        Vector3d current = playerRef.getTransform().getPosition();

        // Random direction on the XZ plane.
        double theta = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
        // The offset always has horizontal length equal to distance. For distance 10 and theta
        // π/2, dx is about 0 and dz is 10.
        double dx = Math.cos(theta) * distance;
        double dz = Math.sin(theta) * distance;

        double x = current.x + dx;
        double z = current.z + dz;

        // Y is passed as "~", so the height starts at the current Y, and the water snap and
        // safe-landing search may then adjust it.
        return safeTeleportCommand(playerUuid, Double.toString(x), "~", Double.toString(z));
    }

    /**
     * Teleports a player to the requested coordinates, but if the resulting location is underwater,
     * it will attempt to place them on the water surface.
     */
    public static boolean safeTeleportCommand(UUID playerUuid, String xRaw, String yRaw, String zRaw) {
        return safeTeleportCommand(playerUuid, xRaw, yRaw, zRaw, null, null);
    }

    /**
     * Teleports a player toward/away from the requested coordinate by an exact distance.
     * At most one of towardDistance/awayDistance may be provided.
     */
    public static boolean safeTeleportCommand(UUID playerUuid, String xRaw, String yRaw, String zRaw,
                                              Double towardDistance, Double awayDistance) {
        if (playerUuid == null) return false;
        // Both offsets together, or a non-positive or non-finite offset, reject the request before
        // any world lookup.
        if (towardDistance != null && awayDistance != null) return false;
        if (towardDistance != null && (!Double.isFinite(towardDistance) || towardDistance <= 0.0)) return false;
        if (awayDistance != null && (!Double.isFinite(awayDistance) || awayDistance <= 0.0)) return false;

        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) return false;

        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) return false;

        World world = Universe.get().getWorld(worldUuid);
        if (world == null) return false;

        Vector3d current = playerRef.getTransform().getPosition();

        // A "~" relative axis is resolved against the player's position at call time, not at the
        // later teleport time.
        Double x = parseAxis(xRaw, current.x);
        Double y = parseAxis(yRaw, current.y);
        Double z = parseAxis(zRaw, current.z);
        if (x == null || y == null || z == null) return false;

        Vector3d requested = new Vector3d(x, y, z);
        Vector3d destination = applyTowardAwayOffset(current, requested, towardDistance, awayDistance);
        if (destination == null) {
            LOGGER.atWarning().log("[TwitchtaleTeleport] Teleport failed: could not resolve toward/away destination from current=" + vecToString(current) + " requested=" + vecToString(requested));
            return false;
        }

        // Registering the id here makes any earlier pending request for this player stale, so that
        // request drops out at its next isLatestTeleportRequest check.
        long requestId = TELEPORT_SEQUENCE.incrementAndGet();
        LATEST_TELEPORT_REQUEST.put(playerUuid, requestId);

        // Keep the player at their current location until the destination has real chunks loaded.
        CompletableFuture<Void> preloadFuture = preloadDestinationChunks(world, destination);
        // This callback may run on whatever thread completes the preload, so it first drops stale
        // requests and then hands the real work to the world's executor.
        preloadFuture.whenComplete((unused, preloadError) -> {
            if (!isLatestTeleportRequest(playerUuid, requestId)) {
                return;
            }

            if (preloadError != null) {
                // Only this request's own entry is removed, so a newer request is not disturbed.
                LATEST_TELEPORT_REQUEST.remove(playerUuid, requestId);
                LOGGER.atWarning()
                        .withCause(preloadError)
                        .log("[TwitchtaleTeleport] Destination chunk preload failed near " + vecToString(destination)
                                + "; teleport cancelled to avoid moving the player into an unloaded area.");
                return;
            }

            world.execute(() -> performSafeTeleport(playerUuid, worldUuid, world, playerRef, destination, requestId));
        });

        // True means the teleport was accepted and queued. Later cancellations or failures are
        // only logged.
        return true;
    }

    private static void performSafeTeleport(UUID playerUuid, UUID expectedWorldUuid, World world,
                                            PlayerRef originalPlayerRef, Vector3d destination, long requestId) {
        try {
            // Checked again on the world executor, because a newer request may have arrived while
            // the chunks were loading.
            if (!isLatestTeleportRequest(playerUuid, requestId)) {
                return;
            }

            // Re-resolve player/world from the running server. This protects the delayed teleport
            // from disconnects, world changes, stale PlayerRef snapshots, or newer teleport requests.
            PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
            if (playerRef == null || !expectedWorldUuid.equals(playerRef.getWorldUuid())) {
                LOGGER.atWarning().log("[TwitchtaleTeleport] Teleport cancelled because the player disconnected or changed worlds: " + playerUuid);
                return;
            }

            Ref<EntityStore> playerEntityRef = world.getEntityRef(playerUuid);
            if (playerEntityRef == null) {
                LOGGER.atWarning().log("[TwitchtaleTeleport] Player entity ref not found for " + playerUuid);
                return;
            }

            Store<EntityStore> store = playerEntityRef.getStore();
            Player playerEntity = store.getComponent(playerEntityRef, Player.getComponentType());
            if (playerEntity == null) {
                LOGGER.atWarning().log("[TwitchtaleTeleport] Player component missing for " + playerUuid);
                return;
            }

            // All block and fluid reads below go through one probe on the world's chunk store, and
            // each read counts only sections already held in memory.
            WorldProbe probe = new WorldProbe(world);

            // If the requested destination is inside water, snap up to the water surface.
            Vector3d adjustedRequested = snapUpIfSubmergedInWater(probe, destination);

            // After applying that one rule, check for safety; if not safe, scan for a safe landing nearby.
            Vector3d safe = findSafeLanding(probe, adjustedRequested);
            if (safe == null) {
                // As a last resort, just use the requested; it's better to teleport than to do nothing silently.
                LOGGER.atWarning().log("[TwitchtaleTeleport] No safe landing found near " + vecToString(adjustedRequested) + " \u2014 teleporting anyway.");
                // In the fallback, X and Z are centred on the block, but the raw (possibly
                // water-snapped) Y is kept.
                safe = new Vector3d(Math.floor(adjustedRequested.x) + 0.5, adjustedRequested.y, Math.floor(adjustedRequested.z) + 0.5);
            }

            // Body rotation and head rotation are copied from the current entity, so the player
            // keeps their facing across the teleport.
            TransformComponent transform = store.getComponent(playerEntityRef, TransformComponent.getComponentType());
            Rotation3f bodyRotation = transform != null
                    ? new Rotation3f(transform.getRotation())
                    : new Rotation3f(0.0f, 0.0f, 0.0f);

            Teleport teleport = Teleport.createForPlayer(world, safe, bodyRotation);

            HeadRotation headRotation = store.getComponent(playerEntityRef, HeadRotation.getComponentType());
            if (headRotation != null) {
                teleport.setHeadRotation(new Rotation3f(headRotation.getRotation()));
            }

            // A staged entry means an earlier restore is still in progress, and the current radius
            // is temporarily reduced. If the original was 10 and the player is now at 4, this
            // reads 10, so repeated teleports never lock in the reduced value.
            StagedViewRadius staged = STAGED_VIEW_RADIUS.get(playerUuid);
            int originalViewRadius = staged != null ? staged.originalRadius() : playerEntity.getClientViewRadius();
            // With an original radius of 10, the player drops to 2 and climbs back in steps. With
            // an original of 2 or less, min() returns the original, the strict < check fails, and
            // nothing is staged.
            int temporaryViewRadius = Math.min(originalViewRadius, TELEPORT_INITIAL_VIEW_RADIUS_CHUNKS);
            if (temporaryViewRadius > 0 && temporaryViewRadius < originalViewRadius) {
                STAGED_VIEW_RADIUS.put(playerUuid, new StagedViewRadius(requestId, originalViewRadius));
                applyClientViewRadius(playerEntityRef, store, playerEntity, playerRef, temporaryViewRadius);
                scheduleViewRadiusRestore(world, playerUuid, expectedWorldUuid, temporaryViewRadius, originalViewRadius, requestId);
            }

            // Queue the actual teleport only after the player is tracked on a reduced view radius.
            store.addComponent(playerEntityRef, Teleport.getComponentType(), teleport);

            String username = playerRef.getUsername() != null ? playerRef.getUsername() : originalPlayerRef.getUsername();
            LOGGER.atInfo().log("[TwitchtaleTeleport] Teleport queued for " + username + " to " + vecToString(safe)
                    + (temporaryViewRadius < originalViewRadius ? " (view radius " + temporaryViewRadius + " -> " + originalViewRadius + " staged)" : ""));
        } catch (Exception e) {
            LOGGER.atSevere().withCause(e).log("[TwitchtaleTeleport] Teleport failed");
        } finally {
            // This runs on every path, including early returns and exceptions, and removes only
            // this request's id.
            LATEST_TELEPORT_REQUEST.remove(playerUuid, requestId);
        }
    }

    private static CompletableFuture<Void> preloadDestinationChunks(World world, Vector3d destination) {
        // The destination's chunk X and Z become the centre of the preload grid.
        int centerChunkX = ChunkUtil.chunkCoordinate(destination.x);
        int centerChunkZ = ChunkUtil.chunkCoordinate(destination.z);

        // Cover the probed surface column range in every section around the target.
        int startY = (int) Math.floor(destination.y);
        // For destination.y = 70: the lowest block is 70-48-1 = 21, and the highest is max(70+49,
        // 70+101) = 171. Every section between those Y values is requested in all 25 columns.
        int minSectionY = ChunkUtil.chunkCoordinate(startY - SAFE_LANDING_VERTICAL_SCAN - 1);
        int maxProbeY = Math.max(
                startY + SAFE_LANDING_VERTICAL_SCAN + 1,
                startY + SURFACE_SNAP_MAX_UP_SCAN + 5
        );
        int maxSectionY = ChunkUtil.chunkCoordinate(maxProbeY);

        ChunkStore chunkStore = world.getChunkStore();
        ArrayList<CompletableFuture<?>> sectionFutures = new ArrayList<>();

        // One future is created per (column, section) pair. The count is 25 times the number of
        // sections spanned.
        for (int dx = -DESTINATION_PRELOAD_RADIUS_CHUNKS; dx <= DESTINATION_PRELOAD_RADIUS_CHUNKS; dx++) {
            for (int dz = -DESTINATION_PRELOAD_RADIUS_CHUNKS; dz <= DESTINATION_PRELOAD_RADIUS_CHUNKS; dz++) {
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    sectionFutures.add(chunkStore.getChunkSectionReferenceAsync(centerChunkX + dx, sectionY, centerChunkZ + dz));
                }
            }
        }

        // allOf fails if any section load fails. orTimeout makes it fail with a TimeoutException
        // after 30 seconds.
        return CompletableFuture
                .allOf(sectionFutures.toArray(CompletableFuture[]::new))
                .orTimeout(DESTINATION_PRELOAD_TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static boolean isLatestTeleportRequest(UUID playerUuid, long requestId) {
        Long latest = LATEST_TELEPORT_REQUEST.get(playerUuid);
        // Null means the request already finished or never existed. Otherwise the stored Long is
        // unboxed and compared with the id.
        return latest != null && latest == requestId;
    }

    private static void applyClientViewRadius(Ref<EntityStore> playerEntityRef,
                                              Store<EntityStore> store,
                                              Player player,
                                              PlayerRef playerRef,
                                              int radiusChunks) {
        // A radius below 1 is raised to 1. Blocks are chunks times 32, so 2 chunks are sent as 64.
        int safeRadius = Math.max(1, radiusChunks);
        int radiusBlocks = safeRadius * 32;

        player.setClientViewRadius(safeRadius);

        EntityTrackerSystems.EntityViewer viewer = store.getComponent(playerEntityRef, EntityTrackerSystems.EntityViewer.getComponentType());
        if (viewer != null) {
            // The server-side player setting, the entity tracker's radius and the client packet
            // are all updated, so the three agree on the new radius.
            viewer.viewRadiusBlocks = radiusBlocks;
        }

        playerRef.getPacketHandler().writeNoCache(new ViewRadius(radiusBlocks));
    }

    private static void scheduleViewRadiusRestore(World world, UUID playerUuid, UUID worldUuid,
                                                  int temporaryRadius, int originalRadius, long requestId) {
        // Every stage is scheduled at once, with growing delays. Each stage records the radius it
        // expects to find, so a later stage does nothing unless the earlier ones ran as planned.
        int expectedRadius = temporaryRadius;
        long delaySeconds = VIEW_RADIUS_RESTORE_STEP_SECONDS;

        while (expectedRadius < originalRadius) {
            int targetRadius = Math.min(originalRadius, expectedRadius + VIEW_RADIUS_RESTORE_STEP_CHUNKS);
            int expectedCurrentRadius = expectedRadius;
            long stageDelaySeconds = delaySeconds;

            // The values are copied to effectively-final locals above, because the lambda captures
            // them while the loop variables keep changing.
            world.scheduleAfter(
                    () -> restoreViewRadiusStage(world, playerUuid, worldUuid, expectedCurrentRadius, targetRadius, originalRadius, requestId),
                    stageDelaySeconds,
                    TimeUnit.SECONDS
            );

            expectedRadius = targetRadius;
            delaySeconds += VIEW_RADIUS_RESTORE_STEP_SECONDS;
        }
    }

    private static void restoreViewRadiusStage(World world, UUID playerUuid, UUID worldUuid,
                                               int expectedCurrentRadius, int targetRadius, int originalRadius, long requestId) {
        // Ending the chain drops its staged entry, unless a newer teleport's chain owns it.
        StagedViewRadius staged = new StagedViewRadius(requestId, originalRadius);
        // A disconnect or world change ends the chain and drops this request's staged entry. The
        // later stages then find no player, or find a different world, and also stop.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null || !worldUuid.equals(playerRef.getWorldUuid())) {
            STAGED_VIEW_RADIUS.remove(playerUuid, staged);
            return;
        }

        try {
            Ref<EntityStore> playerEntityRef = world.getEntityRef(playerUuid);
            if (playerEntityRef == null) {
                return;
            }

            Store<EntityStore> store = playerEntityRef.getStore();
            Player playerEntity = store.getComponent(playerEntityRef, Player.getComponentType());
            if (playerEntity == null) {
                return;
            }

            int currentRadius = playerEntity.getClientViewRadius();
            // A mismatch can come from another system, or from a newer teleport that set its own
            // temporary radius. Either way, this chain stops and removes only its own entry.
            if (currentRadius != expectedCurrentRadius) {
                // Another system changed it independently. Leave that newer choice alone
                // instead of fighting it with our stale staged schedule.
                LOGGER.atInfo().log("[TwitchtaleTeleport] View-radius restore stopped for " + playerRef.getUsername()
                        + " because another system changed it from the staged value " + expectedCurrentRadius + " to " + currentRadius + ".");
                STAGED_VIEW_RADIUS.remove(playerUuid, staged);
                return;
            }

            applyClientViewRadius(playerEntityRef, store, playerEntity, playerRef, targetRadius);
            // Only the final stage reaches the original radius, and only that stage clears the
            // staged entry.
            if (targetRadius == originalRadius) {
                STAGED_VIEW_RADIUS.remove(playerUuid, staged);
                LOGGER.atInfo().log("[TwitchtaleTeleport] Restored view radius for " + playerRef.getUsername() + " to " + originalRadius + " chunks.");
            }
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t).log("[TwitchtaleTeleport] Failed restoring staged view radius");
        }
    }

    private static Vector3d applyTowardAwayOffset(Vector3d current, Vector3d requested, Double towardDistance, Double awayDistance) {
        if (current == null || requested == null) return null;
        if (towardDistance == null && awayDistance == null) return requested;

        // The direction is the full 3D vector from the current position to the requested point, so
        // a toward/away move also changes height along that line.
        double dx = requested.x - current.x;
        double dy = requested.y - current.y;
        double dz = requested.z - current.z;
        double lenSq = dx * dx + dy * dy + dz * dz;

        // If current == requested, there is no defined direction. --toward just means the player
        // is already at the target. --away has no defined direction, so treat it as invalid.
        if (lenSq <= 1.0e-12) {
            if (towardDistance != null) return current;
            LOGGER.atWarning().log("[TwitchtaleTeleport] --away cannot be applied because current position already equals requested position.");
            return null;
        }

        // For current (0,64,0) and requested (10,64,0), len is 10. Toward 4 gives scale 0.4,
        // landing at (4,64,0). Toward 15 is clamped to 10, landing at (10,64,0).
        double len = Math.sqrt(lenSq);
        if (towardDistance != null) {
            // Clamp so the player never overshoots the target.
            double move = Math.min(towardDistance, len);
            double scale = move / len;
            return new Vector3d(current.x + dx * scale, current.y + dy * scale, current.z + dz * scale);
        }

        // Away is not clamped. Away 4 in the example above gives (-4,64,0), on the opposite side
        // of the current position.
        double move = awayDistance;
        double scale = move / len;
        return new Vector3d(current.x - dx * scale, current.y - dy * scale, current.z - dz * scale);
    }

/**
 * Returns null on unparseable or non-finite input (NaN, Infinity), which makes the whole teleport
 * fail. "~" means the base value, "~n" means base plus n, and anything else is absolute.
 */
private static Double parseAxis(String raw, double base) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        // Normalize spaces after ~
        if (s.startsWith("~") && s.length() > 1) {
            // For example, "~  5" becomes "~5", which is later read as base plus 5.
            s = "~" + s.substring(1).trim();
        }

        try {
            if (s.equals("~")) {
                return base;
            }
            if (s.startsWith("~")) {
                String off = s.substring(1);
                if (off.isBlank()) {
                    return base;
                }
                // Java's parser rejects text like "~abc" with NumberFormatException, which maps to
                // null. Input like "~1e400" overflows to Infinity and is turned into null by
                // finiteOrNull.
                double delta = Double.parseDouble(off.trim());
                return finiteOrNull(base + delta);
            }
            return finiteOrNull(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double finiteOrNull(double value) {
        return Double.isFinite(value) ? value : null;
    }

    private static Vector3d snapUpIfSubmergedInWater(WorldProbe probe, Vector3d requested) {
        // The position is reduced to its containing block. A snapped result is centred at +0.5 on
        // X and Z with an integer Y.
        int x = (int) Math.floor(requested.x);
        int y = (int) Math.floor(requested.y);
        int z = (int) Math.floor(requested.z);

        // Water-only snap: only snap if the requested Y is literally inside water.
        if (!hasWater(probe, x, y, z)) {
            return requested;
        }

        // Find the top-most continuous water column starting at Y and scanning upward.
        for (int dy = 0; dy <= SURFACE_SNAP_MAX_UP_SCAN; dy++) {
            // Trace: water fills Y 60 to 63 and the request is at 60. Y 60 to 63 read as water,
            // and Y 64 is the first non-water block and becomes the surface candidate. If another
            // fluid sits there, the scan moves on upward.
            int yy = y + dy;
            if (!hasWater(probe, x, yy, z)) {
                // Found non-water at yy: candidate surface is yy. Ensure it's not submerged in other fluids.
                if (hasAnyFluid(probe, x, yy, z)) {
                    continue;
                }

                // Ensure 2-block air clearance above yy.
                for (int extra = 0; extra <= 4; extra++) {
                    int yf = yy + extra;
                    if (!isAir(probe, x, yf, z)) {
                        continue;
                    }
                    // Also ensure the head block isn't fluid (shallow/edge cases).
                    if (!isAir(probe, x, yf + 1, z)) {
                        continue;
                    }
                    if (hasAnyFluid(probe, x, yf, z) || hasAnyFluid(probe, x, yf + 1, z)) {
                        continue;
                    }
                    return new Vector3d(x + 0.5, yf, z + 0.5);
                }

                // If no clearance found, still put them at the surface column.
                return new Vector3d(x + 0.5, yy, z + 0.5);
            }
        }

        // Water column extends past scan limit; leave as requested.
        return requested;
    }

    /**
     * Returns the first safe cell found, searching outward one square ring at a time. The results
     * are the centre column, then ring 1, and so on up to ring 25, which is at most 51 by 51
     * columns.
     */
    private static Vector3d findSafeLanding(WorldProbe probe, Vector3d requested) {
        // Look within a radius for a safe column; prefer small vertical adjustments.
        int startX = (int) Math.floor(requested.x);
        int startZ = (int) Math.floor(requested.z);
        int startY = (int) Math.floor(requested.y);

        int radius = 25; // blocks

        int y0 = findSafeYAtColumn(probe, startX, startY, startZ);
        if (y0 != Integer.MIN_VALUE) {
            return new Vector3d(startX + 0.5, y0, startZ + 0.5);
        }

        // Spiral-ish ring scan (radius increasing)
        for (int r = 1; r <= radius; r++) {
            // Each ring is the border of a square with side 2r+1. For r=1 the bottom/top pass
            // covers z-1 and z+1 for x-1 to x+1, and the side pass adds (x-1,z) and (x+1,z).
            int minX = startX - r;
            int maxX = startX + r;
            int minZ = startZ - r;
            int maxZ = startZ + r;

            // Scan top/bottom of ring
            for (int x = minX; x <= maxX; x++) {
                int y = findSafeYAtColumn(probe, x, startY, minZ);
                if (y != Integer.MIN_VALUE) return new Vector3d(x + 0.5, y, minZ + 0.5);
                y = findSafeYAtColumn(probe, x, startY, maxZ);
                if (y != Integer.MIN_VALUE) return new Vector3d(x + 0.5, y, maxZ + 0.5);
            }
            // Scan left/right of ring (excluding corners already checked)
            for (int z = minZ + 1; z <= maxZ - 1; z++) {
                int y = findSafeYAtColumn(probe, minX, startY, z);
                if (y != Integer.MIN_VALUE) return new Vector3d(minX + 0.5, y, z + 0.5);
                y = findSafeYAtColumn(probe, maxX, startY, z);
                if (y != Integer.MIN_VALUE) return new Vector3d(maxX + 0.5, y, z + 0.5);
            }
        }

        return null;
    }

    /**
     * Integer.MIN_VALUE is the "no safe Y" sentinel that callers test for.
     */
    private static int findSafeYAtColumn(WorldProbe probe, int x, int startY, int z) {
        // Search upward then downward for a safe location.
        for (int dy = 0; dy <= SAFE_LANDING_VERTICAL_SCAN; dy++) {
            int yUp = startY + dy;
            if (isSafeAt(probe, x, yUp, z)) {
                return yUp;
            }
            // At each distance, the cell above is checked before the cell below, and dy=0 is
            // checked only once. The result is the smallest vertical change, with ties going
            // upward.
            if (dy != 0) {
                int yDown = startY - dy;
                if (isSafeAt(probe, x, yDown, z)) {
                    return yDown;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean isSafeAt(WorldProbe probe, int x, int y, int z) {
        // If the ground, feet or head cell is not readable (outside the Y range or not in memory),
        // the spot counts as unsafe rather than guessed.
        if (!probe.canRead(x, y - 1, z) || !probe.canRead(x, y, z) || !probe.canRead(x, y + 1, z)) {
            return false;
        }

        // Needs solid ground below, and non-solid + no fluids in the player space.
        if (probe.getBlock(x, y - 1, z) == 0) {
            return false;
        }

        if (probe.getBlock(x, y, z) != 0) {
            return false;
        }
        if (probe.getFluidId(x, y, z) != 0) {
            return false;
        }

        int headY = y + 1;
        if (probe.getBlock(x, headY, z) != 0) {
            return false;
        }
        if (probe.getFluidId(x, headY, z) != 0) {
            return false;
        }

        return true;
    }

    /**
     * An unreadable cell counts as not air, so the clearance check in the water snap rejects it.
     */
    private static boolean isAir(WorldProbe probe, int x, int y, int z) {
        if (!probe.canRead(x, y, z)) {
            return false;
        }
        return probe.getBlock(x, y, z) == 0;
    }

    private static boolean hasAnyFluid(WorldProbe probe, int x, int y, int z) {
        // An unreadable cell counts as having no fluid. This function blocks a spot only on fluid
        // it can actually see.
        if (!probe.canRead(x, y, z)) {
            return false;
        }
        return probe.getFluidId(x, y, z) != 0;
    }

/**
 * Wraps a SectionReader for the world's chunk store. Every caller in this class calls canRead
 * before getBlock or getFluidId.
 */
private static final class WorldProbe {
        private final SectionReader reader;

        private WorldProbe(World world) {
            this.reader = new SectionReader(world.getChunkStore());
        }

        /**
         * True only when Y is within the reader's range and the section holding the block is
         * already in memory. The preload above exists so that this holds around the destination.
         */
        private boolean canRead(int blockX, int blockY, int blockZ) {
            return reader.canHoldY(blockY)
                    && reader.hasStorageInMemory(blockX, blockY, blockZ);
        }

        private int getBlock(int blockX, int blockY, int blockZ) {
            return reader.getBlock(blockX, blockY, blockZ);
        }

        private int getFluidId(int blockX, int blockY, int blockZ) {
            return reader.getFluidId(blockX, blockY, blockZ);
        }
    }

/**
 * Integer.MIN_VALUE means "not resolved yet". A failed lookup stores -1, so resolution is
 * attempted again only if two threads race on the first call.
 */
private static volatile int CACHED_WATER_FLUID_ID = Integer.MIN_VALUE;

private static int getWaterFluidId() {
        int cached = CACHED_WATER_FLUID_ID;
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }

        int resolved = resolveWaterFluidId();
        CACHED_WATER_FLUID_ID = resolved;
        return resolved;
    }

    private static int resolveWaterFluidId() {
        try {
            IndexedLookupTableAssetMap<String, Fluid> map = Fluid.getAssetMap();
            if (map == null) {
                return -1;
            }

            // Try a few plausible ids without requiring an exact key format.
            String[] keys = new String[] { "water", "hytale:water", "core:water" };
            // The keys are tried in order, and the first index other than 0 or 1 wins.
            for (String key : keys) {
                // Indices 0 and 1 are treated as "not found".
                int idx = map.getIndexOrDefault(key, 1);
                if (idx != 1 && idx != 0) {
                    LOGGER.atInfo().log("[TwitchtaleTeleport] Resolved water fluid id: " + idx + " (key=" + key + ")");
                    return idx;
                }
            }

            LOGGER.atWarning().log("[TwitchtaleTeleport] Could not resolve water fluid id; water-only surface snap disabled.");
            return -1;
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t).log("[TwitchtaleTeleport] Failed to resolve water fluid id; water-only surface snap disabled.");
            return -1;
        }
    }

    private static boolean hasWater(WorldProbe probe, int x, int y, int z) {
        int waterId = getWaterFluidId();
        // A negative id means water could not be resolved. Every block then reports no water,
        // which turns off the surface snap.
        if (waterId < 0) {
            return false;
        }
        if (!probe.canRead(x, y, z)) {
            return false;
        }
        return probe.getFluidId(x, y, z) == waterId;
    }


    /**
     * Used only for log text. A null vector prints as "null" instead of throwing.
     */
    private static String vecToString(Vector3d v) {
        if (v == null) return "null";
        return "(" + v.x + ", " + v.y + ", " + v.z + ")";
    }
}
