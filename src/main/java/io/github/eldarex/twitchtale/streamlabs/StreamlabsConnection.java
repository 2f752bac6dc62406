/*
 * Runs one user's live Streamlabs socket and turns its alerts into in-game effects. connect opens
 * the socket, and each "event" payload goes to StreamlabsEventRouter, which calls back into a
 * handler through the Sink. Each handler extracts names and amounts, shows the player a
 * notification, fires ActionEngine under an event key with a numeric value, and usually refreshes
 * the goal HUD. The UserData instance is shared with ActionEngine, so updates are written into it
 * in place. NPCs reported by ActionEngine are tracked so that disconnect can remove them on each
 * world's own thread.
 */
package io.github.eldarex.twitchtale.streamlabs;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.actions.ActionContext;
import io.github.eldarex.twitchtale.actions.ActionEngine;
import io.github.eldarex.twitchtale.notify.NotificationTheme;
import io.github.eldarex.twitchtale.notify.TwitchtaleNotifications;
import io.github.eldarex.twitchtale.shaded.json.JSONObject;
import io.github.eldarex.twitchtale.shaded.socket.client.Socket;
import io.github.eldarex.twitchtale.user.EventAction;
import io.github.eldarex.twitchtale.user.UserData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StreamlabsConnection {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Keeps the world id beside the entity ref because cleanup needs the World to schedule removal
     * on.
     */
    private record SpawnedNpc(UUID worldUuid, Ref<EntityStore> ref) {
    }

    /**
     * This is the same object ActionEngine holds, so applyUpdatedUserData replaces its fields
     * rather than the reference.
     */
    private final UserData userData;

    /**
     * Read once in the constructor, so later UserData updates do not change the socket token or
     * the display name.
     */
    private final String socketToken;
    private final String displayName;

    private final ActionEngine actionEngine;
    private final StreamlabsEventRouter router;

    /**
     * Every read and write synchronizes on this list itself; entries come from ActionEngine's
     * spawn callback and are drained by despawnAllSpawnedNpcs.
     */
    private final List<SpawnedNpc> spawnedNpcs = new ArrayList<>();
    /**
     * Stays null until connect builds it, which is why disconnect checks for null.
     */
    private Socket socket;

    public StreamlabsConnection(UserData userData) {
        this.userData = userData;
        this.socketToken = userData.socket;
        this.displayName = userData.displayName;

        this.actionEngine = new ActionEngine(userData, displayName, this::trackSpawnedNpc);
        // The router decides the event kind, and each Sink method just forwards to the matching
        // handler here.
        this.router = new StreamlabsEventRouter(new StreamlabsEventRouter.Sink() {
            @Override
            public void onFollow(JSONObject msg) {
                handleFollow(msg);
            }

            @Override
            public void onBits(JSONObject msg) {
                handleBits(msg);
            }

            @Override
            public void onRaid(JSONObject msg) {
                handleRaid(msg);
            }

            @Override
            public void onDonation(JSONObject msg) {
                handleDonation(msg);
            }

            @Override
            public void onSubMysteryGift(JSONObject msg) {
                handleSocketSubMysteryGift(msg);
            }

            @Override
            public void onSubscription(JSONObject msg) {
                handleSocketSubscription(msg);
            }
        });
    }

    /**
     * A null update is ignored. Each map and set is copied one level deep, so later edits to the
     * updated object's collections do not reach this one; the EventAction objects themselves are
     * still shared.
     */
    public void applyUpdatedUserData(UserData updated) {
        if (updated == null) {
            return;
        }

        // Mutate the in-memory UserData instance so ActionEngine's internal
        // reference stays valid.
        userData.eventActions = deepCopyEventActions(updated.eventActions);
        userData.goalProgress = deepCopyIntMap(updated.goalProgress);
        userData.goalRequirementBaselines = deepCopyNestedIntMap(updated.goalRequirementBaselines);
        userData.goalRequirementStarts = deepCopyNestedIntMap(updated.goalRequirementStarts);
        userData.completedGoals = deepCopyStringSet(updated.completedGoals);

        // Reload goal/trigger state from the updated user data
        actionEngine.reloadGoalStateFromUserData();
        // Runs after the reload so the HUD shows the reloaded goal state.
        refreshGoalHud();
    }

    /**
     * Any failure is logged as a warning and swallowed, so a HUD problem never aborts the event
     * handler that called this.
     */
    private void refreshGoalHud() {
        try {
            TwitchtalePlugin.getGoalHudService().refresh(userData.uuid, actionEngine);
        } catch (Exception e) {
            LOGGER.atWarning().log("Failed to refresh goal HUD for " + displayName + ": " + e.getMessage());
        }
    }

    /**
     * A null source gives an empty map and a null rule map gives an empty one; insertion order is
     * kept at both levels.
     */
    private static Map<String, LinkedHashMap<String, EventAction>> deepCopyEventActions(
            Map<String, LinkedHashMap<String, EventAction>> src) {
        LinkedHashMap<String, LinkedHashMap<String, EventAction>> out = new LinkedHashMap<>();
        if (src == null) {
            return out;
        }
        for (Map.Entry<String, LinkedHashMap<String, EventAction>> e : src.entrySet()) {
            String eventType = e.getKey();
            LinkedHashMap<String, EventAction> rules = e.getValue();
            LinkedHashMap<String, EventAction> rulesCopy = (rules == null) ? new LinkedHashMap<>()
                    : new LinkedHashMap<>(rules);
            out.put(eventType, rulesCopy);
        }
        return out;
    }

    private static Map<String, Integer> deepCopyIntMap(Map<String, Integer> src) {
        return src == null ? new LinkedHashMap<>() : new LinkedHashMap<>(src);
    }

    /**
     * The same copying as deepCopyEventActions, applied to per-goal integer maps.
     */
    private static Map<String, LinkedHashMap<String, Integer>> deepCopyNestedIntMap(
            Map<String, LinkedHashMap<String, Integer>> src) {
        LinkedHashMap<String, LinkedHashMap<String, Integer>> out = new LinkedHashMap<>();
        if (src == null) {
            return out;
        }
        for (Map.Entry<String, LinkedHashMap<String, Integer>> e : src.entrySet()) {
            String key = e.getKey();
            LinkedHashMap<String, Integer> value = e.getValue();
            out.put(key, value == null ? new LinkedHashMap<>() : new LinkedHashMap<>(value));
        }
        return out;
    }

    private static Set<String> deepCopyStringSet(Set<String> src) {
        return src == null ? new LinkedHashSet<>() : new LinkedHashSet<>(src);
    }

    /**
     * Options allow the websocket transport only, force a fresh manager instead of reusing a
     * shared one, and enable automatic reconnection. Any exception during setup is logged and not
     * rethrown.
     */
    public void connect() {
        try {
            io.github.eldarex.twitchtale.shaded.socket.client.IO.Options options = io.github.eldarex.twitchtale.shaded.socket.client.IO.Options
                    .builder()
                    .setTransports(new String[] { "websocket" })
                    .setForceNew(true)
                    .setReconnection(true)
                    .build();

            // The base address can be overridden with the system property
            // "twitchtale.streamlabs.url", and the socket token is passed as a query parameter.
            socket = io.github.eldarex.twitchtale.shaded.socket.client.IO.socket(System.getProperty("twitchtale.streamlabs.url", "https://sockets.streamlabs.com") + "?token=" + socketToken, options);

            // Listeners are registered before socket.connect() so the first connect event is not
            // missed.
            socket.on("connect", args -> {
                LOGGER.atInfo().log(displayName + " connected to Streamlabs API");
                TwitchtaleNotifications.toPlayer(userData.uuid, "Twitchtale connected", "Streamlabs socket online",
                        NotificationStyle.Success);
            });

            socket.on("disconnect", args -> {
                LOGGER.atInfo().log(displayName + " disconnected from Streamlabs API");
                TwitchtaleNotifications.toPlayer(userData.uuid, "Twitchtale disconnected", "Streamlabs socket offline",
                        NotificationStyle.Warning);
            });

            socket.on("connect_error", args -> {
                // The first listener argument carries the error detail.
                LOGGER.atSevere().log(displayName + " Streamlabs connection error: " + args[0]);
                TwitchtaleNotifications.toPlayer(userData.uuid, "Twitchtale connection error", "Check token / network",
                        NotificationStyle.Danger);
            });

            // Only the first argument is passed on; the router decides which Sink method, if any,
            // receives it.
            socket.on("event", args -> router.route(args[0]));

            socket.connect();

            // The HUD is refreshed right after the connect call, without waiting for the connect
            // event.
            refreshGoalHud();

        } catch (Exception e) {
            LOGGER.atSevere().log("Streamlabs connection failed for " + displayName + ": " + e.getMessage());
        }
    }

    /**
     * Pending persistence is flushed first and NPCs are despawned next; the socket is then
     * disconnected and closed, unless connect never assigned it.
     */
    public void disconnect() {
        actionEngine.flushPendingPersistence();
        despawnAllSpawnedNpcs();

        if (socket != null) {
            socket.disconnect();
            socket.close();
        }
    }

    /**
     * The name falls back from "from" to "name" to "Anonymous". The amount is fired in cents, so
     * "4.995" becomes 499.5, which HALF_UP rounds to 500; a value that does not parse fires 0. The
     * display string prefers a formatted amount and otherwise uses the raw amount.
     */
    private void handleDonation(JSONObject msg) {
        String from = msg.optString("from", msg.optString("name", "Anonymous"));

        String formatted = msg.optString("formatted_amount", msg.optString("formattedAmount", ""));
        if (formatted == null || formatted.isBlank()) {
            formatted = msg.optString("amount", "0");
        }

        String donationMsg = msg.optString("message", "");

        int matchAmountCents;
        try {
            BigDecimal bd = new BigDecimal(msg.optString("amount", "0").trim());
            matchAmountCents = bd.multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP).intValue();
        } catch (Exception ignored) {
            matchAmountCents = 0;
        }

        notifyAlert("donation", "Donation", from + " (" + formatted + ")", NotificationStyle.Success);

        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(matchAmountCents)
                .user(from)
                .put("amount", formatted)
                .put("message", donationMsg);

        actionEngine.fire("donation", matchAmountCents, ctx);
        refreshGoalHud();
    }

    /**
     * Handles a whole gift bundle in one event: the count is clamped to at least 1, and prime
     * overrides the plan-derived tier. Anonymous gifters get an empty login and the display
     * "Anonymous".
     */
    private void handleSocketSubMysteryGift(JSONObject msg) {
        int amount = msg.optInt("amount", 1);
        if (amount < 1) amount = 1;

        String planCode = msg.optString("sub_plan", msg.optString("subPlan", "1000"));
        boolean prime = StreamlabsParsers.isPrimeSub(msg);
        String tierKey = prime ? "prime" : StreamlabsParsers.tierKeyFromPlan(planCode);

        boolean anon = StreamlabsParsers.isAnonymousGift(msg);
        String gifterLogin = anon ? "" : msg.optString("gifter", "Unknown");
        String gifterDisplay = anon ? "Anonymous" : msg.optString("gifter_display_name", gifterLogin);

        LOGGER.atInfo().log(displayName + " received " + amount + " gifted subs (bundle) from " + gifterDisplay);

        String suppressKey = StreamlabsEventRouter.giftSuppressKey(anon, gifterLogin);
        // The window opens before anything fires, so the per-recipient "subgift" events from the
        // same gifter can be dropped in handleGiftedSub.
        router.beginGiftBundleSuppressWindow(suppressKey);

        notifyAlert("subMysteryGift", "Gifted subs", gifterDisplay + " (" + amount + ")", NotificationStyle.Success);

        // "tier" holds the raw plan code, while "tier_key" holds the normalized key.
        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(amount)
                .user(gifterDisplay)
                .put("tier", planCode)
                .put("tier_key", tierKey)
                .put("prime", String.valueOf(prime));

        // Anonymous gifts also carry the payload's "condition" field.
        if (!anon) {
            ctx.put("gifter_login", gifterLogin)
                    .put("gifter_display", gifterDisplay);
        } else {
            ctx.put("gifter_login", "")
                    .put("gifter_display", "Anonymous")
                    .put("condition", msg.optString("condition", ""));
        }

        actionEngine.fire("subMysteryGift", amount, ctx);
        refreshGoalHud();
    }

    private void handleSocketSubscription(JSONObject msg) {
        // The sub type is lowercased here, so the comparisons below and in handleNormalSubOrResub
        // are case-insensitive.
        String subType = msg.optString("sub_type", "").toLowerCase();

        // Gift subs that come as subscription with sub_type=subgift should be treated
        // as gifted subs,
        // not normal subscriptions.
        if ("subgift".equals(subType)) {
            handleGiftedSub(msg);
            return;
        }

        handleNormalSubOrResub(msg, subType);
    }

    /**
     * Handles one gifted subscription. It is dropped when its gifter's key is non-blank and the
     * router reports an open bundle window for it. Otherwise it fires "subMysteryGift" with value
     * 1 and an open window for the same key.
     */
    private void handleGiftedSub(JSONObject msg) {
        boolean anon = StreamlabsParsers.isAnonymousGift(msg);
        String gifterLogin = anon ? "" : msg.optString("gifter", "");
        String gifterDisplay = anon ? "Anonymous" : msg.optString("gifter_display_name", gifterLogin);

        String planCode = msg.optString("sub_plan", msg.optString("subPlan", "1000"));
        boolean prime = StreamlabsParsers.isPrimeSub(msg);
        String tierKey = prime ? "prime" : StreamlabsParsers.tierKeyFromPlan(planCode);

        // This is a per-gift subscription event that is part of a mystery-gift bundle.
        // Suppress if we've already handled the bundle from subMysteryGift.
        String suppressKey = StreamlabsEventRouter.giftSuppressKey(anon, gifterLogin);
        if (!suppressKey.isBlank() && router.shouldSuppressChildGift(suppressKey)) {
            LOGGER.atInfo().log("Suppressing child subgift event for bundle: gifter=" + gifterDisplay);
            return;
        }

        // The recipient falls back from "name" to "display_name" to "Unknown".
        String recipient = msg.optString("name", msg.optString("display_name", "Unknown"));

        LOGGER.atInfo().log(displayName + " received 1 gifted sub from " + gifterDisplay + " to " + recipient);

        notifyAlert("subMysteryGift", "Gifted sub", gifterDisplay + " -> " + recipient, NotificationStyle.Success);

        // The recipient is stored as the player and also under both "recipient" and "to", so rules
        // can use either key.
        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(1)
                .user(gifterDisplay)
                .player(recipient)
                .tier(planCode)
                .tierKey(tierKey)
                .prime(prime)
                .put("recipient", recipient)
                .put("to", recipient);

        if (!anon) {
            ctx.put("gifter_login", gifterLogin)
                    .put("gifter_display", gifterDisplay);
        } else {
            ctx.put("gifter_login", "")
                    .put("gifter_display", "Anonymous")
                    .put("condition", msg.optString("condition", ""));
        }

        // Start suppression window BEFORE firing to avoid race.
        router.beginGiftBundleSuppressWindow(suppressKey);
        actionEngine.fire("subMysteryGift", 1, ctx);
        refreshGoalHud();
    }

    /**
     * Months are clamped to at least 1. A sub counts as a resub when sub_type is "resub", or when
     * it is blank or "subscription" with months above 1. For example, a blank type with 3 months
     * at plan 1000 fires "resub" and "resub_tier1" with value 3. Any other sub type is treated as
     * a new subscription whatever its months.
     */
    private void handleNormalSubOrResub(JSONObject msg, String subType) {
        String from = msg.optString("display_name", msg.optString("name", "Unknown"));
        String planCode = msg.optString("sub_plan", msg.optString("subPlan", "1000"));
        boolean prime = StreamlabsParsers.isPrimeSub(msg);
        String tierKey = prime ? "prime" : StreamlabsParsers.tierKeyFromPlan(planCode);
        String prettyTier = StreamlabsParsers.prettyTier(planCode, prime);

        int months = msg.optInt("months", 1);
        if (months < 1)
            months = 1;

        boolean isResub = "resub".equals(subType)
                || ((subType.isBlank() || "subscription".equals(subType)) && months > 1);

        // The context amount is months in both branches, while a new subscription fires with value
        // 1.
        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(months)
                .user(from)
                .tier(planCode)
                .tierKey(tierKey)
                .prime(prime)
                .months(months);

        if (isResub) {
            LOGGER.atInfo()
                    .log(displayName + " resubscribed for " + months + " months (" + from + ", " + prettyTier + ")");

            notifyAlert("resub", "Resubscription", from + " (" + months + " months, " + prettyTier + ")",
                    NotificationStyle.Success);

            // Each branch fires a generic key and then a tier-specific key, so rules can target
            // either one.
            actionEngine.fire("resub", months, ctx);
            actionEngine.fire("resub_" + tierKey, months, ctx);
            refreshGoalHud();
            return;
        }

        LOGGER.atInfo().log(displayName + " got a subscription from " + from + " (" + prettyTier + ")");

        notifyAlert("subscription", "Subscription", from + " (" + prettyTier + ")", NotificationStyle.Success);

        actionEngine.fire("subscription", 1, ctx);
        actionEngine.fire("subscription_" + tierKey, 1, ctx);
        refreshGoalHud();
    }

    /**
     * Only the "from" field is read, and each follow fires with value 1.
     */
    private void handleFollow(JSONObject msg) {
        String from = msg.optString("from", "Unknown");
        LOGGER.atInfo().log(displayName + " got a new follow from " + from);

        notifyAlert("follow", "New follower", from, NotificationStyle.Default);

        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(1)
                .user(from);
        actionEngine.fire("follow", 1, ctx);
        refreshGoalHud();
    }

    /**
     * A missing amount becomes 0 bits, and the event still notifies and fires.
     */
    private void handleBits(JSONObject msg) {
        String from = msg.optString("from", "Anonymous");
        int bits = msg.optInt("amount", 0);
        LOGGER.atInfo().log(displayName + " received " + bits + " bits from " + from);

        notifyAlert("bits", "Bits received", from + " (" + bits + ")", NotificationStyle.Success);

        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(bits)
                .user(from);
        actionEngine.fire("bits", bits, ctx);
        refreshGoalHud();
    }

    /**
     * The raider count is used both as the fire value and as the "raiders" context string; a
     * missing count gives 0.
     */
    private void handleRaid(JSONObject msg) {
        String from = msg.optString("from", "Unknown");
        int raiders = msg.optInt("raiders", 0);
        LOGGER.atInfo().log(displayName + " was raided by " + from + " with " + raiders + " viewers");

        notifyAlert("raid", "Raid!", from + " (" + raiders + ")", NotificationStyle.Warning);

        ActionContext ctx = ActionContext.forStreamer(displayName)
                .amount(raiders)
                .user(from)
                .put("raiders", String.valueOf(raiders));

        actionEngine.fire("raid", raiders, ctx);
    }

    /**
     * The icon is chosen by event type; single gifted subs use the "subMysteryGift" icon too.
     */
    private void notifyAlert(String eventType, String title, String subtitle, NotificationStyle style) {
        TwitchtaleNotifications.toPlayerWithItemIcon(
                userData.uuid,
                title,
                subtitle,
                style,
                NotificationTheme.iconForEvent(eventType));
    }

    /**
     * Called by ActionEngine for each NPC it spawns. Null world ids or refs are not tracked.
     */
    private void trackSpawnedNpc(UUID worldUuid, Ref<EntityStore> npcRef) {
        if (worldUuid == null || npcRef == null) {
            return;
        }
        synchronized (spawnedNpcs) {
            spawnedNpcs.add(new SpawnedNpc(worldUuid, npcRef));
        }
    }

    /**
     * The list is copied and cleared under the lock, so all removal work happens outside it and a
     * second call finds nothing to do. NPCs in a world that can no longer be found are logged and
     * then forgotten.
     */
    private void despawnAllSpawnedNpcs() {
        final List<SpawnedNpc> copy;
        synchronized (spawnedNpcs) {
            if (spawnedNpcs.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(spawnedNpcs);
            spawnedNpcs.clear();
        }

        LOGGER.atInfo().log("Cleanup: attempting to despawn " + copy.size() + " NPC(s) for " + displayName);

        // Group by world to reduce scheduling overhead and ensure safe removal from the
        // entity-store thread.
        Map<UUID, List<SpawnedNpc>> byWorld = new HashMap<>();
        for (SpawnedNpc npc : copy) {
            byWorld.computeIfAbsent(npc.worldUuid(), (ignored) -> new ArrayList<>()).add(npc);
        }

        for (Map.Entry<UUID, List<SpawnedNpc>> entry : byWorld.entrySet()) {
            UUID worldUuid = entry.getKey();
            List<SpawnedNpc> npcs = entry.getValue();

            // Worlds are looked up again at cleanup time because a world may have unloaded since
            // the spawn.
            World world = Universe.get().getWorld(worldUuid);
            if (world == null) {
                LOGGER.atWarning().log("Cleanup: world null for worldUuid=" + worldUuid + " npcs=" + npcs.size());
                continue;
            }

            // Removal is queued on the world's executor, so this method and disconnect return
            // before the entities are gone. One failed removal is counted and logged without
            // stopping the rest.
            world.execute(() -> {
                int ok = 0;
                int fail = 0;
                for (SpawnedNpc npc : npcs) {
                    try {
                        npc.ref().getStore().removeEntity(npc.ref(), RemoveReason.REMOVE);
                        ok++;
                    } catch (Exception e) {
                        fail++;
                        LOGGER.atWarning().log("Cleanup: FAILED remove npcRef=" + npc.ref() + " err=" + e.getMessage());
                    }
                }
                LOGGER.atInfo().log("Cleanup: world=" + worldUuid + " removed ok=" + ok + " fail=" + fail + " for "
                        + displayName);
            });
        }
    }
}
