// Stand-in of the Hytale server API (not the real server): item drops into the world.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class ItemUtils {

    private ItemUtils() {
    }

    /** Spawns a dropped-item entity holding the stack at the entity's position. */
    public static void dropItem(Ref<EntityStore> entity, ItemStack stack, Store<EntityStore> store) {
        Vector3d at = new Vector3d(store.getComponent(entity, TransformComponent.getComponentType()).getPosition());
        Ref<EntityStore> item = store.addEntity();
        store.putComponent(item, TransformComponent.getComponentType(), new TransformComponent(at, new Rotation3f(0f, 0f, 0f)));
        store.putComponent(item, DroppedItem.getComponentType(), new DroppedItem(stack));
    }

    /** Stand-in: the component of a dropped-item entity. */
    public record DroppedItem(ItemStack stack) {
        private static final ComponentType<EntityStore, DroppedItem> TYPE = new ComponentType<>();

        public static ComponentType<EntityStore, DroppedItem> getComponentType() {
            return TYPE;
        }

        @Override
        public String toString() {
            return "DroppedItem " + stack;
        }
    }
}
