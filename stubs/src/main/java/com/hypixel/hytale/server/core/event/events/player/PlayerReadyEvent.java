// Stand-in of the Hytale server API (not the real server): a joined player's entity is ready.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Fired on the world thread. */
public final class PlayerReadyEvent {

    private final Ref<EntityStore> ref;

    public PlayerReadyEvent(Ref<EntityStore> ref) {
        this.ref = ref;
    }

    /** The player's entity, despite the name. */
    public Ref<EntityStore> getPlayerRef() {
        return ref;
    }
}
