// Stand-in of the Hytale server API (not the real server): a fixed number of item slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;

import java.util.Arrays;

/**
 * Slots 0..capacity-1, each holding {@link ItemStack#EMPTY} or a stack. Adding fills up to the
 * item's max stack size; a slot written directly holds what it is given. A slot out of range throws.
 */
public class ItemContainer {

    private final ItemStack[] slots;

    public ItemContainer(int capacity) {
        slots = new ItemStack[capacity];
        clear();
    }

    public int getCapacity() {
        return slots.length;
    }

    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    /**
     * Fills stacks of the same item up to the max stack size, then empty slots in order. The
     * remainder is what did not fit, or null when all of it did.
     */
    public ItemStackTransaction addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        int max = stack.getItem().getMaxStack();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slots.length && left > 0; i++) {
                ItemStack s = slots[i];
                boolean fits = pass == 0 ? !s.isEmpty() && s.getItemId().equals(stack.getItemId()) : s.isEmpty();
                int room = max - s.getQuantity();
                if (!fits || room <= 0) continue;
                int moved = Math.min(left, room);
                slots[i] = stack.withQuantity(s.getQuantity() + moved);
                left -= moved;
            }
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }

    /** Empties the slot; fails when it was already empty. */
    public SlotTransaction removeItemStackFromSlot(short slot) {
        boolean had = !slots[slot].isEmpty();
        slots[slot] = ItemStack.EMPTY;
        return new SlotTransaction(had);
    }

    /** Takes quantity items from the slot; fails when it holds fewer. */
    public ItemStackSlotTransaction removeItemStackFromSlot(short slot, int quantity) {
        int have = slots[slot].getQuantity();
        if (quantity <= 0 || quantity > have) return new ItemStackSlotTransaction(false);
        slots[slot] = slots[slot].withQuantity(have - quantity);
        return new ItemStackSlotTransaction(true);
    }

    /** Overwrites the slot with the stack as given, whatever its quantity. */
    public ItemStackSlotTransaction setItemStackForSlot(short slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        slots[slot] = stack;
        return new ItemStackSlotTransaction(true);
    }

    public void clear() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /** The non-empty slots, e.g. {@code [0=Ore_Gold x5, 3=Torch x2]}. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].isEmpty()) continue;
            if (out.length() > 1) out.append(", ");
            out.append(i).append('=').append(slots[i]);
        }
        return out.append(']').toString();
    }
}
