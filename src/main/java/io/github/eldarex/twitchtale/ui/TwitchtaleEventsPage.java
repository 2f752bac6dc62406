/*
 * Editor page for a player's event actions, with a tab per event type, paged action slot lists and
 * a details editor for the selected slot. Each instance holds a fixed event type, selection and
 * set of list offsets, and navigating means opening a new instance with changed values. build
 * binds UI events, fills the slot arrays from user data merged with drafts and renders the
 * selection. handleDataEvent maps a slot index back through those same arrays, so build must have
 * run on the instance. Edits live in the static DRAFTS store per player until Save applies them or
 * Cancel discards them; adding an action saves at once.
 */
package io.github.eldarex.twitchtale.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.EventAction;
import io.github.eldarex.twitchtale.user.TwitchtaleAccess;
import io.github.eldarex.twitchtale.user.UserData;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public final class TwitchtaleEventsPage extends InteractiveCustomUIPage<TwitchtaleUiData> {

    /**
     * Values placed in the Button key of event data by the bindings in build and matched in
     * handleDataEvent; a binding and its handler must use the same constant or the click is
     * silently ignored.
     */
    static final String BTN_ADD_ACTION = "AddAction";
    static final String BTN_REMOVE_ACTION = "RemoveAction";
    static final String BTN_SUB_ADD_ACTION = "SubAddAction";
    static final String BTN_SUB_REMOVE_ACTION = "SubRemoveAction";
    static final String BTN_RESUB_ADD_ACTION = "ResubAddAction";
    static final String BTN_RESUB_REMOVE_ACTION = "ResubRemoveAction";

    /**
     * Step editor events; these, along with the toggle, field and requirement events, go to
     * DRAFTS.handleDraftEvent instead of the button switch at the end of handleDataEvent.
     */
    static final String BTN_ADD_STEP = "AddStep";
    static final String BTN_REMOVE_STEP = "RemoveStep";
    static final String BTN_STEP_TYPE_CHANGED = "StepTypeChanged";
    static final String BTN_STEP_VALUE_CHANGED = "StepValueChanged";
    static final String BTN_ACTION_FIELD_CHANGED = "ActionFieldChanged";
    static final String BTN_ACTION_TOGGLE_CHANGED = "ActionToggleChanged";

    /**
     * Add or remove an OR alternative on a step row; these events carry StepIndex and OrIndex,
     * with extras numbered from 1.
     */
    static final String BTN_STEP_ADD_OR = "StepAddOr";
    static final String BTN_STEP_REMOVE_OR = "StepRemoveOr";

    /**
     * Goal requirement row events, identified by RequirementIndex; the rows are only shown for
     * goal actions.
     */
    static final String BTN_ADD_REQUIREMENT = "AddRequirement";
    static final String BTN_REMOVE_REQUIREMENT = "RemoveRequirement";
    static final String BTN_REQUIREMENT_TYPE_CHANGED = "RequirementTypeChanged";
    static final String BTN_REQUIREMENT_START_CHANGED = "RequirementStartChanged";
    static final String BTN_REQUIREMENT_AMOUNT_CHANGED = "RequirementAmountChanged";

    /**
     * Paging buttons, one pair per list; each moves its list's offset by a whole page and reopens
     * with nothing selected.
     */
    static final String BTN_ACTION_PREV = "ActionPrev";
    static final String BTN_ACTION_NEXT = "ActionNext";
    static final String BTN_SUB_ACTION_PREV = "SubActionPrev";
    static final String BTN_SUB_ACTION_NEXT = "SubActionNext";
    static final String BTN_RESUB_ACTION_PREV = "ResubActionPrev";
    static final String BTN_RESUB_ACTION_NEXT = "ResubActionNext";

    /**
     * Normalized event type whose tab is shown; it also decides which lists fill the middle
     * column.
     */
    private final String selectedEventType;
    /**
     * List the selected slot belongs to (single, sub or resub), trimmed and lowercased; null when
     * nothing is selected.
     */
    private final String selectedScope;
    /**
     * Index within the visible page of that list, not within the whole list; null or out-of-range
     * values mean no selection and are checked wherever this is used.
     */
    private final Integer selectedSlot;

    /**
     * First list index shown in each paged list; never negative after the constructor and moved in
     * steps of MAX_ACTION_SLOTS.
     */
    private final int singleOffset;
    private final int subOffset;
    private final int resubOffset;

    /**
     * Tokens shown in each visible slot, filled by build and read back by resolveTokenFromSlot;
     * single slots can hold bare action ids, while sub and resub slots hold bucketKey||actionId
     * tokens.
     */
    private final String[] singleSlots = new String[TwitchtaleEventsData.MAX_ACTION_SLOTS];
    private final String[] subSlots = new String[TwitchtaleEventsData.MAX_ACTION_SLOTS];
    private final String[] resubSlots = new String[TwitchtaleEventsData.MAX_ACTION_SLOTS];

    /**
     * Shared by every page instance and player, keyed by player UUID, so edits survive the page
     * being reopened after a click.
     */
    private static final TwitchtaleEventsDrafts DRAFTS = new TwitchtaleEventsDrafts();

    /** Clears any in-memory Events UI drafts for the given player. */
    public static void clearAllDrafts(UUID playerId) {
        DRAFTS.clearAllDrafts(playerId);
    }

    /**
     * Bucket key and action id parsed from a slot token; bucketKey is null when the token had no
     * usable || separator.
     */
    static final class SlotRef {
        final String bucketKey;
        final String actionId;

        SlotRef(String bucketKey, String actionId) {
            this.bucketKey = bucketKey;
            this.actionId = actionId;
        }
    }

    /**
     * Opens on the follow tab with nothing selected and every list on its first page.
     */
    public TwitchtaleEventsPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        this(playerRef, lifetime, "follow", null, null, 0, 0, 0);
    }

    public TwitchtaleEventsPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime, @Nonnull String selectedEventType) {
        this(playerRef, lifetime, selectedEventType, null, null, 0, 0, 0);
    }

    public TwitchtaleEventsPage(
            @Nonnull PlayerRef playerRef,
            @Nonnull CustomPageLifetime lifetime,
            @Nonnull String selectedEventType,
            String selectedScope,
            Integer selectedSlot,
            int singleOffset,
            int subOffset,
            int resubOffset
    ) {
        // The codec decodes each client event into the TwitchtaleUiData passed to handleDataEvent.
        super(playerRef, lifetime, TwitchtaleUiData.CODEC);
        this.selectedEventType = TwitchtaleEventsData.normalizeEventType(selectedEventType);
        // Scope is later compared by exact string, so trimming and lowercasing here makes a value
        // like " Sub" match "sub".
        this.selectedScope = selectedScope == null ? null : selectedScope.trim().toLowerCase();
        this.selectedSlot = selectedSlot;

        // Negative offsets become 0, so paging helpers never receive one from a new page.
        this.singleOffset = Math.max(0, singleOffset);
        this.subOffset = Math.max(0, subOffset);
        this.resubOffset = Math.max(0, resubOffset);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store) {
        // Loads the layout that every # element id below refers to.
        cmd.append("Pages/Twitchtale/Twitchtale_Events.ui");

        // Tab bar set up with this page marked as events; its clicks are claimed first by
        // TabBarHelper.handleTab in handleDataEvent.
        TabBarHelper.setup(cmd, ev, "events");

        // Cancel carries no field values, since it discards every draft.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton", EventData.of("Button", "Cancel"), false);
        // Save carries every editor field at once, so foldSaveValues can push the form's current
        // values into the selected draft before drafts are applied.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton",
            buildSaveEventData(),
            false);
        // Add and remove buttons for each of the three lists; a remove only acts when the selected
        // slot belongs to the matching list.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#AddActionButton", EventData.of("Button", BTN_ADD_ACTION), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#RemoveActionButton", EventData.of("Button", BTN_REMOVE_ACTION), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#SubAddActionButton", EventData.of("Button", BTN_SUB_ADD_ACTION), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#SubRemoveActionButton", EventData.of("Button", BTN_SUB_REMOVE_ACTION), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ResubAddActionButton", EventData.of("Button", BTN_RESUB_ADD_ACTION), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ResubRemoveActionButton", EventData.of("Button", BTN_RESUB_REMOVE_ACTION), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#AddStepButton", EventData.of("Button", BTN_ADD_STEP), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#AddRequirementButton", EventData.of("Button", BTN_ADD_REQUIREMENT), false);

        // One set of bindings per step row; each event carries its row as StepIndex, and each
        // entry whose key starts with @ names a control's Value property so the event carries what
        // the player entered.
        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#StepRemove" + i,
                    EventData.of("Button", BTN_REMOVE_STEP).append("StepIndex", String.valueOf(i)), false);
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#StepType" + i,
                EventData.of("Button", BTN_STEP_TYPE_CHANGED)
                    .append("StepIndex", String.valueOf(i))
                    .append("@StepType" + i, "#StepType" + i + ".Value"),
                false);
            // OrIndex 0 marks the row's main value field, which is why the extra alternatives
            // below start at 1.
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#StepValue" + i,
                EventData.of("Button", BTN_STEP_VALUE_CHANGED)
                    .append("StepIndex", String.valueOf(i))
                    .append("OrIndex", "0")
                    .append("@StepValue" + i, "#StepValue" + i + ".Value"),
                false);

            // Extra OR alternatives per row, numbered 1 to MAX_OR_EXTRA inclusive, each with its
            // own value and add button.
            for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#StepOrValue" + i + "Opt" + j,
                        EventData.of("Button", BTN_STEP_VALUE_CHANGED)
                            .append("StepIndex", String.valueOf(i))
                            .append("OrIndex", String.valueOf(j))
                            .append("@StepOr" + i + "_" + j, "#StepOrValue" + i + "Opt" + j + ".Value"),
                        false);
                ev.addEventBinding(CustomUIEventBindingType.Activating, "#StepOrAdd" + i + "Opt" + j,
                        EventData.of("Button", BTN_STEP_ADD_OR)
                            .append("StepIndex", String.valueOf(i))
                            .append("OrIndex", String.valueOf(j)),
                        false);
                // Remove buttons are bound from the second extra onward; the first extra gets no
                // remove binding.
                if (j >= 2) {
                    ev.addEventBinding(CustomUIEventBindingType.Activating, "#StepOrRemove" + i + "Opt" + j,
                            EventData.of("Button", BTN_STEP_REMOVE_OR)
                                .append("StepIndex", String.valueOf(i))
                                .append("OrIndex", String.valueOf(j)),
                            false);
                }
            }
        }

        // Requirement rows use the same index scheme; row 0 gets no remove binding, so the first
        // requirement row cannot be removed from this page.
        for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
            if (i > 0) {
                ev.addEventBinding(CustomUIEventBindingType.Activating, "#GoalRequirementRemove" + i,
                        EventData.of("Button", BTN_REMOVE_REQUIREMENT).append("RequirementIndex", String.valueOf(i)),
                        false);
            }
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#GoalRequirementType" + i,
                    EventData.of("Button", BTN_REQUIREMENT_TYPE_CHANGED)
                            .append("RequirementIndex", String.valueOf(i))
                            .append("@RequirementType" + i, "#GoalRequirementType" + i + ".Value"),
                    false);
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#GoalRequirementStart" + i,
                    EventData.of("Button", BTN_REQUIREMENT_START_CHANGED)
                            .append("RequirementIndex", String.valueOf(i))
                            .append("@RequirementStart" + i, "#GoalRequirementStart" + i + ".Value"),
                    false);
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#GoalRequirementAmount" + i,
                    EventData.of("Button", BTN_REQUIREMENT_AMOUNT_CHANGED)
                            .append("RequirementIndex", String.valueOf(i))
                            .append("@RequirementAmount" + i, "#GoalRequirementAmount" + i + ".Value"),
                    false);
        }

        // Field names which of the action-level inputs changed, sent together with that control's
        // value.
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ActionNameInput",
            EventData.of("Button", BTN_ACTION_FIELD_CHANGED)
                .append("Field", "actionName")
                .append("@ActionName", "#ActionNameInput.Value"),
            false);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#MinAmountInput",
            EventData.of("Button", BTN_ACTION_FIELD_CHANGED)
                .append("Field", "minAmount")
                .append("@MinAmount", "#MinAmountInput.Value"),
            false);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#MaxAmountInput",
            EventData.of("Button", BTN_ACTION_FIELD_CHANGED)
                .append("Field", "maxAmount")
                .append("@MaxAmount", "#MaxAmountInput.Value"),
            false);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#TierDropdown",
            EventData.of("Button", BTN_ACTION_FIELD_CHANGED)
                .append("Field", "tier")
                .append("@Tier", "#TierDropdown.Value"),
            false);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#GoalRepeatableCheckbox",
                EventData.of("Button", BTN_ACTION_FIELD_CHANGED)
                        .append("Field", "repeatable")
                        .append("@Repeatable", "#GoalRepeatableCheckbox.Value"),
                false);

        // Bind Prev/Next buttons (we show/hide based on total)
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ActionPrevButton", EventData.of("Button", BTN_ACTION_PREV), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ActionNextButton", EventData.of("Button", BTN_ACTION_NEXT), false);

        ev.addEventBinding(CustomUIEventBindingType.Activating, "#SubActionPrevButton", EventData.of("Button", BTN_SUB_ACTION_PREV), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#SubActionNextButton", EventData.of("Button", BTN_SUB_ACTION_NEXT), false);

        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ResubActionPrevButton", EventData.of("Button", BTN_RESUB_ACTION_PREV), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ResubActionNextButton", EventData.of("Button", BTN_RESUB_ACTION_NEXT), false);

        // Both the selected and unselected variant of each tab send the same EventType; clicking
        // the tab already shown is ignored in handleDataEvent.
        bindEventType(ev, "#TabFollowUnselected", "follow");
        bindEventType(ev, "#TabFollowSelected", "follow");
        bindEventType(ev, "#TabBitsUnselected", "bits");
        bindEventType(ev, "#TabBitsSelected", "bits");
        bindEventType(ev, "#TabRaidsUnselected", "raid");
        bindEventType(ev, "#TabRaidsSelected", "raid");
        bindEventType(ev, "#TabDonationsUnselected", "donation");
        bindEventType(ev, "#TabDonationsSelected", "donation");
        bindEventType(ev, "#TabSubsUnselected", "sub");
        bindEventType(ev, "#TabSubsSelected", "sub");
        bindEventType(ev, "#TabGiftSubsUnselected", "giftsub");
        bindEventType(ev, "#TabGiftSubsSelected", "giftsub");
        bindEventType(ev, "#TabGoalsUnselected", "goal");
        bindEventType(ev, "#TabGoalsSelected", "goal");

        // Apply tab selection visibility server-side
        applyEventTypeSelection(cmd, selectedEventType);

        // Slot clicks send ActionScope and ActionSlot without a Button key, which is how
        // handleDataEvent tells a selection apart from other events.
        bindActionSlots(ev, "#ActionBtn", "single");
        bindActionSlots(ev, "#SubActionBtn", "sub");
        bindActionSlots(ev, "#ResubActionBtn", "resub");

        // Enable toggles send their own scope and slot, because a toggle can be flipped on a row
        // other than the selected one.
        bindActionToggles(ev, "#ActionToggle", "single");
        bindActionToggles(ev, "#SubActionToggle", "sub");
        bindActionToggles(ev, "#ResubActionToggle", "resub");

        // All bindings are added before this point, so when the player components are missing the
        // page still has working buttons but shows no data.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (playerRef == null || player == null) return;

        try {
            // Null when loading failed; handled below only after the right panel defaults are set.
            UserData userData = safeGetUserData(player, playerRef);

            // Title names the event type; a selected action replaces it further down.
            String pretty = TwitchtaleEventsData.displayName(selectedEventType);
            cmd.set("#RightTitle.Text", "Details - " + pretty);

            // Default right panel: templated editor hidden
            cmd.set("#ActionNameInput.Value", "");
            cmd.set("#MinAmountInput.Value", "");
            cmd.set("#MaxAmountInput.Value", "");
            cmd.set("#TierGroup.Visible", false);
            cmd.set("#RangeGroup.Visible", false);
            cmd.set("#GoalRequirementsGroup.Visible", false);
            cmd.set("#GoalRepeatableGroup.Visible", false);
            cmd.set("#GoalRepeatableCheckbox.Value", false);
            cmd.set("#TierDropdown.Entries", TwitchtaleEventsData.buildTierEntries());
            cmd.set("#TierDropdown.Value", "tier1");
            cmd.set("#StepsHelpText.Text", "");
            cmd.set("#StepsHelpText.Visible", false);
            cmd.set("#StepsSectionLabel.Text", "Steps");
            // Resets every step and requirement row before any draft is rendered into them.
            DRAFTS.clearStepsEditor(cmd);
            DRAFTS.clearGoalRequirementsEditor(cmd);

            cmd.set("#NoActionPlaceholder.Visible", true);
            cmd.set("#ActionEditorGroup.Visible", false);

            // Without user data the lists are hidden and labelled empty and build stops; the slot
            // arrays stay all null, so later slot events on this page resolve to nothing.
            if (userData == null) {
                cmd.set("#StepsHelpText.Text", "No user data loaded.");
                cmd.set("#StepsHelpText.Visible", true);

                hideAllSlots(cmd);
                cmd.set("#ActionPageLabel.Text", "");
                cmd.set("#SubActionPageLabel.Text", "");
                cmd.set("#ResubActionPageLabel.Text", "");
                return;
            }

            // ---------- LEFT: mutually exclusive wrappers ----------
            boolean isSubs = "sub".equals(selectedEventType);
            cmd.set("#MiddleSingleWrapper.Visible", !isSubs);
            cmd.set("#MiddleTitle.Visible", !isSubs);
            cmd.set("#MiddleSubsWrapper.Visible", isSubs);
            cmd.set("#SubTitle.Visible", isSubs);
            cmd.set("#ResubTitle.Visible", isSubs);

            // ---------- LEFT: buckets/titles + slots ----------
            if (!isSubs) {
                cmd.set("#MiddleTitle.Text", "Actions - " + pretty);

                // Maps the event type to the buckets whose ids fill the single list; singleBucket
                // is also the bucket assumed for bare tokens when reading toggle state.
                TwitchtaleEventsData.BucketResolution br = TwitchtaleEventsData.resolveEventActionBuckets(selectedEventType);

                // DRAFTS is passed in so the list can take this player's pending drafts into
                // account.
                List<String> ids = TwitchtaleEventsData.getActionIdsForBuckets(userData, br, playerRef.getUuid(), DRAFTS);
                UUID pid = playerRef.getUuid();

                // With MAX_ACTION_SLOTS at 5 and singleOffset 5, slots 0 to 4 receive ids 5 to 9
                // of the list.
                fillSlotArrayPaged(singleSlots, ids, singleOffset);
                renderSlotRows(cmd, "#ActionRow", "#ActionBtn", "#ActionToggle", singleSlots, pid, userData, br.singleBucket());
                setPageLabelAndButtons(cmd, "#ActionPageLabel", "#ActionPrevButton", "#ActionNextButton", ids.size(), singleOffset);

                // Ensure sub/resub lists are cleared when not in subs view
                fillSlotArrayPaged(subSlots, List.of(), 0);
                fillSlotArrayPaged(resubSlots, List.of(), 0);
                renderSlotRows(cmd, "#SubActionRow", "#SubActionBtn", "#SubActionToggle", subSlots, pid, userData, null);
                renderSlotRows(cmd, "#ResubActionRow", "#ResubActionBtn", "#ResubActionToggle", resubSlots, pid, userData, null);
                cmd.set("#SubActionPageLabel.Text", "");
                cmd.set("#ResubActionPageLabel.Text", "");
            } else {
                // Populate subs + resub lists (paged)
                List<String> subIds = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, "subscription_", playerRef.getUuid(), DRAFTS);
                List<String> resubIds = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, "resub_", playerRef.getUuid(), DRAFTS);

                fillSlotArrayPaged(subSlots, subIds, subOffset);
                fillSlotArrayPaged(resubSlots, resubIds, resubOffset);

                UUID pid = playerRef.getUuid();
                renderSlotRows(cmd, "#SubActionRow", "#SubActionBtn", "#SubActionToggle", subSlots, pid, userData, null);
                renderSlotRows(cmd, "#ResubActionRow", "#ResubActionBtn", "#ResubActionToggle", resubSlots, pid, userData, null);

                setPageLabelAndButtons(cmd, "#SubActionPageLabel", "#SubActionPrevButton", "#SubActionNextButton", subIds.size(), subOffset);
                setPageLabelAndButtons(cmd, "#ResubActionPageLabel", "#ResubActionPrevButton", "#ResubActionNextButton", resubIds.size(), resubOffset);

                // Ensure singles list is cleared when in subs view
                fillSlotArrayPaged(singleSlots, List.of(), 0);
                renderSlotRows(cmd, "#ActionRow", "#ActionBtn", "#ActionToggle", singleSlots, pid, userData, null);
                cmd.set("#ActionPageLabel.Text", "");
            }

            // ---------- RIGHT: selected action details (and draft seeding) ----------
            if (selectedScope != null && selectedSlot != null && selectedSlot >= 0 && selectedSlot < TwitchtaleEventsData.MAX_ACTION_SLOTS) {
                SlotRef slotRef = resolveSlotRefFromSlot(selectedScope, selectedSlot);
                if (slotRef != null && slotRef.actionId != null && !slotRef.actionId.isBlank()) {
                    String actionId = slotRef.actionId;

                    // Details supply the resolved bucket key and stored extras such as minAmount
                    // and maxAmount for this action.
                    TwitchtaleEventsData.ActionDetails details = TwitchtaleEventsData.resolveActionDetails(userData, selectedEventType, selectedScope, actionId, slotRef.bucketKey);

                    cmd.set("#RightTitle.Text", "Action - " + TwitchtaleEventsData.prettyActionId(actionId));

                    cmd.set("#NoActionPlaceholder.Visible", false);
                    cmd.set("#ActionEditorGroup.Visible", true);

                    // Of the bound tabs, rangeApplies is true for bits, raid, donation, giftsub
                    // and the resub list; follow, the sub list and goal have no amount range.
                    boolean isFollow = "follow".equals(selectedEventType);
                    boolean isSub = "sub".equals(selectedEventType) && "sub".equals(selectedScope);
                    boolean isResub = "sub".equals(selectedEventType) && "resub".equals(selectedScope);
                    boolean isGoal = "goal".equals(selectedEventType);
                    boolean rangeApplies = !isFollow && !isSub && !isGoal;
                    // isSubsView turns on the tier picker for both sub and resub actions.
                    boolean isSubsView = "sub".equals(selectedEventType) && ("sub".equals(selectedScope) || "resub".equals(selectedScope));

                    // The draft is keyed by player, resolved bucket and action id, so an action
                    // keeps one draft across page reopenings.
                    TwitchtaleEventsDrafts.ActionDraft draft = DRAFTS.getOrCreateDraft(playerRef.getUuid(), details.bucketKey(), actionId);
                    // Seeding happens once per draft; later builds render the edited draft instead
                    // of loading persisted values over it.
                    if (!draft.seededFromJson) {
                        DRAFTS.seedDraftFromPersisted(draft, userData, details.bucketKey(), actionId);
                        draft.seededFromJson = true;
                    }

                    // ActionName field: draft -> id
                    cmd.set("#ActionNameInput.Value", (draft.draftActionName != null && !draft.draftActionName.isBlank()) ? draft.draftActionName : actionId);

                    cmd.set("#RangeGroup.Visible", rangeApplies);
                    cmd.set("#GoalRequirementsGroup.Visible", isGoal);
                    cmd.set("#GoalRepeatableGroup.Visible", isGoal);
                    cmd.set("#GoalRepeatableCheckbox.Value", Boolean.TRUE.equals(draft.draftRepeatable));
                    cmd.set("#StepsSectionLabel.Text", isGoal ? "Commands / OR" : "Steps");
                    cmd.set("#RangeLabel.Text", TwitchtaleEventsData.rangeLabelFor(selectedEventType, isResub));

                    // Amount fields prefer draft text, then stored extras, then 1. Donation
                    // amounts are stored as integer cents and shown as money text, so a missing or
                    // non-numeric donation minimum becomes 1 cent.
                    if (rangeApplies) {
                        boolean isDonation = "donation".equals(selectedEventType);
                        String min;
                        if (draft.draftMinAmount != null) {
                            min = draft.draftMinAmount;
                        } else if (isDonation) {
                            min = TwitchtaleEventsData.moneyStringFromCents(extrasIntOrOne(details, "minAmount"));
                        } else {
                            min = details.extras().getOrDefault("minAmount", "1");
                        }
                        String max;
                        if (draft.draftMaxAmount != null) {
                            max = draft.draftMaxAmount;
                        } else if (isDonation) {
                            max = TwitchtaleEventsData.moneyStringFromCents(extrasIntOrOne(details, "maxAmount"));
                        } else {
                            max = details.extras().getOrDefault("maxAmount", "1");
                        }
                        cmd.set("#MinAmountInput.Value", min);
                        cmd.set("#MaxAmountInput.Value", max);
                    } else {
                        cmd.set("#MinAmountInput.Value", "");
                        cmd.set("#MaxAmountInput.Value", "");
                    }

                    // The tier picker is hidden outside the subs view, whatever the draft holds.
                    cmd.set("#TierGroup.Visible", isSubsView);
                    if (isSubsView) {
                        cmd.set("#TierDropdown.Entries", TwitchtaleEventsData.buildTierEntries());
                        // A non-blank draft tier wins; otherwise the tier is derived from the
                        // bucket key, such as subscription_tier1.
                        String tierVal = (draft.draftTier != null && !draft.draftTier.isBlank())
                                ? TwitchtaleEventsData.normalizeTierValue(draft.draftTier)
                                : TwitchtaleEventsData.tierValueFromBucket(details.bucketKey());
                        cmd.set("#TierDropdown.Value", tierVal);
                    }

                    // Step rows are drawn from the draft, which has been seeded from persisted
                    // data by this point.
                    DRAFTS.renderStepsFromDraft(cmd, draft);
                    if (isGoal) {
                        DRAFTS.renderGoalRequirementsFromDraft(cmd, draft);
                    } else {
                        DRAFTS.clearGoalRequirementsEditor(cmd);
                    }
                } else {
                    cmd.set("#NoActionPlaceholder.Visible", true);
                    cmd.set("#ActionEditorGroup.Visible", false);
                    cmd.set("#StepsHelpText.Visible", false);
                    cmd.set("#StepsHelpText.Text", "");
                    DRAFTS.clearStepsEditor(cmd);
                    DRAFTS.clearGoalRequirementsEditor(cmd);
                }
            } else {
                cmd.set("#NoActionPlaceholder.Visible", true);
                cmd.set("#ActionEditorGroup.Visible", false);
                cmd.set("#StepsHelpText.Visible", false);
                cmd.set("#StepsHelpText.Text", "");
                DRAFTS.clearStepsEditor(cmd);
                DRAFTS.clearGoalRequirementsEditor(cmd);
            }
        } catch (Exception e) {
            TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Events UI build failed");
        }
    }

    /**
     * Event data for Save holds the action fields plus every step, OR extra and requirement
     * control, under the same @ keys their own ValueChanged bindings use, so the draft handler
     * reads them the same way.
     */
    private static EventData buildSaveEventData() {
        EventData data = EventData.of("Button", "Save")
            .append("@ActionName", "#ActionNameInput.Value")
            .append("@MinAmount", "#MinAmountInput.Value")
            .append("@MaxAmount", "#MaxAmountInput.Value")
            .append("@Tier", "#TierDropdown.Value")
            .append("@Repeatable", "#GoalRepeatableCheckbox.Value");

        // Step keys match the per-row bindings: @StepTypeN, @StepValueN and @StepOrN_J for J from
        // 1 to MAX_OR_EXTRA.
        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            data = data.append("@StepType" + i, "#StepType" + i + ".Value")
            .append("@StepValue" + i, "#StepValue" + i + ".Value");
            for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                data = data.append("@StepOr" + i + "_" + j, "#StepOrValue" + i + "Opt" + j + ".Value");
            }
        }

        // Requirement keys are attached for all rows; foldSaveValues only replays them for goals.
        for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
            data = data.append("@RequirementType" + i, "#GoalRequirementType" + i + ".Value")
                    .append("@RequirementStart" + i, "#GoalRequirementStart" + i + ".Value")
                    .append("@RequirementAmount" + i, "#GoalRequirementAmount" + i + ".Value");
        }
        return data;
    }

    /**
     * Hands the values buildSaveEventData attaches to the selected action's draft through the same
     * draft events their ValueChanged bindings send (without reopening the page). Requirement rows
     * are handed on for goals only, the one editor that shows them.
     */
    private void foldSaveValues(TwitchtaleUiData data, UserData userData, UUID playerId) {
        // Nothing is folded without a valid selection, because the values belong to the selected
        // action's draft.
        if (selectedScope == null || selectedSlot == null || selectedSlot < 0 || selectedSlot >= TwitchtaleEventsData.MAX_ACTION_SLOTS) return;
        SlotRef slotRef = resolveSlotRefFromSlot(selectedScope, selectedSlot);
        if (slotRef == null || slotRef.actionId == null || slotRef.actionId.isBlank()) return;
        TwitchtaleEventsData.ActionDetails details = TwitchtaleEventsData.resolveActionDetails(
                userData, selectedEventType, selectedScope, slotRef.actionId, slotRef.bucketKey);
        // A null callback is passed where handleDataEvent passes a page reopen, so replaying these
        // events opens no page during Save.
        Runnable hand = () -> DRAFTS.handleDraftEvent(data, userData, playerId, slotRef, details, null);
        // The same data object is rewritten and replayed: button, stepIndex, orIndex and
        // requirementIndex are overwritten each time, so data no longer says Save once this method
        // returns.
        data.button = BTN_ACTION_FIELD_CHANGED;
        hand.run();
        // Per row: one type event, then a value event for OrIndex 0 (the main value) and for each
        // extra. With 10 rows and 3 extras that gives 10 × (1 + 4) = 50 step calls.
        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            data.stepIndex = String.valueOf(i);
            data.button = BTN_STEP_TYPE_CHANGED;
            hand.run();
            data.button = BTN_STEP_VALUE_CHANGED;
            for (int j = 0; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                data.orIndex = String.valueOf(j);
                hand.run();
            }
        }
        // The goal check sits in the loop condition, so other event types skip requirement rows
        // entirely.
        for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS && "goal".equals(selectedEventType); i++) {
            data.requirementIndex = String.valueOf(i);
            for (String button : List.of(BTN_REQUIREMENT_TYPE_CHANGED, BTN_REQUIREMENT_START_CHANGED, BTN_REQUIREMENT_AMOUNT_CHANGED)) {
                data.button = button;
                hand.run();
            }
        }
    }

    /**
     * Tab bindings send only EventType, which handleDataEvent checks before any Button logic.
     */
    private static void bindEventType(UIEventBuilder ev, String elementId, String type) {
        ev.addEventBinding(CustomUIEventBindingType.Activating, elementId, EventData.of("EventType", type), false);
    }

    /**
     * Binds each slot button of one list to send its scope and page-relative index.
     */
    private static void bindActionSlots(UIEventBuilder ev, String btnBaseId, String scope) {
        for (int i = 0; i < TwitchtaleEventsData.MAX_ACTION_SLOTS; i++) {
            ev.addEventBinding(CustomUIEventBindingType.Activating, btnBaseId + i,
                    EventData.of("ActionScope", scope).append("ActionSlot", String.valueOf(i)),
                    false);
        }
    }

    private static void bindActionToggles(UIEventBuilder ev, String toggleBaseId, String scope) {
        for (int i = 0; i < TwitchtaleEventsData.MAX_ACTION_SLOTS; i++) {
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, toggleBaseId + i,
                    EventData.of("Button", BTN_ACTION_TOGGLE_CHANGED)
                            .append("ActionScope", scope)
                            .append("ActionSlot", String.valueOf(i))
                            .append("@ActionEnabled", toggleBaseId + i + ".Value"),
                    false);
        }
    }

    /**
     * Shows the selected variant of the matching tab and the unselected variant of all others; an
     * unrecognized type leaves every tab unselected.
     */
    private static void applyEventTypeSelection(UICommandBuilder cmd, String selectedType) {
        setPair(cmd, "#TabFollowSelected", "#TabFollowUnselected", "follow".equals(selectedType));
        setPair(cmd, "#TabBitsSelected", "#TabBitsUnselected", "bits".equals(selectedType));
        setPair(cmd, "#TabRaidsSelected", "#TabRaidsUnselected", "raid".equals(selectedType));
        setPair(cmd, "#TabDonationsSelected", "#TabDonationsUnselected", "donation".equals(selectedType));
        setPair(cmd, "#TabSubsSelected", "#TabSubsUnselected", "sub".equals(selectedType));
        setPair(cmd, "#TabGiftSubsSelected", "#TabGiftSubsUnselected", "giftsub".equals(selectedType));
        setPair(cmd, "#TabGoalsSelected", "#TabGoalsUnselected", "goal".equals(selectedType));
    }

    private static void setPair(UICommandBuilder cmd, String selectedId, String unselectedId, boolean selected) {
        cmd.set(selectedId + ".Visible", selected);
        cmd.set(unselectedId + ".Visible", !selected);
    }

    /**
     * Copies one page of ids into arr starting at offset and leaves the rest null. An offset past
     * the end gives an all-null page, e.g. 3 ids with offset 5.
     */
    private static void fillSlotArrayPaged(String[] arr, List<String> ids, int offset) {
        Arrays.fill(arr, null);
        if (ids == null || ids.isEmpty()) return;

        int o = Math.max(0, offset);
        for (int i = 0; i < arr.length; i++) {
            int idx = o + i;
            if (idx >= ids.size()) break;
            arr[i] = ids.get(idx);
        }
    }

    /**
     * Sets visibility, label and toggle for every slot row of one list; null or blank tokens hide
     * the row and reset its text and toggle. singleBucketFallback is the bucket assumed for bare
     * tokens, null for sub and resub lists whose tokens carry their bucket.
     */
    private static void renderSlotRows(
            UICommandBuilder cmd,
            String rowBaseId,
            String btnBaseId,
            String toggleBaseId,
            String[] slots,
            UUID playerId,
            UserData userData,
            String singleBucketFallback
    ) {
        for (int i = 0; i < TwitchtaleEventsData.MAX_ACTION_SLOTS; i++) {
            String row = rowBaseId + i;
            String btn = btnBaseId + i;
            String toggle = toggleBaseId + i;

            String token = (slots == null) ? null : slots[i];
            boolean visible = token != null && !token.isBlank();

            cmd.set(row + ".Visible", visible);
            cmd.set(btn + ".Visible", visible);
            cmd.set(toggle + ".Visible", visible);

            if (!visible) {
                cmd.set(btn + ".Text", "");
                cmd.set(toggle + ".Value", false);
            } else {
                cmd.set(btn + ".Text", prettyListLabelDraftAware(btnBaseId, token, playerId));
                cmd.set(toggle + ".Value", resolveActionEnabledDraftAware(token, playerId, userData, singleBucketFallback));
            }
        }
    }

    /**
     * A draft's enable state wins over the persisted one; with no bucket (a bare token and no
     * fallback) the draft lookup is skipped and the persisted check decides.
     */
    private static boolean resolveActionEnabledDraftAware(String token, UUID playerId, UserData userData, String singleBucketFallback) {
        if (token == null || token.isBlank()) return false;
        String bucketKey = singleBucketFallback;
        String actionId = token;

        // A token splits at the first || only if something comes before it and at least one
        // character after; subscription_tier1||new_action splits at 18 into subscription_tier1 and
        // new_action, while abc|| stays a bare id.
        int sep = token.indexOf("||");
        if (sep > 0 && sep < token.length() - 2) {
            bucketKey = token.substring(0, sep);
            actionId = token.substring(sep + 2);
        }

        if (playerId != null && bucketKey != null && !bucketKey.isBlank()) {
            TwitchtaleEventsDrafts.ActionDraft draft = DRAFTS.getDraftIfExists(playerId, bucketKey, actionId);
            if (draft != null && draft.draftEnabled != null) {
                return draft.draftEnabled;
            }
        }

        return resolvePersistedActionEnabled(userData, bucketKey, actionId);
    }

    /**
     * Missing user data, bucket or action all count as enabled; only a found action with enabled
     * false gives false.
     */
    private static boolean resolvePersistedActionEnabled(UserData userData, String bucketKey, String actionId) {
        if (userData == null || userData.eventActions == null) return true;
        if (bucketKey == null || bucketKey.isBlank() || actionId == null || actionId.isBlank()) return true;

        LinkedHashMap<String, EventAction> bucket = userData.eventActions.get(bucketKey);
        if (bucket == null) return true;

        // Exact key first, then a case-insensitive scan in insertion order that takes the first
        // match.
        EventAction action = bucket.get(actionId);
        if (action == null) {
            for (Map.Entry<String, EventAction> entry : bucket.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(actionId)) {
                    action = entry.getValue();
                    break;
                }
            }
        }
        return action == null || action.enabled;
    }

    /**
     * Called from build only when user data is missing, clearing all three lists at once.
     */
    private static void hideAllSlots(UICommandBuilder cmd) {
        for (int i = 0; i < TwitchtaleEventsData.MAX_ACTION_SLOTS; i++) {
            cmd.set("#ActionRow" + i + ".Visible", false);
            cmd.set("#SubActionRow" + i + ".Visible", false);
            cmd.set("#ResubActionRow" + i + ".Visible", false);

            cmd.set("#ActionBtn" + i + ".Visible", false);
            cmd.set("#SubActionBtn" + i + ".Visible", false);
            cmd.set("#ResubActionBtn" + i + ".Visible", false);

            cmd.set("#ActionToggle" + i + ".Visible", false);
            cmd.set("#SubActionToggle" + i + ".Visible", false);
            cmd.set("#ResubActionToggle" + i + ".Visible", false);

            cmd.set("#ActionBtn" + i + ".Text", "");
            cmd.set("#SubActionBtn" + i + ".Text", "");
            cmd.set("#ResubActionBtn" + i + ".Text", "");

            cmd.set("#ActionToggle" + i + ".Value", false);
            cmd.set("#SubActionToggle" + i + ".Value", false);
            cmd.set("#ResubActionToggle" + i + ".Value", false);
        }
    }

    /**
     * Prev shows only past the first page and Next only while items remain after this page; both
     * stay hidden when everything fits on one page. With MAX_ACTION_SLOTS at 5, total 12 and
     * offset 5 the label reads 6-10 of 12 and both buttons show; total 4 reads 4 actions.
     */
    private static void setPageLabelAndButtons(
            UICommandBuilder cmd,
            String labelId,
            String prevBtnId,
            String nextBtnId,
            int total,
            int offset
    ) {
        int o = Math.max(0, offset);

        boolean hasMultiplePages = total > TwitchtaleEventsData.MAX_ACTION_SLOTS;

        boolean canGoPrev = hasMultiplePages && o > 0;
        boolean canGoNext = hasMultiplePages && (o + TwitchtaleEventsData.MAX_ACTION_SLOTS) < total;

        cmd.set(prevBtnId + ".Visible", canGoPrev);
        cmd.set(nextBtnId + ".Visible", canGoNext);

        if (total <= 0) {
            cmd.set(labelId + ".Text", "0 actions");
            return;
        }

        // Both ends are capped at total, so offset 10 of 12 (with 5 slots) gives 11-12.
        int start = Math.min(total, o + 1);
        int end = Math.min(total, o + TwitchtaleEventsData.MAX_ACTION_SLOTS);

        if (!hasMultiplePages) {
            cmd.set(labelId + ".Text", total + " actions");
        } else {
            cmd.set(labelId + ".Text", start + "-" + end + " of " + total);
        }
    }

    /**
     * Reads the slot arrays filled by this instance's build; an unknown scope gives null. Callers
     * check the scope is non-null and the slot is in range first.
     */
    private String resolveTokenFromSlot(String scope, int slot) {
        return switch (scope) {
            case "single" -> singleSlots[slot];
            case "sub" -> subSlots[slot];
            case "resub" -> resubSlots[slot];
            default -> null;
        };
    }

    /**
     * An empty slot gives null; a bare token becomes a SlotRef with a null bucketKey.
     */
    private SlotRef resolveSlotRefFromSlot(String scope, int slot) {
        String raw = resolveTokenFromSlot(scope, slot);
        if (raw == null) return null;

        int sep = raw.indexOf("||");
        if (sep > 0 && sep < raw.length() - 2) {
            String bucketKey = raw.substring(0, sep);
            String actionId = raw.substring(sep + 2);
            return new SlotRef(bucketKey, actionId);
        }

        return new SlotRef(null, raw);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull TwitchtaleUiData data) {
        super.handleDataEvent(ref, store, data);

        // handleTab returns true when it handled a tab bar click, and nothing else runs then.
        if (TabBarHelper.handleTab(ref, store, data.tab, () -> {})) return;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (playerRef == null || player == null) return;

        // Tab click
        if (data.eventType != null && !data.eventType.isBlank()) {
            String next = TwitchtaleEventsData.normalizeEventType(data.eventType);
            // Clicking the tab already shown does nothing; a different tab resets the selection
            // and every offset.
            if (!next.equals(selectedEventType)) {
                safeOpen(player, playerRef, ref, store,
                        new TwitchtaleEventsPage(playerRef, CustomPageLifetime.CantClose, next, null, null, 0, 0, 0));
            }
            return;
        }

        // Action slot click
        if (data.button == null && data.actionScope != null && !data.actionScope.isBlank()
                && data.actionSlot != null && !data.actionSlot.isBlank()) {

            // A non-numeric slot is ignored; a numeric one keeps the current offsets so the same
            // page stays visible with that slot selected, and build checks its range.
            Integer slot = TwitchtaleEventsData.tryParseInt(data.actionSlot);
            if (slot != null) {
                safeOpen(player, playerRef, ref, store,
                        new TwitchtaleEventsPage(
                                playerRef,
                                CustomPageLifetime.CantClose,
                                selectedEventType,
                                data.actionScope,
                                slot,
                                singleOffset,
                                subOffset,
                                resubOffset
                        ));
            }
            return;
        }

        if (data.button == null) return;

        // Draft mutations
        if (BTN_ACTION_TOGGLE_CHANGED.equals(data.button)
            || BTN_ACTION_FIELD_CHANGED.equals(data.button)
            || BTN_STEP_ADD_OR.equals(data.button)
            || BTN_STEP_REMOVE_OR.equals(data.button)
            || BTN_ADD_STEP.equals(data.button)
            || BTN_REMOVE_STEP.equals(data.button)
            || BTN_STEP_TYPE_CHANGED.equals(data.button)
            || BTN_STEP_VALUE_CHANGED.equals(data.button)
            || BTN_ADD_REQUIREMENT.equals(data.button)
            || BTN_REMOVE_REQUIREMENT.equals(data.button)
            || BTN_REQUIREMENT_TYPE_CHANGED.equals(data.button)
            || BTN_REQUIREMENT_START_CHANGED.equals(data.button)
            || BTN_REQUIREMENT_AMOUNT_CHANGED.equals(data.button)) {
            UserData userData = safeGetUserData(player, playerRef);
            if (userData == null) return;

            String draftScope;
            Integer draftSlot;
            // Toggles act on the row they belong to; every other draft event edits the selected
            // action.
            if (BTN_ACTION_TOGGLE_CHANGED.equals(data.button)) {
                draftScope = (data.actionScope == null || data.actionScope.isBlank()) ? null : data.actionScope;
                draftSlot = TwitchtaleEventsData.tryParseInt(data.actionSlot);
            } else {
                draftScope = selectedScope;
                draftSlot = selectedSlot;
            }

            if (draftScope == null || draftSlot == null || draftSlot < 0 || draftSlot >= TwitchtaleEventsData.MAX_ACTION_SLOTS) return;
            SlotRef slotRef = resolveSlotRefFromSlot(draftScope, draftSlot);
            if (slotRef == null || slotRef.actionId == null || slotRef.actionId.isBlank()) return;

            TwitchtaleEventsData.ActionDetails details = TwitchtaleEventsData.resolveActionDetails(
                    userData, selectedEventType, draftScope, slotRef.actionId, slotRef.bucketKey);

            // Draft events are dropped when the action cannot be found in a bucket.
            if (!details.found() || details.bucketKey() == null || details.bucketKey().isBlank()) return;

            // The callback reopens this page with the same selection and offsets, and
            // handleDraftEvent decides whether to call it. An unhandled draft button falls through
            // to the switch below, which has no case for it.
            boolean handled = DRAFTS.handleDraftEvent(data, userData, playerRef.getUuid(), slotRef, details,
                    () -> safeOpen(player, playerRef, ref, store,
                            new TwitchtaleEventsPage(playerRef, CustomPageLifetime.CantClose, selectedEventType, selectedScope, selectedSlot, singleOffset, subOffset, resubOffset)));
            if (handled) return;
        }

        switch (data.button) {
            case "Cancel" -> {
                // Closing the Events UI discards all drafts
                DRAFTS.clearAllDrafts(playerRef.getUuid());
                player.getPageManager().setPage(ref, store, Page.None);
            }
            case "Save" -> {
                try {
                    UserData userData = safeGetUserData(player, playerRef);
                    // Access is checked before folding, so a refused Save changes no drafts.
                    if (!TwitchtaleAccess.isAllowed(playerRef.getUuid(), userData)) {
                        playerRef.sendMessage(Message.raw("Twitchtale is not enabled for your profile."));
                        return;
                    }

                    // Folding must come before applyAllDrafts so the form values sent with Save
                    // are in the drafts being written.
                    foldSaveValues(data, userData, playerRef.getUuid());
                    // True when anything was written; only then is the runtime reloaded.
                    boolean changed = DRAFTS.applyAllDrafts(playerRef.getUuid());
                    if (changed) {
                        reloadRuntime(playerRef.getUuid());
                    }
                    playerRef.sendMessage(Message.raw("Twitchtale saved."));
                    player.getPageManager().setPage(ref, store, Page.None);
                } catch (Exception e) {
                    TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Failed saving all drafts");
                    playerRef.sendMessage(Message.raw("Failed to save (see server logs)."));
                }
            }

            // Paging recomputes the list total from current data, clamps the moved offset and
            // reopens with no selection, because the same slot index would point at a different
            // action on the new page.
            case BTN_ACTION_PREV, BTN_ACTION_NEXT,
                    BTN_SUB_ACTION_PREV, BTN_SUB_ACTION_NEXT,
                    BTN_RESUB_ACTION_PREV, BTN_RESUB_ACTION_NEXT -> {

                UserData userData = safeGetUserData(player, playerRef);
                if (userData == null) return;

                int newSingleOffset = singleOffset;
                int newSubOffset = subOffset;
                int newResubOffset = resubOffset;

                if (BTN_ACTION_PREV.equals(data.button) || BTN_ACTION_NEXT.equals(data.button)) {
                    TwitchtaleEventsData.BucketResolution br = TwitchtaleEventsData.resolveEventActionBuckets(selectedEventType);
                    List<String> ids = TwitchtaleEventsData.getActionIdsForBuckets(userData, br, playerRef.getUuid(), DRAFTS);
                    int total = ids.size();

                    // Prev moves back a whole page and Next moves forward one; clampOffsetToTotal
                    // keeps the result within the list.
                    int delta = BTN_ACTION_PREV.equals(data.button) ? -TwitchtaleEventsData.MAX_ACTION_SLOTS : TwitchtaleEventsData.MAX_ACTION_SLOTS;
                    newSingleOffset = TwitchtaleEventsData.clampOffsetToTotal(singleOffset + delta, total);

                } else if (BTN_SUB_ACTION_PREV.equals(data.button) || BTN_SUB_ACTION_NEXT.equals(data.button)) {
                    List<String> ids = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, "subscription_", playerRef.getUuid(), DRAFTS);
                    int total = ids.size();

                    int delta = BTN_SUB_ACTION_PREV.equals(data.button) ? -TwitchtaleEventsData.MAX_ACTION_SLOTS : TwitchtaleEventsData.MAX_ACTION_SLOTS;
                    newSubOffset = TwitchtaleEventsData.clampOffsetToTotal(subOffset + delta, total);

                } else {
                    List<String> ids = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, "resub_", playerRef.getUuid(), DRAFTS);
                    int total = ids.size();

                    int delta = BTN_RESUB_ACTION_PREV.equals(data.button) ? -TwitchtaleEventsData.MAX_ACTION_SLOTS : TwitchtaleEventsData.MAX_ACTION_SLOTS;
                    newResubOffset = TwitchtaleEventsData.clampOffsetToTotal(resubOffset + delta, total);
                }

                safeOpen(player, playerRef, ref, store,
                        new TwitchtaleEventsPage(
                                playerRef,
                                CustomPageLifetime.CantClose,
                                selectedEventType,
                                null,
                                null,
                                newSingleOffset,
                                newSubOffset,
                                newResubOffset
                        ));
            }

            // Adding writes a blank action straight into user data and saves it, without a draft,
            // then selects the new action on whichever page holds it.
            case BTN_ADD_ACTION, BTN_SUB_ADD_ACTION, BTN_RESUB_ADD_ACTION -> {
                UserData userData = safeGetUserData(player, playerRef);
                if (!TwitchtaleAccess.isAllowed(playerRef.getUuid(), userData)) {
                    playerRef.sendMessage(Message.raw("Twitchtale is not enabled for your profile."));
                    return;
                }

                // A profile with no actions yet gets an empty map so computeIfAbsent below has
                // somewhere to put the bucket.
                if (userData.eventActions == null) {
                    userData.eventActions = new LinkedHashMap<>();
                }

                String bucketKey;
                String scope;
                String tokenPrefix;

                switch (data.button) {
                    case BTN_ADD_ACTION -> {
                        TwitchtaleEventsData.BucketResolution br = TwitchtaleEventsData.resolveEventActionBuckets(selectedEventType);
                        bucketKey = br.singleBucket();
                        scope = "single";
                        tokenPrefix = null;
                    }
                    case BTN_SUB_ADD_ACTION -> {
                        // New sub and resub actions start in the tier1 bucket of their list.
                        bucketKey = "subscription_tier1";
                        scope = "sub";
                        tokenPrefix = "subscription_";
                    }
                    case BTN_RESUB_ADD_ACTION -> {
                        bucketKey = "resub_tier1";
                        scope = "resub";
                        tokenPrefix = "resub_";
                    }
                    // Unreachable while the outer case lists only these three buttons.
                    default -> throw new IllegalStateException("Unexpected add-action button: " + data.button);
                }

                // An event type whose resolution gives no single bucket cannot take new actions.
                if (bucketKey == null || bucketKey.isBlank()) return;

                LinkedHashMap<String, EventAction> bucket = userData.eventActions.computeIfAbsent(bucketKey, ignored -> new LinkedHashMap<>());
                // The id is made unique against the keys already in this bucket, starting from
                // new_action.
                String newId = TwitchtaleEventsData.generateUniqueActionId(bucket.keySet(), "new_action");

                EventAction blank = new EventAction();
                TwitchtaleEventsData.setFieldIfPresent(blank, "id", newId);
                bucket.put(newId, blank);

                try {
                    // On a failed save the player is told and no page is reopened.
                    TwitchtalePlugin.getUserDataManager().save(userData);
                } catch (Exception e) {
                    TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Failed adding action");
                    playerRef.sendMessage(Message.raw("Failed to add action (see server logs)."));
                    return;
                }

                int newSingleOffset = singleOffset;
                int newSubOffset = subOffset;
                int newResubOffset = resubOffset;
                int selectSlot;

                // Finds the new id in the refreshed list to choose its page and slot; with
                // MAX_ACTION_SLOTS at 5 and the id at index 7, the offset becomes 5 and the slot
                // 2. If it is not found, the last entry is chosen, or index 0 for an empty list.
                if ("single".equals(scope)) {
                    TwitchtaleEventsData.BucketResolution br = TwitchtaleEventsData.resolveEventActionBuckets(selectedEventType);
                    List<String> ids = TwitchtaleEventsData.getActionIdsForBuckets(userData, br, playerRef.getUuid(), DRAFTS);
                    int idx = TwitchtaleEventsData.indexOfIgnoreCase(ids, newId);
                    if (idx < 0) idx = Math.max(0, ids.size() - 1);
                    newSingleOffset = (idx / TwitchtaleEventsData.MAX_ACTION_SLOTS) * TwitchtaleEventsData.MAX_ACTION_SLOTS;
                    selectSlot = idx - newSingleOffset;
                } else {
                    // Sub and resub lists hold bucketKey||actionId tokens, so the search uses the
                    // same form.
                    String token = bucketKey + "||" + newId;
                    List<String> ids = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, tokenPrefix, playerRef.getUuid(), DRAFTS);
                    int idx = TwitchtaleEventsData.indexOfIgnoreCase(ids, token);
                    if (idx < 0) idx = Math.max(0, ids.size() - 1);
                    int offset = (idx / TwitchtaleEventsData.MAX_ACTION_SLOTS) * TwitchtaleEventsData.MAX_ACTION_SLOTS;
                    if ("sub".equals(scope)) newSubOffset = offset;
                    else newResubOffset = offset;
                    selectSlot = idx - offset;
                }

                safeOpen(player, playerRef, ref, store,
                        new TwitchtaleEventsPage(
                                playerRef,
                                CustomPageLifetime.CantClose,
                                selectedEventType,
                                scope,
                                selectSlot,
                                newSingleOffset,
                                newSubOffset,
                                newResubOffset
                        ));
            }

            // Removal only marks a delete draft; nothing is written until Save, and Cancel drops
            // the mark.
            case BTN_REMOVE_ACTION, BTN_SUB_REMOVE_ACTION, BTN_RESUB_REMOVE_ACTION -> {
                UserData userData = safeGetUserData(player, playerRef);
                if (userData == null) return;

                if (selectedScope == null || selectedSlot == null || selectedSlot < 0 || selectedSlot >= TwitchtaleEventsData.MAX_ACTION_SLOTS) return;

                // Each remove button acts only on a selection from its own list.
                switch (data.button) {
                    case BTN_REMOVE_ACTION -> { if (!"single".equals(selectedScope)) return; }
                    case BTN_SUB_REMOVE_ACTION -> { if (!"sub".equals(selectedScope)) return; }
                    case BTN_RESUB_REMOVE_ACTION -> { if (!"resub".equals(selectedScope)) return; }
                    default -> {}
                }

                SlotRef slotRef = resolveSlotRefFromSlot(selectedScope, selectedSlot);
                if (slotRef == null || slotRef.actionId == null || slotRef.actionId.isBlank()) return;

                TwitchtaleEventsData.ActionDetails details = TwitchtaleEventsData.resolveActionDetails(
                        userData, selectedEventType, selectedScope, slotRef.actionId, slotRef.bucketKey);
                if (!details.found() || details.bucketKey() == null || details.bucketKey().isBlank()) return;

                // The bucket comes from the resolved details rather than the token, so bare single
                // ids still get one.
                DRAFTS.markActionDeleteDraft(playerRef.getUuid(), details.bucketKey(), slotRef.actionId);

                int newSingleOffset = singleOffset;
                int newSubOffset = subOffset;
                int newResubOffset = resubOffset;

                // Offsets are re-clamped against each list's current total before the page reopens
                // with nothing selected.
                switch (selectedScope) {
                    case "single" -> {
                        TwitchtaleEventsData.BucketResolution br = TwitchtaleEventsData.resolveEventActionBuckets(selectedEventType);
                        int total = TwitchtaleEventsData.getActionIdsForBuckets(userData, br, playerRef.getUuid(), DRAFTS).size();
                        newSingleOffset = TwitchtaleEventsData.clampOffsetToTotal(singleOffset, total);
                    }
                    case "sub" -> {
                        int total = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, "subscription_", playerRef.getUuid(), DRAFTS).size();
                        newSubOffset = TwitchtaleEventsData.clampOffsetToTotal(subOffset, total);
                    }
                    case "resub" -> {
                        int total = TwitchtaleEventsData.getTieredSlotTokensForPrefix(userData, "resub_", playerRef.getUuid(), DRAFTS).size();
                        newResubOffset = TwitchtaleEventsData.clampOffsetToTotal(resubOffset, total);
                    }
                    default -> {}
                }

                safeOpen(player, playerRef, ref, store,
                        new TwitchtaleEventsPage(
                                playerRef,
                                CustomPageLifetime.CantClose,
                                selectedEventType,
                                null,
                                null,
                                newSingleOffset,
                                newSubOffset,
                                newResubOffset
                        ));
            }
        }
    }

    /**
     * Opening failures are logged and reported to the player instead of propagating out of the
     * event handler.
     */
    private static void safeOpen(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        try {
            player.getPageManager().openCustomPage(ref, store, page);
        } catch (Exception e) {
            TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] openCustomPage failed");
            if (playerRef != null) playerRef.sendMessage(Message.raw("Failed to open UI (see server logs)."));
        }
    }

    /**
     * Returns null after logging and telling the player when loading throws; callers treat null as
     * no data.
     */
    private static UserData safeGetUserData(Player player, PlayerRef playerRef) {
        try {
            return TwitchtalePlugin.getUserDataManager().get(playerRef.getUuid());
        } catch (Exception e) {
            TwitchtalePlugin.LOGGER.atSevere().withCause(e).log("[Twitchtale] Failed loading user data");
            if (playerRef != null) playerRef.sendMessage(Message.raw("Failed to load Twitchtale data (see server logs)."));
            return null;
        }
    }

    /**
     * Re-reads saved data and hands it to the manager matching its source: streamelements goes to
     * the StreamElements manager, anything else, null included, to Streamlabs. Disallowed players
     * are skipped, and errors are swallowed so Save still reports success.
     */
    private static void reloadRuntime(UUID uuid) {
        try {
            UserData updated = TwitchtalePlugin.getUserDataManager().get(uuid);
            if (updated == null) return;
            if (!TwitchtaleAccess.isAllowed(uuid, updated)) return;

            String src = (updated.source == null) ? "streamlabs" : updated.source.trim().toLowerCase();
            if ("streamelements".equals(src)) {
                TwitchtalePlugin.getStreamElementsManager().applyUpdatedUserData(updated);
            } else {
                TwitchtalePlugin.getStreamlabsManager().applyUpdatedUserData(updated);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Missing or non-numeric extras give 1; for donations this value is a cent count.
     */
    private static int extrasIntOrOne(TwitchtaleEventsData.ActionDetails details, String key) {
        Integer parsed = TwitchtaleEventsData.tryParseInt(details.extras().get(key));
        return parsed == null ? 1 : parsed;
    }

    /**
     * Single-list labels are the pretty id only. Sub and resub labels show tier and name,
     * preferring a draft's tier and name so unsaved edits appear in the list before Save.
     */
    private static String prettyListLabelDraftAware(String btnBaseId, String token, UUID playerId) {
        if (token == null) return "";
        if (!"#SubActionBtn".equals(btnBaseId) && !"#ResubActionBtn".equals(btnBaseId)) {
            return TwitchtaleEventsData.prettyActionId(token);
        }

        // Tokens without a usable || fall back to the plain pretty label.
        int sep = token.indexOf("||");
        if (sep <= 0 || sep >= token.length() - 2) {
            return TwitchtaleEventsData.prettyActionId(token);
        }

        String bucketKey = token.substring(0, sep);
        String actionId = token.substring(sep + 2);

        String tierVal = TwitchtaleEventsData.tierValueFromBucket(bucketKey);
        String labelActionName = actionId;

        if (playerId != null) {
            TwitchtaleEventsDrafts.ActionDraft d = DRAFTS.getDraftIfExists(playerId, bucketKey, actionId);
            if (d != null) {
                if (d.draftTier != null && !d.draftTier.isBlank()) {
                    tierVal = TwitchtaleEventsData.normalizeTierValue(d.draftTier);
                }
                if (d.draftActionName != null && !d.draftActionName.isBlank()) {
                    labelActionName = d.draftActionName.trim();
                }
            }
        }

        String tierLabel = TwitchtaleEventsData.prettyTierLabel(tierVal);
        return tierLabel + " - " + TwitchtaleEventsData.prettyActionId(labelActionName);
    }

}
