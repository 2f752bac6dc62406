/*
 * Each test opens its own TestHost in try-with-resources against one Astro server shared by the
 * class, prepares Alice's saved event actions through join, pushes frames to topics with
 * astro.send and then waits for the lines the host prints. Covered are the connect and bad-token
 * toasts, themed alert toasts with their actions, goal progress, switching the source from
 * Streamlabs, and cleanup on leave. The timeout runs each test on a separate thread and fails it
 * after 30 seconds.
 */
package io.github.eldarex.twitchtale.streamelements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.StandInConsole;

import io.github.eldarex.twitchtale.TestHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import standin.alerts.AstroStandIn;
import standin.alerts.StreamlabsStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Issue 7 jobs end to end: the plugin, the JDK WebSocket client and the Astro stand-in. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StreamElementsConnectionTest {

    /**
     * The token the Astro server accepts; any other token is refused.
     */
    private static final String TOKEN = "astro-token";
    private static final String CONNECTED = "[Alice] toast Success: Twitchtale connected | StreamElements socket open";
    /**
     * Topic that carries follows, raids, cheers, subs, gifts and tips in the frames below.
     */
    private static final String ACTIVITIES = "channel.activities";
    private static AstroStandIn astro;

    @TempDir
    Path root;

    @BeforeAll
    static void startAstro() throws Exception {
        astro = TestHost.astro(TOKEN);
    }

    @AfterAll
    static void stopAstro() throws Exception {
        astro.stop();
    }

    /** Re-runs a console line until its output contains text. */
    private static String poll(TestHost host, String line, String text) throws InterruptedException {
        // The deadline is fixed once, 10 seconds after the first attempt, and the line is re-run
        // every 20 ms.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            String out = host.run(line);
            if (out.contains(text)) return out;
            // fail throws, so this return only gives the expression a type and never completes
            // normally.
            if (System.currentTimeMillis() > end) return fail("No '" + text + "' in:\n" + out);
        }
    }

    private static int count(String text, String part) {
        // Counts literal occurrences: quoting disables regex meaning, and the -1 limit keeps
        // trailing empty pieces, so "xAxA" split on "A" gives three pieces and a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static Path aliceFile(TestHost host) {
        return host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json");
    }

    private static JsonObject read(TestHost host) throws Exception {
        return JsonParser.parseString(Files.readString(aliceFile(host))).getAsJsonObject();
    }

    /** Allows Alice with the source and token, edits rule "1" of her event actions, then joins her. */
    private static String join(TestHost host, String source, String token, Consumer<JsonObject> actions) throws Exception {
        // enable writes Alice's data file first; it is then read, edited and written back before
        // join, so the plugin reads the edited rules.
        host.enable("Alice", source, token);
        JsonObject data = read(host);
        actions.accept(data.getAsJsonObject("eventActions"));
        Files.writeString(aliceFile(host), data.toString());
        return host.run("join Alice");
    }

    private static JsonObject rule(JsonObject actions, String event) {
        return actions.getAsJsonObject(event).getAsJsonObject("1");
    }

    /** Makes rule "1" of the event match this amount only. */
    private static void only(JsonObject actions, String event, int amount) {
        // Setting min and max to the same amount makes rule 1 fire for exactly that amount.
        rule(actions, event).addProperty("minAmount", amount);
        rule(actions, event).addProperty("maxAmount", amount);
    }

    @Test
    void goodTokenGivesOneConnectedToastAndTheSocketStaysOpen() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            assertTrue(join(host, "streamelements", TOKEN, a -> { }).contains("[Alice] hud added twitchtale.goal-progress"));
            host.await(CONNECTED);
            // After a second's wait a follower frame must still arrive, and only one connected
            // toast may exist, so the socket neither dropped nor reconnected.
            Thread.sleep(1000);
            astro.send(ACTIVITIES, "{\"type\":\"follower\",\"data\":{\"displayName\":\"Bob\"}}");
            host.await("[Alice] [follow] Thanks for the follow, Bob!");
            assertEquals(1, count(host.output(), "Twitchtale connected"));
        }
    }

    @Test
    void badTokenGivesOneInvalidTokenToastAndClosesTheSocket() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            join(host, "streamelements", "wrong-token", a -> { });
            host.await("[Alice] toast Danger: Twitchtale connection failed | StreamElements: invalid token");
            // Waits until the server sees no open connection, which shows the plugin closed the
            // socket after the refusal.
            TestHost.awaitConnections(astro, 0);
            assertEquals(1, count(host.output(), "toast Danger"));
            assertFalse(host.output().contains("Twitchtale connected"));
        }
    }

    @Test
    void alertFramesShowTheThemedToastThenFireTheMatchingActions() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            join(host, "streamelements", TOKEN, a -> {
                // Each rule is narrowed to the amount its frame below carries; 435 is the value
                // the two $4.35 tips must match.
                only(a, "bits", 100);
                only(a, "resub_tier2", 3);
                only(a, "subMysteryGift", 5);
                only(a, "donation", 435);
            });
            host.await(CONNECTED);
            // Each row holds a topic, a JSON payload, the expected toast and the expected action
            // line; the two tip shapes, one on channel.activities and one on channel.tips, lead to
            // the same donation action.
            String[][] frames = {
                {ACTIVITIES, "{\"type\":\"follow\",\"data\":{\"username\":\"bob\",\"displayName\":\"Bob\"}}",
                    "toast New follower | Bob (icon Plant_Crop_Wheat_Item)", "[follow] Thanks for the follow, Bob!"},
                {ACTIVITIES, "{\"type\":\"raid\",\"data\":{\"displayName\":\"Rita\",\"amount\":7}}",
                    "toast Raid! | Rita (7) (icon Food_Popcorn)", "[raid] Rita is raiding with 7! Welcome raiders!"},
                {ACTIVITIES, "{\"type\":\"cheer\",\"data\":{\"username\":\"hal\",\"amount\":100}}",
                    "toast Bits received | hal (100) (icon Ore_Onyxium)", "[bits] Thanks hal for 100 bits!"},
                {ACTIVITIES, "{\"type\":\"subscriber\",\"data\":{\"displayName\":\"Erin\",\"tier\":\"prime\"}}",
                    "toast Subscription | Erin (icon Ingredient_Ice_Essence)", "[sub prime] Thanks for the Prime sub, Erin!"},
                {ACTIVITIES, "{\"type\":\"subscriber\",\"data\":{\"displayName\":\"Finn\",\"amount\":3,\"tier\":\"2000\"}}",
                    "toast Resubscription | Finn (3 months)", "[resub tier2] Finn resubbed for 3 months! Thanks!"},
                {ACTIVITIES, "{\"type\":\"communitygiftpurchase\",\"data\":{\"displayName\":\"Gus\",\"amount\":5}}",
                    "toast Gifted subs | Gus (5) (icon Furniture_Christmas_Chest_Small_RedDotted)", "[gift subs] Gus gifted 5 subs! Massive thanks!"},
                {ACTIVITIES, "{\"type\":\"tip\",\"data\":{\"username\":\"Dave\",\"amount\":\"4.35\",\"currency\":\"eur\",\"message\":\"hi\"}}",
                    "toast Donation | Dave ($4.35 EUR) (icon Ore_Gold)", "[donation] Thanks Dave for $4.35 EUR! hi"},
                {"channel.tips", "{\"donation\":{\"user\":{\"username\":\"Carol\"},\"amount\":4.35,\"currency\":\"USD\",\"message\":\"gg\"}}",
                    "toast Donation | Carol ($4.35) (icon Ore_Gold)", "[donation] Thanks Carol for $4.35! gg"},
            };
            // Both lines are awaited before the next frame is sent, so every frame is checked on
            // its own.
            for (String[] f : frames) {
                astro.send(f[0], f[1]);
                host.await("[Alice] " + f[2]);
                host.await("[Alice] " + f[3]);
            }
        }
    }

    @Test
    void goalProgressAndHudAdvance() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            join(host, "streamelements", TOKEN, a -> { });
            host.await(CONNECTED);
            // The default goal needs 5 gifted subs, 500 bits and $5.00 in donations.
            poll(host, "hud Alice", "Gifted Subs 0/5 • Bits 0/500 • Donations $0.00/$5.00");
            astro.send(ACTIVITIES, "{\"type\":\"cheer\",\"data\":{\"username\":\"hal\",\"amount\":500}}");
            astro.send(ACTIVITIES, "{\"type\":\"communitygiftpurchase\",\"data\":{\"username\":\"gus\",\"amount\":5}}");
            poll(host, "hud Alice", "Gifted Subs 5/5 • Bits 500/500 • Donations $0.00/$5.00");
            // Two of the three requirements are met, and the goal must not complete until the
            // donation arrives.
            assertFalse(host.output().contains("Goal completed"));
            astro.send("channel.tips", "{\"donation\":{\"user\":{\"username\":\"Carol\"},\"amount\":5}}");
            host.await("[Alice] [goal] Goal completed!");
        }
    }

    @Test
    void settingsSaveSwitchesFromStreamlabsToStreamElements() throws Exception {
        // This server runs only for this test and is stopped in the finally block even if the test
        // fails.
        StreamlabsStandIn streamlabs = TestHost.streamlabs(TOKEN);
        try (TestHost host = new TestHost(root, null)) {
            join(host, "streamlabs", TOKEN, a -> { });
            host.await("[Alice] toast Success: Twitchtale connected | Streamlabs socket online");
            // Switching the source on the settings tab and saving must close the Streamlabs
            // socket, shown by the warning toast, before the StreamElements one opens.
            host.run("Alice: /twitchtale", "click Alice #TabSettingsUnselected", "type Alice #SourceDropdown streamelements");
            assertTrue(host.run("click Alice #SaveButton").contains("[Alice] Twitchtale saved."));
            host.await("[Alice] toast Warning: Twitchtale disconnected | Streamlabs socket offline");
            host.await(CONNECTED);
            TestHost.awaitConnections(astro, 1);
        } finally {
            streamlabs.stop();
        }
    }

    @Test
    void leaveDisconnectsFlushesProgressAndRemovesSpawnedNpcs() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            join(host, "streamelements", TOKEN, a -> {
                // Adds a step to follow rule 1 so that a follow spawns two Goblin NPCs.
                rule(a, "follow").add("steps", JsonParser.parseString("[\"tt npc Goblin 2\"]"));
            });
            host.await(CONNECTED);
            TestHost.awaitConnections(astro, 1);
            astro.send(ACTIVITIES, "{\"type\":\"follow\",\"data\":{\"displayName\":\"Bob\"}}");
            // Polled because the NPCs are spawned asynchronously after the frame arrives.
            poll(host, "entities", "2 entities besides players");
            host.run("leave Alice");
            // Leaving removes the NPCs the actions spawned, writes the follow count of 1 to
            // Alice's saved goal progress and closes the socket.
            assertTrue(host.run("entities").contains("0 entities besides players"));
            assertEquals(1, read(host).getAsJsonObject("goalProgress").get("follow").getAsInt());
            TestHost.awaitConnections(astro, 0);
        }
    }
}
