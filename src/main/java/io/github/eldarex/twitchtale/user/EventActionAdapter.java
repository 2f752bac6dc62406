/*
 * Turns a JSON object into an EventAction, assigning every field from the object or from a fixed
 * default here, and throwing only for a non-object input or a requirements or steps value that is
 * not an array. deserialize reads the scalar fields through the lenient getString, getBoolean,
 * getInt and getCooldownMs helpers, then rebuilds requirements and steps into a normalized shape.
 * Steps come from the steps array when one is present. Otherwise the command text is split into
 * plain-string and or steps, so the resulting steps array has the same shape either way.
 */
package io.github.eldarex.twitchtale.user;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Custom Gson deserializer for {@link EventAction}.
 *
 * <p>Supports legacy {@code command} strings as well as the
 * {@code steps} model.</p>
 */
public final class EventActionAdapter implements JsonDeserializer<EventAction> {

    @Override
    public EventAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonObject()) {
            throw new JsonParseException("EventAction must be a JSON object");
        }

        JsonObject obj = json.getAsJsonObject();

        EventAction action = new EventAction();
        // A missing or non-string id leaves null here, not the empty string that a directly
        // constructed EventAction starts with.
        action.id = getString(obj, "id", null);
        action.enabled = getBoolean(obj, "enabled", true);
        action.repeatable = getBoolean(obj, "repeatable", false);

        action.minAmount = getInt(obj, "minAmount", 1);
        // A missing or unreadable maxAmount becomes Integer.MAX_VALUE, so matches then accepts
        // every amount from minAmount upward.
        action.maxAmount = getInt(obj, "maxAmount", Integer.MAX_VALUE);

        action.cooldownMs = getCooldownMs(obj);

        // New: requirements array (optional)
        JsonElement reqEl = obj.get("requirements");
        // Absent or JSON-null requirements give an empty array, while any other non-array value
        // aborts the whole parse.
        if (reqEl != null && !reqEl.isJsonNull()) {
            if (!reqEl.isJsonArray()) {
                throw new JsonParseException("'requirements' must be a JSON array");
            }
            action.requirements = normalizeRequirements(reqEl.getAsJsonArray());
        } else {
            action.requirements = new JsonArray();
        }

        // New: prefer steps array
        JsonElement stepsEl = obj.get("steps");
        // An existing steps array wins even when it is empty. For example, [] together with a
        // command string leaves steps empty, and the command is kept but not converted.
        if (stepsEl != null && !stepsEl.isJsonNull()) {
            if (!stepsEl.isJsonArray()) {
                throw new JsonParseException("'steps' must be a JSON array");
            }
            action.steps = normalizeStepsArray(stepsEl.getAsJsonArray());

            // If steps exist, also preserve legacy command string, if present.
            action.command = getString(obj, "command", null);
            return action;
        }

        // Legacy: convert command string into steps
        action.command = getString(obj, "command", null);
        // Example: "say a & say b || say c" becomes ["say a", {type:"or", options:["say b","say
        // c"]}]. A null or blank command gives an empty array.
        action.steps = legacyCommandToSteps(action.command);
        return action;
    }

    /**
     * Keeps only object entries with a known type and an amount of at least 1, and writes each
     * into a new object holding exactly type, startAmount and amount. Example: {type:" Followers
     * ", amount:10, startAmount:-3} becomes {type:"follow", startAmount:0, amount:10}.
     * {type:"bits"} with no amount reads -1 and is dropped.
     */
    private JsonArray normalizeRequirements(JsonArray input) {
        JsonArray out = new JsonArray();
        for (JsonElement el : input) {
            if (el == null || el.isJsonNull() || !el.isJsonObject()) {
                continue;
            }
            JsonObject in = el.getAsJsonObject();

            // Normalize type aliases (e.g. "followers" -> "follow", "giftsub" -> "subMysteryGift");
            // unknown types and amounts below 1 are dropped.
            String type = normalizeRequirementType(getString(in, "type", ""));
            int amount = getInt(in, "amount", -1);
            int startAmount = getInt(in, "startAmount", 0);
            if (type.isBlank() || amount < 1) {
                continue;
            }
            if (startAmount < 0) {
                startAmount = 0;
            }
            JsonObject req = new JsonObject();
            req.addProperty("type", type);
            req.addProperty("startAmount", startAmount);
            req.addProperty("amount", amount);
            out.add(req);
        }
        return out;
    }

    /**
     * Input is trimmed and compared case-insensitively, but the canonical names are returned as
     * written. The gift type comes back as subMysteryGift, which matches the EventTypes key, and
     * the resub spellings fold into subscription.
     */
    private static String normalizeRequirementType(String raw) {
        String t = raw == null ? "" : raw.trim().toLowerCase();
        return switch (t) {
            case "follow", "follows", "follower", "followers" -> "follow";
            case "bits" -> "bits";
            case "donation", "donations" -> "donation";
            case "subscription", "subscriptions", "sub", "resub", "resubs" -> "subscription";
            case "submysterygift", "giftsub", "giftedsubs", "gifted_subs" -> "subMysteryGift";
            default -> "";
        };
    }

    /**
     * Output elements are either trimmed non-empty strings or objects. Top-level numbers, booleans
     * and nested arrays are dropped without error.
     */
    private JsonArray normalizeStepsArray(JsonArray input) {
        JsonArray out = new JsonArray();
        for (JsonElement el : input) {
            if (el == null || el.isJsonNull()) {
                continue;
            }

            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                String s = el.getAsString().trim();
                if (!s.isEmpty()) {
                    out.add(s);
                }
                continue;
            }

            if (el.isJsonObject()) {
                JsonObject stepObj = el.getAsJsonObject();
                // Step types are trimmed but compared case-sensitively, so "OR" falls to the
                // default branch and the object is kept unchanged.
                String type = getString(stepObj, "type", "").trim();
                switch (type) {
                    // An object with no type or with type command collapses to its plain value
                    // string; for example, {value:" say hi "} becomes "say hi".
                    case "", "command" -> {
                        String v = getString(stepObj, "value", "").trim();
                        if (!v.isEmpty()) {
                            out.add(v);
                        }
                    }
                    case "or" -> {
                        JsonElement optEl = stepObj.get("options");
                        // An or step is dropped entirely if its options are missing, not an array,
                        // or empty after filtering. String options are trimmed, and object options
                        // are kept as they are.
                        if (optEl != null && optEl.isJsonArray()) {
                            JsonArray optionsIn = optEl.getAsJsonArray();
                            JsonArray optionsOut = new JsonArray();
                            for (JsonElement opt : optionsIn) {
                                if (opt == null || opt.isJsonNull()) {
                                    continue;
                                }
                                if (opt.isJsonPrimitive() && opt.getAsJsonPrimitive().isString()) {
                                    String s = opt.getAsString().trim();
                                    if (!s.isEmpty()) {
                                        optionsOut.add(s);
                                    }
                                } else if (opt.isJsonObject()) {
                                    optionsOut.add(opt);
                                }
                            }
                            if (!optionsOut.isEmpty()) {
                                JsonObject normalizedOr = new JsonObject();
                                normalizedOr.addProperty("type", "or");
                                normalizedOr.add("options", optionsOut);
                                out.add(normalizedOr);
                            }
                        }
                    }
                    default -> {
                        // Unknown/custom step object: preserve as-is.
                        out.add(stepObj);
                    }
                }
            }
        }
        return out;
    }

    private JsonArray legacyCommandToSteps(String command) {
        JsonArray steps = new JsonArray();
        if (command == null) {
            return steps;
        }
        String trimmed = command.trim();
        if (trimmed.isEmpty()) {
            return steps;
        }

        // Split on & first (AND), then within each, split on || (OR).
        String[] andParts = trimmed.split("\\s*&\\s*");
        for (String part : andParts) {
            if (part == null) {
                continue;
            }
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }

            // A part without || becomes a plain string step. A part with it becomes an or step,
            // and "a ||" still yields an or step with the single option "a", because split drops
            // trailing empty pieces.
            if (p.contains("||")) {
                String[] orParts = p.split("\\|\\|");
                JsonArray options = new JsonArray();
                for (String o : orParts) {
                    if (o == null) {
                        continue;
                    }
                    String s = o.trim();
                    if (!s.isEmpty()) {
                        options.add(s);
                    }
                }
                if (!options.isEmpty()) {
                    JsonObject orObj = new JsonObject();
                    orObj.addProperty("type", "or");
                    orObj.add("options", options);
                    steps.add(orObj);
                }
            } else {
                steps.add(p);
            }
        }

        return steps;
    }

    /**
     * Returns def for a missing, null, non-primitive or non-string value, so a number in a string
     * field is not turned into text.
     */
    private static String getString(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return def;
        }
        JsonPrimitive p = el.getAsJsonPrimitive();
        return p.isString() ? p.getAsString() : def;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean def) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return def;
        }
        // Only a JSON boolean or the text true/false (any case) is read; a number or any other
        // text falls back to the default.
        String s = el.getAsString();
        return s.equalsIgnoreCase("true") || (!s.equalsIgnoreCase("false") && def);
    }

    /**
     * Numbers are read directly, and numeric text such as "5" is parsed to 5. Text that does not
     * parse, or a boolean, lands in the catch and yields def.
     */
    private static int getInt(JsonObject obj, String key, int def) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return def;
        }
        try {
            return el.getAsInt();
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Reads the value the same lenient way as getInt but as a long, giving 0 when cooldownMs is
     * missing or unreadable.
     */
    private static long getCooldownMs(JsonObject obj) {
        JsonElement el = obj.get("cooldownMs");
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return 0L;
        }
        try {
            return el.getAsLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

}
