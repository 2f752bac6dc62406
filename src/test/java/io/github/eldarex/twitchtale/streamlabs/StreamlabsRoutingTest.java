/*
 * Feeds JSON payloads straight into StreamlabsEventRouter with a Sink that records "type n"
 * entries in call order. This checks which payload shapes reach which callback, how repeated ids
 * are dropped, and how the gift-bundle window works. The static StreamlabsParsers helpers for
 * anonymous gifts, prime subs and tiers are checked too.
 */
package io.github.eldarex.twitchtale.streamlabs;

import io.github.eldarex.twitchtale.shaded.json.JSONObject;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static io.github.eldarex.twitchtale.streamlabs.StreamlabsParsers.isAnonymousGift;
import static io.github.eldarex.twitchtale.streamlabs.StreamlabsParsers.isPrimeSub;
import static io.github.eldarex.twitchtale.streamlabs.StreamlabsParsers.tierKeyFromPlan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamlabsRoutingTest {

    /**
     * Filled in call order. optString("n") yields "" when n is missing, so entries without n still
     * show their type.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * JUnit builds a new test instance per method by default, so each test starts with a fresh
     * router and an empty list.
     */
    private final StreamlabsEventRouter router = new StreamlabsEventRouter(new StreamlabsEventRouter.Sink() {
        public void onFollow(JSONObject msg) { seen("follow", msg); }
        public void onBits(JSONObject msg) { seen("bits", msg); }
        public void onRaid(JSONObject msg) { seen("raid", msg); }
        public void onDonation(JSONObject msg) { seen("donation", msg); }
        public void onSubMysteryGift(JSONObject msg) { seen("gift", msg); }
        public void onSubscription(JSONObject msg) { seen("sub", msg); }
    });

    private void seen(String type, JSONObject msg) {
        seen.add(type + " " + msg.optString("n"));
    }

    private void route(String... payloads) {
        for (String payload : payloads) router.route(new JSONObject(payload));
    }

    private static JSONObject json(String text) {
        return new JSONObject(text);
    }

    @Test
    void socketApiArraysDeliverEachObjectForDonationSubscriptionAndGiftTypesOnly() {
        // Array payloads deliver each object entry and skip the non-object 'junk'. follow arrays
        // and an empty type deliver nothing.
        route("{type:'donation',message:[{n:1},'junk',{n:2}]}", "{type:'subscription',message:[{n:3}]}",
            "{type:'subMysteryGift',message:[{n:4}]}", "{type:'follow',message:[{n:5}]}", "{type:'',message:[{n:6}]}");
        // The same kind of payload passed as raw text through the String overload is expected to
        // deliver nothing, since donation 7 is absent below.
        router.route("{type:'donation',message:[{n:7}]}");
        assertEquals(List.of("donation 1", "donation 2", "sub 3", "gift 4"), seen);
    }

    @Test
    void widgetAlertsNeedAPlayingTypeAndSkipSubscriptionAlerts() {
        // Widget alerts count only under alertPlaying or bits-playing. The plain 'alert' type and
        // the unknown 'merch' type are dropped.
        route("{type:'alertPlaying',message:{type:'follow',n:1}}", "{type:'bits-playing',message:{type:'bits',n:2}}",
            "{type:'alertPlaying',message:{type:'raid',n:3}}", "{type:'alertPlaying',message:{type:'donation',n:4}}",
            "{type:'alert',message:{type:'follow',n:5}}", "{type:'alertPlaying',message:{type:'merch',n:6}}");
        for (String sub : new String[] {"subscription", "resub", "subMysteryGift"}) {
            route("{type:'alertPlaying',message:{type:'" + sub + "'}}");
        }
        assertEquals(List.of("follow 1", "bits 2", "raid 3", "donation 4"), seen);
    }

    @Test
    void repeatedEventIdsAreDroppedPerLevel() {
        // Ids are tracked separately for the outer payload, its array entries and widget alerts.
        // n:2 repeats its entry's id, and the second payload repeats the outer event_id x, so both
        // are dropped. The widget _id 'x' still passes once, hash counts as an id, and alerts with
        // no id are never deduplicated, so follow 9 arrives twice.
        route("{type:'donation',event_id:'x',message:[{n:1,event_id:'x'},{n:2,event_id:'x'},{n:3}]}",
            "{type:'donation',event_id:'x',message:[{n:4}]}",
            "{type:'alertPlaying',message:{type:'follow',_id:'x',n:5}}", "{type:'alertPlaying',message:{type:'follow',_id:'x',n:6}}",
            "{type:'alertPlaying',message:{type:'follow',hash:'h',n:7}}", "{type:'alertPlaying',message:{type:'follow',hash:'h',n:8}}",
            "{type:'alertPlaying',message:{type:'follow',n:9}}", "{type:'alertPlaying',message:{type:'follow',n:9}}");
        assertEquals(List.of("donation 1", "donation 3", "follow 5", "follow 7", "follow 9", "follow 9"), seen);
    }

    @Test
    void aGiftBundleSuppressesLaterGiftsOfTheSameGifterOnly() {
        // One window is keyed by the gifter and one by the anonymous key, which every anonymous
        // gift shares, so a gift from "other" is suppressed too. Other gifters pass.
        router.beginGiftBundleSuppressWindow("ivy");
        router.beginGiftBundleSuppressWindow(StreamlabsEventRouter.giftSuppressKey(true, "someone"));
        assertTrue(router.shouldSuppressChildGift("ivy"));
        assertTrue(router.shouldSuppressChildGift(StreamlabsEventRouter.giftSuppressKey(true, "other")));
        assertFalse(router.shouldSuppressChildGift("bob"));
        // A window begun from a non-anonymous null gifter does not suppress the empty key.
        router.beginGiftBundleSuppressWindow(StreamlabsEventRouter.giftSuppressKey(false, null));
        assertFalse(router.shouldSuppressChildGift(""));
    }

    @Test
    void anonymousGiftsAreMarkedByAnAnonConditionAtTheTopOrInThePayload() {
        // The condition matches case-insensitively when it starts with ANON, either at the top or
        // inside payload. GIFT_ANON does not match, and null gives false.
        assertTrue(isAnonymousGift(json("{condition:'anon_gift'}")));
        assertTrue(isAnonymousGift(json("{condition:'GIFT',payload:{condition:'ANON_X'}}")));
        assertFalse(isAnonymousGift(json("{condition:'GIFT_ANON',payload:{}}")));
        assertFalse(isAnonymousGift(null));
    }

    @Test
    void primeIsDetectedByFlagPlanOrPlanNameAtTheTopOrInThePayload() {
        // Prime is found through is_prime, a plan equal to prime in any case, or a plan name
        // containing prime, either at the top or inside payload.
        for (String prime : new String[] {"{is_prime:true}", "{sub_plan:'Prime'}", "{subPlan:'prime'}", "{sub_plan_name:'Twitch PRIME'}",
            "{subPlanName:'prime sub'}", "{payload:{is_prime:true}}", "{payload:{subPlan:'PRIME'}}", "{payload:{sub_plan_name:'Prime'}}"}) {
            assertTrue(isPrimeSub(json(prime)), prime);
        }
        // When sub_plan is present it decides, so "1000" wins over subPlan 'prime'.
        for (String paid : new String[] {"{sub_plan:'1000'}", "{sub_plan:'1000',subPlan:'prime'}", "{payload:{sub_plan:'3000'}}"}) {
            assertFalse(isPrimeSub(json(paid)), paid);
        }
    }

    @Test
    void tierKeysComeFromThePlanCode() {
        assertEquals("tier2", tierKeyFromPlan("2000"));
        assertEquals("tier3", tierKeyFromPlan(" 3000 "));
        // The code is trimmed first. 1000, Prime, an unknown code and null all fall back to tier1.
        for (String other : new String[] {"1000", "Prime", "4000", null}) assertEquals("tier1", tierKeyFromPlan(other));
    }
}
