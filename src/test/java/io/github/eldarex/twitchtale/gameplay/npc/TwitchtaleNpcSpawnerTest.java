/*
 * Runs tt npc steps as Alice and inspects the entity store for NPCs: their count, nameplate,
 * position around the player and despawn, plus the list of spawned refs that StreamerSteps keeps.
 * A separate test checks how parseDespawnToTicks turns despawn times into ticks, including
 * overflow and bad input.
 */
package io.github.eldarex.twitchtale.gameplay.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentDisplayName;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import io.github.eldarex.twitchtale.actions.StreamerSteps;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static io.github.eldarex.twitchtale.gameplay.npc.TwitchtaleNpcSpawner.parseDespawnToTicks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TwitchtaleNpcSpawnerTest extends StreamerSteps {

    private static List<Ref<EntityStore>> npcs() {
        // NPCs are told apart from players by carrying the NPCEntity component.
        return store().getEntityRefs().stream().filter(r -> store().getComponent(r, NPCPlugin.NPCEntity.getComponentType()) != null).toList();
    }

    private static Vector3d at(Ref<EntityStore> npc) {
        return store().getComponent(npc, TransformComponent.getComponentType()).getPosition();
    }

    @Test
    void npcStepSpawnsNamedNpcsScatteredInFrontThatDespawnOnTime() throws Exception {
        // Arguments in order: role Goblin, count 3, despawn after 10 ticks, 4 for the spread, and
        // the rest as the name, whose double space becomes a single space on the nameplate.
        step("tt npc Goblin 3 10t 4 Sir  Goblin");
        List<Ref<EntityStore>> npcs = npcs();
        assertEquals(3, npcs.size());
        // The spawned list records each NPC as a (world uuid, ref) pair in the order they were
        // spawned.
        assertEquals(npcs, spawned.stream().map(Map.Entry::getValue).toList());
        assertEquals(world().getWorldUuid(), spawned.get(0).getKey());
        for (Ref<EntityStore> npc : npcs) {
            Vector3d p = at(npc);
            assertEquals("Nameplate \"Sir Goblin\"", store().getComponent(npc, PersistentDisplayName.getComponentType()).toString());
            assertEquals(65.0, p.y);
            // Alice stands at (0.5, 65, 0.5); each NPC must be within 5 blocks horizontally and
            // not behind her on the z axis.
            assertTrue(Math.hypot(p.x - 0.5, p.z - 0.5) <= 5.0 && p.z >= 0.5, p.toString());
        }
        assertTrue(npcs.stream().anyMatch(n -> !at(n).equals(new Vector3d(0.5, 65, 0.5))));
        until(() -> npcs().isEmpty());
        // After despawn the old ref is no longer valid, not just missing from the store.
        assertFalse(npcs.get(0).isValid());
    }

    @Test
    void defaultsSpawnOneAtThePlayerNamedAfterTheRoleAndUnknownRolesNone() {
        // Dragon is an unknown role and spawns nothing, even with a count of 2.
        step("tt npc Dragon 2");
        step("tt npc Kweebec_Sapling");
        List<Ref<EntityStore>> npcs = npcs();
        assertEquals(1, npcs.size());
        // With no other arguments the name comes from the role with underscores turned into
        // spaces, and one NPC spawns exactly at the player.
        assertEquals("Nameplate \"Kweebec Sapling\"", store().getComponent(npcs.get(0), PersistentDisplayName.getComponentType()).toString());
        assertEquals(new Vector3d(0.5, 65, 0.5), at(npcs.get(0)));
    }

    @Test
    void despawnIsSecondsByDefaultOrTicksSecondsMinutesHours() {
        // 20 ticks per second: 120 s gives 2400, 2m gives 2400 and 1H gives 72000; input is
        // trimmed and the unit is case-insensitive.
        assertEquals(2400, parseDespawnToTicks("120"));
        assertEquals(12, parseDespawnToTicks("12t"));
        assertEquals(200, parseDespawnToTicks(" 10 S "));
        assertEquals(2400, parseDespawnToTicks("2m"));
        assertEquals(72000, parseDespawnToTicks("1H"));
        // A product too large for a long is capped at Long.MAX_VALUE, while a bare number that
        // does not fit a long at all is refused with -1.
        assertEquals(Long.MAX_VALUE, parseDespawnToTicks("999999999999999999h"));
        for (String bad : new String[] {"-5", "1.5", "5d", "", "soon", "99999999999999999999"}) {
            assertEquals(-1, parseDespawnToTicks(bad), bad);
        }
    }
}
