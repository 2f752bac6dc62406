// Stand-in of the Hytale server API (not the real server): an immutable stack of one item.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.StandInAssets;

/** An item id with a quantity; the id must be in the stand-in asset list. */
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack();

    private final String itemId;
    private final int quantity;

    /** @throws IllegalArgumentException for an item id not in the asset list or a quantity below 1 */
    public ItemStack(String itemId, int quantity) {
        if (!StandInAssets.get().items().containsKey(itemId)) throw new IllegalArgumentException("Unknown item id: " + itemId);
        if (quantity <= 0) throw new IllegalArgumentException("Quantity must be positive: " + quantity);
        this.itemId = itemId;
        this.quantity = quantity;
    }

    private ItemStack() {
        this.itemId = "Empty";
        this.quantity = 0;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getItemId() {
        return itemId;
    }

    /** A copy with the new quantity; {@link #EMPTY} for a quantity below 1. */
    public ItemStack withQuantity(int quantity) {
        return quantity <= 0 || isEmpty() ? EMPTY : new ItemStack(itemId, quantity);
    }

    /** The item's asset, with its max stack size from the asset list (0 for {@link #EMPTY}). */
    public Item getItem() {
        return new Item(StandInAssets.get().items().getOrDefault(itemId, 0));
    }

    public ItemWithAllMetadata toPacket() {
        return new ItemWithAllMetadata(itemId, quantity);
    }

    @Override
    public String toString() {
        return isEmpty() ? "Empty" : itemId + " x" + quantity;
    }
}
