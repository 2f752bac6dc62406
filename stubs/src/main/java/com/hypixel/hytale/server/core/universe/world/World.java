// Stand-in of the Hytale server API (not the real server): a world with its own thread and entity store.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Tasks run one at a time on the world thread, where the entity store is used. A tick every 50 ms
 * applies queued Teleport components. Tasks are refused (RejectedExecutionException) once the
 * world is shut down.
 */
public final class World implements Executor {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final String name;
    private final UUID worldUuid;
    private final Store<EntityStore> entityStore = new Store<>();
    private final ScheduledExecutorService thread;
    private ChunkStore chunkStore;

    public World(String name) {
        this.name = name;
        this.worldUuid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(guarded(this::tick), 50, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(guarded(task));
    }

    public ScheduledFuture<?> scheduleAfter(Runnable task, long delay, TimeUnit unit) {
        return thread.schedule(guarded(task), delay, unit);
    }

    /** The entity of the player with this UUID in this world, or null. */
    public Ref<EntityStore> getEntityRef(UUID entityUuid) {
        for (Ref<EntityStore> ref : entityStore.getEntityRefs()) {
            PlayerRef player = entityStore.getComponent(ref, PlayerRef.getComponentType());
            if (player != null && player.getUuid().equals(entityUuid)) return ref;
        }
        return null;
    }

    public synchronized ChunkStore getChunkStore() {
        if (chunkStore == null) chunkStore = new ChunkStore(this);
        return chunkStore;
    }

    public String getName() {
        return name;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** Stand-in: this world's entities. */
    public Store<EntityStore> getEntityStore() {
        return entityStore;
    }

    /** Stand-in: stops the world thread. */
    public void shutdown() {
        try {
            thread.submit(() -> { }).get(5, TimeUnit.SECONDS); // tasks queued so far still run
        } catch (Exception ignored) {
        }
        thread.shutdownNow();
    }

    /** Moves each entity that has a Teleport component, then drops the component. */
    private void tick() {
        for (Ref<EntityStore> ref : entityStore.getEntityRefs()) {
            Teleport teleport = entityStore.getComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            entityStore.removeComponent(ref, Teleport.getComponentType());
            Vector3d position = teleport.getPosition();
            Rotation3f rotation = teleport.getRotation();
            TransformComponent transform = entityStore.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                transform.setPosition(new Vector3d(position));
                transform.setRotation(new Rotation3f(rotation));
            }
            HeadRotation head = entityStore.getComponent(ref, HeadRotation.getComponentType());
            if (head != null && teleport.getHeadRotation() != null) head.setRotation(new Rotation3f(teleport.getHeadRotation()));
            PlayerRef player = entityStore.getComponent(ref, PlayerRef.getComponentType());
            if (player != null) {
                player.setTransform(position, rotation);
                player.print("teleported to " + Transform.format(position));
            }
        }
    }

    /** Logs what a task throws, as the world thread would. */
    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("World task failed");
            }
        };
    }
}
