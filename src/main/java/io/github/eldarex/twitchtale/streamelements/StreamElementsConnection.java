/*
 * Keeps one streamer's StreamElements Astro websocket open and turns its activity and tip messages
 * into in-game alerts and ActionEngine.fire calls. connect opens the socket, and the listener's
 * onOpen sends one subscribe request per topic in a chain. onText rebuilds each text message from
 * its frames and passes the JSON to route. route either matches subscribe replies by nonce or
 * dispatches events by topic and activity type to the handlers. Shared volatile flags make the
 * failure and connected notices show at most once per connect. NPCs reported by the engine are
 * recorded, so disconnect can remove them on their world's thread after flushing pending
 * persistence.
 */
package io.github.eldarex.twitchtale.streamelements;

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
import io.github.eldarex.twitchtale.user.EventAction;
import io.github.eldarex.twitchtale.user.UserData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

public final class StreamElementsConnection {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
  /**
   * Read once when the class loads; the system property twitchtale.streamelements.url replaces the
   * default endpoint.
   */
  private static final URI ASTRO_URI = URI.create(System.getProperty("twitchtale.streamelements.url", "wss://astro.streamelements.com"));

  private final ActionEngine actionEngine;
  private final UserData userData;
  /**
   * Trimmed, or the empty string when the user has no socket value; it is sent unchanged in every
   * subscribe request.
   */
  private final String token;
  private final String displayName;

  /**
   * Set in onOpen, once the handshake succeeds. It is null until then, so the close calls skip it.
   */
  private volatile WebSocket ws;
  /**
   * Kept while the socket lives and closed in disconnect().
   */
  private volatile HttpClient client;
  /**
   * Set by disconnect so that errors raised by an intentional close do not notify the player;
   * connect resets it.
   */
  private volatile boolean closing;
  /**
   * Set by the first subscribe reply that carries an error; from then on route ignores replies and
   * onError stays silent.
   */
  private volatile boolean authFailed = false;
  /**
   * These two flags make the failure and connected notices one-shot per connect, which resets
   * both.
   */
  private volatile boolean failureNotified = false;
  private volatile boolean connectedNotified = false;

  /**
   * Maps each in-flight subscribe nonce to its topic; route removes the entry when the matching
   * reply arrives.
   */
  private final ConcurrentHashMap<String, String> pendingSubs = new ConcurrentHashMap<>();

  /**
   * Used as a set of topics confirmed by a reply without error; the value is always true.
   */
  private final ConcurrentHashMap<String, Boolean> subscribedTopics = new ConcurrentHashMap<>();

  public StreamElementsConnection(UserData userData) {
    this.closing = false;
    this.userData = userData;
    this.token = userData.socket == null ? "" : userData.socket.trim();
    this.displayName = userData.displayName;

    // trackSpawnedNpc is passed as the engine's callback, so every NPC the engine reports is
    // recorded for removal in disconnect.
    this.actionEngine = new ActionEngine(
        userData,
        displayName
        ,
        this::trackSpawnedNpc);
  }

  /**
   * Hot-reload the in-memory user state (event actions + goal progress) while this connection is active.
   */
  public void applyUpdatedUserData(final UserData updated) {
    if (updated == null) return;

    // Each field gets new containers built from updated, so later changes to updated's maps do not
    // reach this state; null fields become empty containers. The EventAction objects themselves
    // are shared, not copied.
    userData.eventActions = deepCopyEventActions(updated.eventActions);
    userData.goalProgress = deepCopyIntMap(updated.goalProgress);
    userData.goalRequirementBaselines = deepCopyNestedIntMap(updated.goalRequirementBaselines);
    userData.goalRequirementStarts = deepCopyNestedIntMap(updated.goalRequirementStarts);
    userData.completedGoals = deepCopyStringSet(updated.completedGoals);

    // The engine reloads before the HUD refresh, so the HUD reads the new goal state.
    actionEngine.reloadGoalStateFromUserData();
    refreshGoalHud();
  }

  /**
   * Any exception is logged as a warning and swallowed, so an event handler that calls this still
   * completes.
   */
  private void refreshGoalHud() {
    try {
      TwitchtalePlugin.getGoalHudService().refresh(userData.uuid, actionEngine);
    } catch (final Exception e) {
      LOGGER.atWarning().log("Failed to refresh goal HUD for " + displayName + ": " + e.getMessage());
    }
  }

