/*
 * Spawns a batch of named NPCs near an online player and can remove each one after a delay. Every
 * spawnOnPlayer overload ends up in the seven-argument version, which resolves the player, world
 * and entity store on the calling thread and then queues placement and spawning on the world
 * thread with world.execute. For each NPC, randomPointInCone picks a target and findSafeLanding
 * searches columns around it in growing square rings; each column is checked by findSafeAtColumn
 * and isSafeAt. Each spawned ref goes to the onSpawn callback, and when despawnTicks is positive,
 * scheduleDespawn queues despawnNow through world.scheduleAfter. parseDespawnToTicks turns user
 * text into the tick count these overloads accept.
 */
package io.github.eldarex.twitchtale.gameplay.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentDisplayName;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;

/**
 * Spawns Hytale NPCs near a player using a randomized scatter with safe-landing checks,
 * then applies a custom persistent display name.
 */
public final class TwitchtaleNpcSpawner {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Used both when parsing durations into ticks and when scheduleDespawn converts ticks back to
     * milliseconds, so the two conversions stay consistent.
     */
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * Together with SAFE_SEARCH_MAX_UP, findSafeAtColumn tries at most seven heights per column:
     * startY, three above, then three below.
     */
    private static final int SAFE_SEARCH_MAX_DOWN = 3;
    private static final int SAFE_SEARCH_MAX_UP = 3;
    /**
     * Radius of the last search around the player's own position, used only when every search
     * around the scattered target has failed.
     */
    private static final int PLAYER_FALLBACK_SEARCH_RADIUS = 6;
    /**
     * Each attempt runs a full findSafeLanding search of ceil(radius) blocks, so raising these
     * counts multiplies the per-NPC block reads.
     */
    private static final int FRONT_SPAWN_ATTEMPTS = 8;
    private static final int FALLBACK_SPAWN_ATTEMPTS = 10;
    /**
     * A 140 degree cone spreads the angle ±70 degrees either side of the facing direction.
     */
    private static final double FRONT_CONE_DEGREES = 140.0;
    /**
     * randomPointInCone ignores this value when allowFullCircle is true and uses 2π directly.
     */
    private static final double FULL_CIRCLE_DEGREES = 360.0;

    private TwitchtaleNpcSpawner() {}

    /**
     * Captures the digits and a single unit letter, and allows whitespace around and between them;
     * for example " 2 m " gives group 1 = "2" and group 2 = "m".
     */
    private static final Pattern DESPAWN_SUFFIXED = Pattern.compile("^\\s*(\\d+)\\s*([tTsSmMhH])\\s*$");
    /**
     * Digits only, read as seconds.
     */
    private static final Pattern DESPAWN_PLAIN = Pattern.compile("^\\s*(\\d+)\\s*$");

    /**
     * Parse a despawn time string into *ticks*.
     *
     * Supported:
     *  - "120"     -> 120 seconds
     *  - "10s"/"10S" -> 10 seconds
     *  - "2m"/"2M"   -> 2 minutes
     *  - "1h"/"1H"   -> 1 hour
     *  - "12t"       -> 12 ticks (explicit)
     *
     * Returns -1 on invalid input.
     */
    public static long parseDespawnToTicks(String spec) {
        // -1 is the invalid-input sentinel throughout this parser.
        if (spec == null) return -1L;
        String s = spec.trim();
        if (s.isEmpty()) return -1L;

        // The plain form is tried first, so a bare number means seconds: "120" becomes 120 × 20 =
        // 2400 ticks.
        Matcher plain = DESPAWN_PLAIN.matcher(s);
        if (plain.matches()) {
            // The regex only allows digits, so this returns -1 only when the number is too long
            // for a long, for example twenty digits.
            long seconds = parseLongNonNegative(plain.group(1));
            if (seconds < 0) return -1L;
            return safeMul(seconds, TICKS_PER_SECOND);
        }

        Matcher m = DESPAWN_SUFFIXED.matcher(s);
        if (!m.matches()) return -1L;

        long value = parseLongNonNegative(m.group(1));
        if (value < 0) return -1L;

        // Lower-casing lets both cases of each unit through; the regex character class already
        // limits the letter to t, s, m or h.
        char unit = Character.toLowerCase(m.group(2).charAt(0));
        return switch (unit) {
            case 't' -> value;
            case 's' -> safeMul(value, TICKS_PER_SECOND);
            // "2m" gives 2 × 1200 = 2400 ticks.
            case 'm' -> safeMul(value, 60L * TICKS_PER_SECOND);
            // "1h" gives 1 × 72000 = 72000 ticks.
            case 'h' -> safeMul(value, 60L * 60L * TICKS_PER_SECOND);
            default -> -1L;
        };
    }

