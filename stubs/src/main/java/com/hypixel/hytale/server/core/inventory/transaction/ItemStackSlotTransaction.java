// Stand-in of the Hytale server API (not the real server): the outcome of setting or taking from a slot.
package com.hypixel.hytale.server.core.inventory.transaction;

public class ItemStackSlotTransaction extends SlotTransaction {

    public ItemStackSlotTransaction(boolean succeeded) {
        super(succeeded);
    }
}
