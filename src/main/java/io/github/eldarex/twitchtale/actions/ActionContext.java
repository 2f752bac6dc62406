/*
 * Collects string placeholder values under fixed keys through chained setters, starting from
 * forStreamer. asMap hands out a read-only view of the result.
 */
package io.github.eldarex.twitchtale.actions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Common placeholders/values available for action parameters and command placeholders.
 *
 * <p> Values are strings so they can be treated uniformly.
 */
public final class ActionContext {

    /**
     * Keys used here are streamer, amount, user, player, months, tier, tier_key and prime, plus
     * any key passed to put. Setting a key again overwrites the earlier value.
     */
    private final Map<String, String> map = new HashMap<>();

    private ActionContext() {
    }

    public static ActionContext forStreamer(String displayName) {
        ActionContext ctx = new ActionContext();
        // The streamer key is always present; a null name is stored as "".
        ctx.map.put("streamer", safe(displayName));
        return ctx;
    }

    public ActionContext amount(int amount) {
        map.put("amount", String.valueOf(amount));
        return this;
    }

    public ActionContext user(String user) {
        // A null or blank value is skipped, not stored, so the key stays absent or keeps its
        // earlier value. player, tier and tierKey follow the same rule.
        if (user != null && !user.isBlank()) map.put("user", user);
        return this;
    }

    public ActionContext player(String player) {
        if (player != null && !player.isBlank()) map.put("player", player);
        return this;
    }

    public ActionContext months(int months) {
        map.put("months", String.valueOf(months));
        return this;
    }

    public ActionContext tier(String planCode) {
        if (planCode != null && !planCode.isBlank()) map.put("tier", planCode);
        return this;
    }

    public ActionContext tierKey(String tierKey) {
        if (tierKey != null && !tierKey.isBlank()) map.put("tier_key", tierKey);
        return this;
    }

    public ActionContext prime(boolean prime) {
        map.put("prime", String.valueOf(prime));
        return this;
    }

    public ActionContext put(String key, String value) {
        // Unlike the named setters, a null value is stored as "", while a null or blank key is
        // ignored.
        if (key != null && !key.isBlank()) map.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> asMap() {
        // The view wraps the live map, so later setter calls show through it.
        return Collections.unmodifiableMap(map);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
