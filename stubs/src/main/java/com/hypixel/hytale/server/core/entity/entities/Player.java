// Stand-in of the Hytale server API (not the real server): the player component of a player entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The page and HUD managers and the client's view radius in chunks (6 at join). */
public final class Player {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final PageManager pageManager;
    private final HudManager hudManager;
    private int clientViewRadius = 6;

    public Player(PlayerRef playerRef) {
        this.pageManager = new PageManager(playerRef);
        this.hudManager = new HudManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public int getClientViewRadius() {
        return clientViewRadius;
    }

    public void setClientViewRadius(int chunks) {
        this.clientViewRadius = chunks;
    }

    @Override
    public String toString() {
        return "Player view radius " + clientViewRadius + " chunks";
    }
}
