// Stand-in of the Hytale server API (not the real server): spawns NPCs by role.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.StandInAssets;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.Pair;

import org.joml.Vector3d;

public final class NPCPlugin {

    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private NPCPlugin() {
    }

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /**
     * Adds an NPC entity of the role (with a transform and the role's model of the same name) to
     * the store; null for a role not in the asset list.
     */
    public Pair<Ref<EntityStore>, NPCEntity> spawnNPC(Store<EntityStore> store, String role, Object unused,
                                                      Vector3d position, Rotation3f rotation) {
        if (!StandInAssets.get().npcRoles().contains(role)) return null;
        Ref<EntityStore> ref = store.addEntity();
        NPCEntity npc = new NPCEntity(role);
        store.putComponent(ref, TransformComponent.getComponentType(),
                new TransformComponent(new Vector3d(position), new Rotation3f(rotation)));
        store.putComponent(ref, ModelComponent.getComponentType(),
                new ModelComponent(Model.createUnitScaleModel(ModelAsset.getAssetMap().getAsset(role))));
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        return Pair.of(ref, npc);
    }

    /** Stand-in: the component marking an NPC entity with its role. */
    public record NPCEntity(String role) {
        private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();

        public static ComponentType<EntityStore, NPCEntity> getComponentType() {
            return TYPE;
        }

        @Override
        public String toString() {
            return "NPC " + role;
        }
    }
}
