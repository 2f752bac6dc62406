// Stand-in of the Hytale server API (not the real server): the outcome of a slot change.
package com.hypixel.hytale.server.core.inventory.transaction;

public class SlotTransaction {

    private final boolean succeeded;

    public SlotTransaction(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
