// Stand-in of the Hytale server API (not the real server): a queued teleport of an entity.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** Added to an entity, it is applied and removed by the next world tick. */
public final class Teleport {

    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    private final World world;
    private final Vector3d position;
    private final Rotation3f rotation;
    private Rotation3f headRotation;

    private Teleport(World world, Vector3d position, Rotation3f rotation) {
        this.world = world;
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public static Teleport createForPlayer(World world, Vector3d position, Rotation3f bodyRotation) {
        return new Teleport(world, position, bodyRotation);
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public void setHeadRotation(Rotation3f headRotation) {
        this.headRotation = headRotation;
    }

    public World getWorld() {
        return world;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public Rotation3f getHeadRotation() {
        return headRotation;
    }

    @Override
    public String toString() {
        return "Teleport to " + Transform.format(position) + " in " + world.getName();
    }
}
