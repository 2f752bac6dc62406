/*
 * Checks a deserialized UserData and repairs it in place, then returns a Result holding the same
 * object with its warnings, its errors and a changed flag. validateAndNormalize fills missing core
 * fields and collections with defaults and cleans the goal maps and the completed-goal set. It
 * then walks every event type, rebuilding each rule map so rule ids are trimmed and unique and
 * match action.id. The private helpers edit JsonArrays and maps directly, append to the shared
 * warnings list and return whether they altered anything; that result is ORed into changed. A null
 * input and a missing uuid are the only errors, and only a null input stops the work early.
 */
package io.github.eldarex.twitchtale.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder: the private constructor prevents instances, and all state lives in the
 * UserData passed in and the lists built per call.
 */
public final class UserDataValidator {

    private UserDataValidator() {}

    /**
     * data is the input object itself after mutation, or null when the input was null; changed and
     * warnings are independent, since some repairs are silent (new empty maps, action.id rewrites)
     * and some warnings alter nothing (unknown event type, goal without requirements).
     */
    public record Result(UserData data, List<String> warnings, List<String> errors, boolean changed) {
        /**
         * True for any warning, including purely informational ones, so a fully repaired or merely
         * unusual file still reports problems.
         */
        public boolean hasProblems() {
            return !errors.isEmpty() || !warnings.isEmpty();
        }
    }

    // Known event types.
    // Unknown ones will warn (not crash).
    private static final Set<String> KNOWN_EVENT_TYPES = new HashSet<>(Arrays.asList(
            "follow",
            "bits",
            "raid",
            "donation",
            "subscription",
            "subscription_tier1",
            "subscription_tier2",
            "subscription_tier3",
            "subscription_prime",
            "resub",
            "resub_tier1",
            "resub_tier2",
            "resub_tier3",
            "resub_prime",
            "subMysteryGift",
            "goal"
    ));

    public static Result validateAndNormalize(UserData in) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean changed = false;

        // A null input returns at once with data null and changed false; none of the defaults
        // below are applied.
        if (in == null) {
            errors.add("UserData is null (JSON parse failed).");
            return new Result(null, warnings, errors, false);
        }

        // Core fields
        if (in.uuid == null) {
            // Recorded as an error but processing continues, so the Result carries both the error
            // and the normalized data.
            errors.add("Missing uuid.");
        }

        if (in.displayName == null) {
            in.displayName = "";
            warnings.add("displayName missing; defaulted to empty string.");
            changed = true;
        }

        if (in.socket == null) {
            in.socket = "";
            warnings.add("socket missing; defaulted to empty string.");
            changed = true;
        }

        if (in.source == null) {
            in.source = "streamlabs";
            warnings.add("source missing; defaulted to 'streamlabs'.");
            changed = true;
        } else {
            // The comparison uses the trimmed, lowercased form; for example " StreamElements "
            // matches "streamelements" and reaches the final branch, which stores the cleaned form
            // without a warning.
            String s = in.source.trim().toLowerCase();
            if (s.isEmpty()) {
                in.source = "streamlabs";
                warnings.add("source blank; defaulted to 'streamlabs'.");
                changed = true;
            } else if (!s.equals("streamlabs") && !s.equals("streamelements")) {
                // The warning is built before the reassignment so it quotes the original value,
                // e.g. "twitch", which is then replaced by "streamlabs".
                warnings.add("source '" + in.source + "' unknown; defaulted to 'streamlabs'.");
                in.source = "streamlabs";
                changed = true;
            } else if (!s.equals(in.source)) {
                // normalize casing / whitespace
                in.source = s;
                changed = true;
            }
        }

        // Ensure maps exist (Gson can leave them null)
        if (in.eventActions == null) {
            // The rule loop below iterates this map unconditionally, so it must be non-null past
            // this point.
            in.eventActions = new LinkedHashMap<>();
            warnings.add("eventActions missing; defaulted to empty object.");
            changed = true;
        }

        // A missing goalProgress is created silently (no warning) but still counts as a change.
        if (in.goalProgress == null) {
            in.goalProgress = new LinkedHashMap<>();
            changed = true;
        } else if (sanitizeNonNegativeIntMapInPlace(in.goalProgress, warnings, "goalProgress")) {
            changed = true;
        }

        // Outer keys that are blank or map to null are dropped; inner maps are cleaned and removed
        // if they end up empty.
        if (in.goalRequirementBaselines == null) {
            in.goalRequirementBaselines = new LinkedHashMap<>();
            changed = true;
        } else if (sanitizeNestedNonNegativeIntMapInPlace(in.goalRequirementBaselines, warnings, "goalRequirementBaselines")) {
            changed = true;
        }

