/*
 * Temporarily swaps an online player's ModelComponent for a model built from the asset named by
 * npcKey, then puts the original back. morphPlayer schedules a revert timer on a single scheduler
 * thread and queues the swap on the player's world thread. ACTIVE, keyed by player UUID, holds the
 * pre-morph model, an expiry stamp and the timer. When the timer fires, revertIfExpired moves to
 * the world thread and reverts only if the stamp still matches, so a newer morph is left alone.
 * parseDurationMs turns text such as "30s" into the millisecond duration.
 */
package io.github.eldarex.twitchtale.gameplay.morph;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Temporarily morphs an online player to an npcKey's model.
 * <p>
 * Stores the original {@link Model} object.
 * After duration expires: restores the original Model on the world thread.
 * <p>
 * Cleans up on plugin shutdown so models don't stay morphed permanently.
 */
public final class TwitchtaleMorph {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private TwitchtaleMorph() {
    }

    /**
     * All revert timers share this one daemon thread, so pending reverts do not keep the JVM
     * running. shutdown ends it with shutdownNow.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TwitchtaleMorphScheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * originalModel is the player's model before the first morph in a chain. expiresAtMs
     * identifies which morph a timer belongs to.
     */
    private record MorphState(Model originalModel, long expiresAtMs, ScheduledFuture<?> revertTask) {
    }

