/*
 * Turns incoming stream events for one user into configured server commands and tracks progress
 * toward configured goals. Each call to fire runs three steps in order: it adds the event to the
 * running totals, runs every enabled rule registered for that event type, and then checks every
 * enabled goal. A goal's progress is its start amount plus whatever the running total has gained
 * since that goal's baseline, so goals can be frozen, reset or added later without changing the
 * shared totals. Goal state lives in this object's maps and is copied back into UserData when a
 * scheduled save runs. The public methods that touch that state, and the save callback, are
 * synchronized on the engine.
 */
package io.github.eldarex.twitchtale.actions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.user.EventAction;
import io.github.eldarex.twitchtale.user.UserData;
import io.github.eldarex.twitchtale.user.UserDataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

public final class ActionEngine
{
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final UserData userData;
    private final String displayName;
    private final BiConsumer<UUID, Ref<EntityStore>> onNpcSpawn;

    /**
     * Instance field initializers run before this body, so the goal maps already exist when the
     * reload below fills them, even though they are declared further down.
     */
    public ActionEngine(UserData userData, String displayName, BiConsumer<UUID, Ref<EntityStore>> onNpcSpawn)
    {
        this.userData = userData;
        this.displayName = displayName;
        this.onNpcSpawn = onNpcSpawn;
        reloadGoalStateFromUserData();
    }

    // key: eventType + "_" + normalized rule id
    private final Map<String, Long> lastFireAtMsByRule = new HashMap<>();
    /**
     * Running total for each progress type, such as "follow" or "bits", shared by all goals;
     * entries are never pruned with the goals.
     */
    private final Map<String, Integer> goalProgress = new HashMap<>();
    /**
     * For each goal id and requirement type, the running total at which the goal's current
     * counting window began; growth past this value counts toward the goal.
     */
    private final Map<String, Map<String, Integer>> goalRequirementBaselines = new HashMap<>();
    /**
     * For each goal id and requirement type, the amount the goal starts from in its current cycle;
     * it comes from the configured startAmount and becomes 0 after a repeatable goal resets.
     */
    private final Map<String, Map<String, Integer>> goalRequirementStarts = new HashMap<>();
    /**
     * Ids of non-repeatable goals that have already fired; they are skipped in evaluateGoals until
     * pruned or reloaded.
     */
    private final Set<String> completedGoals = new HashSet<>();

    /**
     * Rebuilds the in-memory goal state from UserData, dropping blank keys, null values and
     * negative numbers, and then discards state for goals or requirement types that are no longer
     * configured.
     */
    public synchronized void reloadGoalStateFromUserData()
    {
        goalProgress.clear();
        goalRequirementBaselines.clear();
        goalRequirementStarts.clear();
        completedGoals.clear();

        // With no UserData the engine keeps empty goal state, and fire later returns after logging
        // a warning.
        if (userData == null)
        {
            return;
        }

        if (userData.goalProgress != null)
        {
            for (Map.Entry<String, Integer> entry : userData.goalProgress.entrySet())
            {
                String key = entry.getKey();
                Integer value = entry.getValue();

                if (key == null || key.isBlank() || value == null || value < 0)
                {
                    continue;
                }

                goalProgress.put(key, value);
            }
        }

        copyNestedState(userData.goalRequirementBaselines, goalRequirementBaselines);
        copyNestedState(userData.goalRequirementStarts, goalRequirementStarts);

        if (userData.completedGoals != null)
        {
            for (String goalId : userData.completedGoals)
            {
                if (goalId == null || goalId.isBlank())
                {
                    continue;
                }

                completedGoals.add(goalId);
            }
        }

        pruneGoalStateAgainstCurrentGoals();
    }

