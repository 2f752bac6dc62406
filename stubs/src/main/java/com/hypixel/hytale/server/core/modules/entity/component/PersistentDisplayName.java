// Stand-in of the Hytale server API (not the real server): an entity's nameplate.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PersistentDisplayName {

    private static final ComponentType<EntityStore, PersistentDisplayName> TYPE = new ComponentType<>();

    private final Message name;

    public PersistentDisplayName(Message name) {
        this.name = name;
    }

    public static ComponentType<EntityStore, PersistentDisplayName> getComponentType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "Nameplate \"" + name + "\"";
    }
}
