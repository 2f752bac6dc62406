/*
 * Tests the plugin end to end through TestHost: each test starts a host in a fresh temporary
 * folder, sends console lines such as join, leave and stop, and checks the printed output, Alice's
 * JSON data file and the number of WebSocket clients connected to the Astro server. One Astro
 * server is started for the whole class, so every connecting test shares it. joinConnected waits
 * for exactly one connection, so it depends on earlier tests having closed theirs. Tests that must
 * not connect use empty hud output as the sign that no connection was made.
 */
package io.github.eldarex.twitchtale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.StandInConsole;

import io.github.eldarex.twitchtale.user.EventTypes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.alerts.AstroStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alice streams through the Astro stand-in; a close that never completes fails the test instead of hanging it. */
@Timeout(30)
class TwitchtalePluginTest {

    /**
     * The same value starts the Astro server and is written as Alice's socket token, so the plugin
     * connects with the token the server was given.
     */
    private static final String TOKEN = "astro-token";
    /**
     * TestHost.await finds this with indexOf, so the brackets are matched as plain text, not as a
     * pattern.
     */
    private static final String CONNECTED = "[Alice] toast Success: Twitchtale connected";
    private static AstroStandIn astro;

    /**
     * JUnit gives each test a new empty directory, so every host starts with no player files.
     */
    @TempDir
    Path root;

    @BeforeAll
    static void startAstro() throws Exception {
        // TestHost.astro also sets the twitchtale.streamelements.url system property, so every
        // host created later in this class connects to this server.
        astro = TestHost.astro(TOKEN);
    }

    @AfterAll
    static void stopAstro() throws Exception {
        astro.stop();
    }

    /**
     * The file name is the UUID that StandInConsole.uuidOf derives from the name, matching the
     * <uuid>.json files UserDataManager writes.
     */
    private Path aliceFile(TestHost host) {
        return host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json");
    }

    /**
     * Parses the whole file as a JSON object; a malformed file would throw here.
     */
    private JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** Joins Alice as an allowed StreamElements streamer and waits until her socket is subscribed. */
    private void joinConnected(TestHost host) throws Exception {
        // enable first joins and leaves, so the data file exists before its fields are edited.
        host.enable("Alice", "streamelements", TOKEN);
        // This second join is the one that reads the edited file and connects.
        host.run("join Alice");
        // The toast shows the plugin reports success; the connection count below confirms the
        // server holds the socket.
        host.await(CONNECTED);
        TestHost.awaitConnections(astro, 1);
    }

    @Test
    void setupCreatesTheDataFolderAndRegistersHandlersAndCommand() throws Exception {
        // null means no singleplayer owner is passed to the console.
        try (TestHost host = new TestHost(root, null)) {
            assertTrue(host.output().contains("Twitchtale initialized at " + host.dataDir()));
            assertTrue(Files.isDirectory(host.dataDir()));
            // The static accessor is filled in by plugin setup, which the TestHost constructor has
            // already run.
            assertNotNull(TwitchtalePlugin.getUserDataManager());

            assertTrue(host.run("join Alice").contains("PlayerReadyEvent fired for Alice"));
            assertTrue(Files.exists(aliceFile(host)));
            // A new file has enabled false, so the command answers with the refusal instead of
            // opening a page.
            assertTrue(host.run("Alice: /twitchtale").contains("[Alice] Twitchtale is not enabled for your profile."));
        }
    }

    @Test
    void stopRunsShutdownWhichDropsTheConnections() throws Exception {
        // There is no try-with-resources here, because the host is shut down by the "stop" console
        // line rather than by close.
        TestHost host = new TestHost(root, null);
        joinConnected(host);
        host.run("stop");
        // Reaching zero shows that shutdown closed Alice's socket.
        TestHost.awaitConnections(astro, 0);
    }

    @Test
    void joinCreatesTheDataFileWithTheDefaultActionsAndDoesNotConnect() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            host.run("join Alice");
            JsonObject data = read(aliceFile(host));
            assertEquals("Alice", data.get("displayName").getAsString());
            assertFalse(data.get("enabled").getAsBoolean());
            // The bucket keys must equal EventTypes.ALL in the same order; Gson's JsonObject keeps
            // the order of the file.
            assertEquals(EventTypes.ALL, List.copyOf(data.getAsJsonObject("eventActions").keySet()));
            // One of the default follow steps, showing the defaults are written into the new file.
            assertTrue(data.toString().contains("say [follow] Thanks for the follow, {user}!"));
            assertEquals("", host.run("hud Alice"));
        }
    }

    @Test
    void adminEnabledFlagIsKeptOnRejoinAndTheNameUpdated() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            host.enable("Alice", "streamelements", TOKEN);
            Path file = aliceFile(host);
            // Renaming the stored name checks that join re-reads the file, because createOrUpdate
            // drops the cached instance first. The name is overwritten while the admin's enabled
            // flag is kept.
            Files.writeString(file, Files.readString(file).replace("\"Alice\"", "\"OldName\""));

            host.run("join Alice");
            JsonObject data = read(file);
            assertTrue(data.get("enabled").getAsBoolean());
            assertEquals("Alice", data.get("displayName").getAsString());
            host.await(CONNECTED);
            // An enabled profile opens the events page instead of the refusal shown in the setup
            // test.
            assertTrue(host.run("Alice: /twitchtale").contains("[Alice] page opened Pages/Twitchtale/Twitchtale_Events.ui"));
        }
    }

    @Test
    void playerWithATokenButNotEnabledIsSkipped() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            host.enable("Alice", "streamelements", TOKEN);
            // enable writes the file with JsonObject.toString, which has no spaces, so this
            // replace finds "enabled":true exactly.
            Files.writeString(aliceFile(host), Files.readString(aliceFile(host)).replace("\"enabled\":true", "\"enabled\":false"));
            host.run("join Alice");
            assertEquals("", host.run("hud Alice"));
        }
    }

    @Test
    void malformedDataFileLogsTheErrorsAndSkipsTheConnection() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            // The JSON stops after a trailing comma, so parsing fails even though the fields it
            // has would enable a connection.
            String broken = "{\"enabled\": true, \"source\": \"streamelements\", \"socket\": \"" + TOKEN + "\",";
            Files.writeString(aliceFile(host), broken);

            String out = host.run("join Alice");
            assertTrue(out.contains("[SEVERE] [PlayerEvents] [Twitchtale][Config] Failed to load userdata for Alice"));
            // loadValidated prefixes each parse error with the file path, so this line names
            // Alice's file.
            assertTrue(out.contains("[Twitchtale][Config]  - " + aliceFile(host)));
            // createOrUpdate returns on a parse error without saving, so the broken text stays
            // unchanged.
            assertEquals(broken, Files.readString(aliceFile(host)));
            assertEquals("", host.run("hud Alice"));
        }
    }

    @Test
    void blankSocketTokenStopsBeforeConnecting() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            // A token of three spaces counts as blank.
            host.enable("Alice", "streamelements", "   ");
            assertTrue(host.run("join Alice").contains("socket/token is missing/blank. Not connecting."));
            assertEquals("", host.run("hud Alice"));
        }
    }

    @Test
    void leaveRunsTheDisconnectHandler() throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            joinConnected(host);
            host.run("leave Alice");
            // Returning to zero connections shows that leaving closed the socket.
            TestHost.awaitConnections(astro, 0);
        }
    }
}
