/*
 * Drives a TestHost through console commands (join, click, focus, fill, type, page) and checks its
 * output lines, the dumped page and the player's saved JSON file. The object from
 * TestHost.streamlabs(TOKEN) is created once and shared by every test. Each test gets a fresh host
 * in its own temp root, where Alice is enabled with that token, joins, waits for the connected
 * toast and has the Settings tab open before the test body runs. The tests cover masking of the
 * stored token, keeping a picked source, and saving with the mask kept, a typed token, or cancel.
 */
package io.github.eldarex.twitchtale.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.StandInConsole;

import io.github.eldarex.twitchtale.TestHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.alerts.StreamlabsStandIn;

import static org.junit.jupiter.api.Assertions.*;

/** The Settings page of Alice, a streamer whose stored token connects to the Streamlabs stand-in. */
class TwitchtaleSettingsPageTest {

    private static final String TOKEN = "sl-token";
    /**
     * The toast that marks a live connection; open() waits for it so every test starts connected,
     * and the save test waits for it again after the disconnect.
     */
    private static final String CONNECTED = "[Alice] toast Success: Twitchtale connected | Streamlabs socket online";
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

    @BeforeEach
    void open() throws Exception {
        // A new host per test in the JUnit temp directory, so no saved file carries over from one
        // test to the next.
        host = new TestHost(root, "Alice");
        host.enable("Alice", "streamlabs", TOKEN);
        host.run("join Alice");
        // Opening the page only after this toast means the page shows the state of a connected
        // player.
        host.await(CONNECTED);
        // Opens the main page and then switches to the Settings tab, where every test begins.
        host.run("Alice: /twitchtale", "click Alice #TabSettingsUnselected");
    }

    @AfterEach
    void close() {
        host.close();
    }

    /**
     * Each expected line must equal a whole line of the page dump; on failure the message prints
     * the full dump for comparison.
     */
    void shows(String... lines) {
        List<String> dump = List.of(host.run("page Alice").split("\n"));
        for (String line : lines) assertTrue(dump.contains(line), () -> line + " not in\n" + String.join("\n", dump));
    }

    JsonObject data() throws Exception {
        // Reads Alice's file straight from the data directory, named by her UUID plus .json, so
        // the asserts see what reached disk rather than page state.
        return JsonParser.parseString(Files.readString(host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json"))).getAsJsonObject();
    }

    @Test
    void showsTheSourceAndMasksTheStoredTokenUntilFocusedAndTheTabBarSwitchesBack() {
        assertTrue(host.output().contains("[Alice] page opened Pages/Twitchtale/Twitchtale_Settings.ui"));
        shows("#TabSettingsSelected.Visible = true", "#TabEventsUnselected.Visible = true",
                "#SourceDropdown.Entries = [Streamlabs=streamlabs, StreamElements=streamelements]",
                "#SourceDropdown.Value = streamlabs", "#SocketInput.Value = ********************************");
        assertTrue(host.run("focus Alice #SocketInput").contains("[Alice] page updated"));
        // Focusing clears the field to empty rather than revealing the stored token.
        shows("#SocketInput.Value = ");
        assertTrue(host.run("click Alice #TabEventsUnselected").contains("[Alice] page opened Pages/Twitchtale/Twitchtale_Events.ui"));
        shows("#TabEventsSelected.Visible = true", "#TabFollowSelected.Visible = true");
    }

    @Test
    void saveWithTheMaskKeptReconnectsWithTheStoredToken() throws Exception {
        String out = host.run("click Alice #SaveButton");
        assertTrue(out.contains("[Alice] Twitchtale saved.") && out.contains("[Alice] page closed"), out);
        // With the mask left untouched, save keeps the stored token instead of storing the mask
        // text.
        assertEquals(TOKEN, data().get("socket").getAsString());
        // Save drops the socket first, so the disconnect toast comes before the connected one.
        host.await("[Alice] toast Warning: Twitchtale disconnected | Streamlabs socket offline");
        host.await(CONNECTED);
    }

    @Test
    void aSourcePickedBeforeTheFirstFocusOfTheTokenFieldIsKeptAndSaved() throws Exception {
        // The source is changed before the first focus, to check that the page update triggered by
        // focusing does not reset the dropdown.
        host.run("fill Alice #SourceDropdown streamelements", "focus Alice #SocketInput");
        shows("#SourceDropdown.Value = streamelements", "#SocketInput.Value = ");
        assertTrue(host.run("click Alice #SaveButton").contains("[Alice] Twitchtale saved."));
        assertEquals("streamelements", data().get("source").getAsString());
    }

    @Test
    void saveStoresATypedTokenAndConnectsWithIt() throws Exception {
        host.run("focus Alice #SocketInput", "type Alice #SocketInput wrong-token", "click Alice #SaveButton");
        assertEquals("wrong-token", data().get("socket").getAsString());
        // The typed token is stored even though connecting with it fails, as the Danger toast
        // shows.
        host.await("[Alice] toast Danger: Twitchtale connection error | Check token / network");
    }

    @Test
    void cancelClosesWithoutSaving() throws Exception {
        host.run("focus Alice #SocketInput", "type Alice #SocketInput other");
        assertTrue(host.run("click Alice #CancelButton").contains("[Alice] page closed"));
        // The typed text was never saved; the file still holds the original token.
        assertEquals(TOKEN, data().get("socket").getAsString());
    }
}
