/*
 * Converts a user's saved data between JSON and UserData objects through Gson, tolerating missing,
 * malformed or negative fields by falling back to defaults instead of failing. Reading takes the
 * scalar fields and progress maps first, then walks eventActions, accepting each event type's
 * rules either as an id-keyed object or as an array. For goal rules, inline "baseline" and
 * "current" numbers are turned back into per-goal, per-type baselines and cycle starts. Writing
 * reverses this: rules always come out as id-keyed objects, and each goal requirement is given
 * fresh "baseline" and "current" values derived from goalProgress and those stored maps.
 */
package io.github.eldarex.twitchtale.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Registered with Gson for UserData both ways, it keeps the written and read forms symmetric:
 * serialize embeds goal cycle state inside requirements, and deserialize recovers it from there.
 */
public final class UserDataAdapter implements JsonDeserializer<UserData>, JsonSerializer<UserData> {
    @Override
    public UserData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonObject())
            throw new JsonParseException("UserData must be a JSON object");

        JsonObject obj = json.getAsJsonObject();

        // eventActions is replaced with an empty insertion-ordered map so event types keep their
        // order from the file.
        UserData out = new UserData(null, "");
        out.eventActions = new LinkedHashMap<>();

        // uuid (nullable)
        out.uuid = parseUuid(getString(obj, "uuid", null));

        // Metadata
        out.displayName = getString(obj, "displayName", "");
        out.source = getString(obj, "source", "streamlabs");
        out.socket = getString(obj, "socket", "");
        out.enabled = readEnabled(obj);
        // goalProgress must be filled before eventActions is walked, because the inline goal state
        // derivation reads these totals.
        out.goalProgress = deserializeIntMap(obj.get("goalProgress"));
        // These top-level maps are read first, so inline requirement values found later in the
        // goal rules overwrite them for the same goal and type.
        out.goalRequirementBaselines = deserializeNestedIntMap(obj.get("goalRequirementBaselines"));
        out.goalRequirementStarts = deserializeNestedIntMap(obj.get("goalRequirementStarts"));
        out.completedGoals = deserializeStringSet(obj.get("completedGoals"));

        // eventActions: { "<eventType>": { "<eventId>": EventAction, ... }, ... }
        JsonElement eaEl = obj.get("eventActions");
        // A missing or non-object eventActions still returns the fields read so far, with an empty
        // rule map.
        if (eaEl == null || eaEl.isJsonNull() || !eaEl.isJsonObject())
            return out;

        JsonObject eaObj = eaEl.getAsJsonObject();

        for (Map.Entry<String, JsonElement> evEntry : eaObj.entrySet()) {
            String eventType = evEntry.getKey();
            JsonElement evVal = evEntry.getValue();
            LinkedHashMap<String, EventAction> rules = deserializeRules(eventType, evVal, out, ctx);
            out.eventActions.put(eventType, rules);
        }

        return out;
    }

    /**
     * Turns one event type's rules into an id-keyed ordered map and, for goals, records inline
     * requirement state into out as a side effect; null or non-container input yields an empty
     * map.
     */
    private static LinkedHashMap<String, EventAction> deserializeRules(
            String eventType,
            JsonElement evVal,
            UserData out,
            JsonDeserializationContext ctx
    ) {
        LinkedHashMap<String, EventAction> rules = new LinkedHashMap<>();
        if (evVal == null || evVal.isJsonNull()) return rules;

        if (evVal.isJsonObject()) {
            // Object-map format: { "<eventId>": {EventAction}, ... }
            JsonObject rulesObj = evVal.getAsJsonObject();
            for (Map.Entry<String, JsonElement> ruleEntry : rulesObj.entrySet()) {
                String id = ruleEntry.getKey();
                JsonElement ruleEl = ruleEntry.getValue();
                // Entries that are not objects, or that Gson maps to null, are dropped without
                // error.
                if (ruleEl == null || ruleEl.isJsonNull() || !ruleEl.isJsonObject())
                    continue;

                EventAction action = ctx.deserialize(ruleEl, EventAction.class);
                if (action == null) continue;

                // A blank id inside the rule falls back to the map key, which is used as-is
                // without trimming.
                if (action.id == null || action.id.isBlank())
                    action.id = id;

                // The map key, not the action's own id, decides where the rule is stored.
                rules.put(id, action);
                collectInlineGoalRequirementState(eventType, id, action, ruleEl.getAsJsonObject(), out);
            }
            return rules;
        }

        if (evVal.isJsonArray()) {
            // Array format: [ {EventAction}, {EventAction}, ... ]
            JsonArray arr = evVal.getAsJsonArray();
            // n counts only kept rules, so fallback ids are positions among them: [null, {},
            // {"id":"x"}, {}] gives ids "1", "x", "3".
            int n = 0;
            for (JsonElement ruleEl : arr) {
                if (ruleEl == null || ruleEl.isJsonNull() || !ruleEl.isJsonObject())
                    continue;

                EventAction action = ctx.deserialize(ruleEl, EventAction.class);
                if (action == null) continue;

                n++;
                String id = (action.id != null && !action.id.isBlank())
                        ? action.id.trim()
                        : String.valueOf(n);

                action.id = id;
                // A repeated id replaces the earlier rule but keeps that rule's original position
                // in the LinkedHashMap.
                rules.put(id, action);
                collectInlineGoalRequirementState(eventType, id, action, ruleEl.getAsJsonObject(), out);
            }
            return rules;
        }

        // Other weird input -> keep empty
        return rules;
    }

    /**
     * Rebuilds, for one goal rule, the cycle start and baseline of each recognised requirement
     * type from the raw JSON, so that progress written by serializeGoalRequirements survives a
     * round trip.
     */
    private static void collectInlineGoalRequirementState(
            String eventType,
            String ruleId,
            EventAction action,
            JsonObject rawRule,
            UserData out
    ) {
        if (!"goal".equals(eventType) || rawRule == null || out == null)
            return;

        String goalId = normalizedGoalId(ruleId, action);
        if (goalId.isBlank()) return;

        JsonElement reqEl = rawRule.get("requirements");
        if (reqEl == null || reqEl.isJsonNull() || !reqEl.isJsonArray())
            return;

        JsonArray requirements = reqEl.getAsJsonArray();
        for (JsonElement requirementEl : requirements) {
            if (requirementEl == null || requirementEl.isJsonNull() || !requirementEl.isJsonObject())
                continue;

            JsonObject requirement = requirementEl.getAsJsonObject();
            String type = normalizeRequirementType(getString(requirement, "type", ""));
            if (type.isBlank()) continue;

            // startAmount matters only when current is absent; then it becomes the cycle start
            // directly.
            Integer configuredStartAmount = readNonNegativeInt(requirement.get("startAmount"));
            int safeConfiguredStartAmount = configuredStartAmount == null ? 0 : configuredStartAmount;

            Integer current = readNonNegativeInt(requirement.get("current"));
            Integer baseline = readNonNegativeInt(requirement.get("baseline"));
            // A requirement carrying neither number leaves any state from the top-level maps
            // untouched.
            if (current == null && baseline == null)
                continue;

            int total = out.goalProgress == null ? 0 : Math.max(0, out.goalProgress.getOrDefault(type, 0));
            // A missing baseline defaults to the current total, which makes the delta zero and the
            // cycle start equal to current.
            int safeBaseline = baseline == null ? total : Math.max(0, baseline);
            int cycleStart = current == null
                    ? safeConfiguredStartAmount
                    : deriveCycleStart(total, safeBaseline, current);

            out.goalRequirementStarts
                    .computeIfAbsent(goalId, ignored -> new LinkedHashMap<>())
                    .put(type, cycleStart);
            out.goalRequirementBaselines
                    .computeIfAbsent(goalId, ignored -> new LinkedHashMap<>())
                    .put(type, safeBaseline);
        }
    }

    @Override
    public JsonElement serialize(UserData src, Type typeOfSrc, JsonSerializationContext ctx) {
        JsonObject obj = new JsonObject();
        // A null source writes an empty object, which deserialize reads back with default fields
        // and no rules.
        if (src == null) return obj;

        // uuid is left out when null, matching parseUuid's null result for a missing value.
        if (src.uuid != null)
            obj.addProperty("uuid", src.uuid.toString());

        obj.addProperty("displayName", (src.displayName == null) ? "" : src.displayName);
        obj.addProperty("source", (src.source == null) ? "streamlabs" : src.source);
        obj.addProperty("socket", (src.socket == null) ? "" : src.socket);
        obj.addProperty("enabled", src.enabled);
        // goalRequirementBaselines and goalRequirementStarts are not written as top-level fields;
        // their values appear only inside goal requirements via serializeRule.
        obj.add("goalProgress", serializeIntMap(src.goalProgress));
        obj.add("completedGoals", serializeStringSet(src.completedGoals));

        // Always write canonical object-map format: { "<eventType>": { "<eventId>": EventAction, ... }, ... }
        obj.add("eventActions", serializeEventActions(src));

        return obj;
    }

    private static JsonObject serializeEventActions(UserData src) {
        JsonObject eaObj = new JsonObject();
        if (src == null || src.eventActions == null) return eaObj;

        for (Map.Entry<String, LinkedHashMap<String, EventAction>> evEntry : src.eventActions.entrySet()) {
            String eventType = evEntry.getKey();
            LinkedHashMap<String, EventAction> rules = evEntry.getValue();
            JsonObject rulesObj = new JsonObject();
            if (rules != null) {
                for (Map.Entry<String, EventAction> ruleEntry : rules.entrySet()) {
                    String id = ruleEntry.getKey();
                    EventAction action = ruleEntry.getValue();
                    // Rules with a blank id or a null action are skipped, so they do not survive a
                    // save.
                    if (id == null || id.isBlank() || action == null)
                        continue;
                    rulesObj.add(id, serializeRule(eventType, id, action, src));
                }
            }
            eaObj.add(eventType, rulesObj);
        }
        return eaObj;
    }

    private static JsonObject serializeRule(
            String eventType,
            String ruleId,
            EventAction action,
            UserData src
    ) {
        JsonObject ruleJson = new JsonObject();
        boolean isGoal = "goal".equals(eventType);

        // Steps and requirements are deep-copied so the output tree shares no nodes with the live
        // action.
        ruleJson.add("steps", (action.steps == null) ? new JsonArray() : action.steps.deepCopy());
        ruleJson.addProperty("enabled", action.enabled);
        if (isGoal)
            ruleJson.addProperty("repeatable", action.repeatable);

        // An empty or null requirements array is omitted entirely.
        if (action.requirements != null && !action.requirements.isEmpty()) {
            if (isGoal)
                ruleJson.add("requirements", serializeGoalRequirements(ruleId, action, src));
            else
                ruleJson.add("requirements", action.requirements.deepCopy());
        }
        if (action.cooldownMs > 0)
            ruleJson.addProperty("cooldownMs", action.cooldownMs);

        // Amount bounds are written for every event type but goal, and only when they differ from
        // the defaults 1 and Integer.MAX_VALUE, so rules with default bounds stay short. Follow
        // writes its maxAmount 1, which a missing maxAmount would read back as no upper bound.
        if (!isGoal) {
            if (action.minAmount != 1)
                ruleJson.addProperty("minAmount", action.minAmount);

            if (action.maxAmount != Integer.MAX_VALUE)
                ruleJson.addProperty("maxAmount", action.maxAmount);
        }

        return ruleJson;
    }

    /**
     * Rewrites each goal requirement with "baseline" and "current" computed from the total for its
     * type in goalProgress; nulls are dropped, non-object elements are copied unchanged, and
     * objects with an unrecognised type are copied without added fields.
     */
    private static JsonArray serializeGoalRequirements(
            String ruleId,
            EventAction action,
            UserData src
    ) {
        JsonArray out = new JsonArray();
        if (action == null || action.requirements == null)
            return out;

        String goalId = normalizedGoalId(ruleId, action);
        Map<String, Integer> totals = src != null && src.goalProgress != null
                ? src.goalProgress
                : Map.of();
        Map<String, LinkedHashMap<String, Integer>> baselinesByGoal = src == null
                ? null
                : src.goalRequirementBaselines;
        Map<String, LinkedHashMap<String, Integer>> startsByGoal = src == null
                ? null
                : src.goalRequirementStarts;

        for (JsonElement el : action.requirements) {
            if (el == null || el.isJsonNull())
                continue;

            if (!el.isJsonObject()) {
                out.add(el.deepCopy());
                continue;
            }

            JsonObject requirement = el.getAsJsonObject().deepCopy();
            String type = normalizeRequirementType(getString(requirement, "type", ""));
            if (!type.isBlank()) {
                // Without a usable startAmount the cycle starts at zero.
                int configuredStartAmount = readNonNegativeInt(requirement.get("startAmount")) == null
                        ? 0
                        : readNonNegativeInt(requirement.get("startAmount"));
                int total = Math.max(0, totals.getOrDefault(type, 0));
                // Absent stored state, the baseline is the current total and the cycle start is
                // the configured startAmount, so current equals startAmount.
                int baseline = total;
                int cycleStart = configuredStartAmount;

                if (baselinesByGoal != null) {
                    Map<String, Integer> byType = baselinesByGoal.get(goalId);
                    if (byType != null)
                        baseline = Math.max(0, byType.getOrDefault(type, total));
                }
                if (startsByGoal != null) {
                    Map<String, Integer> byType = startsByGoal.get(goalId);
                    if (byType != null)
                        cycleStart = Math.max(0, byType.getOrDefault(type, configuredStartAmount));
                }

                // Example: total 30, baseline 20 and cycle start 5 give delta 10 and current 15; a
                // total below the baseline yields delta 0 instead of a negative value.
                int delta = Math.max(0, total - baseline);
                // The sum is done in long and clamped so a large start plus delta cannot wrap to a
                // negative int.
                long current = (long) cycleStart + delta;

                requirement.addProperty("baseline", baseline);
                requirement.addProperty("current", current > Integer.MAX_VALUE
                        ? Integer.MAX_VALUE
                        : (int) current);
            }
            out.add(requirement);
        }
        return out;
    }

    /**
     * Prefers the trimmed map key and falls back to the action's own trimmed id; both sides of the
     * round trip use this so stored state is found under the same goal id.
     */
    private static String normalizedGoalId(String ruleId, EventAction action) {
        String id = ruleId == null ? "" : ruleId.trim();
        if (!id.isBlank()) return id;
        if (action != null && action.id != null && !action.id.isBlank())
            return action.id.trim();
        return "";
    }

    /**
     * Inverse of the current calculation in serializeGoalRequirements: total 30, baseline 20,
     * current 15 give delta 10 and cycle start 5; current 4 with the same delta clamps to 0.
     */
    private static int deriveCycleStart(int total, int baseline, int current) {
        int safeTotal = Math.max(0, total);
        int safeBaseline = Math.max(0, baseline);
        int safeCurrent = Math.max(0, current);
        int delta = Math.max(0, safeTotal - safeBaseline);
        return Math.max(0, safeCurrent - delta);
    }

    /**
     * Matching ignores case and surrounding spaces; any unlisted name maps to the empty string,
     * which every caller treats as a requirement to skip.
     */
    private static String normalizeRequirementType(String raw) {
        String t = raw == null ? "" : raw.trim().toLowerCase();
        return switch (t) {
            case "follow", "follows", "follower", "followers" -> "follow";
            case "subscription", "subscriptions", "sub", "resub", "resubs" -> "subscription";
            case "submysterygift", "giftsub", "giftedsubs", "gifted_subs" -> "subMysteryGift";
            case "bits" -> "bits";
            case "donation", "donations" -> "donation";
            default -> "";
        };
    }

    /**
     * Entries with blank keys or values that readNonNegativeInt rejects are dropped rather than
     * failing the whole map.
     */
    private static LinkedHashMap<String, Integer> deserializeIntMap(JsonElement el) {
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        if (el == null || el.isJsonNull() || !el.isJsonObject())
            return out;

        JsonObject obj = el.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            Integer value = readNonNegativeInt(entry.getValue());
            if (value == null) continue;
            out.put(key, value);
        }
        return out;
    }

    /**
     * Inner maps that end up empty are not kept, so a goal with no valid numbers has no entry.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, Integer>> deserializeNestedIntMap(JsonElement el) {
        LinkedHashMap<String, LinkedHashMap<String, Integer>> out = new LinkedHashMap<>();
        if (el == null || el.isJsonNull() || !el.isJsonObject())
            return out;

        JsonObject outer = el.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : outer.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            LinkedHashMap<String, Integer> inner = deserializeIntMap(entry.getValue());
            if (!inner.isEmpty())
                out.put(key, inner);
        }
        return out;
    }

    /**
     * Only non-blank string items are kept, trimmed, so "a" and " a " collapse into one entry.
     */
    private static LinkedHashSet<String> deserializeStringSet(JsonElement el) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (el == null || el.isJsonNull() || !el.isJsonArray())
            return out;

        JsonArray arr = el.getAsJsonArray();
        for (JsonElement item : arr) {
            if (item == null || item.isJsonNull() || !item.isJsonPrimitive())
                continue;
            JsonPrimitive primitive = item.getAsJsonPrimitive();
            if (!primitive.isString())
                continue;
            String value = primitive.getAsString();
            if (value == null || value.isBlank())
                continue;
            out.add(value.trim());
        }
        return out;
    }

    /**
     * Blank keys, nulls and negative values are skipped, mirroring what deserializeIntMap would
     * reject on reading.
     */
    private static JsonObject serializeIntMap(Map<String, Integer> map) {
        JsonObject out = new JsonObject();
        if (map == null) return out;
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();
            if (key == null || key.isBlank() || value == null || value < 0) continue;
            out.addProperty(key, value);
        }
        return out;
    }

    private static JsonArray serializeStringSet(Set<String> set) {
        JsonArray out = new JsonArray();
        if (set == null) return out;
        for (String value : set) {
            if (value == null || value.isBlank()) continue;
            out.add(value.trim());
        }
        return out;
    }

    /**
     * Returns null instead of throwing for booleans, non-numeric strings and negative numbers, so
     * callers treat all of these as absent.
     */
    private static Integer readNonNegativeInt(JsonElement el) {
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive())
            return null;
        try {
            int value = el.getAsInt();
            return value >= 0 ? value : null;
        }
        catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A malformed UUID string becomes null instead of aborting the whole deserialization.
     */
    private static UUID parseUuid(String s) {
        if (s == null || s.isBlank())
            return null;
        try {
            return UUID.fromString(s.trim());
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only JSON strings count; a number or boolean under the key returns the default rather than
     * being converted.
     */
    private static String getString(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive())
            return def;
        JsonPrimitive p = el.getAsJsonPrimitive();
        return p.isString() ? p.getAsString() : def;
    }

    /**
     * Missing or non-primitive values mean disabled; Gson reads a string primitive with
     * Boolean.parseBoolean, so "true" in any case is true and other strings are false.
     */
    private static boolean readEnabled(JsonObject obj) {
        JsonElement el = obj.get("enabled");
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive())
            return false;
        try {
            return el.getAsBoolean();
        }
        catch (UnsupportedOperationException | ClassCastException | IllegalStateException ignored) {
            return false;
        }
    }
}
