// Stand-in of the Hytale server API (not the real server): the player's custom page. Opening builds
// the page and shows it in place of the current one; what the player sees is printed on their line.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.StandInUiView;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public class PageManager {

    private final PlayerRef playerRef;
    private InteractiveCustomUIPage<?> page;
    private StandInUiView view;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        StandInUiView built = build(page, ref, store);
        if (this.page != null) {
            this.page.manager = null;
        }
        this.page = page;
        this.view = built;
        this.ref = ref;
        this.store = store;
        page.manager = this;
        playerRef.print("page opened " + String.join(", ", built.documents()));
    }

    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        if (this.page != null) {
            this.page.manager = null;
            this.page = null;
            this.view = null;
            playerRef.print("page closed");
        }
    }

    void rebuild(InteractiveCustomUIPage<?> page) {
        if (page == this.page) {
            view = build(page, ref, store);
            playerRef.print("page updated " + String.join(", ", view.documents()));
        }
    }

    /** Stand-in accessor: what the client shows, or null when no custom page is open. */
    public StandInUiView getView() {
        return view;
    }

    /**
     * Stand-in for the client: sends the payloads of the page's bindings of this event on #id to
     * the page (call on the world thread). Returns how many bindings fired.
     */
    public int fire(CustomUIEventBindingType type, String id) {
        InteractiveCustomUIPage<?> target = page;
        int fired = 0;
        for (Map<String, String> payload : view.fire(type, id)) {
            if (page != target) {
                break;
            }
            target.handleEvent(ref, store, payload);
            fired++;
        }
        return fired;
    }

    private StandInUiView build(InteractiveCustomUIPage<?> page, Ref<EntityStore> ref, Store<EntityStore> store) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder ev = new UIEventBuilder();
        try {
            page.build(ref, cmd, ev, store);
            return new StandInUiView(cmd, ev);
        } catch (RuntimeException e) {
            playerRef.print("page failed: " + e.getMessage());
            throw e;
        }
    }
}
