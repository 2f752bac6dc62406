// Stand-in of the Hytale server API (not the real server): the model an entity is shown with.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ModelComponent {

    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>();

    private final Model model;

    public ModelComponent(Model model) {
        this.model = model;
    }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public String toString() {
        return "Model " + model;
    }
}
