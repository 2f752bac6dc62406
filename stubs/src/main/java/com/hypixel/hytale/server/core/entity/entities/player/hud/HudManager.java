// Stand-in of the Hytale server API (not the real server): the player's custom HUDs by key.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.StandInUiView;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

public class HudManager {

    private final PlayerRef playerRef;
    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();

    public HudManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        UICommandBuilder cmd = new UICommandBuilder();
        try {
            hud.build(cmd);
            hud.view = new StandInUiView(cmd, new UIEventBuilder());
        } catch (RuntimeException e) {
            this.playerRef.print("hud failed: " + e.getMessage());
            throw e;
        }
        CustomUIHud old = huds.put(hud.getHudKey(), hud);
        if (old != null && old != hud) {
            old.view = null;
        }
        this.playerRef.print("hud added " + hud.getHudKey());
    }

    public void removeCustomHud(PlayerRef playerRef, String hudKey) {
        CustomUIHud hud = huds.remove(hudKey);
        if (hud != null) {
            hud.view = null;
            this.playerRef.print("hud removed " + hudKey);
        }
    }

    /** Stand-in accessor: the shown HUDs by key. */
    public Map<String, StandInUiView> getViews() {
        Map<String, StandInUiView> out = new LinkedHashMap<>();
        huds.forEach((key, hud) -> out.put(key, hud.view));
        return out;
    }
}
