/*
 * Keeps each player's goal-progress HUD in step with the goal list reported by ActionEngine.
 * refresh stores the newest list in targetGoals and queues one coalesced job on the player's world
 * through world.execute. On a player's first refresh that job builds and attaches a
 * GoalProgressHud. Later refreshes start a 33 ms fixed-rate task on a single animator thread, and
 * each of its ticks hands one animateTowards step to the world until the HUD reports it has
 * settled. Per-player AtomicBoolean flags keep at most one refresh and one animation tick pending,
 * and clear, clearAll and shutdown tear this state down.
 */
package io.github.eldarex.twitchtale.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.actions.ActionEngine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks which players currently see which goal HUDs.
 */
public final class GoalHudService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * HUD attached to each player. Whether an entry exists decides between creating and attaching
     * a HUD and animating the one already shown.
     */
    private final ConcurrentMap<UUID, GoalProgressHud> activeHuds = new ConcurrentHashMap<>();
    /**
     * Newest goal list per player. Both the refresh job and every animation tick read it, so a
     * later refresh retargets a running animation without restarting it.
     */
    private final ConcurrentMap<UUID, List<ActionEngine.GoalProgressView>> targetGoals = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, ScheduledFuture<?>> activeAnimations = new ConcurrentHashMap<>();
    /**
     * True while a refresh job for that player is queued or running. The flag object is created
     * once per player and reused, so the queued lambda can reset the same instance.
     */
    private final ConcurrentMap<UUID, AtomicBoolean> refreshQueued = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, AtomicBoolean> animationTickQueued = new ConcurrentHashMap<>();
    /**
     * One daemon thread drives every player's animation timer, so it does not keep the JVM alive
     * on exit.
     */
    private final ScheduledExecutorService animator = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "GoalHudAnimator");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Any missing input, player or world ends the call silently. The goals are stored before
     * queueing so that a job already pending picks up this newer list.
     */
    public void refresh(UUID playerUuid, ActionEngine actionEngine) {
        if (playerUuid == null || actionEngine == null) {
            return;
        }

        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            return;
        }

        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) {
            return;
        }

        World world = Universe.get().getWorld(worldUuid);
        if (world == null) {
            return;
        }

        List<ActionEngine.GoalProgressView> goals = actionEngine.getGoalProgressViews();
        targetGoals.put(playerUuid, goals);
        queueRefresh(playerUuid, playerRef, world);
    }

    private void queueRefresh(UUID playerUuid, PlayerRef playerRef, World world) {
        // If a job is already pending, this call is dropped. That job's finally block queues
        // another run when it sees a list other than the one it processed.
        AtomicBoolean queued = refreshQueued.computeIfAbsent(playerUuid, ignored -> new AtomicBoolean());
        if (!queued.compareAndSet(false, true)) {
            return;
        }

        try {
            world.execute(() -> {
                // This snapshot is compared by identity in the finally block to detect a refresh
                // that arrived while this job ran.
                List<ActionEngine.GoalProgressView> processedGoals = targetGoals.get(playerUuid);
                try {
                    if (processedGoals == null) {
                        return;
                    }

                    Ref<EntityStore> entityRef = world.getEntityRef(playerUuid);
                    if (entityRef == null || !entityRef.isValid()) {
                        return;
                    }

                    Store<EntityStore> store = entityRef.getStore();
                    Player livePlayer = store.getComponent(entityRef, Player.getComponentType());
                    if (livePlayer == null) {
                        return;
                    }

                    GoalProgressHud hud = activeHuds.get(playerUuid);
                    if (hud == null) {
                        // A new HUD starts at the target values with no animation. The return
                        // skips startAnimation for this first display.
                        hud = new GoalProgressHud(playerRef);
                        hud.setGoalsImmediate(processedGoals);
                        activeHuds.put(playerUuid, hud);
                        livePlayer.getHudManager().addCustomHud(playerRef, hud);
                        return;
                    }

                    startAnimation(playerUuid, world);
                } catch (Exception e) {
                    LOGGER.atWarning().withCause(e).log("Failed to refresh goal HUD for " + playerUuid);
                } finally {
                    // The flag is cleared before targetGoals is read again. A refresh that stores
                    // goals after this point can therefore queue on its own. For example, if job A
                    // runs while a refresh stores list B and is dropped by the flag, B != A here
                    // and a new run is queued.
                    queued.set(false);

                    List<ActionEngine.GoalProgressView> newest = targetGoals.get(playerUuid);
                    if (newest != null && newest != processedGoals) {
                        queueRefresh(playerUuid, playerRef, world);
                    }
                }
            });
        } catch (RuntimeException e) {
            // If world.execute throws, the flag is reset so later refreshes can still queue.
            queued.set(false);
            LOGGER.atWarning().withCause(e).log("Failed to queue goal HUD refresh for " + playerUuid);
        }
    }

    private void startAnimation(UUID playerUuid, World world) {
        // A running animation already reads targetGoals on every tick, so a second one is not
        // needed.
        ScheduledFuture<?> existing = activeAnimations.get(playerUuid);
        if (existing != null && !existing.isDone()) {
            return;
        }

        AtomicBoolean tickQueued = animationTickQueued.computeIfAbsent(playerUuid, ignored -> new AtomicBoolean());
        ScheduledFuture<?> future = animator.scheduleAtFixedRate(() -> {
            // If the previous tick's world job has not run yet, this tick is skipped so that steps
            // do not pile up on a slow world.
            if (!tickQueued.compareAndSet(false, true)) {
                return;
            }

            try {
                world.execute(() -> {
                    try {
                        GoalProgressHud hud = activeHuds.get(playerUuid);
                        List<ActionEngine.GoalProgressView> goals = targetGoals.get(playerUuid);
                        if (hud == null || goals == null) {
                            // A HUD or goal list removed by clear stops the timer on the next
                            // tick.
                            cancelAnimation(playerUuid);
                            return;
                        }

                        boolean stillAnimating = hud.animateTowards(goals);
                        if (!stillAnimating) {
                            cancelAnimation(playerUuid);
                        }
                    } catch (Exception e) {
                        cancelAnimation(playerUuid);
                        LOGGER.atWarning().withCause(e).log("Goal HUD animation failed for " + playerUuid);
                    } finally {
                        tickQueued.set(false);
                    }
                });
            } catch (RuntimeException e) {
                tickQueued.set(false);
                cancelAnimation(playerUuid);
                LOGGER.atWarning().withCause(e).log("Failed to queue goal HUD animation for " + playerUuid);
            }
        }, 0L, 33L, TimeUnit.MILLISECONDS);

        activeAnimations.put(playerUuid, future);
    }

    private void cancelAnimation(UUID playerUuid) {
        ScheduledFuture<?> future = activeAnimations.remove(playerUuid);
        if (future != null) {
            // cancel(false) lets a tick already in progress finish rather than interrupting it.
            future.cancel(false);
        }
        animationTickQueued.remove(playerUuid);
    }

    /**
     * Local state is dropped first. Removing the on-screen HUD is queued to the world only if a
     * HUD was attached and the player and world can still be found.
     */
    public void clear(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }

        cancelAnimation(playerUuid);

        GoalProgressHud removedHud = activeHuds.remove(playerUuid);
        targetGoals.remove(playerUuid);
        refreshQueued.remove(playerUuid);
        if (removedHud == null) {
            return;
        }

        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            return;
        }

        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) {
            return;
        }

        World world = Universe.get().getWorld(worldUuid);
        if (world == null) {
            return;
        }

        world.execute(() -> {
            try {
                Ref<EntityStore> entityRef = world.getEntityRef(playerUuid);
                if (entityRef == null || !entityRef.isValid()) {
                    return;
                }

                Store<EntityStore> store = entityRef.getStore();
                Player livePlayer = store.getComponent(entityRef, Player.getComponentType());
                if (livePlayer == null) {
                    return;
                }

                // Removal is by HUD_KEY, the key GoalProgressHud registers under.
                livePlayer.getHudManager().removeCustomHud(playerRef, GoalProgressHud.HUD_KEY);
            } catch (Exception e) {
                LOGGER.atWarning().withCause(e).log("Failed to remove goal HUD for " + playerUuid);
            }
        });
    }

    public void clearAll() {
        // The keys of the three maps are merged so that players with only pending goals or a
        // running animation are cleared as well.
        Set<UUID> playerUuids = new HashSet<>(activeHuds.keySet());
        playerUuids.addAll(targetGoals.keySet());
        playerUuids.addAll(activeAnimations.keySet());

        for (UUID playerUuid : playerUuids) {
            // A world that is stopping refuses the HUD removal; the other players are still cleared.
            try {
                clear(playerUuid);
            } catch (RejectedExecutionException e) {
                LOGGER.atWarning().log("Goal HUD removal refused for " + playerUuid + ": " + e.getMessage());
            }
        }

        // This final wipe also drops flag entries that are keyed only in refreshQueued or
        // animationTickQueued, which the loop above never visited.
        activeHuds.clear();
        targetGoals.clear();
        activeAnimations.clear();
        refreshQueued.clear();
        animationTickQueued.clear();
    }

    public void shutdown() {
        clearAll();
        // clearAll cancels each timer first. shutdownNow then stops the animator thread and drops
        // anything still scheduled.
        animator.shutdownNow();
    }
}
