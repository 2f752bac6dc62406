/*
 * Checks the goal HUD shown to Alice while she is connected to the Streamlabs server started in
 * this class: which goals appear in which rows, their titles and details, removal on leave, and
 * reload after saving the events page. One server runs for the whole class; each test builds its
 * own host through join and closes it afterwards. hudShows polls the HUD dump because updates
 * arrive asynchronously.
 */
package io.github.eldarex.twitchtale.hud;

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
import java.util.List;

import standin.alerts.StreamlabsStandIn;

import static org.junit.jupiter.api.Assertions.*;

/** The goal HUD of Alice, a streamer connected to the Streamlabs stand-in. */
class GoalHudTest {

    /**
     * The same token is given to the server and to Alice's profile, so the connection succeeds.
     */
    private static final String TOKEN = "sl-token";
    private static StreamlabsStandIn streamlabs;

    @TempDir
    Path root;
    TestHost host;

    @BeforeAll
    static void startStreamlabs() throws Exception {
        streamlabs = TestHost.streamlabs(TOKEN);
    }

    @AfterAll
    static void stopStreamlabs() {
        streamlabs.stop();
    }

    @AfterEach
    void close() {
        host.close();
    }

    /** Alice joins with the goal bucket given as JSON (' for "), or the default goal when null. */
    void join(String goals) throws Exception {
        host = new TestHost(root, "Alice");
        host.enable("Alice", "streamlabs", TOKEN);
        if (goals != null) {
            // Alice's saved data file is named after her uuid; the goal bucket is rewritten before
            // she joins so the plugin loads the edited goals.
            Path file = host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json");
            JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            data.getAsJsonObject("eventActions").add("goal", JsonParser.parseString(goals.replace('\'', '"')));
            Files.writeString(file, data.toString());
        }
        host.run("join Alice");
        // The HUD and the connection toast must both appear before a test reads the HUD.
        host.await("[Alice] hud added " + GoalProgressHud.HUD_KEY);
        host.await("[Alice] toast Success: Twitchtale connected | Streamlabs socket online");
    }

    void hudShows(String... lines) throws InterruptedException {
        List<String> dump = List.of();
        // Re-reads the HUD up to 250 times, 20 ms apart (about 5 seconds), until every expected
        // line is present; the final assertion prints the last dump.
        for (int i = 0; i < 250 && !(dump = List.of(host.run("hud Alice").split("\n"))).containsAll(List.of(lines)); i++) Thread.sleep(20);
        assertTrue(dump.containsAll(List.of(lines)), String.join("\n", dump));
    }

    @Test
    void showsTheFirstFourEnabledGoalsAndIsRemovedOnLeave() throws Exception {
        String req = "{'requirements':[{'type':'follow','amount':2}]}";
        // The disabled goal is skipped, so a, b, c and d_goal fill rows 0 to 3, the fifth enabled
        // goal e is left out, and d_goal is titled "d goal".
        join("{'a':" + req + ",'off':{'enabled':false,'requirements':[{'type':'bits','amount':5}]},'b':" + req
                + ",'c':" + req + ",'d_goal':" + req + ",'e':" + req + "}");
        hudShows("#GoalHudRoot.Visible = true", "#GoalTitle0.TextSpans = a (0%)", "#GoalBar0.Value = 0.0",
                "#GoalDetails0.TextSpans = Follows 0/2", "#GoalTitle1.TextSpans = b (0%)", "#GoalTitle3.TextSpans = d goal (0%)");
        assertFalse(host.run("hud Alice").contains("e (0%)"));
        assertTrue(host.run("leave Alice").contains("[Alice] hud removed " + GoalProgressHud.HUD_KEY));
    }

    @Test
    void savingTheEventsPageReloadsTheHudOfTheLiveConnection() throws Exception {
        join(null);
        // The default bucket holds one goal named 1, so row 1 is hidden.
        hudShows("#GoalTitle0.TextSpans = 1 (0%)", "#GoalRow1.Visible = false");
        // Opens the goals tab, edits the first goal, renames it big_goal and sets its first
        // requirement, gifted subs, to 10.
        host.run("Alice: /twitchtale", "click Alice #TabGoalsUnselected", "click Alice #ActionBtn0",
                "type Alice #ActionNameInput big_goal", "type Alice #GoalRequirementAmount0 10");
        assertTrue(host.run("click Alice #SaveButton").contains("[Alice] Twitchtale saved."));
        // Saving reloads the HUD of the live connection without Alice rejoining; the other
        // requirements keep their defaults.
        hudShows("#GoalTitle0.TextSpans = big goal (0%)", "#GoalDetails0.TextSpans = Gifted Subs 0/10 • Bits 0/500 • Donations $0.00/$5.00");
    }
}
