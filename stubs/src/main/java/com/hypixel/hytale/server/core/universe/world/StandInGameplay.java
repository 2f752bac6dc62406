// Stand-in of the Hytale server API (not the real server): the gameplay components of a joining player.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class StandInGameplay {

    /** The model every player has until morphed. */
    public static final String PLAYER_MODEL = "Player";

    private StandInGameplay() {
    }

    /** Adds the six inventory sections, the player model and the skin to a joining player's entity. */
    public static void addPlayerComponents(Store<EntityStore> store, Ref<EntityStore> ref) {
        store.putComponent(ref, InventoryComponent.Armor.getComponentType(), new InventoryComponent.Armor());
        store.putComponent(ref, InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
        store.putComponent(ref, InventoryComponent.Utility.getComponentType(), new InventoryComponent.Utility());
        store.putComponent(ref, InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
        store.putComponent(ref, InventoryComponent.Backpack.getComponentType(), new InventoryComponent.Backpack());
        store.putComponent(ref, InventoryComponent.Tool.getComponentType(), new InventoryComponent.Tool());
        store.putComponent(ref, ModelComponent.getComponentType(),
                new ModelComponent(Model.createUnitScaleModel(ModelAsset.getAssetMap().getAsset(PLAYER_MODEL))));
        store.putComponent(ref, PlayerSkinComponent.getComponentType(), new PlayerSkinComponent());
    }
}