    /**
     * Builds a read-only snapshot of each enabled goal. Each requirement's fraction is capped at 1
     * and the caps are averaged: requirements at 3/10 and 20/10 give (0.3 + 1.0) / 2 = 0.65.
     */
    public synchronized List<GoalProgressView> getGoalProgressViews()
    {
        LinkedHashMap<String, EventAction> goals = userData != null && userData.eventActions != null
                ? userData.eventActions.get("goal")
                : null;

        if (goals == null || goals.isEmpty())
        {
            return List.of();
        }

        List<GoalProgressView> out = new ArrayList<>();

        for (Map.Entry<String, EventAction> entry : goals.entrySet())
        {
            EventAction action = entry.getValue();
            if (action == null || !action.enabled)
            {
                continue;
            }

            String goalId = normalizeRuleId("goal", entry.getKey(), action);
            List<GoalRequirementProgress> requirements = new ArrayList<>();
            double totalFraction = 0.0;

            if (action.requirements != null)
            {
                for (JsonElement el : action.requirements)
                {
                    if (el == null || !el.isJsonObject())
                    {
                        continue;
                    }

                    JsonObject obj = el.getAsJsonObject();
                    String type = getString(obj, "type").trim();
                    int startAmount = getStartAmount(obj);
                    int required = getRequiredAmount(obj);

                    // Malformed requirements are skipped here, but requirementsMet treats the same
                    // entries as unmet, so a goal can show progress and still never fire.
                    if (type.isEmpty() || required < 1)
                    {
                        continue;
                    }

                    // This read can create a baseline and a start for a requirement seen for the
                    // first time, so calling the view also fixes where counting begins for that
                    // goal.
                    int current = getRequirementCurrent(goalId, type, startAmount);
                    requirements.add(new GoalRequirementProgress(type, current, required));
                    totalFraction += Math.min(1.0D, (double) current / (double) required);
                }
            }

            // A goal with no usable requirement is left out of the view rather than shown at 0%.
            if (requirements.isEmpty())
            {
                continue;
            }

            double fraction = totalFraction / requirements.size();
            out.add(new GoalProgressView(
                goalId,
                prettyGoalName(goalId),
                List.copyOf(requirements),
                completedGoals.contains(goalId),
                fraction
            ));
        }

        return List.copyOf(out);
    }

    /**
     * A null context becomes an empty map, so placeholders in commands are left as written.
     */
    public synchronized void fire(String eventType, int amount, ActionContext context)
    {
        if (context == null)
        {
            fire(eventType, amount, Map.of());
            return;
        }

        fire(eventType, amount, context.asMap());
    }

    /**
     * Goal totals are updated before the rules run and goals are evaluated after them, so a goal
     * that this event completes fires within the same call.
     */
    public synchronized void fire(String eventType, int amount, Map<String, String> context)
    {
        if (eventType == null || eventType.isBlank())
        {
            return;
        }

        // The later evaluateGoals reads eventActions without a null check and relies on this early
        // return.
        if (userData == null || userData.eventActions == null)
        {
            LOGGER.atWarning().log("No userData/eventActions loaded for " + displayName);
            return;
        }

        updateGoalProgress(eventType, amount);

        LinkedHashMap<String, EventAction> rules = userData.eventActions.get(eventType);
        if (rules != null && !rules.isEmpty())
        {
            // A single timestamp is shared by every rule in this pass, so cooldown checks within
            // one event see the same time.
            long now = System.currentTimeMillis();
            boolean anyMatched = false;

            for (Map.Entry<String, EventAction> entry : rules.entrySet())
            {
                String ruleId = entry.getKey();
                EventAction action = entry.getValue();
                if (action == null || !action.enabled || !action.matches(amount))
                {
                    continue;
                }

                anyMatched = true;
                executeMatched(eventType, ruleId, action, context, now);
            }

            // Only logs when rules exist for the event type; an event type with no rules at all
            // passes silently to goal evaluation.
            if (!anyMatched)
            {
                LOGGER.atInfo().log("No matching rules for event " + eventType + " amount=" + amount);
            }
        }

        evaluateGoals(context);
    }

    /**
     * Adds the event's contribution to the shared total, shifts the baselines of disabled goals by
     * the same amount, and schedules a save.
     */
    private void updateGoalProgress(String eventType, int amount)
    {
        GoalProgressDelta delta = computeGoalProgressDelta(eventType, amount);
        if (delta == null)
        {
            return;
        }

        goalProgress.merge(delta.type(), delta.amount(), Integer::sum);
        freezeDisabledGoals(delta.type(), delta.amount());
        persistGoalState();
    }