        if (in.goalRequirementStarts == null) {
            in.goalRequirementStarts = new LinkedHashMap<>();
            changed = true;
        } else if (sanitizeNestedNonNegativeIntMapInPlace(in.goalRequirementStarts, warnings, "goalRequirementStarts")) {
            changed = true;
        }

        // Null or blank goal names are removed; the set keeps its remaining order.
        if (in.completedGoals == null) {
            in.completedGoals = new LinkedHashSet<>();
            changed = true;
        } else if (sanitizeStringSetInPlace(in.completedGoals, warnings)) {
            changed = true;
        }

        // Validate event rules
        Iterator<Map.Entry<String, LinkedHashMap<String, EventAction>>> it = in.eventActions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedHashMap<String, EventAction>> entry = it.next();
            String eventType = entry.getKey();
            LinkedHashMap<String, EventAction> rules = entry.getValue();

            if (eventType == null || eventType.isBlank()) {
                it.remove();
                warnings.add("Found blank event type key; removed.");
                changed = true;
                continue;
            }

            // Unknown keys are kept and only warned about; this does not set changed.
            if (!KNOWN_EVENT_TYPES.contains(eventType)) {
                warnings.add("Unknown event type '" + eventType + "'. This key will never fire unless you emit it in code.");
            }

            // The empty map is put back and the loop skips rule checks, since there is nothing to
            // check.
            if (rules == null) {
                entry.setValue(new LinkedHashMap<>());
                warnings.add("eventActions." + eventType + " was null; replaced with empty object.");
                changed = true;
                continue;
            }

            // Rebuild to allow key normalization (and auto-generate ids)
            boolean rulesChanged = false;
            // Rules are copied into a fresh LinkedHashMap in their original order; the copy
            // replaces the original only if some key was renamed or some rule was dropped.
            LinkedHashMap<String, EventAction> rebuilt = new LinkedHashMap<>();
            int autoCounter = 0;

            for (Map.Entry<String, EventAction> ruleEntry : rules.entrySet()) {
                String idKey = ruleEntry.getKey();
                EventAction action = ruleEntry.getValue();

                // Null rules are left out of the rebuilt map, which is what removes them.
                if (action == null) {
                    warnings.add("eventActions." + eventType + "." + idKey + " was null; removed.");
                    changed = true;
                    rulesChanged = true;
                    continue;
                }

                // The trimmed key becomes the rule id; a null key is treated like a blank one.
                String id = (idKey == null) ? "" : idKey.trim();
                if (id.isBlank()) {
                    autoCounter++;
                    id = String.valueOf(autoCounter);
                    warnings.add("eventActions." + eventType + " had blank rule id; auto-generated '" + id + "'.");
                    changed = true;
                    rulesChanged = true;
                }

                // Ensure uniqueness
                String base = id;
                int bump = 2;
                // Trimming or auto-numbering can make keys collide; for keys "a", " a ", "a " this
                // yields "a", "a_2", "a_3", and an auto id "1" colliding with an existing "1"
                // becomes "1_2".
                while (rebuilt.containsKey(id)) {
                    id = base + "_" + bump;
                    bump++;
                    changed = true;
                    rulesChanged = true;
                }
                if (!id.equals(base)) {
                    warnings.add("eventActions." + eventType + "." + base + " duplicated; renamed to '" + id + "'.");
                }

                // Normalize action.id to match key
                if (action.id == null || action.id.isBlank() || !action.id.trim().equals(id)) {
                    action.id = id;
                    changed = true;
                }

                // Basic defaults / normalization
                if (action.command == null) {
                    action.command = "";
                    changed = true;
                }

                // repeatable only applies to goal rules
                if (!"goal".equals(eventType) && action.repeatable) {
                    warnings.add("eventActions." + eventType + "." + id + " repeatable applies only to goals; reset to false.");
                    action.repeatable = false;
                    changed = true;
                }

                // steps must exist
                if (action.steps == null) {
                    // Later code reads steps.isEmpty(), so a missing array is replaced rather than
                    // left null.
                    action.steps = new JsonArray();
                    warnings.add("eventActions." + eventType + "." + id + ".steps missing; defaulted to empty array.");
                    changed = true;
                } else {
                    // sanitize all steps (including nested 'or' options)
                    boolean stepsChanged = sanitizeStepsInPlace(action.steps, warnings, "eventActions." + eventType + "." + id + ".steps");
                    if (stepsChanged) changed = true;
                }

                // requirements must exist
                if (action.requirements == null) {
                    // Missing requirements are defaulted silently; only a goal rule then warns
                    // below.
                    action.requirements = new JsonArray();
                    changed = true;
                }  else {
                    boolean reqChanged = sanitizeRequirementsInPlace(
                            action.requirements,
                            warnings,
                            "eventActions." + eventType + "." + id + ".requirements"
                    );
                    if (reqChanged) changed = true;
                }

                // goal should have requirements otherwise it can never trigger
                if ("goal".equals(eventType) && (action.requirements == null || action.requirements.isEmpty())) {
                    warnings.add("eventActions.goal." + id + " has no requirements; it will never fire.");
                }

                // follow should always be 1 -> 1
                if ("follow".equals(eventType) && (action.minAmount != 1 || action.maxAmount != 1)) {
                    warnings.add("eventActions.follow." + id + " follow events are always amount=1; clamped min/max to 1.");
                    action.minAmount = 1;
                    action.maxAmount = 1;
                    changed = true;
                }

                // min/max sanity
                if (action.minAmount < 1) {
                    warnings.add("eventActions." + eventType + "." + id + " has invalid minAmount=" + action.minAmount + " (must be >= 1). Rule removed.");
                    changed = true;
                    rulesChanged = true;
                    continue;
                }
                // For example minAmount 5 with maxAmount 3 removes the rule; equal values such as
                // 1 and 1 are kept.
                if (action.maxAmount < action.minAmount) {
                    warnings.add("eventActions." + eventType + "." + id + " has maxAmount < minAmount (" + action.maxAmount + " < " + action.minAmount + "). Rule removed.");
                    changed = true;
                    rulesChanged = true;
                    continue;
                }

                // cooldown sanity
                if (action.cooldownMs < 0) {
                    warnings.add("eventActions." + eventType + "." + id + " cooldownMs was negative (" + action.cooldownMs + "); clamped to 0.");
                    action.cooldownMs = 0;
                    changed = true;
                }

                // Steps sanity (optional)
                boolean hasSteps = (action.steps != null && !action.steps.isEmpty());
                boolean hasCommand = (action.command != null && !action.command.isBlank());

                if (!hasSteps && !hasCommand) {
                    warnings.add("eventActions." + eventType + "." + id + " has empty steps and no command; it will do nothing.");
                }

                // Keep normalized rule (even if key needed rename)
                if (!id.equals(idKey)) { rulesChanged = true; }
                rebuilt.put(id, action);
            }