  /**
   * Copies two levels: a new outer LinkedHashMap, plus a new rule map per event type, keeping
   * insertion order; a null rule map becomes an empty one.
   */
  private static Map<String, LinkedHashMap<String, EventAction>> deepCopyEventActions(final Map<String, LinkedHashMap<String, EventAction>> src) {
    final LinkedHashMap<String, LinkedHashMap<String, EventAction>> out = new LinkedHashMap<>();
    if (src == null) return out;
    for (final var e : src.entrySet()) {
      final String eventType = e.getKey();
      final LinkedHashMap<String, EventAction> rules = e.getValue();
      final LinkedHashMap<String, EventAction> rulesCopy = rules == null ? new LinkedHashMap<>() : new LinkedHashMap<>(rules);
      out.put(eventType, rulesCopy);
    }
    return out;
  }

  private static Map<String, Integer> deepCopyIntMap(final Map<String, Integer> src) {
    return src == null ? new LinkedHashMap<>() : new LinkedHashMap<>(src);
  }

  private static Map<String, LinkedHashMap<String, Integer>> deepCopyNestedIntMap(final Map<String, LinkedHashMap<String, Integer>> src) {
    final LinkedHashMap<String, LinkedHashMap<String, Integer>> out = new LinkedHashMap<>();
    if (src == null) return out;
    for (final var e : src.entrySet()) {
      final String key = e.getKey();
      final LinkedHashMap<String, Integer> value = e.getValue();
      out.put(key, value == null ? new LinkedHashMap<>() : new LinkedHashMap<>(value));
    }
    return out;
  }

  private static Set<String> deepCopyStringSet(final Set<String> src) {
    return src == null ? new LinkedHashSet<>() : new LinkedHashSet<>(src);
  }

  /**
   * Clears every flag, pending nonce and confirmed topic so that a connection object can be
   * connected again. For example, failureNotified goes back to false so that a new failure is
   * shown.
   */
  public void connect() {
    closing = false;
    authFailed = false;
    failureNotified = false;
    connectedNotified = false;
    pendingSubs.clear();
    subscribedTopics.clear();

    // Show goals as soon as they have been connected (even before any events arrive).
    refreshGoalHud();

    try {
      // Kept in the field so disconnect can close it; both the client and the websocket handshake
      // give up after 10 seconds.
      client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

      client.newWebSocketBuilder()
          .connectTimeout(Duration.ofSeconds(10))
          .buildAsync(ASTRO_URI, new AstroListener())
          .whenComplete((webSocket, err) -> {
            if (err != null) {
              LOGGER.atSevere().log(displayName + " StreamElements connection error: " + err.getMessage());
              notifyFailureOnce("StreamElements: check token / network");
            } else {
              this.ws = webSocket;
            }
          });

    } catch (final Exception e) {
      LOGGER.atSevere().log("StreamElements connection failed for " + displayName + ": " + e.getMessage());
      notifyFailureOnce("StreamElements: check token / network");
    }
  }

  /**
   * closing is set first so that onError triggered by the close stays quiet. Persistence is
   * flushed and NPCs are despawned before the socket closes with normal status 1000 and the client
   * is closed. Any exception from the close calls is swallowed.
   */
  public void disconnect() {
    this.closing = true;
    actionEngine.flushPendingPersistence();
    despawnAllSpawnedNpcs();
    try {
      final WebSocket w = this.ws;
      if (w != null) w.sendClose(1000, "bye");
      if (client != null) client.close();
    } catch (final Exception ignored) {
      // noop
    }
  }

  private void notifyFailureOnce(final String message) {
    if (failureNotified) return;
    failureNotified = true;
    TwitchtaleNotifications.toPlayer(userData.uuid, "Twitchtale connection failed", message, NotificationStyle.Danger);
  }

  private void notifyConnectedOnce() {
    if (connectedNotified) return;
    connectedNotified = true;
    TwitchtaleNotifications.toPlayer(userData.uuid, "Twitchtale connected", "StreamElements socket open", NotificationStyle.Success);
  }

  /**
   * Receives the socket callbacks; partial holds text frames of one message until a frame arrives
   * with last set.
   */
  private final class AstroListener implements WebSocket.Listener {

    private final StringBuilder partial = new StringBuilder(4096);