    /**
     * Follows and subscriptions count once each whatever the amount, and "resub" is counted under
     * "subscription"; bits, donations and gifted subs add their amount. For example bits with
     * amount 500 add 500 to "bits", while resub with amount 12 adds 1 to "subscription". Amounts
     * below 1 and any other type add nothing.
     */
    private GoalProgressDelta computeGoalProgressDelta(String eventType, int amount)
    {
        if (amount < 1 || eventType == null || eventType.isBlank())
        {
            return null;
        }

        return switch (eventType)
        {
            case "follow" -> new GoalProgressDelta("follow", 1);
            case "subscription", "resub" -> new GoalProgressDelta("subscription", 1);
            case "bits", "donation", "subMysteryGift" -> new GoalProgressDelta(eventType, amount);
            default -> null;
        };
    }

    /**
     * Keeps disabled goals from gaining progress. For each disabled goal that requires this
     * progress type, its baseline moves up by the same delta the total just gained, so total minus
     * baseline stays unchanged while the goal is off.
     */
    private void freezeDisabledGoals(String progressType, int deltaAmount)
    {
        if (progressType == null || progressType.isBlank() || deltaAmount < 1 || userData == null || userData.eventActions == null)
        {
            return;
        }

        LinkedHashMap<String, EventAction> goals = userData.eventActions.get("goal");
        if (goals == null || goals.isEmpty())
        {
            return;
        }

        // The total already includes this delta because the merge ran before this call, so a
        // first-time baseline set from it also excludes the new event.
        int total = goalProgress.getOrDefault(progressType, 0);
        for (Map.Entry<String, EventAction> entry : goals.entrySet())
        {
            EventAction action = entry.getValue();
            if (action == null || action.enabled)
            {
                continue;
            }

            String goalId = normalizeRuleId("goal", entry.getKey(), action);
            Integer configuredStartAmount = findRequirementStartAmount(action.requirements, progressType);
            if (configuredStartAmount == null)
            {
                continue;
            }

            Map<String, Integer> starts = goalRequirementStarts.computeIfAbsent(goalId, ignored -> new HashMap<>());
            Map<String, Integer> baselines = goalRequirementBaselines.computeIfAbsent(goalId, ignored -> new HashMap<>());
            // The start is only set if missing, so a start already recorded for this cycle, such
            // as 0 after a repeatable reset, is kept.
            starts.putIfAbsent(progressType, Math.max(0, configuredStartAmount));
            Integer baseline = baselines.get(progressType);
            if (baseline == null)
            {
                baselines.put(progressType, total);
                continue;
            }

            // Example: baseline 10, and 3 bits arrive while the goal is disabled; the total goes
            // 10 to 13 and the baseline goes to 13, so the goal's gain stays 0. The sum is done in
            // long and clamped so it cannot wrap past Integer.MAX_VALUE.
            long shifted = (long) baseline + deltaAmount;
            baselines.put(progressType, shifted > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) shifted);
        }
    }

    /**
     * Returns the startAmount of the first requirement whose type matches, or null when the goal
     * does not track this type at all.
     */
    private Integer findRequirementStartAmount(JsonArray requirements, String type)
    {
        if (requirements == null || requirements.isEmpty() || type == null || type.isBlank())
        {
            return null;
        }

        for (JsonElement el : requirements)
        {
            if (el == null || !el.isJsonObject())
            {
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            String requirementType = getString(obj, "type").trim();
            if (!type.equals(requirementType))
            {
                continue;
            }

            return getStartAmount(obj);
        }

        return null;
    }

    /**
     * Fires each enabled goal whose requirements are all met. A non-repeatable goal is then
     * recorded as completed; a repeatable goal is reset so it starts counting again from zero.
     */
    private void evaluateGoals(Map<String, String> context)
    {
        LinkedHashMap<String, EventAction> goals = userData.eventActions.get("goal");
        if (goals == null || goals.isEmpty())
        {
            return;
        }

        long now = System.currentTimeMillis();
        for (Map.Entry<String, EventAction> entry : goals.entrySet())
        {
            // The id is worked out before the null check; normalizeRuleId accepts a null action
            // and falls back to a generated id.
            String goalId = normalizeRuleId("goal", entry.getKey(), entry.getValue());
            EventAction action = entry.getValue();
            // Repeatable goals ignore the completed set, so they can fire again once their
            // requirements are met again.
            if (action == null || !action.enabled || (!action.repeatable && completedGoals.contains(goalId)))
            {
                continue;
            }

            if (!requirementsMet(goalId, action.requirements))
            {
                continue;
            }

            // The goal id is passed as the rule id, so the goal's cooldown key is "goal_" plus
            // that id.
            boolean fired = executeMatched("goal", goalId, action, context, now);
            // A goal blocked by cooldown is neither completed nor reset, so it is tried again on
            // the next fire.
            if (!fired)
            {
                continue;
            }

            if (action.repeatable)
            {
                resetRepeatableGoal(goalId, action);
            }
            else
            {
                completedGoals.add(goalId);
                persistGoalState();
            }
        }
    }

    /**
     * Every requirement must be a JSON object with a non-empty type and an amount of at least 1,
     * and must have reached that amount; an empty or missing requirement list never counts as met.
     */
    private boolean requirementsMet(String goalId, JsonArray requirements)
    {
        if (requirements == null || requirements.isEmpty())
        {
            return false;
        }

        for (JsonElement el : requirements)
        {
            if (el == null || !el.isJsonObject())
            {
                return false;
            }

            JsonObject obj = el.getAsJsonObject();
            String type = getString(obj, "type").trim();
            int startAmount = getStartAmount(obj);
            int required = getRequiredAmount(obj);

            if (type.isEmpty() || required < 1)
            {
                return false;
            }

            int current = getRequirementCurrent(goalId, type, startAmount);
            if (current < required)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Progress is the cycle start plus how far the total has grown past the baseline. Example: the
     * first read sees a total of 10 with startAmount 3, so the baseline becomes 10 and progress is
     * 3; after 5 more follows the total is 15 and progress is 3 + 5 = 8.
     */
    private int getRequirementCurrent(String goalId, String type, int configuredStartAmount)
    {
        if (goalId == null || goalId.isBlank() || type == null || type.isBlank())
        {
            return 0;
        }

        String normalizedType = type.trim();
        int total = goalProgress.getOrDefault(normalizedType, 0);
        // Both lookups create missing entries, so the first read fixes the baseline at the current
        // total, and events from before that moment do not count.
        int cycleStart = goalRequirementStarts
            .computeIfAbsent(goalId, ignored -> new HashMap<>())
            .computeIfAbsent(normalizedType, ignored -> Math.max(0, configuredStartAmount));
        int baseline = goalRequirementBaselines
            .computeIfAbsent(goalId, ignored -> new HashMap<>())
            .computeIfAbsent(normalizedType, ignored -> total);
        // Negative gaps are clamped to 0, so a total that is below its stored baseline adds
        // nothing instead of lowering progress.
        int delta = Math.max(0, total - baseline);
        long current = (long) cycleStart + delta;
        return current > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) current;
    }

    /**
     * Replaces the UserData fields with fresh copies, so the saved object does not share mutable
     * maps with the engine.
     */
    private void syncGoalStateToUserData()
    {
        if (userData == null)
        {
            return;
        }

        userData.goalProgress = new LinkedHashMap<>(goalProgress);
        userData.goalRequirementBaselines = deepCopyNestedState(goalRequirementBaselines);
        userData.goalRequirementStarts = deepCopyNestedState(goalRequirementStarts);
        userData.completedGoals = new LinkedHashSet<>(completedGoals);
    }

    /**
     * Only asks the manager to schedule a save for this user's uuid, with persistGoalStateNow as
     * the callback; scheduling failures are logged and not thrown.
     */
    private void persistGoalState()
    {
        try
        {
            UserDataManager udm = TwitchtalePlugin.getUserDataManager();
            if (udm != null && userData != null && userData.uuid != null)
            {
                udm.scheduleSave(userData.uuid, this::persistGoalStateNow);
            }
        }
        catch (Exception e)
        {
            LOGGER.atWarning().withCause(e).log("Failed to schedule goal progress persistence for " + displayName);
        }
    }

    /**
     * Synchronized so the snapshot taken for saving is consistent with the engine's maps even when
     * the manager runs it on another thread.
     */
    private synchronized void persistGoalStateNow()
    {
        syncGoalStateToUserData();
        try
        {
            UserDataManager udm = TwitchtalePlugin.getUserDataManager();
            if (udm != null)
            {
                udm.saveNow(userData);
            }
        }
        catch (IOException e)
        {
            LOGGER.atWarning().withCause(e).log("Failed to persist goal progress for " + displayName);
        }
        catch (Exception e)
        {
            LOGGER.atWarning().withCause(e).log("Failed to sync goal progress for " + displayName);
        }
    }

    /**
     * Asks the user data manager to handle any save still pending for this user's uuid; does
     * nothing without a uuid or a manager.
     */
    public void flushPendingPersistence()
    {
        if (userData == null || userData.uuid == null)
        {
            return;
        }

        UserDataManager udm = TwitchtalePlugin.getUserDataManager();
        if (udm != null)
        {
            udm.flushPending(userData.uuid);
        }
    }

    /**
     * Goals that are disabled still count as configured here, so their frozen baselines survive a
     * reload; only entries with a null action are skipped. With no goals configured at all,
     * per-goal state is cleared but the shared totals are kept.
     */
    private void pruneGoalStateAgainstCurrentGoals()
    {
        LinkedHashMap<String, EventAction> goals = userData != null && userData.eventActions != null
                ? userData.eventActions.get("goal")
                : null;

        if (goals == null || goals.isEmpty())
        {
            goalRequirementBaselines.clear();
            goalRequirementStarts.clear();
            completedGoals.clear();
            return;
        }

        Set<String> activeGoalIds = new HashSet<>();
        Map<String, Set<String>> activeTypesByGoal = new HashMap<>();

        for (Map.Entry<String, EventAction> entry : goals.entrySet())
        {
            EventAction action = entry.getValue();
            if (action == null)
            {
                continue;
            }

            String goalId = normalizeRuleId("goal", entry.getKey(), action);
            activeGoalIds.add(goalId);

            Set<String> types = new HashSet<>();
            if (action.requirements != null)
            {
                for (JsonElement el : action.requirements)
                {
                    if (el == null || !el.isJsonObject())
                    {
                        continue;
                    }

                    String type = getString(el.getAsJsonObject(), "type").trim();
                    if (!type.isEmpty())
                    {
                        types.add(type);
                    }
                }
            }

            activeTypesByGoal.put(goalId, types);
        }

        // Goal ids are pruned first; pruneRequirementTypes then trims requirement types inside the
        // goals that remain.
        goalRequirementBaselines.keySet().removeIf(goalId -> !activeGoalIds.contains(goalId));
        goalRequirementStarts.keySet().removeIf(goalId -> !activeGoalIds.contains(goalId));
        completedGoals.retainAll(activeGoalIds);
        pruneRequirementTypes(goalRequirementBaselines, activeTypesByGoal);
        pruneRequirementTypes(goalRequirementStarts, activeTypesByGoal);
    }

    /**
     * Removes requirement types no longer listed for a goal, empties goals that list no usable
     * types, and finally drops any goal whose map ended up empty.
     */
    private static void pruneRequirementTypes(Map<String, Map<String, Integer>> state, Map<String, Set<String>> activeTypesByGoal)
    {
        if (state == null || state.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, Map<String, Integer>> entry : state.entrySet())
        {
            String goalId = entry.getKey();
            Map<String, Integer> byType = entry.getValue();
            if (goalId == null || byType == null || byType.isEmpty())
            {
                continue;
            }

            Set<String> activeTypes = activeTypesByGoal.get(goalId);
            if (activeTypes == null || activeTypes.isEmpty())
            {
                byType.clear();
                continue;
            }

            byType.keySet().removeIf(type -> !activeTypes.contains(type));
        }

        state.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isEmpty());
    }

    /**
     * Copies only non-blank keys and non-negative values into new inner maps, and skips outer
     * entries that would end up empty.
     */
    private static void copyNestedState(Map<String, ? extends Map<String, Integer>> src, Map<String, Map<String, Integer>> dst)
    {
        if (src == null || dst == null)
        {
            return;
        }

        for (Map.Entry<String, ? extends Map<String, Integer>> entry : src.entrySet())
        {
            String outerKey = entry.getKey();
            Map<String, Integer> inner = entry.getValue();
            if (outerKey == null || outerKey.isBlank() || inner == null || inner.isEmpty())
            {
                continue;
            }

            Map<String, Integer> innerCopy = new HashMap<>();
            for (Map.Entry<String, Integer> innerEntry : inner.entrySet())
            {
                String innerKey = innerEntry.getKey();
                Integer value = innerEntry.getValue();
                if (innerKey == null || innerKey.isBlank() || value == null || value < 0)
                {
                    continue;
                }

                innerCopy.put(innerKey, value);
            }

            if (!innerCopy.isEmpty())
            {
                dst.put(outerKey, innerCopy);
            }
        }
    }

    /**
     * Applies the same filtering as copyNestedState but returns insertion-ordered maps, the type
     * the UserData fields hold.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, Integer>> deepCopyNestedState(Map<String, ? extends Map<String, Integer>> src)
    {
        LinkedHashMap<String, LinkedHashMap<String, Integer>> out = new LinkedHashMap<>();
        if (src == null)
        {
            return out;
        }

        for (Map.Entry<String, ? extends Map<String, Integer>> entry : src.entrySet())
        {
            String outerKey = entry.getKey();
            Map<String, Integer> inner = entry.getValue();
            if (outerKey == null || outerKey.isBlank() || inner == null || inner.isEmpty())
            {
                continue;
            }

            LinkedHashMap<String, Integer> innerCopy = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> innerEntry : inner.entrySet())
            {
                String innerKey = innerEntry.getKey();
                Integer value = innerEntry.getValue();
                if (innerKey == null || innerKey.isBlank() || value == null || value < 0)
                {
                    continue;
                }

                innerCopy.put(innerKey, value);
            }

            if (!innerCopy.isEmpty())
            {
                out.put(outerKey, innerCopy);
            }
        }

        return out;
    }

    /**
     * Starts a new cycle for each requirement type: start 0 and baseline equal to the current
     * total. Example: follows total 40 when the goal fires, so the baseline becomes 40, and the
     * goal needs fresh follows beyond 40 to reach its amount again, without its startAmount.
     */
    private void resetRepeatableGoal(String goalId, EventAction action)
    {
        if (goalId == null || goalId.isBlank() || action == null || action.requirements == null)
        {
            return;
        }

        Map<String, Integer> starts = goalRequirementStarts.computeIfAbsent(goalId, ignored -> new HashMap<>());
        Map<String, Integer> baselines = goalRequirementBaselines.computeIfAbsent(goalId, ignored -> new HashMap<>());

        for (JsonElement el : action.requirements)
        {
            if (el == null || !el.isJsonObject())
            {
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            String type = getString(obj, "type").trim();
            if (type.isEmpty())
            {
                continue;
            }

            starts.put(type, 0);
            baselines.put(type, goalProgress.getOrDefault(type, 0));
        }

        persistGoalState();
    }

    /**
     * Returns false only when the rule is on cooldown; otherwise it records the time and runs
     * every expanded command, even when that list is empty.
     */
    private boolean executeMatched(String eventType, String ruleIdFromMap, EventAction action, Map<String, String> ctx, long nowMs)
    {
        // stable rule id
        String ruleId = normalizeRuleId(eventType, ruleIdFromMap, action);
        String cooldownKey = eventType + "_" + ruleId;

        // Negative cooldowns are treated as 0, meaning no cooldown.
        long cooldown = Math.max(0L, action.cooldownMs);
        if (cooldown > 0)
        {
            Long last = lastFireAtMsByRule.get(cooldownKey);
            if (last != null && (nowMs - last) < cooldown)
            {
                LOGGER.atInfo().log("Cooldown active for " + cooldownKey + ": " + (nowMs - last) + "ms < " + cooldown + "ms");
                return false;
            }
        }

        // Update cooldown at processing time
        lastFireAtMsByRule.put(cooldownKey, nowMs);

        List<String> commands = expandAction(action);
        for (String cmd : commands)
        {
            String rendered = applyPlaceholders(cmd, ctx);
            // Commands run one at a time in expansion order on the calling thread, while this
            // engine's lock is held.
            CommandExecutor.execute(userData, displayName, rendered, onNpcSpawn);
        }

        return true;
    }

    /**
     * Uses the trimmed map key when present, then the action's own id, and otherwise builds one
     * from the event type and amount range: no key or id, eventType "bits", min 100, max 499 gives
     * "bits_100-499".
     */
    private static String normalizeRuleId(String eventType, String ruleIdFromMap, EventAction action)
    {
        String id = ruleIdFromMap == null ? "" : ruleIdFromMap.trim();
        if (!id.isBlank())
        {
            return id;
        }

        if (action != null && action.id != null && !action.id.isBlank())
        {
            return action.id.trim();
        }

        int min = action == null ? 0 : action.minAmount;
        int max = action == null ? 0 : action.maxAmount;
        return (eventType == null ? "rule" : eventType) + "_" + min + "-" + max;
    }

    /**
     * Steps take precedence over the command string; if the steps expand to nothing, the legacy
     * command is used instead.
     */
    private List<String> expandAction(EventAction action)
    {
        if (action == null)
        {
            return List.of();
        }

        // New schema: steps
        if (action.steps != null && !action.steps.isEmpty())
        {
            List<String> fromSteps = expandSteps(action.steps);
            if (!fromSteps.isEmpty())
            {
                return fromSteps;
            }
        }

        // Old schema: command string
        if (action.command != null && !action.command.isBlank())
        {
            return expandLegacyCommand(action.command);
        }

        return List.of();
    }

    private List<String> expandSteps(JsonArray steps)
    {
        if (steps == null || steps.isEmpty())
        {
            return List.of();
        }

        List<String> out = new ArrayList<>();
        for (JsonElement stepEl : steps)
        {
            expandStepInto(out, stepEl);
        }
        return out;
    }

    /**
     * Accepts a bare string, an object with type "command" or a missing type and a "value", or an
     * object with type "or" that picks one entry of "options". The chosen option is expanded
     * again, so options can be any of these forms.
     */
    private void expandStepInto(List<String> out, JsonElement stepEl)
    {
        if (stepEl == null || stepEl.isJsonNull())
        {
            return;
        }

        // Allow a "primitive" step (String command) as convenience. Always treated as a plain command.
        if (stepEl.isJsonPrimitive())
        {
            JsonPrimitive p = stepEl.getAsJsonPrimitive();
            if (p.isString())
            {
                String s = p.getAsString().trim();
                if (!s.isEmpty())
                {
                    out.add(s);
                }
                return;
            }

            LOGGER.atWarning().log("Step primitive must be a string command.");
            return;
        }

        if (!stepEl.isJsonObject())
        {
            LOGGER.atWarning().log("Unsupported step element type in steps array.");
            return;
        }

        JsonObject obj = stepEl.getAsJsonObject();
        String type = getString(obj, "type").trim();
        if (type.isEmpty())
        {
            // Missing type => treat as command only if "value" exists
            String v = getString(obj, "value").trim();
            if (!v.isEmpty())
            {
                out.add(v);
            }
            return;
        }

        switch (type)
        {
            case "command" -> {
                String v = getString(obj, "value").trim();
                if (!v.isEmpty())
                {
                    out.add(v);
                }
            }
            case "or" -> {
                JsonArray options = getOptions(obj);
                if (options == null || options.isEmpty())
                {
                    return;
                }

                // Each option has the same chance; a new choice is made every time the action
                // runs.
                int idx = ThreadLocalRandom.current().nextInt(options.size());
                JsonElement chosen = options.get(idx);

                // Recursively expand so options can themselves be steps.
                expandStepInto(out, chosen);
            }
            default -> LOGGER.atWarning().log("Unknown step type: " + type);
        }
    }

    /**
     * Expands a legacy command string, e.g.:
     *   {channel} &{user} - message
     *   roll 1d12 ||  !summon slime
     *
     * Supports:
     * - multiple commands separated by '&' (AND)
     * - random selection among alternatives separated by '||' (OR)
     */
    private List<String> expandLegacyCommand(String command)
    {
        if (command == null)
        {
            return List.of();
        }

        String trimmed = command.trim();
        if (trimmed.isEmpty())
        {
            return List.of();
        }

        // Example: "say hi & roll 1d12 || !summon slime" splits into "say hi" and "roll 1d12 ||
        // !summon slime", and the second part becomes one of its two options picked at random.
        String[] andParts = trimmed.split("\\s*&\\s*");
        List<String> result = new ArrayList<>();

        for (String part : andParts)
        {
            if (part == null || part.isBlank())
            {
                continue;
            }

            if (part.contains("||"))
            {
                String[] orParts = part.split("\\|\\|");
                List<String> options = new ArrayList<>();
                for (String o : orParts)
                {
                    if (o == null)
                    {
                        continue;
                    }
                    String s = o.trim();
                    if (!s.isEmpty())
                    {
                        options.add(s);
                    }
                }

                if (options.isEmpty())
                {
                    // A part made only of "||" separators adds nothing rather than an empty
                    // command.
                    continue;
                }

                int idx = ThreadLocalRandom.current().nextInt(options.size());
                result.add(options.get(idx));
            }
            else
            {
                result.add(part.trim());
            }
        }

        return result;
    }

    /**
     * Replaces each "{key}" with its context value, with null values becoming empty text.
     * Placeholders with no matching key stay as written, and entries are applied in the map's
     * iteration order.
     */
    private String applyPlaceholders(String command, Map<String, String> context)
    {
        if (command == null)
        {
            return null;
        }
        if (context == null || context.isEmpty())
        {
            return command;
        }

        String out = command;
        for (Map.Entry<String, String> e : context.entrySet())
        {
            String key = e.getKey();
            String val = e.getValue() == null ? "" : e.getValue();
            out = out.replace("{" + key + "}", val);
        }

        return out;
    }

    /**
     * Returns "" for a missing key, a JSON null, a number or boolean, or an object or array, so
     * callers can trim without null checks.
     */
    private static String getString(JsonObject obj, String key)
    {
        if (obj == null)
        {
            return "";
        }
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull())
        {
            return "";
        }
        if (el.isJsonPrimitive())
        {
            JsonPrimitive p = el.getAsJsonPrimitive();
            return p.isString() ? p.getAsString() : "";
        }
        return "";
    }

    private static JsonArray getOptions(JsonObject obj)
    {
        if (obj == null)
        {
            return null;
        }
        JsonElement el = obj.get("options");
        if (el == null || el.isJsonNull() || !el.isJsonArray())
        {
            return null;
        }
        return el.getAsJsonArray();
    }

    /**
     * Returns -1 when the amount is missing, not a primitive, zero or negative, or cannot be read
     * as an int, which callers treat as a malformed requirement.
     */
    private static int getRequiredAmount(JsonObject obj)
    {
        if (obj == null)
        {
            return -1;
        }

        JsonElement el = obj.get("amount");
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive())
        {
            return -1;
        }

        try
        {
            int v = el.getAsInt();
            return v > 0 ? v : -1;
        }
        catch (Exception ignored)
        {
            return -1;
        }
    }

    /**
     * Missing, unreadable or negative start amounts all become 0.
     */
    private static int getStartAmount(JsonObject obj)
    {
        if (obj == null)
        {
            return 0;
        }

        JsonElement el = obj.get("startAmount");
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive())
        {
            return 0;
        }

        try
        {
            int v = el.getAsInt();
            return Math.max(v, 0);
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

    /**
     * Only swaps underscores for spaces, so "first_100_follows" is shown as "first 100 follows".
     */
    private static String prettyGoalName(String goalId)
    {
        if (goalId == null || goalId.isBlank())
        {
            return "Goal";
        }

        return goalId.replace('_', ' ');
    }

    private record GoalProgressDelta(String type, int amount)
    {
    }

    /**
     * current is not capped, so it can exceed required; only the view's fraction is capped at 1.
     */
    public record GoalRequirementProgress(String type, int current, int required)
    {
    }

    /**
     * completed reflects only non-repeatable goals, because repeatable goals reset instead of
     * being added to the completed set.
     */
    public record GoalProgressView(
        String id,
        String displayName,
        List<GoalRequirementProgress> requirements,
        boolean completed,
        double fraction
    )
    {
    }
}
