// Stand-in of the Hytale server API (not the real server): the inventory sections of a player entity.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** One inventory section (a component of its own) with its slot container. */
public abstract class InventoryComponent {

    private final ItemContainer inventory;

    protected InventoryComponent(int capacity) {
        this.inventory = new ItemContainer(capacity);
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + inventory;
    }

    /** Head, chest, legs, feet, cape, accessory. */
    public static final class Armor extends InventoryComponent {
        private static final ComponentType<EntityStore, Armor> TYPE = new ComponentType<>();

        public Armor() {
            super(6);
        }

        public static ComponentType<EntityStore, Armor> getComponentType() {
            return TYPE;
        }
    }

    public static final class Hotbar extends InventoryComponent {
        private static final ComponentType<EntityStore, Hotbar> TYPE = new ComponentType<>();
        private volatile int activeSlot;

        public Hotbar() {
            super(9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        /** The selected slot, 0 unless changed. */
        public int getActiveSlot() {
            return activeSlot;
        }

        /** Stand-in: selects a slot, as the client would. */
        public void setActiveSlot(int activeSlot) {
            this.activeSlot = activeSlot;
        }

        @Override
        public String toString() {
            return "Hotbar(active " + activeSlot + ") " + getInventory();
        }
    }

    public static final class Utility extends InventoryComponent {
        private static final ComponentType<EntityStore, Utility> TYPE = new ComponentType<>();

        public Utility() {
            super(4);
        }

        public static ComponentType<EntityStore, Utility> getComponentType() {
            return TYPE;
        }
    }

    public static final class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE = new ComponentType<>();

        public Storage() {
            super(36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }
    }

    public static final class Backpack extends InventoryComponent {
        private static final ComponentType<EntityStore, Backpack> TYPE = new ComponentType<>();

        public Backpack() {
            super(9);
        }

        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return TYPE;
        }
    }

    public static final class Tool extends InventoryComponent {
        private static final ComponentType<EntityStore, Tool> TYPE = new ComponentType<>();

        public Tool() {
            super(4);
        }

        public static ComponentType<EntityStore, Tool> getComponentType() {
            return TYPE;
        }
    }
}