    @Override
    public void onOpen(final WebSocket webSocket) {
      LOGGER.atInfo().log(displayName + " connected to StreamElements Astro");
      // Set here, not only when buildAsync completes: a reply can arrive before that, and route
      // closes the socket through ws.
      ws = webSocket;
      // Each topic gets its own subscribe request and nonce, and route matches the replies. Each
      // request waits for the previous send, as the WebSocket fails a send while another is pending.
      subscribe(webSocket, "channel.activities")
          .thenCompose(w -> subscribe(w, "channel.tips"))
          .thenCompose(w -> subscribe(w, "channel.tips.moderation"));
      // Asks for the first message; each later message is requested again at the end of onText,
      // and without these calls no text is delivered.
      webSocket.request(1);
    }

    @Override
    public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
      // For a message split into two frames, the first call only appends and requests more; the
      // second, with last true, builds the full string and empties the buffer.
      partial.append(data);
      if (!last) {
        webSocket.request(1);
        return null;
      }
      final String message = partial.toString();
      partial.setLength(0);
      try {
        // A parse or handler failure is only logged, and the next message is still requested
        // below.
        route(new JSONObject(message));
      } catch (final Exception e) {
        LOGGER.atWarning().log("StreamElements message parse failed: " + e.getMessage());
      }
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
      LOGGER.atInfo().log(displayName + " disconnected from StreamElements Astro (" + statusCode + ": " + reason + ")");
      return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onError(final WebSocket webSocket, final Throwable error) {
      // Stays silent during an intentional close, after an auth failure, or when a failure notice
      // has already been shown.
      if (!closing && !authFailed && !failureNotified) {
        LOGGER.atSevere().log(displayName + " StreamElements connection error: " + error.getMessage());
        notifyFailureOnce("StreamElements: check token / network");
      }
    }
  }

  /**
   * The nonce is registered before the send so that route can match the reply to the topic. The
   * returned future completes with the websocket, which lets the next subscribe in the chain use
   * it. If building or sending throws, an already completed future keeps the chain going to the
   * next topic.
   */
  private CompletableFuture<WebSocket> subscribe(final WebSocket webSocket, final String topic) {
    try {
      final String nonce = UUID.randomUUID().toString();
      pendingSubs.put(nonce, topic);

      final String tokenType = StreamElementsParsers.guessTokenType(token);
      final JSONObject data = new JSONObject();
      data.put("topic", topic);
      data.put("token", token);
      data.put("token_type", tokenType);

      final JSONObject msg = new JSONObject();
      msg.put("type", "subscribe");
      msg.put("nonce", nonce);
      msg.put("data", data);
      return webSocket.sendText(msg.toString(), true);
    } catch (final Exception e) {
      LOGGER.atWarning().log("StreamElements subscribe failed for topic=" + topic + ": " + e.getMessage());
      return CompletableFuture.completedFuture(webSocket);
    }
  }

  /**
   * type is lowercased: "response" is a reply to a subscribe request, "message" carries an event,
   * and anything else is ignored.
   */
  private void route(final JSONObject msg) {
    if (msg == null) return;

    final String type = msg.optString("type", "").toLowerCase();
    if ("response".equals(type)) {
      // Once a failure has been seen or notified, further replies are dropped.
      if (authFailed || failureNotified) return;
      final String nonce = msg.optString("nonce", "");
      // topic is null when the nonce is missing or unknown, and is then logged as null.
      final String topic = pendingSubs.remove(nonce);
      final JSONObject data = msg.optJSONObject("data");
      final String message = data != null ? data.optString("message", "") : "";

      // Any nonblank error is treated as fatal. err_unauthorized shows "StreamElements: invalid
      // token". Another error x with data.message m shows "StreamElements: m", or "StreamElements:
      // x" when m is blank.
      final String err = msg.optString("error", "");
      if (!err.isBlank()) {
        LOGGER.atWarning().log("StreamElements subscribe failed topic=" + topic + " error=" + err + " msg=" + message);
        authFailed = true;

        final String msgText;
        if ("err_unauthorized".equalsIgnoreCase(err)) {
          msgText = "StreamElements: invalid token";
        } else {
          msgText = "StreamElements: " + ((message != null && !message.isBlank()) ? message : err);
        }
        notifyFailureOnce(msgText);
        try {
          final WebSocket w = this.ws;
          // Closes the socket after the notice; authFailed, set above, keeps the resulting onError
          // quiet.
          if (w != null) w.sendClose(1000, "auth failed");
        } catch (final Exception ignored) {
        }
        return;
      }

      if (topic != null && !topic.isBlank()) {
        subscribedTopics.put(topic, true);
      }

      // The connected notice fires on the first reply that confirms a known topic; a reply whose
      // nonce matched nothing adds no topic and so triggers nothing.
      if (!connectedNotified && !subscribedTopics.isEmpty()) {
        notifyConnectedOnce();
      }
      return;
    }

    if (!"message".equals(type)) return;

    final String topic = msg.optString("topic", "");

    final JSONObject data = msg.optJSONObject("data");
    // A missing data object still dispatches with an empty object. For tips, that makes a notice
    // from "Anonymous" with amount 0; for activities, the empty type matches no case, so nothing
    // happens.
    if (data == null) {
      switch (topic) {
        case "channel.activities" -> handleActivity(new JSONObject());
        case "channel.tips", "channel.tips.moderation" -> handleTip(new JSONObject());
        default -> {
          // ignore
        }
      }
      return;
    }

    switch (topic) {
      case "channel.activities" -> handleActivity(data);
      case "channel.tips", "channel.tips.moderation" -> handleTip(data);
      default -> {
        // ignore
      }
    }
  }

