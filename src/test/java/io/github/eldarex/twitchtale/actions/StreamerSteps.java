/*
 * A base class for action tests. Each test gets a new host in a temporary folder with Alice
 * joined, and runs step lines through CommandExecutor.execute with a callback that records NPC
 * spawns. After each step it waits on the default world's executor, so world work queued by the
 * step is done before the test asserts. The static helpers read and write Alice's inventory
 * sections and list dropped items from the world's entity store.
 */
package io.github.eldarex.twitchtale.actions;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.console.StandInConsole;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TestHost;
import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.UserData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A host with the streamer Alice online; steps run through CommandExecutor as an alert runs them. */
public abstract class StreamerSteps {

    /**
     * Component types of each inventory section, passed to inv and put to choose the container.
     */
    protected static final ComponentType<EntityStore, ? extends InventoryComponent> ARMOR = InventoryComponent.Armor.getComponentType(),
        HOTBAR = InventoryComponent.Hotbar.getComponentType(), UTILITY = InventoryComponent.Utility.getComponentType(),
        STORAGE = InventoryComponent.Storage.getComponentType(), BACKPACK = InventoryComponent.Backpack.getComponentType(),
        TOOL = InventoryComponent.Tool.getComponentType();

    @TempDir
    protected Path root;
    protected TestHost host;
    protected UserData alice;
    /** What the onNpcSpawn callback received: world UUID and NPC. */
    protected final List<Map.Entry<?, Ref<EntityStore>>> spawned = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // null means no singleplayer owner.
        host = new TestHost(root, null);
        alice = join("Alice");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    protected UserData join(String name) throws Exception {
        host.run("join " + name);
        // Returns the live UserData that the plugin holds for that player.
        return TwitchtalePlugin.getUserDataManager().get(StandInConsole.uuidOf(name));
    }

    /** Runs a step for Alice, then waits for the world thread to finish what it queued. */
    protected void step(String line) {
        step(alice, line);
    }

    protected void step(UserData streamer, String line) {
        // Each spawn adds its world and NPC to the list, which is a CopyOnWriteArrayList so a
        // callback on another thread can add while the test reads.
        CommandExecutor.execute(streamer, streamer.displayName, line, (world, npc) -> spawned.add(Map.entry(world, npc)));
        sync();
    }

    public static void sync() {
        // join returns once the world has run this empty task, after the work queued before it.
        CompletableFuture.runAsync(() -> { }, world()).join();
    }

    /** Waits for a condition on the world's store, checked on the world thread that changes it. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Each check of the condition runs on the world thread.
        BooleanSupplier onWorld = () -> CompletableFuture.supplyAsync(condition::getAsBoolean, world()).join();
        // Up to 250 tries 20 ms apart, about 5 seconds in all.
        for (int i = 0; i < 250 && !onWorld.getAsBoolean(); i++) Thread.sleep(20);
        // One last check, so a condition that never holds fails here.
        assertTrue(onWorld.getAsBoolean());
    }

    public static World world() {
        return Universe.get().getDefaultWorld();
    }

    public static Store<EntityStore> store() {
        return world().getEntityStore();
    }

    public static PlayerRef player(String name) {
        // Exact name, ignoring case.
        return Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
    }

    protected static ItemContainer inv(ComponentType<EntityStore, ? extends InventoryComponent> section) {
        return store().getComponent(player("Alice").getReference(), section).getInventory();
    }

    protected static void put(ComponentType<EntityStore, ? extends InventoryComponent> section, int slot, String item, int n) {
        // The slot is cast to short; the new stack replaces whatever was in that slot.
        inv(section).setItemStackForSlot((short) slot, new ItemStack(item, n));
    }

    /** The stacks lying in the world, in drop order. */
    protected static String drops() {
        // Every entity is looked up; entities without a DroppedItem component give null and are
        // filtered out.
        return store().getEntityRefs().stream().map(r -> store().getComponent(r, ItemUtils.DroppedItem.getComponentType()))
            .filter(d -> d != null).map(d -> d.stack().toString()).toList().toString();
    }
}
