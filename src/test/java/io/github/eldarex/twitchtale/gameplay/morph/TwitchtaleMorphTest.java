/*
 * Runs tt morph steps for Alice through CommandExecutor and reads her ModelComponent asset id to
 * see the model change and revert, then checks parseDurationMs on its own. The step helper waits
 * on sync so world-thread work is applied before each check. The morph test runs as one sequence
 * on a single host and ends by closing that host.
 */
package io.github.eldarex.twitchtale.gameplay.morph;

import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;

import io.github.eldarex.twitchtale.TestHost;
import io.github.eldarex.twitchtale.TwitchtalePlugin;
import io.github.eldarex.twitchtale.actions.CommandExecutor;
import io.github.eldarex.twitchtale.user.UserData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import static io.github.eldarex.twitchtale.actions.StreamerSteps.player;
import static io.github.eldarex.twitchtale.actions.StreamerSteps.store;
import static io.github.eldarex.twitchtale.actions.StreamerSteps.sync;
import static io.github.eldarex.twitchtale.actions.StreamerSteps.until;
import static io.github.eldarex.twitchtale.actions.StreamerSteps.world;
import static io.github.eldarex.twitchtale.gameplay.morph.TwitchtaleMorph.parseDurationMs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One host for the whole morph job: the plugin's shutdown stops TwitchtaleMorph's static scheduler for good. */
class TwitchtaleMorphTest {

    private static String model() {
        return store().getComponent(player("Alice").getReference(), ModelComponent.getComponentType()).getModel().getAssetId();
    }

    private static void step(UserData alice, String line) {
        // Alice's display name is passed as the name the action runs for.
        CommandExecutor.execute(alice, alice.displayName, line, null);
        sync();
    }

    @Test
    void morphLastsItsDurationRefusesUnknownModelsAndShutdownReverts(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root, null);
        host.run("join Alice");
        UserData alice = TwitchtalePlugin.getUserDataManager().get(player("Alice").getUuid());
        step(alice, "tt morph Goblin 300ms");
        assertEquals("Goblin", model());
        // A 300ms morph must revert by itself; until polls because the revert happens after a
        // delay.
        until(() -> model().equals("Player"));

        step(alice, "tt morph Dragon 10s");
        assertEquals("Player", model());
        // An unknown model leaves the real model in place and logs an action failure naming the
        // step.
        assertTrue(host.output().contains("Internal action failed for Alice: tt morph Dragon 10s"));

        // Two morphs requested before the world thread applies the first: the second still reverts to the real model.
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the world thread until the latch opens, so both morph requests below
        // are queued before either one is applied.
        world().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        CommandExecutor.execute(alice, alice.displayName, "tt morph Goblin 1m", null);
        CommandExecutor.execute(alice, alice.displayName, "tt morph Zombie 300ms", null);
        hold.countDown();
        sync();
        // The later request wins, and its revert still goes back to Player rather than to the
        // Goblin model set just before it.
        assertEquals("Zombie", model());
        until(() -> model().equals("Player"));

        step(alice, "tt morph Goblin 1m");
        step(alice, "tt morph Skeleton 1m");
        assertEquals("Skeleton", model());
        // Closing the host shuts down the plugin, which reverts a morph that still has most of its
        // minute left.
        host.close();
        assertEquals("Player", model());
    }

    @Test
    void durationIsSecondsByDefaultOrHasAUnit() {
        // Traced: a bare number is seconds (30 gives 30 000 ms), units are case-insensitive,
        // fractions such as 1.5m are allowed, and 20t gives 1 000 ms, so one tick counts as 50 ms.
        assertEquals(30_000, parseDurationMs("30"));
        assertEquals(500, parseDurationMs("500ms"));
        assertEquals(90_000, parseDurationMs("1.5m"));
        assertEquals(7_200_000, parseDurationMs("2H"));
        assertEquals(86_400_000, parseDurationMs("1d"));
        assertEquals(1_000, parseDurationMs("20t"));
        // -1 marks a refused value: zero, negative numbers, 0.5ms, a unit without a number, an
        // empty string or plain text.
        for (String bad : new String[] {"0", "-5", "0.5ms", "m", "", "soon"}) assertEquals(-1, parseDurationMs(bad), bad);
    }
}
