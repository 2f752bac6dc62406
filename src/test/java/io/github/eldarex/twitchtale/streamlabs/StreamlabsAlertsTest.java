/*
 * Runs end to end: a Streamlabs server built once by TestHost.streamlabs accepts TOKEN, and each
 * test gets its own TestHost in a fresh temporary directory. join enables Alice, edits the
 * eventActions in her saved JSON file, and only then runs join, so the plugin connects with the
 * edited rules. Tests push payloads through send and wait for toasts and say lines in the host
 * output. Goal progress and completed goals are read back from the same file.
 */
package io.github.eldarex.twitchtale.streamlabs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.StandInConsole;

import io.github.eldarex.twitchtale.TestHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import standin.alerts.StreamlabsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alerts from the Streamlabs stand-in through the real socket.io client into the plugin. */
class StreamlabsAlertsTest {

    /**
     * The only token the server accepts. Any other token fails, as
     * aWrongTokenGivesTheConnectionErrorToast shows.
     */
    private static final String TOKEN = "sl-token";
    private static StreamlabsStandIn streamlabs;

    @TempDir
    Path root;
    private TestHost host;

    @BeforeAll
    static void startStreamlabs() throws Exception {
        streamlabs = TestHost.streamlabs(TOKEN);
    }

    @AfterAll
    static void stopStreamlabs() {
        streamlabs.stop();
    }

    @AfterEach
    void closeHost() {
        // host is still null if a test failed before join built it.
        if (host != null) host.close();
    }

    /** Alice, an allowed Streamlabs streamer, joins with her rules edited as an admin would (JSON with ' for "). */
    private void join(String token, Consumer<JsonObject> rules) throws Exception {
        host = new TestHost(root, null);
        // enable must run first because read() below opens the file that exists only after it.
        host.enable("Alice", "streamlabs", token);
        JsonObject data = read();
        // The callback changes eventActions in place. The whole document is then written back
        // before join runs.
        rules.accept(data.getAsJsonObject("eventActions"));
        Files.writeString(file(), data.toString());
        host.run("join Alice");
    }

    private void joinConnected(Consumer<JsonObject> rules) throws Exception {
        join(TOKEN, rules);
        // Waiting for the success toast keeps later sends from racing the connection.
        host.await("[Alice] toast Success: Twitchtale connected | Streamlabs socket online");
    }

    private static void rule(JsonObject actions, String type, String json) {
        // Puts the rule under id "1" in the bucket for type. JsonObject.add replaces any bucket
        // already stored under that type, so the default rules for that type are dropped. The
        // lenient parser accepts the single quotes.
        actions.add(type, JsonParser.parseString("{'1':" + json + "}"));
    }

    private static void send(String... payloads) throws Exception {
        // The server receives strict JSON with every ' turned into ", so a payload cannot carry a
        // literal apostrophe.
        for (String payload : payloads) streamlabs.send(payload.replace('\'', '"'));
    }

    private Path file() {
        // The file is named after the UUID that StandInConsole.uuidOf gives for Alice.
        return host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json");
    }

    private JsonObject read() throws Exception {
        return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
    }

    private int progress(String type) throws Exception {
        JsonObject progress = read().getAsJsonObject("goalProgress");
        // A type with no stored progress counts as 0.
        return progress.has(type) ? progress.get(type).getAsInt() : 0;
    }

    private void awaitHud(String text) throws InterruptedException {
        // Polls the HUD up to 250 times at 20 ms, about 5 seconds, then asserts with the last HUD
        // text as the message.
        for (int i = 0; i < 250 && !host.run("hud Alice").contains(text); i++) Thread.sleep(20);
        assertTrue(host.run("hud Alice").contains(text), host.run("hud Alice"));
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so an occurrence at the very end is still counted.
        // Pattern.quote makes the "[" in the text literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void joinWithTheStoredTokenConnects() throws Exception {
        joinConnected(actions -> { });
    }

    @Test
    void aWrongTokenGivesTheConnectionErrorToast() throws Exception {
        join("not-the-token", actions -> { });
        host.await("[Alice] toast Danger: Twitchtale connection error | Check token / network");
        assertFalse(host.output().contains("Twitchtale connected"));
    }

    @Test
    void widgetAlertsToastWithTheirIconAndFireTheDefaultRules() throws Exception {
        joinConnected(actions -> { });
        // The donation amount is 0.005 but the toast shows formatted_amount. Bits arrive under the
        // bits-playing type rather than alertPlaying.
        send("{'type':'alertPlaying','message':{'type':'follow','from':'Bob','_id':'a1'}}",
            "{'type':'bits-playing','message':{'type':'bits','from':'Cy','amount':1}}",
            "{'type':'alertPlaying','message':{'type':'raid','from':'Dee','raiders':7}}",
            "{'type':'alertPlaying','message':{'type':'donation','from':'Eve','amount':'0.005','formatted_amount':'$0.01','message':'gg'}}");
        host.await("[Alice] toast New follower | Bob (icon Plant_Crop_Wheat_Item)");
        host.await("[Alice] [follow] Thanks for the follow, Bob!");
        host.await("[Alice] toast Bits received | Cy (1) (icon Ore_Onyxium)");
        host.await("[Alice] [bits] Thanks Cy for 1 bits!");
        host.await("[Alice] toast Raid! | Dee (7) (icon Food_Popcorn)");
        host.await("[Alice] [raid] Dee is raiding with 7! Welcome raiders!");
        host.await("[Alice] toast Donation | Eve ($0.01) (icon Ore_Gold)");
        host.await("[Alice] [donation] Thanks Eve for $0.01! gg");
    }

