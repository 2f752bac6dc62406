package io.github.eldarex.twitchtale.user;

import com.google.gson.JsonArray;

/**
 * Runtime model for a single event action.
 *
 * <p>
 * Actions are stored per {@link UserData}.
 * </p>
 */
public final class EventAction {
    /** Action id/key chosen by the user (eg. "1"). */
    public String id = "";

    public boolean enabled = true;

    /** Inclusive min amount. */
    public int minAmount = 1;
    /** Inclusive max amount. */
    public int maxAmount = 1;

    /** Cooldown in milliseconds. */
    public long cooldownMs = 0L;

    /**
     * Legacy single-command string (kept for backwards compatibility).
     * New logic should use {@link #steps}.
     */
    public String command = "";

    /**
     * New execution model: JSON array where each element is either a string (command) or an
     * object step (eg. {@code {type:"or", options:[...]}} ).
     */
    public JsonArray steps = new JsonArray();

    /** Whether the action may run more than once (false by default). */
    public boolean repeatable = false;

    /**
     * Optional requirement set.
     * Each element is {type, startAmount, amount}.
     */
    public JsonArray requirements = new JsonArray();

    /**
     * Both bounds are inclusive: min 1 and max 10 match 1 through 10. If minAmount exceeds
     * maxAmount, nothing matches.
     */
    public boolean matches(int amount) {
        return amount >= minAmount && amount <= maxAmount;
    }
}
