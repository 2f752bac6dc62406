/*
 * Runs the tt inventory steps (give, spawnitem, drop, drophand, swapslots, shuffle, clear) through
 * StreamerSteps against Alice's inventory and checks each section by its container's toString
 * form, such as "[2=Torch x5]", plus the list of dropped items. Helpers seed stacks with put, read
 * sections with inv and count filled slots from that text form. The slot-number test pins how a
 * single slot number maps onto the armor, hotbar, utility, storage and backpack sections.
 */
package io.github.eldarex.twitchtale.gameplay.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.actions.StreamerSteps;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class TwitchtaleInventoryTest extends StreamerSteps {

    @Test
    void giveFillsTheActiveSlotThenHotbarStorageBackpackAndDropsTheRest() {
        ((InventoryComponent.Hotbar) store().getComponent(player("Alice").getReference(), HOTBAR)).setActiveSlot(2);
        step("tt give Torch 4");
        step("tt give Torch");
        // Traced: the first give puts 4 torches into active slot 2 and the give with no amount
        // adds one more, so slot 2 holds 5.
        assertEquals("[2=Torch x5]", inv(HOTBAR).toString());
        step("tt give Weapon_Sword_Iron 8");
        // The 8 swords take 8 separate hotbar slots, so with the torch all 9 hotbar slots are
        // filled and storage is still empty.
        assertEquals(9, count(HOTBAR));
        assertEquals(0, count(STORAGE));
        step("tt give Weapon_Sword_Iron 40");
        // 40 more swords fill all 36 storage slots and the remaining 4 go into the backpack.
        assertEquals(36, count(STORAGE));
        assertEquals(4, count(BACKPACK));
        step("tt give Weapon_Sword_Iron 7");
        step("tt give Nope 3");
        // 7 more swords bring the backpack to its 9 slots and leave 2 to drop (4 + 7 = 11), while
        // the unknown item Nope changes nothing.
        assertEquals(9, count(BACKPACK));
        assertEquals("[Weapon_Sword_Iron x2]", drops());
        assertEquals("Torch x5", inv(HOTBAR).getItemStack((short) 2).toString());
    }

    @Test
    void giveFillsTheActiveSlotOnlyUpToTheMaxStackSize() {
        step("tt give Food_Bread 30");
        step("tt give Food_Bread 30");
        // Bread stacks to 25 here: the first give fills slot 0 to 25 and puts 5 in slot 1, and the
        // second tops slot 1 up to 25 and puts the remaining 10 in slot 2.
        assertEquals("[0=Food_Bread x25, 1=Food_Bread x25, 2=Food_Bread x10]", inv(HOTBAR).toString());
    }

    /**
     * Counts filled slots by counting '=' signs in the section's text form, one per "slot=item"
     * entry.
     */
    private static long count(ComponentType<EntityStore, ? extends InventoryComponent> section) {
        return inv(section).toString().chars().filter(c -> c == '=').count();
    }

    @Test
    void spawnitemDropsNextToThePlayer() {
        step("tt spawnitem Food_Bread 3");
        assertEquals("[Food_Bread x3]", drops());
        assertEquals("[]", inv(HOTBAR).toString());
    }

    @Test
    void dropTakesAnAmountFromANumberedSlotOrWholeStacksOfASection() {
        put(STORAGE, 3, "Ore_Gold", 10);
        put(HOTBAR, 0, "Torch", 5);
        put(HOTBAR, 8, "Food_Bread", 2);
        put(ARMOR, 0, "Armor_Iron_Head", 1);
        // Slot 20 is storage slot 3 (storage starts at 17), and 3 is the amount, so 10 gold
        // becomes 7 and 3 are dropped.
        step("tt drop 20 3");
        assertEquals("[3=Ore_Gold x7]", inv(STORAGE).toString());
        step("tt drop hotbar");
        // HEAD picks a single armor slot, and asking for 5 from a stack of 1 drops the whole
        // stack.
        step("tt drop HEAD 5");
        assertEquals("[][]", inv(HOTBAR).toString() + inv(ARMOR));
        // Drops are listed in the order the steps produced them.
        assertEquals("[Ore_Gold x3, Torch x5, Food_Bread x2, Armor_Iron_Head x1]", drops());
    }

    @Test
    void slotNumbersMapArmorHotbarUtilityStorageBackpack() {
        // The pairs imply the numbering: armor 0 to 3, hotbar 4 to 12, utility 13 to 16, storage
        // 17 to 52 and backpack 53 to 61.
        int[] ids = {3, 4, 12, 13, 16, 17, 52, 53, 61};
        int[] locals = {3, 0, 8, 0, 3, 0, 35, 0, 8};
        var sections = List.of(ARMOR, HOTBAR, HOTBAR, UTILITY, UTILITY, STORAGE, STORAGE, BACKPACK, BACKPACK);
        for (int i = 0; i < ids.length; i++) {
            put(sections.get(i), locals[i], "Torch", 1);
            step("tt drop " + ids[i]);
            assertEquals("[]", inv(sections.get(i)).toString(), "slot " + ids[i]);
        }
        put(BACKPACK, 8, "Torch", 1);
        put(ARMOR, 4, "Torch", 1);
        // 62 is past the last backpack slot and armor slot 4 has no number, so this drop leaves
        // both torches in place.
        step("tt drop 62");
        assertEquals("[8=Torch x1][4=Torch x1]", inv(BACKPACK).toString() + inv(ARMOR));
    }

    @Test
    void sectionTokensPickTheirSlots() {
        for (int i = 0; i < 6; i++) put(ARMOR, i, "Ore_Gold", 2);
        for (var section : List.of(HOTBAR, UTILITY, STORAGE, BACKPACK, TOOL)) put(section, 1, "Ore_Gold", 2);
        // The armor token covers armor slots 0 to 3 only, so slots 4 and 5 keep their gold.
        step("tt drop armor");
        assertEquals("[4=Ore_Gold x2, 5=Ore_Gold x2]", inv(ARMOR).toString());
        step("tt drop Cape");
        step("tt drop main_Inventory");
        step("tt drop pockets");
        assertEquals("[5=Ore_Gold x2][]", inv(ARMOR).toString() + inv(STORAGE));
        // With amount 1, "all" takes one item from each filled slot of armor, hotbar, utility,
        // storage and backpack, while the tool section keeps its 2.
        step("tt drop all 1");
        assertEquals("[5=Ore_Gold x1][1=Ore_Gold x1][1=Ore_Gold x1][1=Ore_Gold x1][1=Ore_Gold x2]",
            "" + inv(ARMOR) + inv(HOTBAR) + inv(UTILITY) + inv(BACKPACK) + inv(TOOL));
    }

    @Test
    void drophandDropsFromTheActiveHotbarSlot() {
        ((InventoryComponent.Hotbar) store().getComponent(player("Alice").getReference(), HOTBAR)).setActiveSlot(3);
        put(HOTBAR, 0, "Torch", 1);
        put(HOTBAR, 3, "Food_Bread", 10);
        // Slot 3 is active, so 4 bread are dropped from it and 6 remain, and drophand without an
        // amount then drops the rest.
        step("tt drophand 4");
        assertEquals("[0=Torch x1, 3=Food_Bread x6]", inv(HOTBAR).toString());
        step("tt drophand");
        assertEquals("[0=Torch x1]", inv(HOTBAR).toString());
        assertEquals("[Food_Bread x4, Food_Bread x6]", drops());
    }

    @Test
    void swapslotsExchangesOrMovesStacks() {
        put(HOTBAR, 0, "Torch", 5);
        put(STORAGE, 0, "Ore_Gold", 7);
        // Slot 4 is hotbar 0 and 17 is storage 0, so the two stacks trade places; moving storage 0
        // to an empty backpack 0 (slot 53) simply moves the stack.
        step("tt swapslots 4 17");
        assertEquals("[0=Ore_Gold x7][0=Torch x5]", inv(HOTBAR).toString() + inv(STORAGE));
        step("tt swapslots 17 53");
        assertEquals("[][0=Torch x5]", inv(STORAGE).toString() + inv(BACKPACK));
    }

    @Test
    void shuffleMixesHotbarStorageAndBackpackOnly() {
        put(ARMOR, 0, "Armor_Iron_Head", 1);
        put(UTILITY, 1, "Torch", 1);
        put(HOTBAR, 0, "Torch", 3);
        put(STORAGE, 5, "Ore_Gold", 4);
        put(BACKPACK, 2, "Food_Bread", 5);
        String before = "" + inv(HOTBAR) + inv(STORAGE) + inv(BACKPACK);
        List<String> items = stacks();
        step("tt shuffle");
        // The layout of the three shuffled sections must change, while the sorted stack lists
        // below show that no item was lost or added.
        assertNotEquals(before, "" + inv(HOTBAR) + inv(STORAGE) + inv(BACKPACK));
        assertEquals(items.stream().sorted().toList(), stacks().stream().sorted().toList());
        // Armor and utility are outside the shuffle and keep their stacks.
        assertEquals("[0=Armor_Iron_Head x1][1=Torch x1]", inv(ARMOR).toString() + inv(UTILITY));
    }

    /**
     * Collects the text of every non-empty stack in hotbar, storage and backpack; callers sort the
     * list so that positions do not matter.
     */
    private static List<String> stacks() {
        List<String> out = new ArrayList<>();
        for (var section : List.of(HOTBAR, STORAGE, BACKPACK)) {
            ItemContainer c = inv(section);
            for (short i = 0; i < c.getCapacity(); i++) if (!c.getItemStack(i).isEmpty()) out.add(c.getItemStack(i).toString());
        }
        return out;
    }

    @Test
    void clearEmptiesEverySection() {
        for (var section : List.of(ARMOR, HOTBAR, UTILITY, STORAGE, BACKPACK, TOOL)) put(section, 0, "Torch", 1);
        step("tt clear");
        assertEquals("[][][][][][]", "" + inv(ARMOR) + inv(HOTBAR) + inv(UTILITY) + inv(STORAGE) + inv(BACKPACK) + inv(TOOL));
    }
}
