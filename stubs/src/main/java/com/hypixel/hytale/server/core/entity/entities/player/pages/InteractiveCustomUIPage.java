// Stand-in of the Hytale server API (not the real server): a custom page whose client events are
// decoded by its codec and handed to handleDataEvent.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;

public abstract class InteractiveCustomUIPage<T> {

    private final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> eventCodec;
    /** The manager showing this page, set while it is open. */
    PageManager manager;

    protected InteractiveCustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime, BuilderCodec<T> eventCodec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.eventCodec = eventCodec;
    }

    public abstract void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store);

    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull T data) {
    }

    /** Rebuilds the page and sends it again, if it is still the one shown. */
    protected void sendUpdate() {
        if (manager != null) {
            manager.rebuild(this);
        }
    }

    void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> payload) {
        handleDataEvent(ref, store, eventCodec.decode(payload));
    }
}
