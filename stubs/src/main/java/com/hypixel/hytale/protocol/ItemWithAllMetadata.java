// Stand-in of the Hytale server API (not the real server): an item as sent to the client.
package com.hypixel.hytale.protocol;

public final class ItemWithAllMetadata {

    public final String itemId;
    public final int quantity;

    public ItemWithAllMetadata(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }
}