  /**
   * The type is read from the envelope, while event fields come from its nested data object when
   * present, otherwise from the envelope itself. The type is trimmed and lowercased, so " Follow "
   * matches follow.
   */
  private void handleActivity(final JSONObject envelope) {
    final String activityType = envelope.optString("type", "");
    final JSONObject data = envelope.optJSONObject("data");
    final JSONObject event = data != null ? data : envelope;

    switch (activityType == null ? "" : activityType.trim().toLowerCase()) {
      case "follow", "follower" -> handleFollow(event);
      case "raid" -> handleRaid(event);
      case "cheer" -> handleCheer(event);
      case "subscriber" -> handleSubscriber(event);
      case "communitygiftpurchase" -> handleGiftBundle(event);
      case "tip" -> handleTipActivity(event);
      default -> {
        // ignore
      }
    }
  }

  /**
   * A follow always counts as amount 1, both in the context and in the fire call.
   */
  private void handleFollow(final JSONObject data) {
    final String from = StreamElementsParsers.bestDisplayName(data);

    notifyAlert("follow", "New follower", from, NotificationStyle.Default);

    final ActionContext ctx = ActionContext.forStreamer(displayName)
        .amount(1)
        .user(from);
    actionEngine.fire("follow", 1, ctx);
    refreshGoalHud();
  }

  private void handleCheer(final JSONObject data) {
    final String from = StreamElementsParsers.bestDisplayName(data);
    // The same bits value is shown in the notice, set as the context amount and passed to fire.
    final int bits = StreamElementsParsers.bestInt(data, "amount", "bits", "quantity", "count");

    notifyAlert("bits", "Bits received", from + " (" + bits + ")", NotificationStyle.Success);

    final ActionContext ctx = ActionContext.forStreamer(displayName)
        .amount(bits)
        .user(from);
    actionEngine.fire("bits", bits, ctx);
    refreshGoalHud();
  }

  private void handleRaid(final JSONObject data) {
    final String from = StreamElementsParsers.bestDisplayName(data);
    final int raiders = StreamElementsParsers.bestInt(data, "raiders", "viewers", "amount", "count");

    notifyAlert("raid", "Raid!", from + " (" + raiders + ")", NotificationStyle.Warning);

    // Besides the amount, the raider count is also stored as a string under the "raiders" key for
    // action templates.
    final ActionContext ctx = ActionContext.forStreamer(displayName)
        .amount(raiders)
        .user(from)
        .put("raiders", String.valueOf(raiders));
    actionEngine.fire("raid", raiders, ctx);
  }

  private void handleGiftBundle(final JSONObject data) {
    final String gifter = StreamElementsParsers.bestDisplayName(data);
    int amount = StreamElementsParsers.bestInt(data, "amount", "quantity", "count");
    // Any result below 1, such as 0 or a negative value, becomes 1, so the alert and fire never
    // report zero gifts.
    if (amount < 1) amount = 1;

    notifyAlert("subMysteryGift", "Gifted subs", gifter + " (" + amount + ")", NotificationStyle.Success);

    final ActionContext ctx = ActionContext.forStreamer(displayName)
        .amount(amount)
        .user(gifter);
    actionEngine.fire("subMysteryGift", amount, ctx);
    refreshGoalHud();
  }