            // When nothing was renamed or dropped, the original map stays; its actions were still
            // edited in place because rebuilt holds the same objects.
            if (rulesChanged) {
                entry.setValue(rebuilt);
            }
        }

        // Returns the same instance that was passed in, not a copy.
        return new Result(in, warnings, errors, changed);
    }

    /**
     * Normalizes all steps (and nested 'or' options) in-place.
     *
     * Rules:
     * - steps entries can be:
     *   - string => command step
     *   - object:
     *       { "type":"command", "value":"..." }
     *       { "type":"or", "options":[ ...steps... ] }
     * - nested 'or' step object MUST have "options" array:
     *       { "type":"or", "options": ["cmd1","cmd2"] }
     */
    private static boolean sanitizeStepsInPlace(JsonArray steps, List<String> warnings, String path) {
        boolean changed = false;

        // Walking backwards means remove(i) only shifts elements already visited, so the index in
        // each warning is the element's position in the array as it was received.
        for (int i = steps.size() - 1; i >= 0; i--) {
            JsonElement el = steps.get(i);

            if (el == null || el.isJsonNull()) {
                steps.remove(i);
                warnings.add(path + "[" + i + "] was null; removed.");
                changed = true;
                continue;
            }

            // String shorthand: "command text"
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                // String steps are the canonical form; every object form that is accepted is
                // collapsed into one.
                String raw = el.getAsString();
                String s = raw.trim();

                if (s.isEmpty()) {
                    steps.remove(i);
                    warnings.add(path + "[" + i + "] was blank string; removed.");
                    changed = true;
                } else {
                    // The string is rewritten only when trimming altered it, e.g. "  say hi "
                    // becomes "say hi".
                    if (!s.equals(raw)) {
                        steps.set(i, new JsonPrimitive(s));
                        changed = true;
                    }
                }
                continue;
            }

            // Numbers, booleans and nested arrays are not valid steps and are removed.
            if (!el.isJsonObject()) {
                steps.remove(i);
                warnings.add(path + "[" + i + "] unsupported step element; removed.");
                changed = true;
                continue;
            }

            JsonObject obj = el.getAsJsonObject();
            // The type match is case-sensitive after trimming, so "Command" falls to the default
            // branch and is kept with a warning.
            String type = getTrimmedString(obj, "type");
            // A missing or non-string type is treated as the empty type and handled as a bare
            // value object.
            if (type == null) type = "";

            switch (type) {
                case "command": {
                    // A non-string value, such as a number, counts as missing and removes the
                    // step.
                    String v = getTrimmedString(obj, "value");
                    if (v == null) {
                        steps.remove(i);
                        warnings.add(path + "[" + i + "] command step missing string value; removed.");
                        changed = true;
                        break;
                    }
                    if (v.isEmpty()) {
                        steps.remove(i);
                        warnings.add(path + "[" + i + "] command.value blank; removed.");
                        changed = true;
                        break;
                    }
                    // Convert to string shorthand
                    steps.set(i, new JsonPrimitive(v));
                    warnings.add(path + "[" + i + "] normalized command step to string.");
                    changed = true;
                    break;
                }

                case "":
                    // no type: if user wrote {value: "..."} treat as command
                    String v = getTrimmedString(obj, "value");
                    // An object with neither a type nor a string value cannot be turned into a
                    // command and is dropped.
                    if (v == null) {
                        steps.remove(i);
                        warnings.add(path + "[" + i + "] missing type/value; removed.");
                        changed = true;
                    } else if (v.isEmpty()) {
                        steps.remove(i);
                        warnings.add(path + "[" + i + "] had empty value; removed.");
                        changed = true;
                    } else {
                        steps.set(i, new JsonPrimitive(v));
                        warnings.add(path + "[" + i + "] normalized object step to string command.");
                        changed = true;
                    }
                    break;

                case "or": {
                    // An "or" step without an options array is removed entirely.
                    JsonElement optionsElement = obj.get("options");
                    if (optionsElement == null || !optionsElement.isJsonArray()) {
                        // or step without options => remove it
                        steps.remove(i);
                        warnings.add(path + "[" + i + "] or step missing options array; removed.");
                        changed = true;
                        break;
                    }

                    JsonArray options = optionsElement.getAsJsonArray();

                    boolean optionsChanged = false;

                    // Remove null / blank string options
                    for (int j = options.size() - 1; j >= 0; j--) {
                        JsonElement opt = options.get(j);
                        if (opt == null || opt.isJsonNull()) {
                            options.remove(j);
                            optionsChanged = true;
                            continue;
                        }

                        // If option is a string, it must not be blank
                        if (opt.isJsonPrimitive() && opt.getAsJsonPrimitive().isString()) {
                            // Blank string options are removed; others are trimmed only when the
                            // trim alters them.
                            String sOpt = opt.getAsString().trim();
                            if (sOpt.isEmpty()) {
                                options.remove(j);
                                optionsChanged = true;
                            } else {
                                String raw = opt.getAsString();
                                if (!sOpt.equals(raw)) {
                                    options.set(j, new JsonPrimitive(sOpt));
                                    optionsChanged = true;
                                }
                            }
                            continue;
                        }

                        // Object options are kept as-is
                        if (opt.isJsonObject()) {
                            // nested step object is allowed (command/or/etc)
                            continue;
                        }

                        // Only strings and objects are kept as options; numbers, booleans and
                        // arrays fall through to here.
                        options.remove(j);
                        optionsChanged = true;
                    }

                    // For example options [null, "  "] clean down to nothing, and the whole "or"
                    // step is removed.
                    if (options.isEmpty()) {
                        steps.remove(i);
                        warnings.add(path + "[" + i + "] or step had no valid options; removed.");
                        changed = true;
                        break;
                    }

                    if (optionsChanged) {
                        // Replace with cleaned options array
                        JsonObject newOr = new JsonObject();
                        newOr.addProperty("type", "or");
                        newOr.add("options", options);
                        steps.set(i, newOr);
                        changed = true;
                    }

                    // Nested options can contain nested objects (like "or"),
                    // and the above loop intentionally allows objects without validating them.
                    break;
                }

                // Objects inside options are not validated, and unknown top-level types are kept
                // as written.
                default:
                    // Unknown type: warn and keep
                    warnings.add(path + "[" + i + "] has unknown step type '" + type + "'. It may be ignored by the engine.");
                    break;
            }
        }

        return changed;
    }

    /**
     * Each surviving requirement is rewritten to the canonical {type, startAmount, amount} shape,
     * so extra properties are dropped; iteration is backwards for the same reason as in the step
     * loop.
     */
    private static boolean sanitizeRequirementsInPlace(JsonArray requirements, List<String> warnings, String path) {
        boolean changed = false;

        for (int i = requirements.size() - 1; i >= 0; i--) {
            JsonElement element = requirements.get(i);
            // Only JSON objects can be requirements; strings, numbers and arrays are removed.
            if (element == null || element.isJsonNull() || !element.isJsonObject()) {
                requirements.remove(i);
                warnings.add(path + "[" + i + "] invalid; removed.");
                changed = true;
                continue;
            }

            JsonObject obj = element.getAsJsonObject();
            String rawType = getTrimmedString(obj, "type");
            Integer startAmount = getIntOrNull(obj, "startAmount");
            Integer amount = getIntOrNull(obj, "amount");

            // Aliases are matched lowercased, e.g. "Followers" gives "follow" and "giftsub" gives
            // "subMysteryGift"; "resub" maps to "subscription", and anything unlisted, including
            // "goal", becomes "".
            String type = switch ((rawType == null ? "" : rawType.toLowerCase())) {
                case "follow", "follows", "follower", "followers" -> "follow";
                case "bits" -> "bits";
                case "subscription", "subscriptions", "sub", "resub", "resubs" -> "subscription";
                case "submysterygift", "giftsub", "giftedsubs", "gifted_subs" -> "subMysteryGift";
                case "donation", "donations" -> "donation";
                default -> "";
            };

            // An unknown type, a missing or non-numeric amount, or an amount below 1 removes the
            // requirement.
            if (type.isBlank() || amount == null || amount < 1) {
                requirements.remove(i);
                warnings.add(path + "[" + i + "] invalid type/amount; removed.");
                changed = true;
                continue;
            }
            // startAmount is optional; a missing or negative value becomes 0.
            if (startAmount == null || startAmount < 0) {
                startAmount = 0;
            }

            JsonObject normalized = new JsonObject();
            normalized.addProperty("type", type);
            normalized.addProperty("startAmount", startAmount);
            normalized.addProperty("amount", amount);
            // For example {"type":"Bits","amount":100} becomes
            // {"type":"bits","startAmount":0,"amount":100} and counts as a change, while an
            // already canonical object is left untouched.
            if (!normalized.equals(obj)) {
                requirements.set(i, normalized);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Zero is allowed; only blank keys and null or negative values are removed. The warning prints
     * a null key as "null".
     */
    private static boolean sanitizeNonNegativeIntMapInPlace(Map<String, Integer> map, List<String> warnings, String path) {
        boolean changed = false;
        Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            String key = entry.getKey();
            Integer value = entry.getValue();
            if (key == null || key.isBlank() || value == null || value < 0) {
                it.remove();
                warnings.add(path + "." + key + " invalid; removed.");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The warning text names completedGoals directly, so this helper is specific to that set.
     */
    private static boolean sanitizeStringSetInPlace(Set<String> values, List<String> warnings) {
        if (values == null) return false;
        boolean changed = false;
        Iterator<String> it = values.iterator();
        while (it.hasNext()) {
            String value = it.next();
            if (value == null || value.isBlank()) {
                it.remove();
                warnings.add("completedGoals had a blank entry; removed.");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * path grows per outer key, e.g. "goalRequirementStarts.g1", so inner warnings show both
     * levels.
     */
    private static boolean sanitizeNestedNonNegativeIntMapInPlace(
            Map<String, ? extends Map<String, Integer>> map,
            List<String> warnings,
            String path
    ) {
        boolean changed = false;
        Iterator<? extends Map.Entry<String, ? extends Map<String, Integer>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ? extends Map<String, Integer>> entry = it.next();
            String key = entry.getKey();
            Map<String, Integer> inner = entry.getValue();
            if (key == null || key.isBlank() || inner == null) {
                it.remove();
                warnings.add(path + "." + key + " invalid; removed.");
                changed = true;
                continue;
            }
            // Inner entries are cleaned with the flat-map rules before the emptiness check.
            if (sanitizeNonNegativeIntMapInPlace(inner, warnings, path + "." + key)) {
                changed = true;
            }
            // Empty inner maps are removed silently, whether they became empty here or were empty
            // in the input.
            if (inner.isEmpty()) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Numeric strings such as "100" parse through getAsInt; any exception, such as from a
     * non-numeric string, yields null instead of propagating.
     */
    private static Integer getIntOrNull(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return null;
        try {
            return el.getAsInt();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only string primitives count; a numeric or boolean value returns null rather than its text.
     */
    private static String getTrimmedString(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return el.getAsString().trim();
        }
        return null;
    }
}
