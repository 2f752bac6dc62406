// Stand-in of the Hytale server API (not the real server): a handle on one entity of a store.
package com.hypixel.hytale.component;

/** Valid until the entity is removed from its store. */
public final class Ref<S> {

    private final Store<S> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<S> store, int index) {
        this.store = store;
        this.index = index;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<S> getStore() {
        return store;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref{" + index + (valid ? "}" : ", removed}");
    }
}