    @Test
    void socketApiSubscriptionsFireTheirTierRules() throws Exception {
        joinConnected(actions -> rule(actions, "resub_tier3",
            "{'steps':['say [resub tier3] {user} resubbed for {months} months!'],'maxAmount':60}"));
        // One subscription payload carries three entries that are handled one by one: plan Prime
        // gives the prime rule, "2000" gives tier2, and a resub of 3000 uses the resub_tier3 rule
        // set above.
        send("{'type':'subscription','message':[{'display_name':'Fay','sub_plan':'Prime'},{'display_name':'Gus','sub_plan':'2000'},"
            + "{'display_name':'Hal','sub_plan':'3000','months':3,'sub_type':'resub'}]}");
        host.await("[Alice] toast Subscription | Fay (Prime) (icon Ingredient_Ice_Essence)");
        host.await("[Alice] [sub prime] Thanks for the Prime sub, Fay!");
        host.await("[Alice] toast Subscription | Gus (Tier 2) (icon Ingredient_Ice_Essence)");
        host.await("[Alice] [sub tier2] Thanks for the Tier 2 sub, Gus!");
        host.await("[Alice] toast Resubscription | Hal (3 months, Tier 3) (icon Ingredient_Ice_Essence)");
        host.await("[Alice] [resub tier3] Hal resubbed for 3 months!");
    }

    @Test
    void aGiftBundleFiresOnceAndSuppressesItsPerGiftEvents() throws Exception {
        joinConnected(actions -> rule(actions, "subMysteryGift", "{'steps':['say {user} gifted {amount}'],'maxAmount':100}"));
        String child = "{'sub_type':'subgift','gifter':'ivy','gifter_display_name':'Ivy','name':'R%d'}";
        // The two subgifts from ivy follow her bundle, so they are suppressed and no "-> R" line
        // appears. The anonymous gift to Jo is shown, and a line in the replaced gift rule's form
        // appears with amount 1.
        send("{'type':'subMysteryGift','message':[{'gifter':'ivy','gifter_display_name':'Ivy','amount':2}]}",
            "{'type':'subscription','message':[" + child.formatted(1) + "," + child.formatted(2) + "]}",
            "{'type':'subscription','message':[{'sub_type':'subgift','condition':'ANON_GIFT','name':'Jo'}]}");
        host.await("[Alice] toast Gifted subs | Ivy (2) (icon Furniture_Christmas_Chest_Small_RedDotted)");
        host.await("[Alice] Ivy gifted 2");
        host.await("[Alice] toast Gifted sub | Anonymous -> Jo (icon Furniture_Christmas_Chest_Small_RedDotted)");
        host.await("[Alice] Anonymous gifted 1");
        assertFalse(host.output().contains("-> R"));
    }

    @Test
    void goalsAdvanceFireOnceOrRepeatShowOnTheHudAndAreSaved() throws Exception {
        // Replaces the goal bucket with two goals: "once" needs 2 follows, and "again" is
        // repeatable and needs 50 bits.
        joinConnected(actions -> actions.add("goal", JsonParser.parseString("{"
            + "'once':{'steps':['say goal once'],'requirements':[{'type':'follow','amount':2}]},"
            + "'again':{'steps':['say goal again'],'repeatable':true,'requirements':[{'type':'bits','amount':50}]}}")));
        String follow = "{'type':'alertPlaying','message':{'type':'follow','from':'F%d'}}";
        String bits = "{'type':'alertPlaying','message':{'type':'bits','from':'B','amount':25}}";
        send(follow.formatted(1));
        host.await("toast New follower | F1");
        awaitHud("Follows 1/2");
        // The follows reach 3, so "once" completes a single time. Four bits alerts of 25 total 100
        // and fire "again" at 50 and at 100. The raid goes last, so its say line marks that the
        // earlier events were handled.
        send(follow.formatted(2), follow.formatted(3), bits, bits, bits, bits,
            "{'type':'alertPlaying','message':{'type':'raid','from':'Dee','raiders':5}}");
        host.await("[Alice] [raid] Dee is raiding with 5!");
        String out = host.output();
        assertEquals(1, count(out, "[Alice] goal once"));
        assertEquals(2, count(out, "[Alice] goal again"));
        // The HUD restarts the repeatable goal at 0/50, while the file keeps the running total of
        // 100 bits and 3 follows. Only the non-repeatable goal is listed as completed.
        awaitHud("Bits 0/50");
        // The saved bits total is polled because the file write can lag behind the say lines.
        for (int i = 0; i < 250 && progress("bits") != 100; i++) Thread.sleep(20);
        assertEquals(3, progress("follow"));
        assertEquals("[\"once\"]", read().get("completedGoals").toString());
    }

    @Test
    void leaveDisconnectsFlushesGoalProgressAndRemovesTheSpawnedNpcs() throws Exception {
        // The follow rule runs "tt npc Kweebec_Sapling 2" and then says "spawned", so seeing
        // "spawned" means both NPCs exist.
        joinConnected(actions -> rule(actions, "follow", "{'steps':['tt npc Kweebec_Sapling 2','say spawned']}"));
        send("{'type':'alertPlaying','message':{'type':'follow','from':'Bob'}}");
        host.await("[Alice] spawned");
        assertTrue(host.run("entities").contains("2 entities besides players"));
        // Progress is read straight after leave returns, so leave has written it by then and has
        // also removed the spawned entities.
        host.run("leave Alice");
        assertEquals(1, progress("follow"));
        assertTrue(host.run("entities").contains("0 entities besides players"));
        host.await("Alice disconnected from Streamlabs API");
    }
}
