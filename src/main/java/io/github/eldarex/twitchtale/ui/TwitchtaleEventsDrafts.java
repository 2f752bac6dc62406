/*
 * Holds per-player, in-memory drafts of event-action edits from the events editor and writes them
 * into the player's saved data only when applyAllDrafts runs. Each draft is keyed by bucket and
 * action id and seeded from the persisted action on the first editor event. handleDraftEvent
 * changes the draft, and the render methods push it back into the UI row by row through
 * UICommandBuilder. Steps and goal requirements sit in fixed-size string arrays that mirror the
 * editor rows and are turned to and from the action's JSON arrays. Pending deletions are kept
 * apart and applied before edits, and goal progress state follows renamed, moved, deleted or
 * edited goals.
 */
package io.github.eldarex.twitchtale.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.EventAction;
import io.github.eldarex.twitchtale.user.UserData;
import io.github.eldarex.twitchtale.user.UserDataManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class TwitchtaleEventsDrafts {

    /**
     * One editor row per index. stepTypes holds "command" or "or", stepMain holds the first value,
     * and stepOr holds the extra OR options, with stepOr[row][j-1] shown as option j. orShown
     * counts how many extra option rows are visible for that row.
     */
    static final class StepsDraft {
        final String[] stepTypes = new String[TwitchtaleUiData.MAX_STEP_ROWS];
        final String[] stepMain = new String[TwitchtaleUiData.MAX_STEP_ROWS];
        final String[][] stepOr = new String[TwitchtaleUiData.MAX_STEP_ROWS][TwitchtaleUiData.MAX_OR_EXTRA];
        final int[] orShown = new int[TwitchtaleUiData.MAX_STEP_ROWS];
    }

    /**
     * The three arrays are parallel: index i of each belongs to requirement row i. Values are kept
     * as the text typed in the editor and are parsed only when the draft is saved.
     */
    static final class RequirementsDraft {
        final String[] requirementTypes = new String[TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS];
        final String[] requirementStartAmounts = new String[TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS];
        final String[] requirementAmounts = new String[TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS];
    }

    /**
     * Strings hold the raw field text. A null Boolean means "keep the persisted value" when
     * applyAllDrafts writes the action.
     */
    static final class ActionDraft {
        String draftActionName;
        String draftMinAmount;
        String draftMaxAmount;
        String draftTier;
        Boolean draftEnabled;
        Boolean draftRepeatable;

        final StepsDraft steps = new StepsDraft();
        final RequirementsDraft requirements = new RequirementsDraft();

        /**
         * Set once the draft has been seeded from the persisted action.
         */
        boolean seededFromJson = false;
    }

    /**
     * Player id to (draftKey to draft). An entry lives until clearDraft, clearAllDrafts or a
     * successful applyAllDrafts removes it.
     */
    private final Map<UUID, Map<String, ActionDraft>> DRAFTS = new HashMap<>();
    /**
     * Player id to the set of draftKey strings of actions marked for deletion. Being a set,
     * marking the same action twice keeps one entry.
     */
    private final Map<UUID, Set<String>> DELETE_DRAFTS = new HashMap<>();

    void clearAllDrafts(UUID playerId) {
        if (playerId == null) return;
        DRAFTS.remove(playerId);
        DELETE_DRAFTS.remove(playerId);
    }

    /**
     * The player's map is dropped once its last draft is gone, so later lookups find no empty map
     * for that player.
     */
    void clearDraft(UUID playerId, String bucketKey, String actionId) {
        Map<String, ActionDraft> m = DRAFTS.get(playerId);
        if (m == null) return;
        m.remove(draftKey(bucketKey, actionId));
        if (m.isEmpty()) DRAFTS.remove(playerId);
    }

    /**
     * Two steps: first make sure the player's map exists, then create the draft under
     * "bucket||actionId" if it is missing. The same instance comes back on later calls, so edits
     * accumulate.
     */
    ActionDraft getOrCreateDraft(UUID playerId, String bucketKey, String actionId) {
        DRAFTS.computeIfAbsent(playerId, ignored -> new HashMap<>());
        return DRAFTS.get(playerId).computeIfAbsent(draftKey(bucketKey, actionId), ignored -> new ActionDraft());
    }

    ActionDraft getDraftIfExists(UUID playerId, String bucketKey, String actionId) {
        if (playerId == null) return null;
        Map<String, ActionDraft> m = DRAFTS.get(playerId);
        if (m == null) return null;
        return m.get(draftKey(bucketKey, actionId));
    }

    /**
     * Blank or null parts are ignored, so every stored key has text on both sides of "||".
     * applyActionDeleteDrafts depends on that when it splits the key.
     */
    void markActionDeleteDraft(UUID playerId, String bucketKey, String actionId) {
        if (playerId == null || bucketKey == null || bucketKey.isBlank() || actionId == null || actionId.isBlank()) return;
        DELETE_DRAFTS.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(draftKey(bucketKey, actionId));
    }

    boolean isActionDeleteDraft(UUID playerId, String bucketKey, String actionId) {
        if (playerId == null || bucketKey == null || bucketKey.isBlank() || actionId == null || actionId.isBlank()) return false;
        Set<String> s = DELETE_DRAFTS.get(playerId);
        return s != null && s.contains(draftKey(bucketKey, actionId));
    }

    /**
     * Removes every marked action from the player's buckets and returns whether anything was
     * removed. The caller must save userData afterwards.
     */
    boolean applyActionDeleteDrafts(UUID playerId, UserData userData) {
        if (playerId == null || userData == null) return false;
        Set<String> drafts = DELETE_DRAFTS.get(playerId);
        if (drafts == null || drafts.isEmpty()) return false;

        if (userData.eventActions == null) {
            userData.eventActions = new java.util.LinkedHashMap<>();
        }

        boolean changed = false;
        // Iterates over a copy of the set. Each key is split at the first "||". For example,
        // "goal||boss" gives bucket "goal" and id "boss". Keys with an empty side are skipped,
        // such as "goal||", where sep 4 is not below length 6 minus 2.
        for (String key : new HashSet<>(drafts)) {
            if (key == null) continue;
            int sep = key.indexOf("||");
            if (sep <= 0 || sep >= key.length() - 2) continue;
            String bucketKey = key.substring(0, sep);
            String actionId = key.substring(sep + 2);
            java.util.LinkedHashMap<String, EventAction> bucket = userData.eventActions.get(bucketKey);
            if (bucket == null || bucket.isEmpty()) continue;

            String removeKey = null;
            // Action ids are matched ignoring case, but the map's own spelling is removed. Goal
            // progress state and any pending edit draft of that action go with it.
            for (String k : bucket.keySet()) {
                if (k != null && k.equalsIgnoreCase(actionId)) {
                    removeKey = k;
                    break;
                }
            }
            if (removeKey != null) {
                bucket.remove(removeKey);
                if ("goal".equalsIgnoreCase(bucketKey)) {
                    removeGoalState(userData, removeKey);
                }
                clearDraft(playerId, bucketKey, actionId);
                changed = true;
            }
        }

        // The whole pending set is cleared once any deletion succeeded, including keys that
        // matched nothing. If none matched, all marks stay pending.
        if (changed) {
            drafts.clear();
        }
        return changed;
    }

    /**
     * Drops the baselines, cycle starts and completed flag stored for one goal id. Null maps and a
     * blank id are tolerated.
     */
    private static void removeGoalState(UserData userData, String goalId) {
        if (userData == null || goalId == null || goalId.isBlank()) return;
        if (userData.goalRequirementBaselines != null) {
            userData.goalRequirementBaselines.remove(goalId);
        }
        if (userData.goalRequirementStarts != null) {
            userData.goalRequirementStarts.remove(goalId);
        }
        if (userData.completedGoals != null) {
            userData.completedGoals.remove(goalId);
        }
    }

    /**
     * Fills the draft so it matches what is saved. Defaults come first, so a missing action still
     * yields a usable draft named after its id with amounts "1", enabled and not repeatable.
     */
    void seedDraftFromPersisted(ActionDraft draft, UserData userData, String bucketKey, String actionId) {
        if (draft == null) return;

        // Defaults
        draft.draftActionName = actionId;
        draft.draftMinAmount = "1";
        draft.draftMaxAmount = "1";
        draft.draftTier = TwitchtaleEventsData.tierValueFromBucket(bucketKey);
        draft.draftEnabled = Boolean.TRUE;
        draft.draftRepeatable = Boolean.FALSE;

        // Seed internal arrays (no UICommandBuilder here)
        seedStepsFromPersisted(draft.steps, userData, bucketKey, actionId);
        seedRequirementsFromPersisted(draft.requirements, userData, bucketKey, actionId);

        if (userData == null || bucketKey == null || actionId == null) return;
        java.util.LinkedHashMap<String, EventAction> bucket = userData.eventActions.get(bucketKey);
        if (bucket == null) return;

        // Exact id first, then the first key equal ignoring case. The same lookup recurs in the
        // seeding and apply methods.
        EventAction action = bucket.get(actionId);
        if (action == null) {
            for (Map.Entry<String, EventAction> e : bucket.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(actionId)) {
                    action = e.getValue();
                    break;
                }
            }
        }
        if (action == null) return;

        draft.draftEnabled = action.enabled;
        draft.draftRepeatable = action.repeatable;

        // Donation amounts are stored in cents and shown as a money string. Every other bucket
        // shows the plain integer.
        if ("donation".equalsIgnoreCase(bucketKey)) {
            draft.draftMinAmount = TwitchtaleEventsData.moneyStringFromCents(action.minAmount);
            draft.draftMaxAmount = TwitchtaleEventsData.moneyStringFromCents(action.maxAmount);
        } else {
            draft.draftMinAmount = String.valueOf(action.minAmount);
            draft.draftMaxAmount = String.valueOf(action.maxAmount);
        }
    }

    /**
     * Renders the draft's steps into the editor.
     */
    void renderStepsFromDraft(UICommandBuilder cmd, ActionDraft draft) {
        if (cmd == null || draft == null) return;
        renderStepsFromStepsDraft(cmd, draft.steps);
    }

    /**
     * Resets all step rows to hidden, type "command" and empty values, with every OR option
     * control hidden and emptied. The reset loop at the start of renderStepsFromStepsDraft does
     * the same.
     */
    void clearStepsEditor(UICommandBuilder cmd) {
        List<DropdownEntryInfo> entries = buildStepTypeEntries();
        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            cmd.set("#StepRow" + i + ".Visible", false);
            cmd.set("#StepType" + i + ".Entries", entries);
            cmd.set("#StepType" + i + ".Value", "command");
            cmd.set("#StepValue" + i + ".Value", "");
            cmd.set("#StepOrGroup" + i + ".Visible", false);
            for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                cmd.set("#StepOrRow" + i + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrAdd" + i + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrRemove" + i + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrValue" + i + "Opt" + j + ".Value", "");
            }
        }
    }

    /**
     * Every requirement row is hidden and reset to type "subMysteryGift" with empty start and
     * amount fields.
     */
    void clearGoalRequirementsEditor(UICommandBuilder cmd) {
        List<DropdownEntryInfo> entries = TwitchtaleEventsData.buildGoalRequirementTypeEntries();
        for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
            cmd.set("#GoalRequirementRow" + i + ".Visible", false);
            cmd.set("#GoalRequirementType" + i + ".Entries", entries);
            cmd.set("#GoalRequirementType" + i + ".Value", "subMysteryGift");
            cmd.set("#GoalRequirementStart" + i + ".Value", "");
            cmd.set("#GoalRequirementAmount" + i + ".Value", "");
        }
    }

    /**
     * A row is shown when any of its three fields has text, so empty trailing rows stay hidden. A
     * blank type still shows "subMysteryGift" in the dropdown.
     */
    void renderGoalRequirementsFromDraft(UICommandBuilder cmd, ActionDraft draft) {
        List<DropdownEntryInfo> entries = TwitchtaleEventsData.buildGoalRequirementTypeEntries();
        for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
            String rawType = draft.requirements.requirementTypes[i];
            String type = TwitchtaleEventsData.normalizeGoalRequirementTypeOrBlank(rawType);
            String startAmount = safeString(draft.requirements.requirementStartAmounts[i]);
            String amount = safeString(draft.requirements.requirementAmounts[i]);
            boolean visible = !type.isBlank() || !startAmount.isBlank() || !amount.isBlank();

            cmd.set("#GoalRequirementRow" + i + ".Visible", visible);
            cmd.set("#GoalRequirementType" + i + ".Entries", entries);
            cmd.set("#GoalRequirementType" + i + ".Value", type.isBlank() ? "subMysteryGift" : type);
            cmd.set("#GoalRequirementStart" + i + ".Value", startAmount);
            cmd.set("#GoalRequirementAmount" + i + ".Value", amount);
        }
    }

    /**
     * Consume events that originate from the editor and are purely draft-based.
     *
     * Returns true when the event was handled entirely (draft updated and/or a re-open queued).
     */
    boolean handleDraftEvent(
            TwitchtaleUiData data,
            UserData userData,
            UUID playerId,
            TwitchtaleEventsPage.SlotRef slotRef,
            TwitchtaleEventsData.ActionDetails details,
            Runnable reopen
    ) {
        // Returns false without touching anything when a required input is missing. The caller
        // then treats the event as not handled here.
        if (data == null || playerId == null || userData == null || details == null) return false;
        if (details.bucketKey() == null || details.bucketKey().isBlank()) return false;
        if (slotRef == null || slotRef.actionId == null || slotRef.actionId.isBlank()) return false;

        // Seeding happens once per draft, on the first event, so typed edits are never overwritten
        // by later events.
        ActionDraft draft = getOrCreateDraft(playerId, details.bucketKey(), slotRef.actionId);
        if (!draft.seededFromJson) {
            seedDraftFromPersisted(draft, userData, details.bucketKey(), slotRef.actionId);
            draft.seededFromJson = true;
        }

        if ("ActionToggleChanged".equals(data.button)) {
            if (data.actionEnabled != null) {
                draft.draftEnabled = data.actionEnabled;
            }
            return true;
        }

        if ("ActionFieldChanged".equals(data.button)) {
            // The field name is trimmed and lowercased, so "MinAmount" and " minamount" both
            // match. An unknown or missing field falls to the default branch, which copies every
            // non-null value the event carried.
            String f = data.field == null ? "" : data.field.trim().toLowerCase();
            switch (f) {
                case "actionname" -> draft.draftActionName = data.actionName;
                case "minamount" -> draft.draftMinAmount = data.minAmount;
                case "maxamount" -> draft.draftMaxAmount = data.maxAmount;
                case "tier" -> {
                    // Tier selects the target bucket for subscription and resub events; re-open the editor.
                    String t = data.tier == null ? "" : data.tier.trim();
                    if (!t.isBlank()) draft.draftTier = t;
                    if (reopen != null) reopen.run();
                    return true;
                }
                case "repeatable" -> {
                    if (data.repeatable != null) draft.draftRepeatable = data.repeatable;
                }
                default -> {
                    if (data.actionName != null) draft.draftActionName = data.actionName;
                    if (data.minAmount != null) draft.draftMinAmount = data.minAmount;
                    if (data.maxAmount != null) draft.draftMaxAmount = data.maxAmount;
                    if (data.tier != null) draft.draftTier = data.tier;
                    if (data.repeatable != null) draft.draftRepeatable = data.repeatable;
                }
            }
            return true;
        }

        // Shows one more OR option row after the one whose add button was pressed. For example,
        // orIndex 2 asks for 3 visible rows; orShown only grows, and it is capped at MAX_OR_EXTRA.
        // Events for rows that are not of type "or" are swallowed.
        if ("StepAddOr".equals(data.button)) {
            Integer row = tryParseInt(data.stepIndex);
            Integer oi = tryParseInt(data.orIndex);
            if (row == null || row < 0 || row >= TwitchtaleUiData.MAX_STEP_ROWS) return true;
            if (oi == null || oi < 1 || oi > TwitchtaleUiData.MAX_OR_EXTRA) return true;

            StepsDraft sd = draft.steps;
            if (!"or".equalsIgnoreCase(sd.stepTypes[row])) {
                return true;
            }
            int want = Math.min(TwitchtaleUiData.MAX_OR_EXTRA, oi + 1);
            sd.orShown[row] = Math.max(sd.orShown[row], want);

            if (reopen != null) reopen.run();
            return true;
        }

        // Option 1 cannot be removed. For orIndex 2, array index 1 is dropped: entries 2, 3 and 4
        // move down one and index 4 becomes null. Then the visible count shrinks by one but never
        // below 1.
        if ("StepRemoveOr".equals(data.button)) {
            Integer row = tryParseInt(data.stepIndex);
            Integer oi = tryParseInt(data.orIndex);
            if (row == null || row < 0 || row >= TwitchtaleUiData.MAX_STEP_ROWS) return true;
            if (oi == null || oi < 2 || oi > TwitchtaleUiData.MAX_OR_EXTRA) return true;

            StepsDraft sd = draft.steps;
            if (!"or".equalsIgnoreCase(sd.stepTypes[row])) {
                return true;
            }
            int removeIdx = oi - 1;
            for (int k = removeIdx; k < 4; k++) {
                sd.stepOr[row][k] = sd.stepOr[row][k + 1];
            }
            sd.stepOr[row][4] = null;
            int shown = sd.orShown[row];
            if (shown < 1) shown = 1;
            sd.orShown[row] = Math.max(1, shown - 1);

            if (reopen != null) reopen.run();
            return true;
        }

        if ("AddStep".equals(data.button) || "RemoveStep".equals(data.button)) {
            var sd = draft.steps;
            // Fills the first row that counts as empty: blank main, no OR option, and type null,
            // blank or "command". The "command_here" placeholder gives the row a non-blank value,
            // which the renderer needs to show it. If no row is empty, nothing changes but the
            // editor still re-opens.
            if ("AddStep".equals(data.button)) {
                for (int row = 0; row < TwitchtaleUiData.MAX_STEP_ROWS; row++) {
                    String t = sd.stepTypes[row];
                    String main = sd.stepMain[row] == null ? "" : sd.stepMain[row];
                    boolean anyOr = anyOrNonBlank(sd.stepOr[row]);
                    boolean empty = main.isBlank() && !anyOr &&
                            (t == null || t.isBlank() || "command".equalsIgnoreCase(t));
                    if (empty) {
                        sd.stepTypes[row] = "command";
                        sd.stepMain[row] = "command_here";
                        sd.orShown[row] = 0;
                        Arrays.fill(sd.stepOr[row], null);
                        break;
                    }
                }
            } else {
                // A missing or non-numeric index stays -1 and removes nothing. Otherwise every
                // later row moves up one, OR options included, and row 11 is blanked.
                int idx = -1;
                try { idx = Integer.parseInt(data.stepIndex); } catch (Exception ignored) {}
                if (idx >= 0 && idx < TwitchtaleUiData.MAX_STEP_ROWS) {
                    for (int row = idx; row < 11; row++) {
                        sd.stepTypes[row] = sd.stepTypes[row + 1];
                        sd.stepMain[row] = sd.stepMain[row + 1];
                        sd.orShown[row] = sd.orShown[row + 1];
                        System.arraycopy(sd.stepOr[row + 1], 0, sd.stepOr[row], 0, TwitchtaleUiData.MAX_OR_EXTRA);
                    }
                    int last = 11;
                    sd.stepTypes[last] = null;
                    sd.stepMain[last] = null;
                    sd.orShown[last] = 0;
                    Arrays.fill(sd.stepOr[last], null);
                }
            }
            if (reopen != null) reopen.run();
            return true;
        }

        if ("StepTypeChanged".equals(data.button) || "StepValueChanged".equals(data.button)) {
            Integer row = tryParseInt(data.stepIndex);
            if (row == null || row < 0 || row >= TwitchtaleUiData.MAX_STEP_ROWS) return true;
            StepsDraft sd = draft.steps;

            boolean typeChanged = "StepTypeChanged".equals(data.button);
            if (typeChanged) {
                // Any type other than "or" is stored as "command". Switching to "or" shows at
                // least one extra option row; switching away hides them all with orShown 0.
                String rawType = safeString(data.stepTypes[row]);
                if (rawType.isBlank()) return true;
                String t = rawType.trim().toLowerCase();
                if (!"or".equals(t)) t = "command";
                sd.stepTypes[row] = t;
                sd.orShown[row] = "or".equalsIgnoreCase(t) ? Math.max(sd.orShown[row], 1) : 0;
            } else {
                // orIndex null or 0 means the main value; 1 up to MAX_OR_EXTRA picks option
                // orIndex-1 and makes sure that many option rows are shown. Only a type change
                // re-opens the editor; a value edit just updates the draft.
                Integer oi = tryParseInt(data.orIndex);
                if (oi != null && oi != 0 && (oi < 1 || oi > TwitchtaleUiData.MAX_OR_EXTRA)) return true;
                String v = (oi == null || oi == 0) ? data.stepValues[row] : data.stepOrValues[row][oi - 1];
                if (v == null) v = "";
                if (oi == null || oi == 0) {
                    sd.stepMain[row] = v;
                } else {
                    sd.stepOr[row][oi - 1] = v;
                    sd.orShown[row] = Math.max(sd.orShown[row], oi);
                }
            }
            if (typeChanged && reopen != null) reopen.run();
            return true;
        }

        // Fills the first row whose three fields are all blank with type "subMysteryGift", start
        // "0" and amount "1". When every row is used, nothing is added.
        if ("AddRequirement".equals(data.button)) {
            var rd = draft.requirements;
            for (int row = 0; row < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; row++) {
                String t = safeString(rd.requirementTypes[row]);
                String s = safeString(rd.requirementStartAmounts[row]);
                String a = safeString(rd.requirementAmounts[row]);
                if (t.isBlank() && s.isBlank() && a.isBlank()) {
                    rd.requirementTypes[row] = "subMysteryGift";
                    rd.requirementStartAmounts[row] = "0";
                    rd.requirementAmounts[row] = "1";
                    break;
                }
            }
            if (reopen != null) reopen.run();
            return true;
        }

        // Row 0 is never removed, and removal is refused while at most one row is filled, so a
        // goal keeps at least one requirement row. Later rows shift up one and row 5 is cleared.
        if ("RemoveRequirement".equals(data.button)) {
            Integer idx = tryParseInt(data.requirementIndex);
            if (idx == null || idx < 0 || idx >= TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS) return true;
            if (idx == 0) return true;
            var rd = draft.requirements;
            int filledCount = 0;
            for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
                String t = safeString(rd.requirementTypes[i]);
                String s = safeString(rd.requirementStartAmounts[i]);
                String a = safeString(rd.requirementAmounts[i]);
                if (!t.isBlank() || !s.isBlank() || !a.isBlank()) {
                    filledCount++;
                }
            }
            if (filledCount <= 1) return true;

            for (int row = idx; row < 5; row++) {
                rd.requirementTypes[row] = rd.requirementTypes[row + 1];
                rd.requirementStartAmounts[row] = rd.requirementStartAmounts[row + 1];
                rd.requirementAmounts[row] = rd.requirementAmounts[row + 1];
            }
            int last = 5;
            rd.requirementTypes[last] = null;
            rd.requirementStartAmounts[last] = null;
            rd.requirementAmounts[last] = null;

            if (reopen != null) reopen.run();
            return true;
        }

        if ("RequirementTypeChanged".equals(data.button)
                || "RequirementStartChanged".equals(data.button)
                || "RequirementAmountChanged".equals(data.button)) {
            Integer row = tryParseInt(data.requirementIndex);
            if (row == null || row < 0 || row >= TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS) return true;
            var rd = draft.requirements;
            // The type is normalized on input, so an unknown type becomes blank and the row is
            // later skipped when saving. Start and amount are stored exactly as typed.
            if ("RequirementTypeChanged".equals(data.button)) {
                rd.requirementTypes[row] = TwitchtaleEventsData.normalizeGoalRequirementTypeOrBlank(
                        data.requirementTypes[row]
                );
            } else if ("RequirementStartChanged".equals(data.button)) {
                rd.requirementStartAmounts[row] = data.requirementStartAmounts[row];
            } else {
                rd.requirementAmounts[row] = data.requirementAmounts[row];
            }
            return true;
        }

        // Reached for any button not listed above, which the caller handles by other means.
        return false;
    }


    /**
     * Persist all pending drafts of the player.
     */
    boolean applyAllDrafts(UUID playerId) {
        // Order matters here. Pending deletions are applied and saved first. Drafts for deleted
        // actions are then skipped, and every other draft is written through updateEventAction.
        // A failed save throws UncheckedIOException, which the caller reports, and keeps the
        // drafts. Otherwise all drafts are discarded at the end.
        if (playerId == null) return false;
        // A missing manager, a failed load or a null record returns false and leaves all drafts
        // untouched.
        UserDataManager udm = TwitchtalePlugin.getUserDataManager();
        if (udm == null) return false;

        UserData userData;
        try {
            userData = udm.get(playerId);
        } catch (IOException e) {
            return false;
        }
        if (userData == null) return false;

        boolean changed = false;

        // Deletions are saved right away. A failed save surfaces as UncheckedIOException before
        // any edit draft is applied.
        changed |= applyActionDeleteDrafts(playerId, userData);
        if (changed) {
            try {
                udm.save(userData);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        Map<String, ActionDraft> drafts = DRAFTS.get(playerId);
        if (drafts == null || drafts.isEmpty()) {
            if (changed) clearAllDrafts(playerId);
            return changed;
        }

        // Works on a copy of the entries. Each key is split back into the bucket and id the draft
        // was opened with, and drafts of actions still marked for deletion are skipped.
        List<Map.Entry<String, ActionDraft>> snapshot = new ArrayList<>(drafts.entrySet());
        for (Map.Entry<String, ActionDraft> entry : snapshot) {
            String key = entry.getKey();
            ActionDraft draft = entry.getValue();
            if (key == null || draft == null) continue;

            int sep = key.indexOf("||");
            if (sep <= 0 || sep >= key.length() - 2) continue;

            String fromBucket = key.substring(0, sep);
            String oldId = key.substring(sep + 2);
            if (fromBucket.isBlank() || oldId.isBlank()) continue;
            if (isActionDeleteDraft(playerId, fromBucket, oldId)) continue;

            // Only subscription and resub drafts can change bucket, through their tier. Every
            // other draft stays in its bucket.
            String toBucket = resolveToBucket(fromBucket, draft);

            String newId = draft.draftActionName == null ? "" : draft.draftActionName.trim();
            if (newId.isBlank()) newId = oldId;
            // When another action of the target bucket already holds newId, this one takes a free
            // id, as Add does. Its own id is not a collision.
            Map<String, EventAction> target = userData.eventActions.get(toBucket);
            if (target != null) {
                for (String k : target.keySet()) {
                    if (k != null && k.equalsIgnoreCase(newId) && !(k.equals(oldId) && toBucket.equals(fromBucket))) {
                        newId = TwitchtaleEventsData.generateUniqueActionId(target.keySet(), newId);
                        break;
                    }
                }
            }

            // Amounts are parsed for the target bucket: money strings to cents for donations,
            // positive integers for the rest. Text that does not parse is passed as null.
            boolean isDonation = "donation".equalsIgnoreCase(toBucket);
            Integer min = isDonation
                    ? TwitchtaleEventsData.parsePositiveMoneyCentsOrNull(draft.draftMinAmount)
                    : TwitchtaleEventsData.parsePositiveIntOrNull(draft.draftMinAmount);
            Integer max = isDonation
                    ? TwitchtaleEventsData.parsePositiveMoneyCentsOrNull(draft.draftMaxAmount)
                    : TwitchtaleEventsData.parsePositiveIntOrNull(draft.draftMaxAmount);

            // changed becomes true as soon as the rename or move is saved, even if the reload
            // below fails.
            try {
                udm.updateEventAction(playerId, fromBucket, toBucket, oldId, newId, min, max);
                changed = true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            // updateEventAction saves on its own, so the record is reloaded to apply the remaining
            // fields on top. If the reload fails or the action cannot be found under newId, this
            // draft's enabled flag, steps and requirements are skipped.
            UserData refreshed;
            try {
                refreshed = udm.get(playerId);
            } catch (IOException e) {
                continue;
            }

            if (refreshed == null || refreshed.eventActions == null) continue;
            java.util.LinkedHashMap<String, EventAction> bucket = refreshed.eventActions.get(toBucket);
            if (bucket == null) continue;

            EventAction action = bucket.get(newId);
            if (action == null) {
                for (Map.Entry<String, EventAction> e : bucket.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase(newId)) {
                        action = e.getValue();
                        break;
                    }
                }
            }
            if (action == null) continue;

            // Steps and requirements are fully replaced by what the draft arrays build, not merged
            // with the stored JSON.
            action.enabled = draft.draftEnabled == null ? action.enabled : draft.draftEnabled;
            action.repeatable = draft.draftRepeatable == null ? action.repeatable : draft.draftRepeatable;

            action.steps = buildStepsFromDraft(draft);
            action.requirements = buildRequirementsFromDraft(draft);

            String resolvedGoalId = action.id != null && !action.id.isBlank() ? action.id.trim() : newId;
            // A goal keeps its progress state under its new id, and its starts are reset to the
            // edited values. An action moved out of the goal bucket loses the old goal's state.
            // oldId is passed only when the draft came from the goal bucket.
            if ("goal".equalsIgnoreCase(toBucket)) {
                syncGoalStateToEditedRequirements(
                        refreshed,
                        "goal".equalsIgnoreCase(fromBucket) ? oldId : null,
                        resolvedGoalId,
                        draft
                );
            } else if ("goal".equalsIgnoreCase(fromBucket)) {
                removeGoalState(refreshed, oldId);
            }

            try {
                udm.save(refreshed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        // Reached only if every save succeeded, so all drafts and delete marks of the player are
        // dropped together.
        clearAllDrafts(playerId);
        return changed;
    }

    /**
     * Rebuilds the step arrays from the action's JSON steps. A plain string becomes a "command"
     * row. An object with type "or" and an options array becomes an "or" row. Other elements use
     * no row, and rows past MAX_STEP_ROWS are dropped.
     */
    private static void seedStepsFromPersisted(
            StepsDraft draft,
            UserData userData,
            String bucketKey,
            String actionId
    ) {
        // All arrays are cleared first, so a missing action or empty step list leaves an all-empty
        // draft rather than stale rows.
        Arrays.fill(draft.stepTypes, null);
        Arrays.fill(draft.stepMain, null);
        Arrays.fill(draft.orShown, 0);
        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            Arrays.fill(draft.stepOr[i], null);
        }

        if (userData == null || bucketKey == null || actionId == null) return;
        if (userData.eventActions == null) return;
        java.util.LinkedHashMap<String, EventAction> bucket = userData.eventActions.get(bucketKey);
        if (bucket == null) return;

        EventAction action = bucket.get(actionId);
        if (action == null) {
            for (Map.Entry<String, EventAction> e : bucket.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(actionId)) {
                    action = e.getValue();
                    break;
                }
            }
        }
        if (action == null || action.steps == null) return;

        int row = 0;
        for (com.google.gson.JsonElement el : action.steps) {
            if (row >= TwitchtaleUiData.MAX_STEP_ROWS) break;
            if (el == null || el.isJsonNull()) continue;

            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                draft.stepTypes[row] = "command";
                draft.stepMain[row] = el.getAsString();
                draft.orShown[row] = 0;
                row++;
                continue;
            }
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                String type = obj.has("type") ? safeString(obj.get("type").getAsString()) : "";
                if ("or".equalsIgnoreCase(type)
                        && obj.has("options")
                        && obj.get("options").isJsonArray()) {
                    draft.stepTypes[row] = "or";
                    JsonArray opts = obj.getAsJsonArray("options");
                    List<String> parts = new ArrayList<>();
                    for (com.google.gson.JsonElement optEl : opts) {
                        if (optEl == null || !optEl.isJsonPrimitive()) continue;
                        String s = optEl.getAsString();
                        if (s == null || s.isBlank()) continue;
                        parts.add(s.trim());
                    }
                    // Blank options are skipped and the rest trimmed. The first one is the main
                    // value and the next ones fill the extra slots. For example, ["a","b","c"]
                    // gives main "a", extras "b" and "c" and orShown 2. An "or" step with no
                    // usable option still takes a row with one empty option shown.
                    if (!parts.isEmpty()) {
                        draft.stepMain[row] = parts.getFirst();
                        int k = 0;
                        for (int i = 1; i < parts.size() && k < TwitchtaleUiData.MAX_OR_EXTRA; i++, k++) {
                            draft.stepOr[row][k] = parts.get(i);
                        }
                    }
                    int shown = 1;
                    for (int j = 0; j < TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                        String v = draft.stepOr[row][j];
                        if (v != null && !v.isBlank()) {
                            shown = Math.max(shown, j + 1);
                        }
                    }
                    draft.orShown[row] = shown;
                    row++;
                }
            }
        }
    }

    /**
     * Loads goal requirements into the rows. Entries with an unknown type or an amount below 1 are
     * skipped without using a row; a start that cannot be read as an integer counts as 0, and a
     * negative one is raised to 0.
     */
    private static void seedRequirementsFromPersisted(
            RequirementsDraft draft,
            UserData userData,
            String bucketKey,
            String actionId
    ) {
        Arrays.fill(draft.requirementTypes, null);
        Arrays.fill(draft.requirementStartAmounts, null);
        Arrays.fill(draft.requirementAmounts, null);

        if (userData == null || bucketKey == null || actionId == null) return;
        if (userData.eventActions == null) return;
        java.util.LinkedHashMap<String, EventAction> bucket = userData.eventActions.get(bucketKey);
        if (bucket == null) return;

        EventAction action = bucket.get(actionId);
        if (action == null) {
            for (Map.Entry<String, EventAction> e : bucket.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(actionId)) {
                    action = e.getValue();
                    break;
                }
            }
        }
        if (action == null || action.requirements == null) return;

        int row = 0;
        String resolvedGoalId = action.id != null && !action.id.isBlank() ? action.id.trim() : actionId;
        for (com.google.gson.JsonElement el : action.requirements) {
            if (row >= TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS) break;
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String type = TwitchtaleEventsData.normalizeGoalRequirementTypeOrBlank(
                    obj.has("type") ? obj.get("type").getAsString() : ""
            );
            if (type.isBlank()) continue;

            int configuredStartAmount = 0;
            try {
                configuredStartAmount = obj.has("startAmount") ? obj.get("startAmount").getAsInt() : 0;
            } catch (Exception ignored) {}
            if (configuredStartAmount < 0) configuredStartAmount = 0;

            int amount = 0;
            try {
                amount = obj.has("amount") ? obj.get("amount").getAsInt() : 0;
            } catch (Exception ignored) {}
            if (amount < 1) continue;
            // The start field shows the live progress of this cycle, not the configured start. The
            // donation type is formatted from cents as money.
            int startAmount = getCurrentGoalRequirementStartAmount(
                    userData,
                    resolvedGoalId,
                    type,
                    configuredStartAmount
            );

            draft.requirementTypes[row] = type;
            draft.requirementStartAmounts[row] = "donation".equals(type)
                    ? TwitchtaleEventsData.moneyStringFromCents(startAmount)
                    : String.valueOf(startAmount);
            draft.requirementAmounts[row] = "donation".equals(type)
                    ? TwitchtaleEventsData.moneyStringFromCents(amount)
                    : String.valueOf(amount);
            row++;
        }
    }

    /**
     * Writes each row with a known type as {type, startAmount, amount}. A blank or unparseable
     * start becomes 0, and a row whose amount is not a positive number is dropped.
     */
    private static JsonArray buildRequirementsFromDraft(ActionDraft draft) {
        JsonArray out = new JsonArray();
        if (draft == null) return out;
        RequirementsDraft rd = draft.requirements;

        for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
            String type = TwitchtaleEventsData.normalizeGoalRequirementTypeOrBlank(rd.requirementTypes[i]);
            if (type.isBlank()) continue;

            String rawStartAmount = safeString(rd.requirementStartAmounts[i]).trim();
            Integer startAmount = rawStartAmount.isEmpty()
                    ? Integer.valueOf(0)
                    : "donation".equals(type)
                    ? TwitchtaleEventsData.parseNonNegativeMoneyCentsOrNull(rawStartAmount)
                    : TwitchtaleEventsData.parseNonNegativeIntOrNull(rawStartAmount);
            if (startAmount == null || startAmount < 0) startAmount = 0;

            String rawAmount = safeString(rd.requirementAmounts[i]).trim();
            Integer amount = "donation".equals(type)
                    ? TwitchtaleEventsData.parsePositiveMoneyCentsOrNull(rawAmount)
                    : TwitchtaleEventsData.parsePositiveIntOrNull(rawAmount);
            if (amount == null) continue;

            JsonObject req = new JsonObject();
            req.addProperty("type", type);
            req.addProperty("startAmount", startAmount);
            req.addProperty("amount", amount);
            out.add(req);
        }
        return out;
    }

    /**
     * Current progress equals the cycle start plus the growth of total progress since the
     * baseline. For example, start 5, total 30 and baseline 20 give 15. With no stored baseline,
     * the baseline equals total, so the result is just the start. Negatives are clamped to 0 and
     * the sum is capped at Integer.MAX_VALUE.
     */
    private static int getCurrentGoalRequirementStartAmount(
            UserData userData,
            String goalId,
            String type,
            int configuredStartAmount
    ) {
        if (goalId == null || goalId.isBlank() || type == null || type.isBlank()) {
            return Math.max(0, configuredStartAmount);
        }

        int safeConfiguredStart = Math.max(0, configuredStartAmount);
        int total = 0;
        if (userData != null && userData.goalProgress != null) {
            total = Math.max(0, userData.goalProgress.getOrDefault(type, 0));
        }

        int cycleStart = safeConfiguredStart;
        if (userData != null && userData.goalRequirementStarts != null) {
            Map<String, Integer> starts = userData.goalRequirementStarts.get(goalId);
            if (starts != null) {
                cycleStart = Math.max(0, starts.getOrDefault(type, safeConfiguredStart));
            }
        }

        int baseline = total;
        if (userData != null && userData.goalRequirementBaselines != null) {
            Map<String, Integer> baselines = userData.goalRequirementBaselines.get(goalId);
            if (baselines != null) {
                baseline = Math.max(0, baselines.getOrDefault(type, total));
            }
        }

        int delta = Math.max(0, total - baseline);
        long current = (long) cycleStart + (long) delta;
        return current > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) current;
    }

    /**
     * Resets the goal's cycle to the edited values. Each valid row stores its start and takes
     * current total progress as the baseline, so getCurrentGoalRequirementStartAmount returns
     * exactly the edited start until new progress arrives. A rename first moves the existing state
     * to the new id.
     */
    private static void syncGoalStateToEditedRequirements(
            UserData userData,
            String oldGoalId,
            String newGoalId,
            ActionDraft draft
    ) {
        if (userData == null) return;

        String oldId = oldGoalId == null ? "" : oldGoalId.trim();
        String currentId = newGoalId == null ? "" : newGoalId.trim();
        if (!oldId.isBlank() && !currentId.isBlank() && !oldId.equals(currentId)) {
            moveGoalState(userData, oldId, currentId);
        }
        if (currentId.isBlank()) return;

        if (userData.goalProgress == null) {
            userData.goalProgress = new LinkedHashMap<>();
        }
        if (userData.goalRequirementStarts == null) {
            userData.goalRequirementStarts = new LinkedHashMap<>();
        }
        if (userData.goalRequirementBaselines == null) {
            userData.goalRequirementBaselines = new LinkedHashMap<>();
        }
        if (userData.completedGoals == null) {
            userData.completedGoals = new LinkedHashSet<>();
        }

        LinkedHashMap<String, Integer> starts = userData.goalRequirementStarts.computeIfAbsent(
                currentId,
                ignored -> new LinkedHashMap<>()
        );
        LinkedHashMap<String, Integer> baselines = userData.goalRequirementBaselines.computeIfAbsent(
                currentId,
                ignored -> new LinkedHashMap<>()
        );
        // Rows with an unknown type or an amount that is not a positive number are left out, just
        // as buildRequirementsFromDraft leaves them out. A row counts as met when its start
        // already reaches its amount: start 3 with amount 5 is not met.
        LinkedHashSet<String> activeTypes = new LinkedHashSet<>();
        boolean hasRequirements = false;
        boolean allCurrentlyMet = true;

        RequirementsDraft rd = draft == null ? null : draft.requirements;
        if (rd != null) {
            for (int i = 0; i < TwitchtaleUiData.MAX_GOAL_REQUIREMENT_ROWS; i++) {
                String type = TwitchtaleEventsData.normalizeGoalRequirementTypeOrBlank(rd.requirementTypes[i]);
                if (type.isBlank()) continue;
                Integer startAmount = parseRequirementStartAmount(type, rd.requirementStartAmounts[i]);
                if (startAmount == null || startAmount < 0) startAmount = 0;
                Integer amount = parseRequirementAmount(type, rd.requirementAmounts[i]);
                if (amount == null || amount < 1) continue;

                hasRequirements = true;
                activeTypes.add(type);

                int total = Math.max(0, userData.goalProgress.getOrDefault(type, 0));
                starts.put(type, startAmount);
                baselines.put(type, total);

                if (startAmount < amount) {
                    allCurrentlyMet = false;
                }
            }
        }

        // Types removed in the editor lose their start and baseline, and empty per-goal maps are
        // dropped altogether.
        starts.keySet().removeIf(type -> !activeTypes.contains(type));
        baselines.keySet().removeIf(type -> !activeTypes.contains(type));
        if (starts.isEmpty()) {
            userData.goalRequirementStarts.remove(currentId);
        }
        if (baselines.isEmpty()) {
            userData.goalRequirementBaselines.remove(currentId);
        }

        // The completed flag is only ever taken away here, never added. That happens when the goal
        // has no valid requirement or any requirement is not yet met.
        if (!hasRequirements || !allCurrentlyMet) {
            userData.completedGoals.remove(currentId);
        }
    }

    /**
     * Carries starts, baselines and the completed flag from the old goal id to the new one,
     * copying each map. Missing state under the old id is simply not moved.
     */
    private static void moveGoalState(UserData userData, String oldGoalId, String newGoalId) {
        if (userData == null || oldGoalId == null || newGoalId == null) return;
        if (oldGoalId.isBlank() || newGoalId.isBlank() || oldGoalId.equals(newGoalId)) return;

        if (userData.goalRequirementStarts != null) {
            LinkedHashMap<String, Integer> moved = userData.goalRequirementStarts.remove(oldGoalId);
            if (moved != null) {
                userData.goalRequirementStarts.put(newGoalId, new LinkedHashMap<>(moved));
            }
        }
        if (userData.goalRequirementBaselines != null) {
            LinkedHashMap<String, Integer> moved = userData.goalRequirementBaselines.remove(oldGoalId);
            if (moved != null) {
                userData.goalRequirementBaselines.put(newGoalId, new LinkedHashMap<>(moved));
            }
        }
        if (userData.completedGoals != null && userData.completedGoals.remove(oldGoalId)) {
            userData.completedGoals.add(newGoalId);
        }
    }

    /**
     * An empty start means 0, while unparseable or negative text gives null, which callers turn
     * into 0.
     */
    private static Integer parseRequirementStartAmount(String type, String rawValue) {
        String raw = safeString(rawValue).trim();
        if (raw.isEmpty()) return 0;
        return "donation".equals(type)
                ? TwitchtaleEventsData.parseNonNegativeMoneyCentsOrNull(raw)
                : TwitchtaleEventsData.parseNonNegativeIntOrNull(raw);
    }

    /**
     * Unlike the start, an empty amount gives null, so the requirement row is dropped.
     */
    private static Integer parseRequirementAmount(String type, String rawValue) {
        String raw = safeString(rawValue).trim();
        if (raw.isEmpty()) return null;
        return "donation".equals(type)
                ? TwitchtaleEventsData.parsePositiveMoneyCentsOrNull(raw)
                : TwitchtaleEventsData.parsePositiveIntOrNull(raw);
    }

    /**
     * Turns rows into the JSON steps list. A command row with blank text is dropped. An "or" row
     * with two or more non-blank options becomes {type:"or", options:[...]}; with exactly one it
     * becomes that plain string; with none it is dropped. For example, main "a" with extras "",
     * "b" gives options ["a","b"].
     */
    private static JsonArray buildStepsFromDraft(ActionDraft draft) {
        JsonArray out = new JsonArray();
        if (draft == null) return out;
        StepsDraft sd = draft.steps;

        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            String type = safeString(sd.stepTypes[i]);
            if (type.isBlank()) type = "command";
            type = type.trim().toLowerCase();

            String main = safeString(sd.stepMain[i]).trim();

            if ("or".equals(type)) {
                List<String> opts = new ArrayList<>();
                if (!main.isBlank()) opts.add(main);
                for (int j = 0; j < TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                    String v = safeString(sd.stepOr[i][j]).trim();
                    if (!v.isBlank()) opts.add(v);
                }
                if (opts.size() >= 2) {
                    JsonObject or = new JsonObject();
                    or.addProperty("type", "or");
                    JsonArray arr = new JsonArray();
                    for (String s : opts) arr.add(new JsonPrimitive(s));
                    or.add("options", arr);
                    out.add(or);
                } else if (opts.size() == 1) {
                    out.add(new JsonPrimitive(opts.getFirst()));
                }
            } else {
                if (!main.isBlank()) {
                    out.add(new JsonPrimitive(main));
                }
            }
        }
        return out;
    }

    private static void renderStepsFromStepsDraft(UICommandBuilder cmd, StepsDraft draft) {
        List<DropdownEntryInfo> entries = buildStepTypeEntries();

        for (int i = 0; i < TwitchtaleUiData.MAX_STEP_ROWS; i++) {
            cmd.set("#StepRow" + i + ".Visible", false);
            cmd.set("#StepType" + i + ".Entries", entries);
            cmd.set("#StepType" + i + ".Value", "command");
            cmd.set("#StepValue" + i + ".Value", "");
            cmd.set("#StepOrGroup" + i + ".Visible", false);
            for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                cmd.set("#StepOrRow" + i + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrAdd" + i + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrRemove" + i + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrValue" + i + "Opt" + j + ".Value", "");
            }
        }

        // After the full reset, a row is shown when it has a main value, any OR option, or a type
        // other than "command". A blank command row therefore stays hidden.
        for (int row = 0; row < TwitchtaleUiData.MAX_STEP_ROWS; row++) {
            String t = safeString(draft.stepTypes[row]);
            if (t.isBlank()) t = "command";

            String main = safeString(draft.stepMain[row]);
            boolean visible = !main.isBlank() || anyOrNonBlank(draft.stepOr[row]) || !"command".equalsIgnoreCase(t);
            cmd.set("#StepRow" + row + ".Visible", visible);
            if (!visible) continue;

            cmd.set("#StepType" + row + ".Entries", entries);
            cmd.set("#StepType" + row + ".Value", t);
            cmd.set("#StepValue" + row + ".Value", main);

            for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                String val = draft.stepOr[row][j - 1];
                cmd.set("#StepOrValue" + row + "Opt" + j + ".Value", val == null ? "" : val);
            }
            applyOrVisibility(cmd, draft, row, t);
        }
    }

    /**
     * Also writes back the corrected orShown into the draft, so later add and remove events start
     * from the count on screen.
     */
    private static void applyOrVisibility(UICommandBuilder cmd, StepsDraft draft, int row, String type) {
        boolean isOr = "or".equalsIgnoreCase(type);
        cmd.set("#StepOrGroup" + row + ".Visible", isOr);
        if (!isOr) {
            draft.orShown[row] = 0;
            for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
                cmd.set("#StepOrRow" + row + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrAdd" + row + "Opt" + j + ".Visible", false);
                cmd.set("#StepOrRemove" + row + "Opt" + j + ".Visible", false);
            }
            return;
        }

        // At least one option row is shown, and never fewer than the highest filled option. With
        // orShown 2 and a maximum of 5, options 1 and 2 are visible, the add button sits on option
        // 2 and the remove button on option 2.
        int shown = draft.orShown[row];
        if (shown < 1) shown = 1;
        for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
            String cur = safeString(draft.stepOr[row][j - 1]);
            if (!cur.isBlank()) shown = Math.max(shown, j);
        }
        draft.orShown[row] = shown;

        for (int j = 1; j <= TwitchtaleUiData.MAX_OR_EXTRA; j++) {
            boolean rowVisible = j <= shown;
            cmd.set("#StepOrRow" + row + "Opt" + j + ".Visible", rowVisible);
            boolean addVisible = rowVisible && j == shown && shown < TwitchtaleUiData.MAX_OR_EXTRA;
            cmd.set("#StepOrAdd" + row + "Opt" + j + ".Visible", addVisible);
            boolean removeVisible = rowVisible && j >= 2;
            cmd.set("#StepOrRemove" + row + "Opt" + j + ".Visible", removeVisible);
        }
    }

    /**
     * Keeps the subscription_ or resub_ prefix and replaces the tier with the draft's tier,
     * lowercased and normalized. A blank draft tier falls back to the tier already in the bucket
     * name.
     */
    private static String resolveToBucket(String fromBucket, ActionDraft draft) {
        if (fromBucket == null) return null;
        boolean isSub = fromBucket.startsWith("subscription_");
        boolean isResub = fromBucket.startsWith("resub_");
        if (!isSub && !isResub) return fromBucket;

        String tier = (draft == null || draft.draftTier == null) ? "" : draft.draftTier.trim().toLowerCase();
        if (tier.isBlank()) tier = TwitchtaleEventsData.tierValueFromBucket(fromBucket);
        tier = TwitchtaleEventsData.normalizeTierValue(tier);
        return (isSub ? "subscription_" : "resub_") + tier;
    }

    private static boolean anyOrNonBlank(String[] arr) {
        if (arr == null) return false;
        for (String s : arr) {
            if (s != null && !s.isBlank()) return true;
        }
        return false;
    }

    /**
     * Null and non-numeric text both give null instead of throwing.
     */
    private static Integer tryParseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds "bucket||actionId", with null parts turned into empty strings. The delete and apply
     * paths split on the first "||" to get both parts back.
     */
    private static String draftKey(String bucketKey, String actionId) {
        return (bucketKey == null ? "" : bucketKey) + "||" + (actionId == null ? "" : actionId);
    }

    private static String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Builds the two choices of the step type dropdown, "command" and "or", matching the values
     * handleDraftEvent accepts.
     */
    private static List<DropdownEntryInfo> buildStepTypeEntries() {
        return List.of(
                new DropdownEntryInfo(LocalizableString.fromString("Command"), "command"),
                new DropdownEntryInfo(LocalizableString.fromString("OR"), "or")
        );
    }
}
