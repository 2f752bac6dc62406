/*
 * Drives the /twitchtale command through TestHost console lines and checks what each sender sees:
 * the world owner gets the events page, a guest gets a refusal, the console gets no output, and a
 * player without a world is told so. Each test builds a fresh host in a temporary directory with
 * Alice as owner, joins Alice and Bob, and closes the host afterwards. The last test calls
 * CommandExecutor directly with Alice's stored user data instead of typing a chat command.
 */
package io.github.eldarex.twitchtale.command;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.console.StandInConsole;
import com.hypixel.hytale.server.core.universe.Universe;

import io.github.eldarex.twitchtale.TestHost;
import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.actions.CommandExecutor;
import io.github.eldarex.twitchtale.user.UserData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** In Alice's singleplayer world, Alice is the owner and Bob a guest. */
class TwitchtaleCommandTest {

    /**
     * The exact line TestHost prints when Alice's events UI page opens; checks use contains
     * because one run can print several lines.
     */
    private static final String PAGE = "[Alice] page opened Pages/Twitchtale/Twitchtale_Events.ui";

    private TestHost host;

    @BeforeEach
    void start(@TempDir Path root) throws Exception {
        host = new TestHost(root, "Alice");
        // Both players must be joined before any test, so the guest and the say broadcast have a
        // second player to reach.
        host.run("join Alice", "join Bob");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void ownerGetsTheEventsPage() {
        assertTrue(host.run("Alice: /twitchtale").contains(PAGE));
    }

    @Test
    void guestInSingleplayerIsRefused() {
        assertTrue(host.run("Bob: /twitchtale").contains("[Bob] Twitchtale is not enabled for your profile."));
    }

    @Test
    void consoleGetsNothing() {
        // The console has no profile or page, so the command prints nothing at all, not even a
        // refusal.
        assertEquals("", host.run("/twitchtale"));
    }

    @Test
    void playerOutsideAWorldIsToldSo() {
        // Clearing the world detaches Alice from any world, so the command takes its
        // not-in-a-world branch.
        Universe.get().getPlayerByUsername("Alice", NameMatching.EXACT_IGNORE_CASE).setWorld(null, null);
        assertTrue(host.run("Alice: /twitchtale").contains("[Alice] You are not in a world."));
    }

    @Test
    void actionCommandsRunAsTheConsoleAndSayReachesEveryPlayer() throws Exception {
        UserData alice = TwitchtalePlugin.getUserDataManager().get(StandInConsole.uuidOf("Alice"));
        CommandExecutor.execute(alice, "Alice", "say [follow] Thanks for the follow, Viewer!", null);
        // An action step runs as the console, so no page opens for Alice, which the page query
        // below confirms.
        CommandExecutor.execute(alice, "Alice", "twitchtale", null);

        assertTrue(host.run("page Alice").contains("Alice has no page open"));
        // The broadcast is read from the host's full output, since it was not printed by the page
        // query's run.
        String out = host.output();
        assertTrue(out.contains("[Alice] [follow] Thanks for the follow, Viewer!"));
        assertTrue(out.contains("[Bob] [follow] Thanks for the follow, Viewer!"));
    }
}
