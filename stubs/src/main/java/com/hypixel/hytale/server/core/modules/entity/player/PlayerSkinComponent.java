// Stand-in of the Hytale server API (not the real server): a player's skin, resent to clients when outdated.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PlayerSkinComponent {

    private static final ComponentType<EntityStore, PlayerSkinComponent> TYPE = new ComponentType<>();

    /** How often the skin was marked for resending (the stand-in has no clients to resend to). */
    private int resends;

    public static ComponentType<EntityStore, PlayerSkinComponent> getComponentType() {
        return TYPE;
    }

    public void setNetworkOutdated() {
        resends++;
    }

    @Override
    public String toString() {
        return "Skin (marked outdated " + resends + "x)";
    }
}
