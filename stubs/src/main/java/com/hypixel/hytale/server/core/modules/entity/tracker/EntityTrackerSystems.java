// Stand-in of the Hytale server API (not the real server): only the entity-viewer component.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityTrackerSystems {

    private EntityTrackerSystems() {
    }

    /** How far, in blocks, the server sends entities to a player. */
    public static final class EntityViewer {

        private static final ComponentType<EntityStore, EntityViewer> TYPE = new ComponentType<>();

        public int viewRadiusBlocks;

        public EntityViewer(int viewRadiusBlocks) {
            this.viewRadiusBlocks = viewRadiusBlocks;
        }

        public static ComponentType<EntityStore, EntityViewer> getComponentType() {
            return TYPE;
        }

        @Override
        public String toString() {
            return "EntityViewer " + viewRadiusBlocks + " blocks";
        }
    }
}
