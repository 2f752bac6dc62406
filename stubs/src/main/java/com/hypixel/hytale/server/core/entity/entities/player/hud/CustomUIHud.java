// Stand-in of the Hytale server API (not the real server): a custom HUD, built when added and
// updated with further set commands.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.StandInUiView;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

public abstract class CustomUIHud {

    private final PlayerRef playerRef;
    private final String hudKey;
    /** What the client shows, set while the HUD is added. */
    StandInUiView view;

    protected CustomUIHud(PlayerRef playerRef, String hudKey) {
        this.playerRef = playerRef;
        this.hudKey = hudKey;
    }

    public String getHudKey() {
        return hudKey;
    }

    public abstract void build(@Nonnull UICommandBuilder cmd);

    /** Applies the set commands of cmd; clear drops the current values first. */
    protected void update(boolean clear, UICommandBuilder cmd) {
        if (view != null) {
            view.update(clear, cmd);
        }
    }
}
