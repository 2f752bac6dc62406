// Stand-in of the Hytale server API (not the real server): an item asset from the stand-in asset list.
package com.hypixel.hytale.server.core.asset.type.item.config;

/** The asset of an item id; its max stack size comes from the stand-in asset list. */
public final class Item {

    private final int maxStack;

    public Item(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStack() {
        return maxStack;
    }
}
