// Stand-in of the Hytale server API (not the real server): the type of a world's entity store.
package com.hypixel.hytale.server.core.universe.world.storage;

/** Only a type argument: {@code Store<EntityStore>}, {@code Ref<EntityStore>}. */
public final class EntityStore {

    private EntityStore() {
    }
}
