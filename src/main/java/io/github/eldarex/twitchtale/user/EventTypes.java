package io.github.eldarex.twitchtale.user;

import java.util.List;

/** Supported event keys used by the user-facing configuration. */
public final class EventTypes {
    private EventTypes() {
    }

    /**
     * The order here sets the order in which UserData seeds defaults. Keys are matched with case,
     * so "subMysteryGift" keeps its capitals.
     */
    public static final List<String> ALL = List.of(
            // Follows
            "follow",
            // Raids
            "raid",
            // Bits + donations
            "bits", "donation",
            // Subscriptions
            "subscription_prime",
            "subscription_tier1",
            "subscription_tier2",
            "subscription_tier3",
            // Resubs
            "resub_prime",
            "resub_tier1",
            "resub_tier2",
            "resub_tier3",
            // Gift subs
            "subMysteryGift",
            // Goal completions
            "goal"
    );
}
