// Stand-in of the Hytale server API (not the real server): the outcome of adding a stack to a container.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {

    private final ItemStack remainder;

    public ItemStackTransaction(ItemStack remainder) {
        this.remainder = remainder;
    }

    /** What did not fit, or null when everything was added. */
    public ItemStack getRemainder() {
        return remainder;
    }
}