  private void handleSubscriber(final JSONObject data) {
    final String user = StreamElementsParsers.bestDisplayName(data);
    int months = StreamElementsParsers.bestInt(data, "months", "month", "streak", "amount", "count");
    // Clamped to at least 1, so a missing month count is treated as a first subscription.
    if (months < 1) months = 1;

    final String tierRaw = StreamElementsParsers.bestString(data,
        "tier", "subPlan", "sub_plan", "plan", "subTier", "sub_tier");
    final String tierKey = StreamElementsParsers.tierKeyFromAny(tierRaw);
    // prime is true only when the tier key derived from the raw tier is exactly "prime".
    final boolean prime = "prime".equals(tierKey);

    final ActionContext ctx = ActionContext.forStreamer(displayName)
        .amount(months)
        .user(user)
        .tier(tierRaw)
        .tierKey(tierKey)
        .prime(prime)
        .months(months);

    // More than one month counts as a resub. For example, months 3 fires "resub" and "resub_" plus
    // tierKey, each with amount 3. Months 1 fires "subscription" and "subscription_" plus tierKey,
    // each with amount 1. Firing both lets rules target any tier or a single tier.
    final boolean isResub = months > 1;
    if (isResub) {
      notifyAlert("resub", "Resubscription", user + " (" + months + " months)", NotificationStyle.Success);

      actionEngine.fire("resub", months, ctx);

      actionEngine.fire("resub_" + tierKey, months, ctx);
      refreshGoalHud();
    } else {
      notifyAlert("subscription", "Subscription", user, NotificationStyle.Success);

      actionEngine.fire("subscription", 1, ctx);

      actionEngine.fire("subscription_" + tierKey, 1, ctx);
      refreshGoalHud();
    }
  }

  /**
   * Rebuilds a tip activity into the donation shape that handleTip reads, so activity tips and
   * channel.tips messages share one path.
   */
  private void handleTipActivity(final JSONObject data) {
    final JSONObject src = data == null ? new JSONObject() : data;
    final JSONObject donation = new JSONObject();

    // amount is read from "amount" as a number or numeric string; an unparsable value leaves 0.
    // Only when it is still 0 is "value" tried, so amount "abc" with value 5 gives 5.0.
    double amount = 0.0;
    try {
      final Object raw = src.opt("amount");
      if (raw instanceof Number n) amount = n.doubleValue();
      else if (raw instanceof String s && !s.isBlank()) amount = Double.parseDouble(s.trim());
    } catch (final Exception ignored) {
    }
    if (amount == 0.0) {
      try {
        final Object raw = src.opt("value");
        if (raw instanceof Number n) amount = n.doubleValue();
        else if (raw instanceof String s && !s.isBlank()) amount = Double.parseDouble(s.trim());
      } catch (final Exception ignored) {
      }
    }

    donation.put("amount", amount);
    // currency falls back to currencyCode and message falls back to comment; each ends as a
    // string, empty when neither key is present.
    String currency = src.optString("currency", "");
    if (currency == null || currency.isBlank()) currency = src.optString("currencyCode", "");
    donation.put("currency", currency == null ? "" : currency);

    String message = src.optString("message", "");
    if (message == null || message.isBlank()) message = src.optString("comment", "");
    donation.put("message", message == null ? "" : message);

    // Uses the "user" object, else "from". If neither is present or the object is empty, a
    // username is taken from the flat name fields so that handleTip can find it.
    JSONObject user = src.optJSONObject("user");
    if (user == null) user = src.optJSONObject("from");
    if (user == null) user = new JSONObject();
    if (user.isEmpty()) {
      final String username = StreamElementsParsers.bestString(src,
          "username", "name", "displayName", "display_name", "sender");
      if (!username.isBlank()) user.put("username", username);
    }
    donation.put("user", user);

    final JSONObject payload = new JSONObject();
    payload.put("donation", donation);

    handleTip(payload);
  }

