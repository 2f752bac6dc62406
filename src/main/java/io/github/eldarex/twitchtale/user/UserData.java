/*
 * Holds one player's persisted settings: identity, an on/off flag, source and socket strings, goal
 * progress state, and a two-level map of event actions keyed by event type and then by action id.
 * The constructor fills in defaults and calls seedDefaultEventActions. That method adds one
 * example action under id "1" for each EventTypes.ALL entry that has no map yet, building it with
 * defaultExampleActionFor and the buildOrStep and buildRequirement helpers. These helpers produce
 * the same or-step and requirement shapes that EventActionAdapter reads, and all maps are
 * insertion-ordered.
 */
package io.github.eldarex.twitchtale.user;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Per-player persisted configuration. */
public final class UserData {
    public UUID uuid;
    public String displayName;

    /** Whether the user has enabled the integration (false by default). */
    public boolean enabled;

    // Source key as a string, "streamlabs" by default.
    public String source;
    public String socket;

    /** Goal counter progress keyed by goal id. */
    public Map<String, Integer> goalProgress = new LinkedHashMap<>();

    /**
     * Persisted baseline amounts for each requirement type in a goal.
     * Stored per goal id -> (type -> baselineAmount).
     */
    public Map<String, LinkedHashMap<String, Integer>> goalRequirementBaselines = new LinkedHashMap<>();

    /**
     * Persisted start amounts for each requirement type in a goal.
     * Stored per goal id -> (type -> startAmount).
     */
    public Map<String, LinkedHashMap<String, Integer>> goalRequirementStarts = new LinkedHashMap<>();

    /** Goal ids that have completed. */
    public Set<String> completedGoals = new LinkedHashSet<>();

    /**
     * Event actions are stored as: eventKey -> (actionKey -> EventAction)
     * Example: eventActions.get("follow").get("1")
     */
    public Map<String, LinkedHashMap<String, EventAction>> eventActions = new LinkedHashMap<>();

    public UserData(UUID uuid, String displayName) {
        this.uuid = uuid;
        this.displayName = displayName;
        // New users start with source streamlabs, an empty socket and the integration switched
        // off.
        this.source = "streamlabs";
        this.socket = "";
        this.enabled = false;

        // Defaults: create event registry keys and ensure each has action "1"
        seedDefaultEventActions();
    }

    /**
     * Creates and stores an empty action map on first use for any key, including keys not in
     * EventTypes.ALL. The returned map is the stored one, so adding to it changes this user.
     */
    public LinkedHashMap<String, EventAction> getOrCreateActions(String eventType) {
        return eventActions.computeIfAbsent(eventType, k -> new LinkedHashMap<>());
    }

    /**
     * Ensure the user-facing event registry exists with one default action ("1") per event type.
     *
     * <p>Default commands are examples only. Users can overwrite/remove/add actions.</p>
     */
    public void seedDefaultEventActions() {
        // The method is public and can be rerun, so a null map is replaced instead of being
        // dereferenced.
        if (this.eventActions == null) {
            this.eventActions = new LinkedHashMap<>();
        }

        for (String type : EventTypes.ALL) {
            // Only missing keys are seeded. An existing event type is left untouched even if its
            // map is empty, so actions a user removed are not restored, while a type newly added
            // to EventTypes.ALL gets its example.
            if (this.eventActions.containsKey(type)) {
                continue;
            }
            LinkedHashMap<String, EventAction> rules = new LinkedHashMap<>();
            // The example is stored under key "1", matching the id that defaultExampleActionFor
            // sets.
            rules.put("1", defaultExampleActionFor(type));
            this.eventActions.put(type, rules);
        }
    }

    /**
     * Every EventTypes.ALL entry has its own case, so the default branch is reached only by a type
     * added to that list without one. Markers such as {user}, {amount}, {months}, {message} and
     * {player} are stored here as literal text.
     */
    private static EventAction defaultExampleActionFor(String type) {
        EventAction action = new EventAction();
        action.id = "1";
        action.cooldownMs = 0L;
        action.steps = new com.google.gson.JsonArray();
        action.requirements = new com.google.gson.JsonArray();

        // Defaults are examples only; user can edit/overwrite.
        switch (type) {
            case "follow" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [follow] Thanks for the follow, {user}!"));
                action.steps.add(buildOrStep(
                        "say [follow] Welcome in, {user}!",
                        "say [follow] Appreciate you, {user}!",
                        "say [follow] Enjoy the stream, {user}!"
                ));
            }
            case "bits" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [bits] Thanks {user} for {amount} bits!"));
            }
            case "raid" -> {
                action.minAmount = 1;
                // Raid amounts from 1 to 10 inclusive pass EventAction.matches; for example, 10
                // matches and 11 does not.
                action.maxAmount = 10;
                action.steps.add(new com.google.gson.JsonPrimitive("say [raid] {user} is raiding with {amount}! Welcome raiders!"));
            }
            case "donation" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [donation] Thanks {user} for {amount}! {message}"));
            }
            case "subscription_prime" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [sub prime] Thanks for the Prime sub, {user}!"));
            }
            case "subscription_tier1" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [sub tier1] Thanks for the Tier 1 sub, {user}!"));
            }
            case "subscription_tier2" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [sub tier2] Thanks for the Tier 2 sub, {user}!"));
            }
            case "subscription_tier3" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [sub tier3] Thanks for the Tier 3 sub, {user}!"));
            }
            case "resub_prime" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [resub prime] {user} resubbed for {months} months! Thanks!"));
            }
            case "resub_tier1" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [resub tier1] {user} resubbed for {months} months! Thanks!"));
            }
            case "resub_tier2" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [resub tier2] {user} resubbed for {months} months! Thanks!"));
            }
            case "resub_tier3" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [resub tier3] {user} resubbed for {months} months! Thanks!"));
            }
            case "subMysteryGift" -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [gift subs] {user} gifted {amount} subs! Massive thanks!"));
            }
            case "goal" -> {
                // Goal event runs its steps when the configured requirement set completes.
                // No min/max needed.
                action.steps.add(new com.google.gson.JsonPrimitive("say [goal] Goal completed!"));

                // Default example requirement gate (counter-based):
                //   5 Gifted Subs + 500 Bits + 500 Donations = Goal complete
                action.requirements.add(buildRequirement("subMysteryGift", 5));
                action.requirements.add(buildRequirement("bits", 500));
                action.requirements.add(buildRequirement("donation", 500));
            }
            default -> {
                action.minAmount = 1;
                action.maxAmount = 1;
                action.steps.add(new com.google.gson.JsonPrimitive("say [" + type + "] user={user} player={player}"));
            }
        }

        return action;
    }

    /**
     * Builds {type:"or", options:[...]} with the options in argument order, the same shape that
     * legacyCommandToSteps and normalizeStepsArray produce.
     */
    private static com.google.gson.JsonObject buildOrStep(String... options) {
        com.google.gson.JsonObject or = new com.google.gson.JsonObject();
        or.addProperty("type", "or");
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        for (String s : options) {
            arr.add(new com.google.gson.JsonPrimitive(s));
        }
        or.add("options", arr);
        return or;
    }

    /**
     * Example: buildRequirement("bits", 500) gives {type:"bits", amount:500}. The type is already
     * a canonical name for normalizeRequirementType, so the adapter keeps it unchanged.
     */
    private static com.google.gson.JsonObject buildRequirement(String type, int amount) {
        // startAmount is optional (defaults to 0).
        com.google.gson.JsonObject req = new com.google.gson.JsonObject();
        req.addProperty("type", type);
        req.addProperty("amount", amount);
        return req;
    }
}
