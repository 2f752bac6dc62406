/*
 * Checks tt tp and its variants (relative coordinates, toward and away, water surface, random
 * distance, place swaps) by waiting for the "[Alice] teleported to" lines that TestHost prints,
 * formatted to two decimals. Alice starts at (0.5, 65, 0.5), and each test depends only on the
 * positions its own steps set.
 */
package io.github.eldarex.twitchtale.gameplay.teleport;

import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import io.github.eldarex.twitchtale.actions.StreamerSteps;
import io.github.eldarex.twitchtale.user.UserData;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TwitchtaleTeleportTest extends StreamerSteps {

    /**
     * Waits for the teleport line and asserts that the returned text contains the word
     * "teleported" exactly once, so a step must produce a single teleport.
     */
    private void tp(String step, String lands) throws InterruptedException {
        step(step);
        String out = host.await("[Alice] teleported to " + lands);
        assertEquals(1, out.split("teleported", -1).length - 1, out);
    }

    @Test
    void tpTakesAbsoluteAndTildeRelativeCoordinates() throws Exception {
        // Whole coordinates land at the block centre: 10 becomes 10.50 and -20 becomes -19.50.
        tp("tt tp 10 65 -20", "(10.50, 65.00, -19.50)");
        // These three lines are invalid and must not move Alice, so the relative step below still
        // starts from (10.5, 65, -19.5).
        step("tt tp 1x 65 0");
        step("tt tp NaN 65 0");
        step("tt tp 0 ~Infinity 0");
        // Traced: ~5 adds 5 to 10.5, ~ keeps 65, and ~-3 takes -19.5 to -22.5.
        tp("tt tp ~5 ~ ~-3", "(15.50, 65.00, -22.50)");
        for (String line : new String[] {"tt tp 1x 65 0", "tt tp NaN 65 0", "tt tp 0 ~Infinity 0"}) {
            assertTrue(host.output().contains("Internal action failed for Alice: " + line), line);
        }
    }

    @Test
    void aTeleportDuringTheStagedViewRadiusRestoreStillRestoresTheOriginalRadius() throws Exception {
        tp("tt tp 10 65 0", "(10.50, 65.00, 0.50)");
        // After a teleport the view radius drops to 128 and is later restored to 192; a second
        // teleport during that restore must still end at 192.
        host.await("[Alice] packet ViewRadius 128");
        tp("tt tp 20 65 0", "(20.50, 65.00, 0.50)");
        host.await("[Alice] packet ViewRadius 128");
        host.await("[Alice] packet ViewRadius 192");
    }

    @Test
    void tpMovesTowardOrAwayFromAPointByADistance() throws Exception {
        // From x 0.5, toward 5 moves 5 blocks toward x 20.5, giving 5.5; away 3 then moves from
        // 5.5 to 2.5; toward 10 from 2 blocks away stops at the point, 4.5, rather than passing
        // it.
        tp("tt tp 20.5 65 0.5 toward 5", "(5.50, 65.00, 0.50)");
        tp("tt tp 20.5 65 0.5 AWAY 3", "(2.50, 65.00, 0.50)");
        tp("tt tp 4.5 65 0.5 toward 10", "(4.50, 65.00, 0.50)");
    }

    @Test
    void tpUnderWaterLandsOnTheSurface() throws Exception {
        ChunkStore terrain = world().getChunkStore();
        // Water fills y 67 to 72 with a solid block at 73, so a target of y 67 lands on top of
        // that block at 74.
        for (int y = 67; y <= 72; y++) terrain.setFluid(30, y, 0, Fluid.getAssetMap().getIndexOrDefault("water", 0));
        terrain.setBlock(30, 73, 0, 1);
        tp("tt tp 30 67 0", "(30.50, 74.00, 0.50)");
    }

    @Test
    void randomtpMovesThatFarInSomeHorizontalDirection() throws Exception {
        step("tt randomtp 10");
        host.await("[Alice] teleported to");
        Vector3d p = player("Alice").getTransform().getPosition();
        assertEquals(65.0, p.y);
        // The horizontal distance from the start must be 10, within 0.75 of block rounding.
        assertEquals(10.0, Math.hypot(p.x - 0.5, p.z - 0.5), 0.75);
    }

    @Test
    void swapStepsExchangeTwoPlayersPlaces() throws Exception {
        UserData bob = join("Bob");
        step(bob, "tt tp 5 65 5");
        host.await("[Bob] teleported to (5.50, 65.00, 5.50)");
        step("tt swapplaces");
        host.await("[Alice] teleported to (5.50, 65.00, 5.50)");
        host.await("[Bob] teleported to (0.50, 65.00, 0.50)");
        // With only two players, swaprandom has to pick Bob, so it swaps them back.
        step("tt swaprandom");
        host.await("[Alice] teleported to (0.50, 65.00, 0.50)");
        host.await("[Bob] teleported to (5.50, 65.00, 5.50)");
    }
}