    /**
     * Returns -1 for negative or unparseable text, including NumberFormatException on overflow,
     * which callers check with a `< 0` test.
     */
    private static long parseLongNonNegative(String s) {
        try {
            long v = Long.parseLong(s);
            return v < 0 ? -1L : v;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Saturating multiply for non-negative operands: when the product would exceed Long.MAX_VALUE
     * it returns Long.MAX_VALUE instead of wrapping negative, so a huge "hours" value becomes the
     * largest delay and not an invalid one.
     */
    private static long safeMul(long a, long b) {
        // The zero check also keeps the division by b on the next line from dividing by zero.
        if (a == 0 || b == 0) return 0L;
        if (a > Long.MAX_VALUE / b) return Long.MAX_VALUE;
        return a * b;
    }

    private static void scheduleDespawn(World world, Ref<EntityStore> npcRef, long despawnTicks) {
        // Zero or negative ticks mean no auto-despawn, which matches the `<= 0` contract of the
        // public overloads.
        if (world == null || npcRef == null || despawnTicks <= 0) return;

        // Convert ticks to milliseconds (20 ticks per second), rounding up; overflow clamps to the maximum delay.
        double seconds = despawnTicks / (double) TICKS_PER_SECOND;
        // For example, 30 ticks is 1.5 s, which gives 1500 ms, and 1 tick gives 50 ms.
        long delayMs = (long) Math.ceil(seconds * 1000.0);
        if (delayMs < 0) delayMs = Long.MAX_VALUE;

        final String worldName = world.getName();
        LOGGER.atInfo().log("Scheduling NPC despawn in " + despawnTicks + "t (~" + delayMs + "ms) world=" + worldName);

        // The task runs later on the world's scheduler; the catch keeps any exception from
        // escaping into that scheduler.
        world.scheduleAfter(() -> {
            try {
                LOGGER.atInfo().log("Running NPC despawn now world=" + worldName + " ref=" + npcRef);
                despawnNow(npcRef);
            } catch (Throwable t) {
                LOGGER.atWarning().log("Despawn task threw: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Convenience form with radius 0 and no despawn, so each NPC lands in or near the player's own
     * column.
     */
    public static void spawnOnPlayer(
            UUID playerUuid,
            String npcKey,
            int count,
            String displayNameOverride,
            BiConsumer<UUID, Ref<EntityStore>> onSpawn
    ) {
        spawnOnPlayer(playerUuid, npcKey, count, displayNameOverride, 0.0, onSpawn, 0L);
    }

    /**
     * Spawns NPCs near the player, scattering radially around the player position with randomized landing sites.
     *
     * Behavior:
     * - Tries to find a valid landing site in the player's view cone (front arc).
     * - If the front cone fails, broadens to a full random circle.
     * - Applies a persistent display name to each spawned NPC.
     */
    public static void spawnOnPlayer(
            UUID playerUuid,
            String npcKey,
            int count,
            String displayNameOverride,
            double radius,
            BiConsumer<UUID, Ref<EntityStore>> onSpawn
    ) {  spawnOnPlayer(playerUuid, npcKey, count, displayNameOverride, radius, onSpawn, 0L); }

    /**
     * Spawns NPCs near a player and optionally auto-despawns them after a delay.
     *
     * @param despawnTicks ticks after spawn to auto-despawn (20 ticks = 1 second). <= 0 disables auto-despawn.
     */
    public static void spawnOnPlayer(
            UUID playerUuid,
            String npcKey,
            int count,
            String displayNameOverride,
            BiConsumer<UUID, Ref<EntityStore>> onSpawn,
            long despawnTicks
    ) {
        // Radius 0 means no random scatter; only the despawn delay is applied.
        spawnOnPlayer(playerUuid, npcKey, count, displayNameOverride, 0.0, onSpawn, despawnTicks);
    }

    /**
     * Version WITH despawnTicks + scattering radius.
     *
     * @param despawnTicks ticks after spawn to auto-despawn (20 ticks = 1 second). <= 0 disables auto-despawn.
     */
    public static void spawnOnPlayer(
            UUID playerUuid,
            String npcKey,
            int count,
            String displayNameOverride,
            double radius,
            BiConsumer<UUID, Ref<EntityStore>> onSpawn,
            long despawnTicks
    ) {
        // Invalid input returns silently: nothing spawns and onSpawn is never called.
        if (playerUuid == null) return;
        if (npcKey == null || npcKey.isBlank()) return;

        // Values are clamped rather than rejected: a count of 0 or less still spawns one NPC, a
        // negative radius becomes 0, and negative despawn ticks become 0, which disables despawn.
        count = Math.max(1, count);
        radius = Math.max(0.0, radius);
        despawnTicks = Math.max(0L, despawnTicks);

        // Each lookup aborts the whole batch on null, before any work is queued on the world
        // thread.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) return;

        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) return;

        World world = Universe.get().getWorld(worldUuid);
        if (world == null) return;

        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null) return;

        // NPCs are spawned into the store of the player's entity, which places them in the
        // player's world.
        Store<EntityStore> store = playerEntityRef.getStore();

        // The position is captured once here on the calling thread; every NPC in the batch
        // scatters around this snapshot even if the player moves before the world task runs.
        Vector3d playerPos = playerRef.getTransform().getPosition();
        Rotation3f playerRot = playerRef.getTransform().getRotation();

        // NPC takes the player's rotation with the pitch leveled.
        Rotation3f rot = new Rotation3f(playerRot);
        rot.setPitch(0.0f);

        // The lambda below needs effectively final copies because the parameters were reassigned
        // by the clamping above.
        final int finalCount = count;
        final double finalRadius = radius;
        final long finalDespawnTicks = despawnTicks;
        // With no override, the key is turned into a readable name; for example "forest_goblin"
        // becomes "Forest Goblin".
        final String finalName =
                (displayNameOverride == null || displayNameOverride.isBlank())
                        ? prettifyNpcKey(npcKey)
                        : displayNameOverride.trim();

        // Placement checks and spawning run on the world thread
        world.execute(() -> {
            // One block reader is shared by every placement search in this batch.
            SectionReader blockReader = new SectionReader(world.getChunkStore());

            // Determine facing basis
            Vector3d dir = null;
            // Unlike the position, the direction is read when the task runs; if it throws or is
            // null, basisFromDirection falls back to facing +Z.
            try { dir = playerRef.getTransform().getDirection(); } catch (Throwable ignored) {}
            Basis basis = basisFromDirection(dir);

            // Each iteration is independent: a failure is logged and the loop moves on, so fewer
            // than finalCount NPCs may appear.
            for (int i = 0; i < finalCount; i++) {
                try {
                    // Starting at the player's position means that with radius 0 the later
                    // searches check the player's own column.
                    Vector3d desired = playerPos;
                    Vector3d safe = null;

                    if (finalRadius > 0.0) {
                        // 1) Try FRONT cone first
                        for (int attempt = 0; attempt < FRONT_SPAWN_ATTEMPTS && safe == null; attempt++) {
                            // For example, radius 2.3 gives a search radius of ceil(2.3) = 3
                            // blocks around each random point.
                            desired = randomPointInCone(playerPos, basis, finalRadius, FRONT_CONE_DEGREES, false);
                            safe = findSafeLanding(blockReader, desired, (int) Math.ceil(finalRadius));
                        }

                        // 2) If still no safe place, broaden to SURROUNDING circle
                        if (safe == null) {
                            for (int attempt = 0; attempt < FALLBACK_SPAWN_ATTEMPTS && safe == null; attempt++) {
                                // The full circle allows points behind the player after the front
                                // cone has found nothing.
                                desired = randomPointInCone(playerPos, basis, finalRadius, FULL_CIRCLE_DEGREES, true);
                                safe = findSafeLanding(blockReader, desired, (int) Math.ceil(finalRadius));
                            }
                        }
                    }

                    // If no radius was requested or both cones failed, try finding a safe landing near desired/player
                    if (safe == null) {
                        // Search around the desired point
                        safe = findSafeLanding(
                                blockReader,
                                desired,
                                finalRadius > 0.0 ? (int) Math.ceil(finalRadius) : 0
                        );
                    }

                    // Then search a small area around the player
                    if (safe == null) {
                        // For radius 0 the previous search checked only the exact column, so this
                        // is the first search that scans neighbouring columns.
                        safe = findSafeLanding(blockReader, playerPos, PLAYER_FALLBACK_SEARCH_RADIUS);
                    }

                    if (safe == null) {
                        // Last-resort fallback: spawn at desired x/z with desired y
                        safe = new Vector3d(Math.floor(desired.x) + 0.5, desired.y, Math.floor(desired.z) + 0.5);
                        LOGGER.atWarning().log("No safe spawn found near " + vecToString(desired) + " for npcKey=" + npcKey + " \u2014 spawning anyway.");
                    }

                    // Spawn
                    Pair<Ref<EntityStore>, ?> result = NPCPlugin.get().spawnNPC(store, npcKey, null, safe, rot);
                    // A null result skips this slot entirely: no name, no callback and no despawn
                    // timer.
                    if (result == null) {
                        LOGGER.atWarning().log("spawnNPC returned null for npcKey=" + npcKey);
                        continue;
                    }

                    // Only the entity ref is used; the second element of the pair is ignored.
                    Ref<EntityStore> npcRef = result.left();

                    // Attach the persistent display name
                    store.putComponent(npcRef, PersistentDisplayName.getComponentType(), new PersistentDisplayName(Message.raw(finalName)));

                    // Called on the world thread once per NPC that spawned successfully, with the
                    // world UUID needed to find the entity later.
                    if (onSpawn != null) onSpawn.accept(worldUuid, npcRef);

                    // Optional timed despawn
                    if (finalDespawnTicks > 0L) {
                        // Each NPC gets its own timer starting from its own spawn, not one shared
                        // timer for the batch.
                        scheduleDespawn(world, npcRef, finalDespawnTicks);
                    }

                } catch (Exception e) {
                    // Catches errors from spawning, naming, the callback and scheduling alike, so
                    // one bad NPC does not stop the rest.
                    LOGGER.atWarning().log("Failed to spawn/name NPC '" + npcKey + "': " + e.getMessage());
                }
            }
        });
    }

    /* -----------------------------
       Scatter + safety helpers
       ----------------------------- */

    private record Basis(double fx, double fz, double rx, double rz) {}

    /**
     * Projects the facing direction onto the XZ plane and normalises it; a near-vertical look
     * (length ≤ 1e-6) or no direction falls back to +Z. The side vector (-fz, fx) is
     * perpendicular, so forward (0, 1) gives side (-1, 0).
     */
    private static Basis basisFromDirection(Vector3d dir) {
        // forward on XZ
        double fx = 0.0, fz = 1.0;
        if (dir != null) {
            fx = dir.x; fz = dir.z;
            double len = Math.sqrt(fx * fx + fz * fz);
            if (len > 1e-6) { fx /= len; fz /= len; }
            else { fx = 0.0; fz = 1.0; }
        }
        // side vector perpendicular to forward on XZ
        double rx = -fz;
        double rz =  fx;
        return new Basis(fx, fz, rx, rz);
    }

    /**
     * Picks an angle uniformly in [-cone/2, cone/2] around forward, so 140 gives ±70°; height is
     * copied from the centre and left for findSafeLanding to adjust.
     */
    private static Vector3d randomPointInCone(Vector3d center, Basis b, double radius, double coneDeg, boolean allowFullCircle) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        double coneRad = Math.toRadians(coneDeg);
        if (allowFullCircle) coneRad = 2.0 * Math.PI;

        // angle offset centered on player's facing
        double angleOffset = (rnd.nextDouble() - 0.5) * coneRad;

        // uniform-ish distribution inside circle: sqrt(random)
        double u = rnd.nextDouble();
        // Taking the square root spreads points evenly over the disc's area instead of bunching
        // them near the centre; dist stays in [0, radius).
        double dist = Math.sqrt(u) * radius;

        double ca = Math.cos(angleOffset);
        double sa = Math.sin(angleOffset);

        // dir = forward*ca + right*sa
        double dx = (b.fx() * ca + b.rx() * sa) * dist;
        // An offset of 0 points along forward, and ±90° points along the side vector.
        double dz = (b.fz() * ca + b.rz() * sa) * dist;

        return new Vector3d(center.x + dx, center.y, center.z + dz);
    }

    /**
     * Checks the exact column, then square rings r = 1..searchRadius, with columns beyond the
     * circular radius skipped. It returns the first hit, which is not necessarily the nearest
     * column within its ring.
     */
    private static Vector3d findSafeLanding(SectionReader reader, Vector3d requested, int searchRadius) {
        int startX = (int) Math.floor(requested.x);
        int startZ = (int) Math.floor(requested.z);
        int startY = (int) Math.floor(requested.y);

        // First try the exact column (with a little vertical nudging)
        Vector3d atExact = findSafeAtColumn(reader, startX, startY, startZ);
        if (atExact != null) return atExact;

        // With radius 0 only the exact column is tried.
        if (searchRadius <= 0) return null;

        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        for (int r = 1; r <= searchRadius; r++) {
            int minX = startX - r, maxX = startX + r;
            int minZ = startZ - r, maxZ = startZ + r;

            // A random starting edge and direction stop the search from always favouring one side
            // when several columns in a ring are safe.
            int startEdge = rnd.nextInt(4);
            boolean reverse = rnd.nextBoolean();

            for (int e = 0; e < 4; e++) {
                // `& 3` wraps the index into 0..3, the same as modulo 4 for these non-negative
                // values.
                int edge = (startEdge + e) & 3;

                Vector3d found;
                switch (edge) {
                    case 0 -> found = scanEdgeTop(reader, startX, startZ, startY, minX, maxX, minZ, searchRadius, reverse);
                    case 1 -> found = scanEdgeBottom(reader, startX, startZ, startY, minX, maxX, maxZ, searchRadius, reverse);
                    // The left and right edges skip the corner rows because the top and bottom
                    // scans already cover them; at r = 1 each side edge is the single column at
                    // startZ.
                    case 2 -> found = scanEdgeLeft(reader, startX, startZ, startY, minX, minZ + 1, maxZ - 1, searchRadius, reverse);
                    default -> found = scanEdgeRight(reader, startX, startZ, startY, maxX, minZ + 1, maxZ - 1, searchRadius, reverse);
                }

                if (found != null) return found;
            }
        }

        return null;
    }

    /**
     * Corners of the outer rings fall outside the circle: with searchRadius 3 the ring r = 3
     * corner has 9 + 9 = 18 > 9 and is skipped.
     */
    private static Vector3d scanEdgeTop(SectionReader reader, int startX, int startZ, int startY, int minX, int maxX, int z, int searchRadius, boolean reverse) {
        if (!reverse) {
            for (int x = minX; x <= maxX; x++) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        } else {
            for (int x = maxX; x >= minX; x--) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same as scanEdgeTop, but on the z = maxZ row.
     */
    private static Vector3d scanEdgeBottom(SectionReader reader, int startX, int startZ, int startY, int minX, int maxX, int z, int searchRadius, boolean reverse) {
        if (!reverse) {
            for (int x = minX; x <= maxX; x++) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        } else {
            for (int x = maxX; x >= minX; x--) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Scans the x = minX column over the interior z range passed in by findSafeLanding.
     */
    private static Vector3d scanEdgeLeft(SectionReader reader, int startX, int startZ, int startY, int x, int minZ, int maxZ, int searchRadius, boolean reverse) {
        if (minZ > maxZ) return null;

        if (!reverse) {
            for (int z = minZ; z <= maxZ; z++) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        } else {
            for (int z = maxZ; z >= minZ; z--) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same as scanEdgeLeft, but on the x = maxX column.
     */
    private static Vector3d scanEdgeRight(SectionReader reader, int startX, int startZ, int startY, int x, int minZ, int maxZ, int searchRadius, boolean reverse) {
        if (minZ > maxZ) return null;

        if (!reverse) {
            for (int z = minZ; z <= maxZ; z++) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        } else {
            for (int z = maxZ; z >= minZ; z--) {
                if (outsideRadius(x, z, startX, startZ, searchRadius)) continue;
                Vector3d found = findSafeAtColumn(reader, x, startY, z);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Compares squared distances to avoid sqrt; for example dx = 2, dz = 2 with radius 2 gives 8 >
     * 4, so the column is outside.
     */
    private static boolean outsideRadius(int x, int z, int startX, int startZ, int radius) {
        int dx = x - startX;
        int dz = z - startZ;
        return (dx * dx + dz * dz) > (radius * radius);
    }

    /**
     * Tries startY, +1, +2, +3, then -1, -2, -3, and returns the block-centred x/z with y at foot
     * level.
     */
    private static Vector3d findSafeAtColumn(SectionReader reader, int x, int startY, int z) {
        // Upward first
        for (int dy = 0; dy <= SAFE_SEARCH_MAX_UP; dy++) {
            int y = startY + dy;
            if (isSafeAt(reader, x, y, z)) return new Vector3d(x + 0.5, y, z + 0.5);
        }
        // Then downward
        for (int dy = 1; dy <= SAFE_SEARCH_MAX_DOWN; dy++) {
            int y = startY - dy;
            if (isSafeAt(reader, x, y, z)) return new Vector3d(x + 0.5, y, z + 0.5);
        }
        return null;
    }

    private static boolean isSafeAt(SectionReader reader, int x, int y, int z) {
        // floor, feet and head blocks must be readable (y-1, y, y+1)
        if (!canRead(reader, x, y - 1, z)) return false;
        if (!canRead(reader, x, y, z)) return false;
        if (!canRead(reader, x, y + 1, z)) return false;

        // floor solid, feet+head empty
        return reader.getBlock(x, y - 1, z) != 0
                && reader.getBlock(x, y, z) == 0
                && reader.getBlock(x, y + 1, z) == 0;
    }

    private static boolean canRead(SectionReader reader, int x, int y, int z) {
        // Both checks must pass before getBlock is called at these coordinates.
        return reader.canHoldY(y) && reader.hasStorageInMemory(x, y, z);
    }

    /* -----------------------------
       Pretty fallback name helper
       ----------------------------- */
    private static String prettifyNpcKey(String npcKey) {
        // Replaces underscores with spaces, upper-cases the first letter of each
        // whitespace-separated word and lower-cases the rest; for example "ZOMBIE_king" becomes
        // "Zombie King". Runs of spaces are kept.
        if (npcKey == null) return "";
        String s = npcKey.trim().replace('_', ' ');
        if (s.isEmpty()) return s;

        StringBuilder out = new StringBuilder(s.length());
        boolean capNext = true;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (Character.isWhitespace(c)) {
                out.append(c);
                capNext = true;
                continue;
            }

            if (capNext) {
                out.append(Character.toUpperCase(c));
                capNext = false;
            } else {
                out.append(Character.toLowerCase(c));
            }
        }

        return out.toString();
    }

    private static String vecToString(Vector3d v) {
        // Used only in log messages.
        if (v == null) return "null";
        return "(" + v.x + ", " + v.y + ", " + v.z + ")";
    }


    /**
     * Despawns an already-spawned NPC entity (best-effort) on the world thread.
     */
    public static void despawn(World world, Ref<EntityStore> ref) {
        if (world == null || ref == null) return;
        // Removal is queued with world.execute so it runs on the world thread, like the scheduled
        // despawn.
        world.execute(() -> despawnNow(ref));
    }

    /**
     * Both callers reach this only from tasks on the world thread; failures are logged and not
     * rethrown.
     */
    private static void despawnNow(Ref<EntityStore> ref) {
        if (ref == null) return;

        try {
            Store<EntityStore> store = ref.getStore();
            store.removeEntity(ref, RemoveReason.REMOVE);
            LOGGER.atInfo().log("NPC despawned successfully ref=" + ref);
        } catch (Throwable t) {
            LOGGER.atWarning().log("NPC despawn failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