  /**
   * Reads fields from payload.donation, else payload.tip, else the payload itself, whichever is
   * found first.
   */
  private void handleTip(final JSONObject payload) {
    final JSONObject donation = payload.optJSONObject("donation");
    final JSONObject tip = donation != null ? donation : payload.optJSONObject("tip");
    final JSONObject d = tip != null ? tip : payload;

    final JSONObject user = d.optJSONObject("user");
    // "Anonymous" is used only when there is no user object; if one exists, from is whatever
    // bestString returns for it.
    String from = "Anonymous";
    if (user != null) {
      from = StreamElementsParsers.bestString(user, "username", "name", "displayName", "display_name");
    }

    final double amount = d.optDouble("amount", 0.0);
    final String currency = d.optString("currency", "");
    final String message = d.optString("message", "");

    final String formatted = StreamElementsParsers.formatCurrency(amount, currency);
    int matchAmountCents;
    try {
      // Cents come from the decimal string of the double, multiplied by 100 and rounded half up.
      // For example, 4.99 gives 499 and 1.005 gives 101. If BigDecimal rejects the string, as it
      // does for NaN or infinity, the result is 0.
      final BigDecimal bd = new BigDecimal(String.valueOf(amount));
      matchAmountCents = bd.multiply(new BigDecimal("100"))
          .setScale(0, RoundingMode.HALF_UP)
          .intValue();
    } catch (final Exception e) {
      matchAmountCents = 0;
    }

    notifyAlert("donation", "Donation", from + " (" + formatted + ")", NotificationStyle.Success);

    // The context amount is in cents, while the "amount" key holds the formatted currency string
    // for display.
    final ActionContext ctx = ActionContext.forStreamer(displayName)
        .amount(matchAmountCents)
        .user(from)
        .put("amount", formatted)
        .put("message", message);

    actionEngine.fire("donation", matchAmountCents, ctx);
    refreshGoalHud();
  }

  /**
   * The icon is chosen from the same event key that the handler passes to fire.
   */
  private void notifyAlert(final String eventType, final String title, final String subtitle, final NotificationStyle style) {
    TwitchtaleNotifications.toPlayerWithItemIcon(
        userData.uuid,
        title,
        subtitle,
        style,
        NotificationTheme.iconForEvent(eventType)
    );
  }

  /**
   * Pairs the NPC's world UUID with its entity ref, so that removal can run on that world.
   */
  private record SpawnedNpc(UUID worldUuid, Ref<EntityStore> ref) {
  }

  /**
   * All access is synchronized on the list itself.
   */
  private final List<SpawnedNpc> spawnedNpcs = new ArrayList<>();

  private void trackSpawnedNpc(final UUID worldUuid, final Ref<EntityStore> npcRef) {
    // Null arguments are ignored, so nothing unremovable is recorded.
    if (worldUuid == null || npcRef == null) return;
    synchronized (spawnedNpcs) {
      spawnedNpcs.add(new SpawnedNpc(worldUuid, npcRef));
    }
  }

  private void despawnAllSpawnedNpcs() {
    final List<SpawnedNpc> copy;
    // Takes a snapshot and clears the list under the lock, so the removal work runs without
    // holding it and a second call finds nothing to do.
    synchronized (spawnedNpcs) {
      if (spawnedNpcs.isEmpty()) return;
      copy = new ArrayList<>(spawnedNpcs);
      spawnedNpcs.clear();
    }

    LOGGER.atInfo().log("Cleanup: attempting to despawn " + copy.size() + " NPC(s) for " + displayName);

    // Groups the NPCs by world so that each world gets one removal task.
    final Map<UUID, List<SpawnedNpc>> byWorld = new HashMap<>();
    for (final SpawnedNpc npc : copy) {
      byWorld.computeIfAbsent(npc.worldUuid(), ignored -> new ArrayList<>()).add(npc);
    }

    for (final var entry : byWorld.entrySet()) {
      final UUID worldUuid = entry.getKey();
      final List<SpawnedNpc> npcs = entry.getValue();

      final World world = Universe.get().getWorld(worldUuid);
      // If the world is not found, its NPCs have already been dropped from tracking and are not
      // removed.
      if (world == null) {
        LOGGER.atWarning().log("Cleanup: world null for worldUuid=" + worldUuid + " npcs=" + npcs.size());
        continue;
      }

      // Removal runs as a task on the world via execute. Each failure is counted and logged
      // without stopping the remaining removals.
      world.execute(() -> {
        int ok = 0;
        int fail = 0;
        for (final SpawnedNpc npc : npcs) {
          try {
            npc.ref().getStore().removeEntity(npc.ref(), RemoveReason.REMOVE);
            ok++;
          } catch (final Exception e) {
            fail++;
            LOGGER.atWarning().log("Cleanup: FAILED remove npcRef=" + npc.ref() + " err=" + e.getMessage());
          }
        }
        LOGGER.atInfo().log("Cleanup: world=" + worldUuid + " removed ok=" + ok + " fail=" + fail + " for " + displayName);
      });
    }
  }
}
