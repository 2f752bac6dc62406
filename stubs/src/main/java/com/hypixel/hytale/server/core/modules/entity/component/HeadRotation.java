// Stand-in of the Hytale server API (not the real server): where an entity's head looks.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class HeadRotation {

    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>();

    private Rotation3f rotation;

    public HeadRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        return "HeadRotation " + rotation;
    }
}
