/*
 * Turns raw Streamlabs JSON into calls on a Sink, accepting two shapes: a Socket API message whose
 * top-level type names the event and whose message array holds one object per event, and a widget
 * alert whose top-level type is alertPlaying or ends in -playing and whose message object carries
 * the alert type. Both paths pass their ids through isDuplicate, which keeps a bounded,
 * insertion-ordered set of keys shared by every call on this router. Separately, the gift-bundle
 * methods keep a time-limited map of keys: beginGiftBundleSuppressWindow opens a five-second
 * window, shouldSuppressChildGift asks whether it is still open, and giftSuppressKey builds the
 * keys both use.
 */
package io.github.eldarex.twitchtale.streamlabs;

import com.hypixel.hytale.logger.HytaleLogger;

import io.github.eldarex.twitchtale.shaded.json.JSONArray;
import io.github.eldarex.twitchtale.shaded.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Streamlabs incoming message routing + dedupe.
 * Supports two message formats:
 * - Socket API:  {"type":"donation","message":[ {...}, {...} ]}
 * - Widget proxy: {"message": {"type":"follow","_id":"...", ... }}
 * Dedupes by provider event id (event_id/_id/hash when present).
 */
public final class StreamlabsEventRouter {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Upper bound on remembered dedupe keys; adding a 4097th key drops the oldest-added one, so an
     * id seen more than 4096 new keys ago is accepted again.
     */
    private static final int MAX_SEEN_EVENT_IDS = 4096;

    /**
     * Used only as an insertion-ordered set of prefixed ids; every read and write happens inside
     * isDuplicate's block synchronized on this map.
     */
    private final LinkedHashMap<String, Boolean> seenEventIds = new LinkedHashMap<>();

    /** Callback interface to adapt into a concrete handler. */
    public interface Sink {
        /**
         * Each callback receives the event object itself: one element of the message array for
         * Socket API events, or the nested message object for widget alerts.
         */
        void onFollow(JSONObject msg);
        void onBits(JSONObject msg);
        void onRaid(JSONObject msg);
        void onDonation(JSONObject msg);
        void onSubMysteryGift(JSONObject msg);
        void onSubscription(JSONObject msg);
    }

    private final Sink sink;

    public StreamlabsEventRouter(Sink sink) {
        this.sink = sink;
    }

    // --------------------------------------------------------------------- // 
    // Dispatch
    // --------------------------------------------------------------------- //
    public void route(Object raw) {
        // Anything other than a JSONObject, including null, is dropped silently.
        if (!(raw instanceof JSONObject data)) return;

        Object msgAny = data.opt("message");

        // 1) Socket API pattern: message is a JSONArray
        String topType = data.optString("type", "");
        if (msgAny instanceof JSONArray arr && !topType.isBlank()) {
            String topEventId = data.optString("event_id", "");
            // The top:, msg: and alert: prefixes keep the three id spaces apart, so the same
            // string used as a top-level event_id and as an item or alert id does not mark the
            // other as seen.
            if (!topEventId.isBlank() && isDuplicate("top:" + topEventId)) return;

            routeSocketApi(topType, arr);
            return;
        }

        // 2) Widget proxy pattern: message is a JSONObject with nested type
        // Only accept explicit "playing" alerts.
        if (!("alertPlaying".equals(topType) || topType.endsWith("-playing"))) return;

        // A message array arriving with a blank top-level type also falls through to the playing
        // check above and is dropped there, because the empty string matches neither form.
        JSONObject msg = data.optJSONObject("message");
        if (msg == null) return;

        String alertType = msg.optString("type", "");
        // Subscription, gift and resub alerts are dropped on this path, so onSubscription and
        // onSubMysteryGift are called only from the Socket API path.
        if ("subscription".equals(alertType) || "subMysteryGift".equals(alertType) || "resub".equals(alertType)) return;

        // _id, when present, wins over hash; an alert with neither is never deduplicated and is
        // delivered each time it arrives.
        String alertId = msg.optString("_id", msg.optString("hash", ""));
        if (!alertId.isBlank() && isDuplicate("alert:" + alertId)) return;

        switch (alertType) {
            case "follow"   -> sink.onFollow(msg);
            case "bits"     -> sink.onBits(msg);
            case "raid"     -> sink.onRaid(msg);
            case "donation" -> sink.onDonation(msg);
            default         -> LOGGER.atInfo().log("Unhandled Streamlabs alert type: " + alertType);
        }
    }

