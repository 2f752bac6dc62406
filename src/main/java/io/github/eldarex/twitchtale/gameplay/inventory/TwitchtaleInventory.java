package io.github.eldarex.twitchtale.gameplay.inventory;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Applies inventory mutations for Twitchtale commands.
 *
 * <p>Threading / safety rules:
 * <ul>
 *   <li>All inventory mutations are applied on the world/store thread via {@code world.execute(...)}.</li>
 *   <li>Failures on the world thread are caught and never propagate to the caller.</li>
 * </ul>
 *
 * <p>Drop semantics:
 * <ul>
 *   <li>Dropping removes items from the player inventory.</li>
 *   <li>Dropping spawns a PickupItem entity in the world via {@link ItemUtils#dropItem(Ref, ItemStack, Store)}.</li>
 * </ul>
 *
 * <p>Slot mapping notes:
 * <ul>
 *   <li>Numeric slot ids use a legacy layout of armor, hotbar, utility, storage and backpack ranges.</li>
 *   <li>Hotbar-held manipulation uses only the 9 gameplay hotbar slots.</li>
 * </ul>
 */
public final class TwitchtaleInventory {
  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  // ---------------------------------------------------------------------------
  // Legacy numeric slot layout used by drop / swap.
  // ---------------------------------------------------------------------------

  private static final int LEGACY_ARMOR_VISIBLE_COUNT = 4;

  private static final int LEGACY_ARMOR_TOTAL_COUNT = 6;

  private static final int LEGACY_HOTBAR_START = LEGACY_ARMOR_VISIBLE_COUNT;

  private static final int LEGACY_HOTBAR_END = LEGACY_HOTBAR_START + 8;

  private static final int LEGACY_UTILITY_START = LEGACY_HOTBAR_END + 1;

  private static final int LEGACY_UTILITY_END = LEGACY_UTILITY_START + 3;

  private static final int LEGACY_STORAGE_START = LEGACY_UTILITY_END + 1;

  private static final int LEGACY_STORAGE_END = LEGACY_STORAGE_START + 35;

  private static final int LEGACY_BACKPACK_START = LEGACY_STORAGE_END + 1;

  private TwitchtaleInventory() {}

  /**
   * Requests a full inventory clear.
   *
   * @param username player username (required)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean clearByUsername(String username) {
    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    world.execute(() -> clearOnWorldThread(ref));
    return true;
  }

  /**
   * Requests a single slot drop.
   *
   * <p>The slotId is resolved through the legacy numeric slot mapping.
   *
   * @param username player username (required)
   * @param slotId slot index/id (required)
   * @param amount amount to drop (1+ drop amount, 0 = whole stack)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean dropByUsername(String username, int slotId, int amount) {
    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    world.execute(() -> dropOnWorldThread(ref, slotId, amount));
    return true;
  }

  /**
   * Requests a token-based drop.
   *
   * <p>Supported tokens name armor slots or whole inventory sections. Numeric strings still act
   * as legacy fallback slot IDs.
   *
   * @param username player username (required)
   * @param token slot token (required)
   * @param amount amount to drop (1+ drop amount, 0 = whole stack)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean dropByUsername(String username, String token, int amount) {
    if (token == null || token.isBlank()) {
      return false;
    }

    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    // Tokens are trimmed here and normalized again on the world thread, so surrounding spaces
    // never affect matching.
    final String normalized = token.trim();

    world.execute(() -> dropByTokenOnWorldThread(ref, normalized, amount));
    return true;
  }

  /**
   * Requests a drop for the currently held hotbar item.
   *
   * <p>The server tries to resolve the currently active / selected hotbar slot from
   * the player inventory component first, then from common player fallback getters.
   *
   * @param username player username (required)
   * @param amount amount to drop (1+ drop amount, 0 = whole stack)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean dropHoldingByUsername(String username, int amount) {
    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    world.execute(() -> dropHoldingOnWorldThread(ref, amount));
    return true;
  }

  /**
   * Requests an item give.
   *
   * <p>The ItemStack is created from the item id on the world thread.
   *
   * <p>The resulting ItemStack is inserted using the modern inventory component flow:
   * <ul>
   *   <li>active selected hotbar slot first</li>
   *   <li>hotbar</li>
   *   <li>storage</li>
   *   <li>backpack</li>
   * </ul>
   *
   * <p>If no storage remains, any leftover result is dropped to the world.
   *
   * @param username player username (required)
   * @param itemId item id (required)
   * @param amount item quantity (1+)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean giveByUsername(String username, String itemId, int amount) {
    if (itemId == null || itemId.isBlank()) {
      return false;
    }
    // Zero or negative amounts are rejected before scheduling, unlike drops, where 0 means the
    // whole stack.
    if (amount <= 0) {
      return false;
    }

    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    final String normalizedItemId = itemId.trim();
    world.execute(() -> giveOnWorldThread(ref, normalizedItemId, amount));
    return true;
  }

  /**
   * Requests an item spawn.
   *
   * <p>Spawns a PickupItem entity in the world near the player using
   * {@link ItemUtils#dropItem(Ref, ItemStack, Store)}.
   *
   * @param username player username (required)
   * @param itemId item id (required)
   * @param amount item quantity (1+)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean spawnByUsername(String username, String itemId, int amount) {
    if (itemId == null || itemId.isBlank()) {
      return false;
    }
    if (amount <= 0) {
      return false;
    }

    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    final String normalizedItemId = itemId.trim();
    world.execute(() -> spawnOnWorldThread(ref, normalizedItemId, amount));
    return true;
  }

  /**
   * Requests a swap between two slots.
   *
   * <p>Both slots are resolved through the legacy numeric slot mapping.
   *
   * <p>The implementation is intentionally conservative:
   * <ul>
   *   <li>It snapshots both stacks first.</li>
   *   <li>For a move-to-empty case, it verifies the removal before writing the destination.</li>
   *   <li>If a later step fails, it tries to roll back the source/destination state back to the
   *       original snapshots.</li>
   * </ul>
   *
   * @param username player username (required)
   * @param slotA first slot id (required)
   * @param slotB second slot id (required)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean swapByUsername(String username, int slotA, int slotB) {
    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    world.execute(() -> swapOnWorldThread(ref, slotA, slotB));
    return true;
  }

  /**
   * Requests a shuffle.
   *
   * <p>The shuffle targets these sections:
   * <ul>
   *   <li>hotbar</li>
   *   <li>storage</li>
   *   <li>backpack</li>
   * </ul>
   *
   * <p>Armor and utility slots are not shuffled.
   *
   * @param username player username (required)
   * @return true if request was scheduled onto the world thread, false if it could not be scheduled
   */
  public static boolean shuffleByUsername(String username) {
    PlayerRef ref = resolvePlayerRef(username);
    if (ref == null) {
      return false;
    }

    World world = resolveWorld(ref);
    if (world == null) {
      return false;
    }

    world.execute(() -> shuffleOnWorldThread(ref));
    return true;
  }

  // -----------------------------
  // World-thread implementations
  // -----------------------------

  private static void clearOnWorldThread(PlayerRef ref) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      boolean cleared = false;

      cleared |= safeClear(resolveSectionContainer(ref, p, InventorySection.ARMOR));
      cleared |= safeClear(resolveSectionContainer(ref, p, InventorySection.HOTBAR));
      cleared |= safeClear(resolveSectionContainer(ref, p, InventorySection.UTILITY));
      cleared |= safeClear(resolveSectionContainer(ref, p, InventorySection.STORAGE));
      cleared |= safeClear(resolveSectionContainer(ref, p, InventorySection.BACKPACK));
      cleared |= safeClear(resolveSectionContainer(ref, p, InventorySection.TOOLS));

      // Sync is attempted even when nothing was cleared.
      safeSendInventory(p);

      if (cleared) {
        LOGGER.atInfo().log("ttinventory clear: Cleared inventory for " + ref.getUsername());
      } else {
        LOGGER.atWarning()
            .log(
                "ttinventory clear: No inventory sections were resolved for " + ref.getUsername());
      }
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory clear: Failed on world thread");
    }
  }

  private static void dropOnWorldThread(PlayerRef ref, int slotId, int amount) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      SlotTarget target = resolveLegacyNumericTarget(ref, p, slotId);
      if (target == null) {
        LOGGER.atWarning()
            .log("ttinventory drop: invalid slotId=" + slotId + " for " + ref.getUsername());
        return;
      }

      boolean dropped = dropResolvedTarget(ref, target, amount);

      if (dropped) {
        safeSendInventory(p);
      }
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory drop: Failed on world thread");
    }
  }

  private static void dropByTokenOnWorldThread(PlayerRef ref, String token, int amount) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      final List<SlotTarget> tokenTargets = resolveTokenTargets(ref, p, token);
      // Recognized tokens take priority. A numeric string such as "20" is not a token, so it falls
      // through to the legacy slot id path. Each target is dropped independently, so some slots
      // may drop while others fail.
      if (!tokenTargets.isEmpty()) {
        boolean anyDropped = false;

        for (SlotTarget target : tokenTargets) {
          anyDropped |= dropResolvedTarget(ref, target, amount);
        }

        if (anyDropped) {
          safeSendInventory(p);
          LOGGER.atInfo()
              .log(
                  "ttinventory drop: Processed token '" + token + "' for " + ref.getUsername());
        }
        return;
      }

      // Legacy fallback: allow passing a numeric string token.
      try {
        // A negative number parses here but is rejected by resolveLegacyNumericTarget.
        int slotId = Integer.parseInt(token.trim());
        dropOnWorldThread(ref, slotId, amount);
      } catch (NumberFormatException nfe) {
        LOGGER.atWarning()
            .log(
                "ttinventory drop: Unknown token '" + token + "' for " + ref.getUsername());
      }
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory drop(token): Failed on world thread");
    }
  }

  private static void dropHoldingOnWorldThread(PlayerRef ref, int amount) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      // Resolve active hotbar local slot primarily from the modern hotbar inventory component.
      Integer activeSlot = resolveActiveHotbarSlot(ref, p);
      if (activeSlot == null) {
        LOGGER.atWarning().log("ttinventory holding: Could not resolve active hotbar slot.");
        return;
      }

      // Only the nine gameplay hotbar slots are accepted before mapping into the legacy id range.
      if (activeSlot < 0 || activeSlot > 8) {
        LOGGER.atWarning()
            .log("ttinventory holding: Active hotbar slot out of range: " + activeSlot);
        return;
      }

      // Map the local hotbar slot to its legacy numeric slot id.
      int legacySlotId = LEGACY_HOTBAR_START + activeSlot;
      LOGGER.atInfo()
          .log(
              "ttinventory holding: activeHotbarSlot="
                  + activeSlot
                  + " -> legacySlotId="
                  + legacySlotId);
      // This re-resolves the player and slot through the numeric path, so the capacity check
      // happens there.
      dropOnWorldThread(ref, legacySlotId, amount);
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory holding: Failed on world thread");
    }
  }

  private static void giveOnWorldThread(PlayerRef ref, String itemId, int amount) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      ItemStack requested = safeCreateItemStack(itemId, amount);
      if (requested == null || requested.isEmpty() || requested.getQuantity() <= 0) {
        LOGGER.atWarning()
            .log("ttinventory give: Invalid item stack itemId=" + itemId + " qty=" + amount);
        return;
      }

      // The order is the active hotbar slot, then the hotbar, storage and backpack. Tools, utility
      // and armor never receive given items.
      ItemStack remainder = tryInsertWithCombinedTargets(ref, p, requested);

      // If remainder exists, drop it into the world (best-effort)
      int remainderQty = stackQuantity(remainder);
      // The inserted count is derived from the requested amount minus what is left. For example,
      // asking for 64 with a remainder of 14 logs inserted=50 dropped=14.
      int insertedQty = Math.max(0, amount - remainderQty);

      if (remainderQty > 0) {
        dropToWorld(ref, remainder);
      }

      safeSendInventory(p);
      LOGGER.atInfo()
          .log(
              "ttinventory give: Gave itemId="
                  + itemId
                  + " qty="
                  + amount
                  + " inserted="
                  + insertedQty
                  + (remainderQty > 0 ? (" dropped=" + remainderQty) : "")
                  + " to "
                  + ref.getUsername());
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory give: Failed on world thread");
    }
  }

  private static void spawnOnWorldThread(PlayerRef ref, String itemId, int amount) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      ItemStack stack = safeCreateItemStack(itemId, amount);
      if (stack == null || stack.isEmpty() || stack.getQuantity() <= 0) {
        LOGGER.atWarning()
            .log("ttinventory spawn: Invalid item stack itemId=" + itemId + " qty=" + amount);
        return;
      }

      // Spawn near the player
      dropToWorld(ref, stack);

      LOGGER.atInfo()
          .log(
              "ttinventory spawn: Spawned itemId=" + itemId + " qty=" + amount + " for " + ref.getUsername());
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory spawn: Failed on world thread");
    }
  }

  private static void swapOnWorldThread(PlayerRef ref, int slotA, int slotB) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      // Swapping a slot with itself is a no-op.
      if (slotA == slotB) {
        return;
      }

      ResolvedSlot a = resolveLegacyNumericSlot(ref, p, slotA);
      ResolvedSlot b = resolveLegacyNumericSlot(ref, p, slotB);
      if (a == null || b == null) {
        LOGGER.atWarning().log("ttinventory swap: invalid slot(s) A=" + slotA + " B=" + slotB);
        return;
      }

      ItemStack rawA = safeGetItemStack(a.container, a.slot);
      ItemStack rawB = safeGetItemStack(b.container, b.slot);

      boolean aEmpty = isStackEmpty(rawA);
      boolean bEmpty = isStackEmpty(rawB);

      if (aEmpty && bEmpty) {
        return;
      }

      // Both stacks are captured before any write, so the values written later do not depend on
      // slot contents that the first write has already changed.
      ItemStack snapA = safeSnapshot(rawA);
      ItemStack snapB = safeSnapshot(rawB);

      // Mixed case: one empty, one full -> true move with verification.
      if (aEmpty ^ bEmpty) {
        ResolvedSlot from = aEmpty ? b : a;
        ResolvedSlot to = aEmpty ? a : b;

        ItemStack moving = aEmpty ? snapB : snapA;
        ItemStack originalTo = aEmpty ? snapA : snapB;

        SlotTransaction rm = safeRemoveWhole(from.container, from.slot);
        if (rm == null || !rm.succeeded()) {
          LOGGER.atWarning()
              .log("ttinventory swap(move): remove failed from " + from.debugName + " -> " + to.debugName);
          safeSendInventory(p);
          return;
        }

        ItemStackSlotTransaction put = safeSetItemStack(to.container, to.slot, moving);
        if (put == null || !put.succeeded()) {
          // Attempt rollback
          safeSetItemStack(to.container, to.slot, originalTo);

          ItemStackSlotTransaction rb = safeSetItemStack(from.container, from.slot, moving);
          LOGGER.atWarning()
              .log(
                  "ttinventory swap(move): put failed; rollback source="
                      + (rb != null && rb.succeeded())
                      + " (from="
                      + from.debugName
                      + ", to="
                      + to.debugName
                      + ")");

          safeSendInventory(p);
          return;
        }

        safeSendInventory(p);
        LOGGER.atInfo()
            .log("ttinventory swap(move): Moved " + from.debugName + " -> " + to.debugName + " for " + ref.getUsername());
        return;
      }

      // Both non-empty: set A=B, set B=A
      ItemStackSlotTransaction tx1 = safeSetItemStack(a.container, a.slot, snapB);
      if (tx1 == null || !tx1.succeeded()) {
        LOGGER.atWarning().log("ttinventory swap: tx1 failed (A <- B). A=" + a.debugName + " B=" + b.debugName);
        safeSendInventory(p);
        return;
      }

      ItemStackSlotTransaction tx2 = safeSetItemStack(b.container, b.slot, snapA);
      if (tx2 == null || !tx2.succeeded()) {
        // Rollback A to original A
        ItemStackSlotTransaction rb1 = safeSetItemStack(a.container, a.slot, snapA);
        LOGGER.atWarning()
            .log(
                "ttinventory swap: tx2 failed (B <- A); rollback A -> "
                    + (rb1 != null && rb1.succeeded())
                    + " (A="
                    + a.debugName
                    + ", B="
                    + b.debugName
                    + ")");
        safeSendInventory(p);
        return;
      }

      safeSendInventory(p);
      LOGGER.atInfo()
          .log(
              "ttinventory swap: Swapped " + a.debugName + " <-> " + b.debugName + " for " + ref.getUsername());
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory swap: Failed on world thread");
    }
  }

  private static void shuffleOnWorldThread(PlayerRef ref) {
    try {
      Player p = getPlayerComponent(ref);
      if (p == null) {
        return;
      }

      List<ResolvedSlot> slots = new ArrayList<>();

      // Collect targets only from sections intended for user-driven shuffling.
      addAllResolved(
          slots,
          resolveSectionSlots(
              ref,
              p,
              InventorySection.HOTBAR,
              0,
              Integer.MAX_VALUE,
              "hotbar"));

      addAllResolved(
          slots,
          resolveSectionSlots(
              ref,
              p,
              InventorySection.STORAGE,
              0,
              Integer.MAX_VALUE,
              "storage"));

      addAllResolved(
          slots,
          resolveSectionSlots(
              ref,
              p,
              InventorySection.BACKPACK,
              0,
              Integer.MAX_VALUE,
              "backpack"));

      // With zero or one slot, a shuffle cannot change anything.
      if (slots.size() <= 1) {
        return;
      }

      // Every stack is captured before the first write, so the shuffled pool and the rollback
      // copies come from the pre-shuffle state. Empty slots are included as EMPTY, so items can
      // land in previously empty slots and the item count is unchanged.
      List<ItemStack> originals = new ArrayList<>(slots.size());
      List<ItemStack> pool = new ArrayList<>(slots.size());
      for (ResolvedSlot slot : slots) {
        ItemStack snap = safeSnapshot(safeGetItemStack(slot.container, slot.slot));
        originals.add(snap);
        pool.add(snap);
      }

      Collections.shuffle(pool);

      int idx = 0;
      while (idx < slots.size()) {
        ResolvedSlot slot = slots.get(idx);
        ItemStack next = pool.get(idx);

        ItemStackSlotTransaction tx = safeSetItemStack(slot.container, slot.slot, next);
        if (tx == null || !tx.succeeded()) {
          // Best-effort rollback of what we changed so far.
          for (int j = 0; j < idx; j++) {
            ResolvedSlot rollbackSlot = slots.get(j);
            safeSetItemStack(rollbackSlot.container, rollbackSlot.slot, originals.get(j));
          }

          LOGGER.atWarning()
              .log(
                  "ttinventory shuffle: set failed at " + slot.debugName + " (rolled back " + idx + " slots) for " + ref.getUsername());
          safeSendInventory(p);
          return;
        }

        idx++;
      }

      safeSendInventory(p);
      LOGGER.atInfo()
          .log("ttinventory shuffle: Shuffled hotbar+storage+backpack for " + ref.getUsername());
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory shuffle: Failed on world thread");
    }
  }

  // -------------
  // Helpers
  // -------------

  private static boolean dropResolvedTarget(PlayerRef ref, SlotTarget target, int amount) {
    if (ref == null || target == null) {
      return false;
    }

    Player p = getPlayerComponent(ref);
    if (p == null) {
      return false;
    }

    ResolvedSlot resolved = resolveSlot(ref, p, target);
    if (resolved == null) {
      return false;
    }

    ItemStack existing = safeGetItemStack(resolved.container, resolved.slot);
    if (isStackEmpty(existing)) {
      return false;
    }

    final int have = stackQuantity(existing);
    if (have <= 0) {
      return false;
    }

    // The snapshots are taken before removal. They are built from the stack read before the slot
    // changes, so the dropped stack reflects what the slot held.
    final ItemStack fullSnapshot = existing.withQuantity(have);

    // A partial drop happens only when 0 < amount < have. An amount of 0, a negative amount, or
    // one at or above the stack size drops the whole stack. For example, with have = 10, amount 3
    // removes and drops 3, while amount 15 drops all 10.
    if (amount > 0 && amount < have) {
      final ItemStack partialSnapshot = existing.withQuantity(amount);

      final ItemStackSlotTransaction tx = safeRemoveQty(resolved.container, resolved.slot, amount);
      if (tx != null && tx.succeeded()) {
        // The world drop happens only after the removal succeeded, so a failed removal never
        // spawns items that still sit in the inventory.
        dropToWorld(ref, partialSnapshot);
        LOGGER.atInfo()
            .log(
                "ttinventory drop: Dropped "
                    + amount
                    + " from "
                    + resolved.debugName
                    + " for "
                    + ref.getUsername());
        return true;
      }

      LOGGER.atWarning()
          .log(
              "ttinventory drop: removeQty failed for "
                  + resolved.debugName
                  + " qty="
                  + amount);
      return false;
    }

    final SlotTransaction tx = safeRemoveWhole(resolved.container, resolved.slot);
    if (tx != null && tx.succeeded()) {
      dropToWorld(ref, fullSnapshot);
      LOGGER.atInfo()
          .log("ttinventory drop: Dropped whole stack from " + resolved.debugName + " for " + ref.getUsername());
      return true;
    }

    LOGGER.atWarning().log("ttinventory drop: remove failed for " + resolved.debugName);
    return false;
  }

  /**
   * Returns EMPTY once everything has been placed, otherwise what is still left. Each later
   * section only sees the remainder from the previous one.
   */
  private static ItemStack tryInsertWithCombinedTargets(
      PlayerRef ref, Player p, ItemStack requested) {
    if (requested == null || requested.isEmpty()) {
      return requested;
    }

    ItemStack remainder = safeSnapshot(requested);

    // First try the currently active / selected hotbar slot directly.
    remainder = tryInsertIntoActiveHotbarSlot(ref, p, remainder);
    if (isStackEmpty(remainder)) {
      return ItemStack.EMPTY;
    }

    remainder =
        safeTryAdd(resolveSectionContainer(ref, p, InventorySection.HOTBAR), remainder);
    if (isStackEmpty(remainder)) {
      return ItemStack.EMPTY;
    }

    remainder =
        safeTryAdd(resolveSectionContainer(ref, p, InventorySection.STORAGE), remainder);
    if (isStackEmpty(remainder)) {
      return ItemStack.EMPTY;
    }

    remainder =
        safeTryAdd(resolveSectionContainer(ref, p, InventorySection.BACKPACK), remainder);
    if (isStackEmpty(remainder)) {
      return ItemStack.EMPTY;
    }

    return remainder;
  }

  /**
   * Attempts to place a requested ItemStack directly into the currently active / selected
   * hotbar slot.
   *
   * <p>This avoids bulk {@code addItemStack(...)} routing so the held / selected slot is
   * populated first before spilling to hotbar, storage, and backpack.
   *
   * <p>Behavior:
   * <ul>
   *   <li>If the target hotbar slot is empty, up to one max-size stack is placed there.</li>
   *   <li>If the target hotbar slot contains the same item type, it is filled up to the max stack
   *       size, best-effort.</li>
   *   <li>If the target hotbar slot contains a different item type, nothing is inserted here and
   *       the full request remains as remainder.</li>
   * </ul>
   *
   * @param ref player ref (used to resolve the hotbar component)
   * @param p player component
   * @param requested requested item stack
   * @return remainder stack, or {@link ItemStack#EMPTY} when fully inserted
   */
  private static ItemStack tryInsertIntoActiveHotbarSlot(PlayerRef ref, Player p, ItemStack requested) {
    if (isStackEmpty(requested)) {
      return ItemStack.EMPTY;
    }

    final ItemContainer hotbar = resolveSectionContainer(ref, p, InventorySection.HOTBAR);
    if (hotbar == null) {
      return requested;
    }

    final Integer activeSlot = resolveActiveHotbarSlot(ref, p);
    if (activeSlot == null || activeSlot < 0 || activeSlot >= safeCap(hotbar)) {
      return requested;
    }

    final short slot = (short) activeSlot.intValue();
    final ItemStack existing = safeGetItemStack(hotbar, slot);
    final int maxStack = requested.getItem().getMaxStack();

    // Empty target slot -> place up to one full stack here; the rest is the remainder.
    if (isStackEmpty(existing)) {
      final int placed = Math.min(stackQuantity(requested), maxStack);
      ItemStackSlotTransaction tx =
          safeSetItemStack(hotbar, slot, safeWithQuantity(requested, placed));

      if (tx != null && tx.succeeded()) {
        return safeWithQuantity(requested, stackQuantity(requested) - placed);
      }

      // A failed write returns the full request, so the bulk paths still get every item.
      return requested;
    }

    // Same item type -> merge best-effort in place.
    if (areStacksSameItem(existing, requested)) {
      // The merge fills the slot up to the max stack size, e.g. 10 existing plus 5 requested
      // writes 15; with a max of 12 it writes 12 and returns 3 as remainder.
      final int mergedQuantity = Math.min(stackQuantity(existing) + stackQuantity(requested), maxStack);
      if (mergedQuantity <= 0) {
        return requested;
      }

      final ItemStack merged = safeWithQuantity(existing, mergedQuantity);
      if (isStackEmpty(merged)) {
        return requested;
      }

      ItemStackSlotTransaction tx = safeSetItemStack(hotbar, slot, merged);
      if (tx != null && tx.succeeded()) {
        return safeWithQuantity(requested, stackQuantity(existing) + stackQuantity(requested) - mergedQuantity);
      }

      return requested;
    }

    // Slot occupied by a different item type -> leave untouched and continue with fallback targets.
    return requested;
  }

  /**
   * Tells whether a remainder means nothing was inserted, treating a null remainder as full
   * insertion.
   */
  private static boolean sameOrNullRemainderContract(ItemStack original, ItemStack remainder) {
    if (original == null || original.isEmpty()) {
      return false;
    }
    if (remainder == null) {
      return true; // treat as fully inserted
    }
    // If remainder is non-empty but has same quantity, treat as "no insert happened"
    return stackQuantity(remainder) == stackQuantity(original);
  }

  /**
   * A null remainder from the transaction is taken to mean everything was inserted. If
   * addItemStack throws, the whole stack is returned, as though nothing was inserted.
   */
  private static ItemStack safeTryAdd(ItemContainer container, ItemStack stack) {
    if (container == null || isStackEmpty(stack)) {
      return stack;
    }

    try {
      ItemStackTransaction tx = container.addItemStack(stack);
      ItemStack remainder = safeGetRemainder(tx);
      return remainder == null ? ItemStack.EMPTY : remainder;
    } catch (Throwable ignored) {
      return stack;
    }
  }

  private static ItemContainer resolveSectionContainer(
      PlayerRef ref, Player p, InventorySection section) {
    InventoryComponent component = resolveInventoryComponent(ref, section);
    return component == null ? null : component.getInventory();
  }

  /**
   * The switch covers every section, so it always yields a component lookup. Any failure along the
   * way yields null, and the section is then treated as absent.
   */
  private static InventoryComponent resolveInventoryComponent(
      PlayerRef ref, InventorySection section) {
    if (ref == null || section == null) {
      return null;
    }

    try {
      Ref<EntityStore> entRef = ref.getReference();
      if (entRef == null) {
        return null;
      }

      Store<EntityStore> store = entRef.getStore();
      if (store == null) {
        return null;
      }

      return switch (section) {
        case ARMOR -> store.getComponent(entRef, InventoryComponent.Armor.getComponentType());
        case HOTBAR -> store.getComponent(entRef, InventoryComponent.Hotbar.getComponentType());
        case UTILITY -> store.getComponent(entRef, InventoryComponent.Utility.getComponentType());
        case STORAGE -> store.getComponent(entRef, InventoryComponent.Storage.getComponentType());
        case BACKPACK -> store.getComponent(entRef, InventoryComponent.Backpack.getComponentType());
        case TOOLS -> store.getComponent(entRef, InventoryComponent.Tool.getComponentType());
      };
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static Object invokeNoArg(Object target, String methodName) {
    if (target == null || methodName == null || methodName.isBlank()) {
      return null;
    }

    try {
      java.lang.reflect.Method method = target.getClass().getMethod(methodName);
      return method.invoke(target);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * The hotbar component's active slot wins when it is non-negative. The first two reflective
   * getters are returned as they are. The "selected slot" getters and the reflective scans may
   * report a legacy id, so they are normalized. Callers must still range-check the result:
   * dropHolding requires 0..8 and the give path requires it to be below the hotbar capacity.
   */
  private static Integer resolveActiveHotbarSlot(PlayerRef ref, Player p) {
    InventoryComponent component = resolveInventoryComponent(ref, InventorySection.HOTBAR);
    if (component instanceof InventoryComponent.Hotbar hotbar) {
      int activeSlot = hotbar.getActiveSlot();
      if (activeSlot >= 0) {
        return activeSlot;
      }
    }

    Integer value;

    value = invokeIntGetter(p, "getSelectedHotbarSlot");
    if (value != null) {
      return value;
    }

    value = invokeIntGetter(p, "getSelectedHotbarSlotIndex");
    if (value != null) {
      return value;
    }

    value = invokeIntGetter(p, "getSelectedSlot");
    if (value != null) {
      return normalizePossibleLegacyHotbarSelection(value);
    }

    value = invokeIntGetter(p, "getSelectedSlotIndex");
    if (value != null) {
      return normalizePossibleLegacyHotbarSelection(value);
    }

    value = scanForSelectedSlot(component, "HotbarComponent");
    if (value != null) {
      return normalizePossibleLegacyHotbarSelection(value);
    }

    value = scanForSelectedSlot(p, "Player");
    // The last fallback may return null, in which case the caller gives up on "holding" actions.
    return normalizePossibleLegacyHotbarSelection(value);
  }

  /**
   * A raw value of 0..8 is taken as a local hotbar index unchanged, so 4..8 are never shifted even
   * if they came from the legacy layout. Only 9..12 are treated as legacy ids and shifted down by
   * the four armor slots, e.g. 9 becomes 5 and 12 becomes 8. Anything else yields null.
   */
  private static Integer normalizePossibleLegacyHotbarSelection(Integer raw) {
    if (raw == null) {
      return null;
    }

    if (raw >= 0 && raw <= 8) {
      return raw;
    }

    // This branch only ever sees 9..12, because 4..8 already returned above.
    if (raw >= LEGACY_HOTBAR_START && raw <= LEGACY_HOTBAR_END) {
      return raw - LEGACY_HOTBAR_START;
    }

    return null;
  }

  private static List<SlotTarget> resolveTokenTargets(PlayerRef ref, Player p, String token) {
    final List<SlotTarget> out = new ArrayList<>();
    if (token == null || token.isBlank() || p == null) {
      return out;
    }

    final String t = normalizeToken(token);
    if (t.isEmpty()) {
      return out;
    }

    switch (t) {
      case "armor" -> addArmorTargets(out, ref, p, 0, 3, "armor");
      case "armorall", "allarmor", "equipment", "equipped", "worn" ->
          addArmorTargets(out, ref, p, 0, 5, "armor");
      case "head", "helmet" -> out.add(new SlotTarget(InventorySection.ARMOR, 0, "armor.head"));
      case "chest", "chestplate", "torso" -> out.add(new SlotTarget(InventorySection.ARMOR, 1, "armor.chest"));
      case "legs", "leggings" -> out.add(new SlotTarget(InventorySection.ARMOR, 2, "armor.legs"));
      case "feet", "boots" -> out.add(new SlotTarget(InventorySection.ARMOR, 3, "armor.feet"));
      case "cape", "cloak" -> out.add(new SlotTarget(InventorySection.ARMOR, 4, "armor.cape"));
      case "accessory", "trinket", "ring" -> out.add(new SlotTarget(InventorySection.ARMOR, 5, "armor.accessory"));

      case "hotbar" -> out.addAll(resolveSectionTargets(ref, p, InventorySection.HOTBAR, 0, Integer.MAX_VALUE, "hotbar"));

      case "offhand", "offhands", "utility", "utilityslot", "utilityslots", "utilities", "consumable", "consumables", "util" ->
          out.addAll(resolveSectionTargets(ref, p, InventorySection.UTILITY, 0, Integer.MAX_VALUE, "utility"));

      case "storage", "inventory", "inv", "maininventory", "maininv" ->
          out.addAll(resolveSectionTargets(ref, p, InventorySection.STORAGE, 0, Integer.MAX_VALUE, "storage"));

      case "backpack", "bag" ->
          out.addAll(resolveSectionTargets(ref, p, InventorySection.BACKPACK, 0, Integer.MAX_VALUE, "backpack"));

      case "all", "everything" -> {
        addArmorTargets(out, ref, p, 0, 5, "armor");
        out.addAll(resolveSectionTargets(ref, p, InventorySection.HOTBAR, 0, Integer.MAX_VALUE, "hotbar"));
        out.addAll(resolveSectionTargets(ref, p, InventorySection.UTILITY, 0, Integer.MAX_VALUE, "utility"));
        out.addAll(resolveSectionTargets(ref, p, InventorySection.STORAGE, 0, Integer.MAX_VALUE, "storage"));
        out.addAll(resolveSectionTargets(ref, p, InventorySection.BACKPACK, 0, Integer.MAX_VALUE, "backpack"));
      }

      // The "armor" token covers local armor slots 0..3, while "armorall" and "all" cover 0..5.
      // Both are clipped to the live armor capacity in addArmorTargets.
      default -> {
        // Not a recognized token. (Legacy numeric strings are handled by caller fallback.)
      }
    }

    return out;
  }

  /**
   * Appends armor targets from start to endInclusive, clipped to the armor capacity. A missing
   * armor container adds nothing.
   */
  private static void addArmorTargets(
      List<SlotTarget> out,
      PlayerRef ref,
      Player p,
      int start,
      int endInclusive,
      String label) {
    ItemContainer armor = resolveSectionContainer(ref, p, InventorySection.ARMOR);
    int cap = safeCap(armor);
    if (cap <= 0) {
      return;
    }

    int end = Math.min(endInclusive, cap - 1);
    for (int slot = Math.max(0, start); slot <= end; slot++) {
      out.add(new SlotTarget(InventorySection.ARMOR, slot, label + "." + slot));
    }
  }

  /**
   * Builds targets for local slots from start to endInclusive, clipped to 0..capacity-1.
   * Integer.MAX_VALUE therefore means "every slot", and a missing container gives an empty list.
   */
  private static List<SlotTarget> resolveSectionTargets(
      PlayerRef ref,
      Player p,
      InventorySection section,
      int start,
      int endInclusive,
      String labelPrefix) {
    List<SlotTarget> out = new ArrayList<>();
    ItemContainer container = resolveSectionContainer(ref, p, section);
    int cap = safeCap(container);
    if (container == null || cap <= 0) {
      return out;
    }

    int end = Math.min(endInclusive, cap - 1);
    for (int i = Math.max(0, start); i <= end; i++) {
      out.add(new SlotTarget(section, i, labelPrefix + "." + i));
    }

    return out;
  }

  /**
   * This is the same clipping as resolveSectionTargets, but the container is bound now, so the
   * slots stay tied to the container seen at collection time.
   */
  private static List<ResolvedSlot> resolveSectionSlots(
      PlayerRef ref,
      Player p,
      InventorySection section,
      int start,
      int endInclusive,
      String labelPrefix) {
    List<ResolvedSlot> out = new ArrayList<>();
    ItemContainer container = resolveSectionContainer(ref, p, section);
    int cap = safeCap(container);
    if (container == null || cap <= 0) {
      return out;
    }

    int end = Math.min(endInclusive, cap - 1);
    for (int i = Math.max(0, start); i <= end; i++) {
      out.add(new ResolvedSlot(container, (short) i, labelPrefix + "." + i));
    }

    return out;
  }

  private static void addAllResolved(List<ResolvedSlot> target, List<ResolvedSlot> toAdd) {
    if (target == null || toAdd == null || toAdd.isEmpty()) {
      return;
    }

    target.addAll(toAdd);
  }

  /**
   * Maps a flat legacy slot id to a section and local slot. The ranges are armor 0..3, hotbar
   * 4..12, utility 13..16, storage 17..52, and backpack 53 and up. For example, 20 becomes
   * storage.2 and 60 becomes backpack.7. Armor locals 4 and 5 have no numeric id, because hotbar
   * ids start right after the four visible armor slots; they are reachable only through the cape
   * and accessory tokens. Returns null for negative ids or when the local index is not below the
   * section's current capacity.
   */
  private static SlotTarget resolveLegacyNumericTarget(
      PlayerRef ref, Player p, int slotId) {
    if (slotId < 0) {
      return null;
    }

    // Legacy numeric slot mapping.
    if (slotId < LEGACY_ARMOR_VISIBLE_COUNT) {
      return isValidLocalSlot(ref, p, InventorySection.ARMOR, slotId)
          ? new SlotTarget(InventorySection.ARMOR, slotId, "slotId=" + slotId + " (armor." + slotId + ")")
          : null;
    }

    if (slotId >= LEGACY_HOTBAR_START && slotId <= LEGACY_HOTBAR_END) {
      int local = slotId - LEGACY_HOTBAR_START;
      return isValidLocalSlot(ref, p, InventorySection.HOTBAR, local)
          ? new SlotTarget(InventorySection.HOTBAR, local, "slotId=" + slotId + " (hotbar." + local + ")")
          : null;
    }

    if (slotId >= LEGACY_UTILITY_START && slotId <= LEGACY_UTILITY_END) {
      int local = slotId - LEGACY_UTILITY_START;
      return isValidLocalSlot(ref, p, InventorySection.UTILITY, local)
          ? new SlotTarget(InventorySection.UTILITY, local, "slotId=" + slotId + " (utility." + local + ")")
          : null;
    }

    if (slotId >= LEGACY_STORAGE_START && slotId <= LEGACY_STORAGE_END) {
      int local = slotId - LEGACY_STORAGE_START;
      return isValidLocalSlot(ref, p, InventorySection.STORAGE, local)
          ? new SlotTarget(InventorySection.STORAGE, local, "slotId=" + slotId + " (storage." + local + ")")
          : null;
    }

    if (slotId >= LEGACY_BACKPACK_START) {
      int local = slotId - LEGACY_BACKPACK_START;
      return isValidLocalSlot(ref, p, InventorySection.BACKPACK, local)
          ? new SlotTarget(InventorySection.BACKPACK, local, "slotId=" + slotId + " (backpack." + local + ")")
          : null;
    }

    return null;
  }

  private static ResolvedSlot resolveLegacyNumericSlot(
      PlayerRef ref, Player p, int slotId) {
    SlotTarget target = resolveLegacyNumericTarget(ref, p, slotId);
    return target == null ? null : resolveSlot(ref, p, target);
  }

  /**
   * Re-reads the section's container and checks the local slot against its current capacity. The
   * short cast is within range because the slot is below the capacity.
   */
  private static ResolvedSlot resolveSlot(PlayerRef ref, Player p, SlotTarget target) {
    if (target == null) {
      return null;
    }

    ItemContainer container = resolveSectionContainer(ref, p, target.section);
    if (container == null) {
      return null;
    }

    int cap = safeCap(container);
    if (target.localSlot < 0 || target.localSlot >= cap) {
      return null;
    }

    return new ResolvedSlot(container, (short) target.localSlot, target.debugName);
  }

  private static boolean isValidLocalSlot(
      PlayerRef ref, Player p, InventorySection section, int localSlot) {
    ItemContainer container = resolveSectionContainer(ref, p, section);
    int cap = safeCap(container);
    return localSlot >= 0 && localSlot < cap;
  }

  private static boolean safeClear(ItemContainer container) {
    if (container == null) {
      return false;
    }

    try {
      container.clear();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * If the typed getter throws, a reflective getItemAt(int) is tried, then getItemAt(short).
   * Returns null when the container is null or every path fails.
   */
  private static ItemStack safeGetItemStack(ItemContainer c, short slot) {
    if (c == null) {
      return null;
    }

    try {
      return c.getItemStack(slot);
    } catch (Throwable t) {
      // Fall back to a reflective getItemAt(int) / getItemAt(short).
      return invokeItemStackGetter(c, "getItemAt", slot);
    }
  }

  private static ItemStack invokeItemStackGetter(Object target, String methodName, short slot) {
    if (target == null || methodName == null || methodName.isBlank()) {
      return null;
    }

    try {
      // Try (int) first.
      try {
        // The int overload is tried first. The short overload is tried only when no int overload
        // exists at all.
        java.lang.reflect.Method m = target.getClass().getMethod(methodName, int.class);
        Object r = m.invoke(target, (int) slot);
        return (r instanceof ItemStack) ? (ItemStack) r : null;
      } catch (NoSuchMethodException ignored) {
        // Fallback to (short)
        java.lang.reflect.Method m = target.getClass().getMethod(methodName, short.class);
        Object r = m.invoke(target, slot);
        return (r instanceof ItemStack) ? (ItemStack) r : null;
      }
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static SlotTransaction safeRemoveWhole(ItemContainer c, short slot) {
    if (c == null) {
      return null;
    }

    try {
      return c.removeItemStackFromSlot(slot);
    } catch (Throwable t) {
      return null;
    }
  }

  private static ItemStackSlotTransaction safeRemoveQty(ItemContainer c, short slot, int qty) {
    if (c == null) {
      return null;
    }

    try {
      return c.removeItemStackFromSlot(slot, qty);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * A null stack is written as EMPTY, so writing back an empty snapshot clears the slot instead of
   * passing null to the container.
   */
  private static ItemStackSlotTransaction safeSetItemStack(
      ItemContainer c, short slot, ItemStack stack) {
    if (c == null) {
      return null;
    }

    try {
      return c.setItemStackForSlot(slot, stack == null ? ItemStack.EMPTY : stack);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * A null or failing container reports capacity 0. Every range check that uses this then rejects
   * all slots.
   */
  private static int safeCap(ItemContainer c) {
    if (c == null) {
      return 0;
    }

    try {
      return c.getCapacity();
    } catch (Throwable t) {
      return 0;
    }
  }

  /**
   * Creates an ItemStack safely.
   *
   * <p>Use the host-supported constructor: {@code new ItemStack(itemId, qty)}.
   *
   * @return a created stack or null if unsupported / invalid
   */
  private static ItemStack safeCreateItemStack(String itemId, int quantity) {
    if (itemId == null || itemId.isBlank() || quantity <= 0) {
      return null;
    }

    try {
      return new ItemStack(itemId.trim(), quantity);
    } catch (Throwable t) {
      LOGGER.atWarning()
          .withCause(t)
          .log("ttinventory item: Failed to create ItemStack for itemId=" + itemId + " qty=" + quantity);
      return null;
    }
  }

  private static ItemStack safeGetRemainder(ItemStackTransaction tx) {
    if (tx == null) {
      return null;
    }

    try {
      return tx.getRemainder();
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * A null, empty or unreadable stack counts as 0, and a negative quantity is clamped to 0.
   */
  private static int stackQuantity(ItemStack stack) {
    if (stack == null || stack.isEmpty()) {
      return 0;
    }

    try {
      return Math.max(0, stack.getQuantity());
    } catch (Throwable t) {
      // If quantity cannot be read, treat the stack as holding nothing.
      return 0;
    }
  }

  /**
   * Quantity 0 also counts as empty, even if isEmpty() reports false.
   */
  private static boolean isStackEmpty(ItemStack stack) {
    return stack == null || stack.isEmpty() || stackQuantity(stack) <= 0;
  }

  /**
   * Empty input becomes ItemStack.EMPTY, so the result can be written straight back to restore an
   * empty slot.
   */
  private static ItemStack safeSnapshot(ItemStack stack) {
    if (isStackEmpty(stack)) {
      return ItemStack.EMPTY;
    }

    try {
      return stack.withQuantity(stack.getQuantity());
    } catch (Throwable t) {
      // If snapshotting fails for any reason, return the original reference so we can still
      // attempt best-effort operations.
      return stack;
    }
  }

  /**
   * Returns EMPTY for an empty source or a non-positive quantity. Returns null if withQuantity
   * throws; the merge path treats both as "do not merge".
   */
  private static ItemStack safeWithQuantity(ItemStack stack, int quantity) {
    if (isStackEmpty(stack) || quantity <= 0) {
      return ItemStack.EMPTY;
    }

    try {
      return stack.withQuantity(quantity);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Identity is compared case-insensitively on the resolved item id. If either id cannot be
   * resolved, the stacks are never treated as the same item, so no merge happens.
   */
  private static boolean areStacksSameItem(ItemStack a, ItemStack b) {
    String aId = resolveItemId(a);
    String bId = resolveItemId(b);

    if (aId != null && bId != null) {
      return aId.equalsIgnoreCase(bId);
    }

    // If item identity cannot be resolved, prefer not merging blindly.
    return false;
  }

  /**
   * Tries the typed getItemId first, then reflective getItem().getId(), getItemId and getId. Blank
   * ids are skipped, and null is returned when none yields a non-blank string.
   */
  private static String resolveItemId(ItemStack stack) {
    if (isStackEmpty(stack)) {
      return null;
    }

    try {
      String itemId = stack.getItemId();
      if (itemId != null && !itemId.isBlank()) {
        return itemId;
      }
    } catch (Throwable ignored) {
      // Continue with reflection fallbacks for hosts whose ItemStack surface differs.
    }

    try {
      Object item = invokeNoArg(stack, "getItem");
      Object id = invokeNoArg(item, "getId");
      if (id instanceof String s && !s.isBlank()) {
        return s;
      }
    } catch (Throwable ignored) {
      // Continue with reflection fallbacks for hosts whose ItemStack surface differs.
    }

    try {
      Object id = invokeNoArg(stack, "getItemId");
      if (id instanceof String s && !s.isBlank()) {
        return s;
      }
    } catch (Throwable ignored) {
      // Continue with reflection fallbacks for hosts whose ItemStack surface differs.
    }

    try {
      Object id = invokeNoArg(stack, "getId");
      if (id instanceof String s && !s.isBlank()) {
        return s;
      }
    } catch (Throwable ignored) {
      // Identity could not be resolved from this ItemStack shape.
    }

    return null;
  }

  /**
   * The username is trimmed and matched exactly, ignoring case.
   */
  private static PlayerRef resolvePlayerRef(String username) {
    if (username == null || username.isBlank()) {
      return null;
    }

    return Universe.get().getPlayerByUsername(username.trim(), NameMatching.EXACT_IGNORE_CASE);
  }

  /**
   * A null world UUID is logged and ends the request. A UUID with no matching world also makes the
   * caller return false.
   */
  private static World resolveWorld(PlayerRef ref) {
    if (ref == null) {
      return null;
    }

    UUID worldUuid = ref.getWorldUuid();
    if (worldUuid == null) {
      LOGGER.atWarning().log("TwitchtaleInventory: Player world UUID was null.");
      return null;
    }

    return Universe.get().getWorld(worldUuid);
  }

  /**
   * Best-effort scan of a host object to find a "selected/active/current slot" numeric value by
   * naming conventions.
   *
   * <p>Guarded by two safety rules:
   * <ul>
   *   <li>Prefer candidates whose getter names look related to hotbar/selection/state.</li>
   *   <li>Accept only values that look like sane slot indices (0..8 or legacy 4..12).</li>
   * </ul>
   */
  private static Integer scanForSelectedSlot(Object target, String tag) {
    if (target == null) {
      return null;
    }

    try {
      java.lang.reflect.Method[] methods = target.getClass().getMethods();

      int bestScore = Integer.MIN_VALUE;
      Integer bestValue = null;
      String bestName = null;

      for (java.lang.reflect.Method m : methods) {
        if (m == null) {
          continue;
        }
        if (m.getParameterCount() != 0) {
          continue;
        }

        Class<?> rt = m.getReturnType();
        if (rt != int.class
            && rt != Integer.class
            && rt != short.class
            && rt != Short.class
            && rt != byte.class
            && rt != Byte.class
            && rt != long.class
            && rt != Long.class) {
          continue;
        }

        String name = m.getName();
        String n = name.toLowerCase(java.util.Locale.ROOT);

        // Heuristic name filter: must look related to selection state.
        boolean related =
            n.contains("select")
                || n.contains("active")
                || n.contains("current")
                || n.contains("hotbar")
                || n.contains("quickbar")
                || n.contains("hand")
                || n.contains("held");

        if (!related) {
          continue;
        }

        Integer value = invokeNumericNoArg(target, m);
        if (value == null) {
          continue;
        }

        // Value sanity: either 0..8 or legacy 4..12.
        if (!isPlausibleSelectedValue(value)) {
          continue;
        }

        // Score: prefer getters with stronger "hotbar/selected" naming.
        int score = scoreCandidateName(n);
        if (score > bestScore) {
          bestScore = score;
          bestValue = value;
          bestName = name;
        }
      }

      if (bestValue != null) {
        LOGGER
            .atInfo()
            .log("ttinventory holding: autodetected " + tag + " getter '" + bestName + "' -> " + bestValue);
      }

      return bestValue;
    } catch (Throwable t) {
      LOGGER.atWarning().withCause(t).log("ttinventory holding: scan failed for " + tag);
      return null;
    }
  }

  /**
   * The two ranges overlap, so in effect this accepts 0..12.
   */
  private static boolean isPlausibleSelectedValue(int v) {
    // Either local hotbar 0..8 or legacy 4..12.
    return (v >= 0 && v <= 8) || (v >= LEGACY_HOTBAR_START && v <= LEGACY_HOTBAR_END);
  }

  /**
   * Scores add up. "selected" also contains "select", so "getSelectedHotbarSlot" scores 50 + 40 +
   * 35 + 5 = 130, while "getActiveSlot" scores 25 + 5 = 30.
   */
  private static int scoreCandidateName(String n) {
    int s = 0;
    if (n.contains("hotbar")) s += 50;
    if (n.contains("quickbar")) s += 45;
    if (n.contains("selected")) s += 40;
    if (n.contains("select")) s += 35;
    if (n.contains("active")) s += 25;
    if (n.contains("current")) s += 15;
    if (n.contains("hand")) s += 10;
    if (n.contains("held")) s += 10;
    if (n.contains("index")) s += 10;
    if (n.contains("slot")) s += 5;
    return s;
  }

  private static Integer invokeNumericNoArg(Object target, java.lang.reflect.Method m) {
    try {
      Object r = m.invoke(target);
      if (r instanceof Integer i) return i;
      if (r instanceof Short s) return (int) s;
      if (r instanceof Byte b) return (int) b;
      // Narrowing a long keeps only its low 32 bits; isPlausibleSelectedValue rejects the result
      // afterwards if it lands outside 0..12.
      if (r instanceof Long l) return (int) l.longValue();
      return null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Invokes a no-arg getter that returns a numeric type.
   *
   * @return int value or null
   */
  private static Integer invokeIntGetter(Object target, String methodName) {
    if (target == null || methodName == null || methodName.isBlank()) {
      return null;
    }

    try {
      java.lang.reflect.Method m = target.getClass().getMethod(methodName);
      Object r = m.invoke(target);
      if (r instanceof Integer i) {
        return i;
      }
      if (r instanceof Short s) {
        return (int) s;
      }
      if (r instanceof Byte b) {
        return (int) b;
      }
      if (r instanceof Long l) {
        return (int) l.longValue();
      }
      return null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * A null ref, store or component fails inside the try and is logged, so callers only ever see
   * null.
   */
  private static Player getPlayerComponent(PlayerRef ref) {
    try {
      Ref<EntityStore> entRef = ref.getReference();
      if (entRef == null) {
        LOGGER.atWarning().log("TwitchtaleInventory: Player entity reference was null.");
        return null;
      }

      Store<EntityStore> store = entRef.getStore();
      Player p = store.getComponent(entRef, Player.getComponentType());
      if (p == null) {
        LOGGER.atWarning().log("TwitchtaleInventory: Player component null on world thread.");
      }
      return p;
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("TwitchtaleInventory: Failed to resolve Player component");
      return null;
    }
  }

  /**
   * Tries sendInventory, then syncInventory, then refreshInventory, and stops at the first one
   * that runs without throwing. When none exists, nothing is sent and no error is raised.
   */
  private static void safeSendInventory(Player p) {
    if (p == null) {
      return;
    }

    try {
      if (tryInvokeNoArg(p, "sendInventory")) {
        return;
      }
      if (tryInvokeNoArg(p, "syncInventory")) {
        return;
      }
      if (tryInvokeNoArg(p, "refreshInventory")) {
        return;
      }

      // If the host does not expose such a method, silently ignore.
    } catch (Throwable ignored) {
      // Never halt
    }
  }

  private static boolean tryInvokeNoArg(Object target, String methodName) {
    if (target == null || methodName == null || methodName.isBlank()) {
      return false;
    }

    try {
      java.lang.reflect.Method m = target.getClass().getMethod(methodName);
      m.invoke(target);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Empty or null stacks are ignored. Failures are logged and not rethrown, so a give or drop that
   * already changed the inventory is not interrupted.
   */
  private static void dropToWorld(PlayerRef playerRef, ItemStack stack) {
    if (playerRef == null || stack == null || stack.isEmpty()) {
      return;
    }

    try {
      Ref<EntityStore> ent = playerRef.getReference();
      if (ent == null) {
        return;
      }

      Store<EntityStore> store = ent.getStore();

      // Spawns a PickupItem entity in the world.
      ItemUtils.dropItem(ent, stack, store);
    } catch (Throwable t) {
      LOGGER.atSevere().withCause(t).log("ttinventory drop: ItemUtils.dropItem failed");
    }
  }

  /**
   * Lowercases the token and removes underscores, hyphens and spaces, so "Main_Inventory" and
   * "main-inv entory" both become "maininventory".
   */
  private static String normalizeToken(String token) {
    if (token == null) {
      return "";
    }

    String t = token.toLowerCase(java.util.Locale.ROOT);
    t = t.replace("_", "");
    t = t.replace("-", "");
    t = t.replace(" ", "");
    t = t.trim();
    return t;
  }

  private enum InventorySection {
    ARMOR("Armor"),
    HOTBAR("Hotbar"),
    UTILITY("Utility"),
    STORAGE("Storage"),
    BACKPACK("Backpack"),
    TOOLS("Tool");

    @SuppressWarnings("unused")
    private final String componentSimpleName;

    InventorySection(String componentSimpleName) {
      this.componentSimpleName = componentSimpleName;
    }
  }

  /**
   * A section and local index that is resolved against the live container only when used.
   */
  private static final class SlotTarget {
    private final InventorySection section;
    private final int localSlot;
    private final String debugName;

    private SlotTarget(InventorySection section, int localSlot, String debugName) {
      this.section = section;
      this.localSlot = localSlot;
      this.debugName = debugName;
    }
  }

  /**
   * A slot already bound to a specific container instance, used where several reads and writes
   * must hit the same container.
   */
  private static final class ResolvedSlot {
    private final ItemContainer container;
    private final short slot;
    private final String debugName;

    private ResolvedSlot(ItemContainer container, short slot, String debugName) {
      this.container = container;
      this.slot = slot;
      this.debugName = debugName;
    }
  }
}