    /**
     * Concurrent because the scheduler thread, world threads and the shutdown caller all read and
     * change it.
     */
    private static final Map<UUID, MorphState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Morph the player into the given npcKey.
     *
     * @param playerUuid player to morph
     * @param npcKey npcKey, used as the model asset name
     * @param durationMs how long to keep the morph
     * @return true if the morph was scheduled on the player's world
     */
    public static boolean morphPlayer(UUID playerUuid, String npcKey, long durationMs) {
        // Invalid arguments return false before anything is scheduled or stored.
        if (playerUuid == null) return false;
        if (npcKey == null || npcKey.isBlank()) return false;
        if (durationMs <= 0L) return false;

        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) return false;

        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) return false;

        World world = Universe.get().getWorld(worldUuid);
        if (world == null) return false;

        // The key is only trimmed, so "  Foo " looks up the asset "Foo".
        String modelName = resolveModelNameFromNpcKey(npcKey);
        if (modelName.isBlank()) return false;

        ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(modelName);
        if (modelAsset == null) {
            LOGGER.atWarning().log("[TwitchtaleMorph] ModelAsset not found: " + modelName + " (from npcKey=" + npcKey + ")");
            return false;
        }

        // This stamp, e.g. 1,000,000 + 30,000 = 1,030,000, is captured by the timer below and
        // stored in MorphState. revertIfExpired compares the two.
        long expiresAt = System.currentTimeMillis() + durationMs;

        // Created before the apply is queued, so the apply can store the future and cancel it on
        // any failure path.
        ScheduledFuture<?> task = SCHEDULER.schedule(() -> {
            // Timer fired; revert only if we still own the same active state + expiry stamp.
            revertIfExpired(playerUuid, expiresAt);
        }, durationMs, TimeUnit.MILLISECONDS);

        // Store changes happen only on the world thread. The method returns true once the task is
        // queued, before the model has changed.
        world.execute(() -> {
            try {
                // Cancel any existing timer due to restart of new morph.
                // Preserve the *true* original model if we were already morphed. Read here, after
                // every earlier queued apply, so a morph requested just before this one counts.
                MorphState prior = ACTIVE.remove(playerUuid);
                // Taken from the state removed just above, so a chained morph keeps the first
                // original model.
                Model priorOriginalModel = prior != null ? prior.originalModel() : null;
                if (prior != null && prior.revertTask() != null) {
                    // Stops the previous timer. Even if it already fired, its stamp no longer
                    // matches, so it will not revert.
                    prior.revertTask().cancel(false);
                }

                Ref<EntityStore> playerEntityRef = world.getEntityRef(playerUuid);
                // The player has no live entity in this world, so the new timer is cancelled and
                // nothing is stored.
                if (playerEntityRef == null || !playerEntityRef.isValid()) {
                    ACTIVE.remove(playerUuid);
                    task.cancel(false);
                    return;
                }

                Store<EntityStore> store = playerEntityRef.getStore();

                Model originalModel;
                // Example: a player morphed to X and then to Y keeps their own model as
                // originalModel, so expiry restores them rather than X.
                if (priorOriginalModel != null) {
                    originalModel = priorOriginalModel;
                } else {
                    ModelComponent currentMc = store.getComponent(playerEntityRef, ModelComponent.getComponentType());
                    if (currentMc == null || currentMc.getModel() == null) {
                        LOGGER.atWarning().log("[TwitchtaleMorph] Player missing ModelComponent/Model: " + playerUuid);
                        ACTIVE.remove(playerUuid);
                        task.cancel(false);
                        return;
                    }
                    originalModel = currentMc.getModel();
                }

                // Apply new model
                Model morphModel = Model.createUnitScaleModel(modelAsset);
                // The model is replaced with a unit-scale model of the asset. The skin component,
                // when present, is then marked network-outdated.
                store.replaceComponent(playerEntityRef, ModelComponent.getComponentType(), new ModelComponent(morphModel));

                PlayerSkinComponent skin = store.getComponent(playerEntityRef, PlayerSkinComponent.getComponentType());
                if (skin != null) {
                    skin.setNetworkOutdated();
                }

                // Store for revert (new task and expiry; preserve originalModel)
                ACTIVE.put(playerUuid, new MorphState(originalModel, expiresAt, task));

            } catch (Exception e) {
                // On any exception, the new timer is cancelled and no state is left for this
                // player.
                task.cancel(false);
                ACTIVE.remove(playerUuid);
                LOGGER.atSevere().withCause(e).log("[TwitchtaleMorph] morph failed");
            }
        });

        return true;
    }

    /**
     * Called from the scheduler thread. If the player, their world UUID or the world is missing,
     * the state is dropped without touching any entity.
     */
    private static void revertIfExpired(UUID playerUuid, long expectedExpiresAtMs) {
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            ACTIVE.remove(playerUuid);
            return;
        }

        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) {
            ACTIVE.remove(playerUuid);
            return;
        }

        World world = Universe.get().getWorld(worldUuid);
        if (world == null) {
            ACTIVE.remove(playerUuid);
            return;
        }

        world.execute(() -> {
            try {
                MorphState current = ACTIVE.get(playerUuid);
                if (current == null) return;

                // If a new morph replaced this one, do not revert.
                if (current.expiresAtMs() != expectedExpiresAtMs) return;

                // Take ownership to prevent concurrent revert
                MorphState removed = ACTIVE.remove(playerUuid);
                // The get-then-remove both run on the world thread. A null here means the entry
                // was already taken, e.g. by shutdown.
                if (removed == null) return;

                Ref<EntityStore> playerEntityRef = world.getEntityRef(playerUuid);
                if (playerEntityRef == null || !playerEntityRef.isValid()) {
                    // The entry is already removed, so a player without a live entity simply loses
                    // the pending revert.
                    return;
                }

                Store<EntityStore> store = playerEntityRef.getStore();

                // Restore original model
                store.replaceComponent(playerEntityRef, ModelComponent.getComponentType(), new ModelComponent(removed.originalModel()));

                // The skin is flagged after the model swap, as in morphPlayer.
                PlayerSkinComponent skin = store.getComponent(playerEntityRef, PlayerSkinComponent.getComponentType());
                if (skin != null) {
                    skin.setNetworkOutdated();
                }

            } catch (Exception e) {
                LOGGER.atSevere().withCause(e).log("[TwitchtaleMorph] revert failed");
            }
        });
    }

    /**
     * Shutdown hook: cancel timers and attempt to immediately revert all active morphs.
     * This prevents permanent morphs if the plugin is disabled/unloaded.
     */
    public static void shutdown() {
        // Iterates over a copy so entries can be removed during the loop. remove() returning null
        // skips players whose revert already took the state.
        for (var entry : new ArrayList<>(ACTIVE.entrySet())) {
            UUID playerUuid = entry.getKey();
            MorphState state = ACTIVE.remove(playerUuid);
            if (state == null) continue;

            if (state.revertTask() != null) {
                // cancel(false) does not interrupt a revert that is already running; that one
                // finds no state and returns.
                state.revertTask().cancel(false);
            }

            // Best-effort immediate revert
            PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
            // If the player is offline or not in a world, the state is discarded and no model is
            // restored.
            if (playerRef == null) continue;

            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null) continue;

            World world = Universe.get().getWorld(worldUuid);
            if (world == null) continue;

            // This must run on the world thread to touch the store safely.
            world.execute(() -> {
                try {
                    // Runs later on the world thread, after the scheduler may already be stopped;
                    // it uses the state captured from the loop, not ACTIVE.
                    Ref<EntityStore> playerEntityRef = world.getEntityRef(playerUuid);
                    if (playerEntityRef == null || !playerEntityRef.isValid()) return;

                    Store<EntityStore> store = playerEntityRef.getStore();
                    store.replaceComponent(
                        playerEntityRef,
                        ModelComponent.getComponentType(),
                        new ModelComponent(state.originalModel())
                    );

                    PlayerSkinComponent skin = store.getComponent(playerEntityRef, PlayerSkinComponent.getComponentType());
                    if (skin != null) {
                        skin.setNetworkOutdated();
                    }
                } catch (Exception e) {
                    LOGGER.atWarning().withCause(e).log("[TwitchtaleMorph] shutdown revert failed");
                }
            });
        }

        // Ends the scheduler thread. Reverts already queued on world threads do not depend on it.
        SCHEDULER.shutdownNow();
    }

    @Nonnull
    private static String resolveModelNameFromNpcKey(@Nonnull String npcKey) {
        // No mapping table is applied; the key itself is the model asset name.
        return npcKey.trim();
    }

    @Nonnull
    private static String stripLastChar(@Nonnull String s) {
        // Callers pass strings of at least one character. A bare suffix such as "s" becomes "",
        // which the parser below rejects.
        return s.substring(0, s.length() - 1).trim();
    }

    /**
     * Returns -1 for null, empty, unparsable or non-positive input. Examples: "2m" gives 120,000,
     * "500ms" gives 500 and "20t" gives 1,000.
     */
    public static long parseDurationMs(@Nullable String raw) {
        if (raw == null) return -1L;
        String s = raw.trim().toLowerCase();
        if (s.isEmpty()) return -1L;

        // With no recognised suffix the number counts as seconds: "30" gives 30,000.
        long mult = 1_000L;

        // "ms" is checked before the single-letter cases. Otherwise "500ms" would match 's' and
        // leave "500m", which fails to parse.
        if (s.endsWith("ms")) {
            mult = 1;
            s = s.substring(0, s.length() - 2).trim();
        } else {
            char last = s.charAt(s.length() - 1);
            switch (last) {
                case 's' -> { mult = 1_000L; s = stripLastChar(s); }
                case 'm' -> { mult = 60_000L; s = stripLastChar(s); }
                case 'h' -> { mult = 3_600_000L; s = stripLastChar(s); }
                case 'd' -> { mult = 86_400_000L; s = stripLastChar(s); }
                // Each 't' unit is 50 ms.
                case 't' -> { mult = 50L; s = stripLastChar(s); }
                default -> {
                    // no suffix, default seconds
                }
            }
        }

        try {
            double val = Double.parseDouble(s);
            // Fractions are floored after scaling: "1.5m" gives 90,000, while "0.0001s" floors to
            // 0 and returns -1.
            long ms = (long) Math.floor(val * mult);
            return ms > 0L ? ms : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