    private void routeSocketApi(String topType, JSONArray arr) {
        // Each element is deduplicated and delivered on its own, so a batch repeating an event_id
        // delivers only the first copy; non-object elements are skipped.
        for (int i = 0; i < arr.length(); i++) {
            Object item = arr.opt(i);
            if (!(item instanceof JSONObject msg)) continue;

            String msgEventId = msg.optString("event_id", "");
            if (!msgEventId.isBlank() && isDuplicate("msg:" + msgEventId)) continue;

            // Only donation, subscription and subMysteryGift reach the sink here; follows, bits
            // and raids arrive only through the widget path.
            switch (topType) {
                case "donation" -> sink.onDonation(msg);
                case "subscription" -> sink.onSubscription(msg);
                case "subMysteryGift" -> sink.onSubMysteryGift(msg);
                default -> {
                    // ignore others
                }
            }
        }
    }

    // --------------------------------------------------------------------- // 
    // Gift bundle suppression
    // --------------------------------------------------------------------- //
    private record ActiveGiftBundle(long expiresAtMs) {}
    /**
     * Maps a suppress key to the end of its window; unlike seenEventIds it is a ConcurrentHashMap
     * and these methods take no lock.
     */
    private final Map<String, ActiveGiftBundle> activeGiftBundlesByKey = new ConcurrentHashMap<>();
    private static final long GIFT_BUNDLE_CHILD_SUPPRESS_MS = 5_000L;

    public void beginGiftBundleSuppressWindow(String suppressKey) {
        if (suppressKey == null || suppressKey.isBlank()) return;
        long now = System.currentTimeMillis();
        // Expired windows leave the map only here or on a lookup of that same key.
        activeGiftBundlesByKey.entrySet().removeIf(entry -> now > entry.getValue().expiresAtMs());
        // Calling again for an open key restarts its window. Example: a call at 1000 ms stores
        // expiresAtMs 6000.
        activeGiftBundlesByKey.put(suppressKey, new ActiveGiftBundle(now + GIFT_BUNDLE_CHILD_SUPPRESS_MS));
    }

    public boolean shouldSuppressChildGift(String suppressKey) {
        if (suppressKey == null || suppressKey.isBlank()) return false;

        ActiveGiftBundle bundle = activeGiftBundlesByKey.get(suppressKey);
        if (bundle == null) return false;

        // The comparison is strict: with expiry 6000 a check at exactly 6000 still suppresses,
        // while one at 6001 removes the entry and returns false.
        if (System.currentTimeMillis() > bundle.expiresAtMs()) {
            activeGiftBundlesByKey.remove(suppressKey);
            return false;
        }
        return true;
    }

    // --------------------------------------------------------------------- // 
    // Dedupe helpers
    // --------------------------------------------------------------------- //
    private boolean isDuplicate(String key) {
        if (key == null || key.isBlank()) return false;

        synchronized (seenEventIds) {
            // A hit does not move the key, so eviction follows first sighting, not latest.
            if (seenEventIds.containsKey(key)) return true;

            seenEventIds.put(key, Boolean.TRUE);
            // The map holds at most 4096 keys before the put, so this loop removes at most one
            // entry, the oldest-inserted.
            while (seenEventIds.size() > MAX_SEEN_EVENT_IDS) {
                var it = seenEventIds.entrySet().iterator();
                if (!it.hasNext()) break;
                it.next();
                it.remove();
            }
            return false;
        }
    }

    /**
     * All anonymous gifters share one key, so an anonymous bundle suppresses every anonymous child
     * gift in its window; a null login yields an empty key, which both suppress methods treat as
     * no key.
     */
    public static String giftSuppressKey(boolean anon, String gifterLogin) {
        return anon ? "__anon__" : (gifterLogin == null ? "" : gifterLogin);
    }
}
