/*
 * Tests UserDataManager against a temp directory, where each player's data lives in a file named
 * by UUID plus .json. Persistence tests write through one manager and read back through a fresh
 * one via reread(), so they see disk and not a cache; they cover defaults, legacy array files,
 * normalization on load and malformed files. ScheduledSaves checks that a burst of tasks for one
 * id runs only the newest, and that flushPending and close run a pending task at once. Updates
 * checks moving an event action between tiers. The manager from manager() is kept in a field so
 * @AfterEach closes it.
 */
package io.github.eldarex.twitchtale.user;

import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class UserDataManagerTest {
    @TempDir
    Path dir;
    final UUID id = UUID.randomUUID();
    UserDataManager manager;

    UserDataManager manager() {
        return manager = new UserDataManager(dir);
    }

    /** What a fresh manager, with nothing cached, reads from disk. */
    UserData reread() throws Exception {
        return new UserDataManager(dir).get(id);
    }

    Path file() {
        return dir.resolve(id + ".json");
    }

    @AfterEach
    void close() {
        if (manager != null) manager.close();
    }

    @Nested
    class Persistence {
        @Test
        void newPlayerGetsDefaultsThatRoundTrip() throws Exception {
            // No file exists yet, so get gives null before createOrUpdate.
            assertNull(manager().get(id));
            manager.createOrUpdate(id, "Alice");
            UserData back = reread();
            assertEquals("Alice", back.displayName);
            assertFalse(back.enabled);
            // The default map has one key per event type, in EventTypes.ALL order.
            assertEquals(EventTypes.ALL, List.copyOf(back.eventActions.keySet()));
            // Compares the cached steps with the reread ones, so the defaults must survive a save
            // and a load unchanged.
            assertEquals(manager.get(id).eventActions.get("follow").get("1").steps,
                    back.eventActions.get("follow").get("1").steps);
        }

        @Test
        void savedDefaultsLoadWithoutWarnings() throws Exception {
            manager().createOrUpdate(id, "Alice");
            // An empty warnings list means the defaults written by createOrUpdate already pass
            // validation.
            assertEquals(List.of(), new UserDataManager(dir).loadValidated(id).warnings());
        }

        @Test
        void legacyArrayFileKeepsEnabledAndIsRewrittenAsObjectMap() throws Exception {
            // The legacy shape holds each event's actions as a JSON array: one entry with a
            // command and no id, one with id "big" and steps.
            Files.writeString(file(), "{\"uuid\":\"" + id + "\",\"displayName\":\"Old\",\"enabled\":true,"
                    + "\"eventActions\":{\"bits\":[{\"command\":\"say hi\",\"minAmount\":100},{\"id\":\"big\",\"steps\":[\"say wow\"]}]}}");
            manager().createOrUpdate(id, "Alice");
            UserData back = reread();
            assertTrue(back.enabled);
            assertEquals("Alice", back.displayName);
            // The entry with no id gets key "1" and its command becomes its first step, while the
            // named entry keeps "big".
            assertEquals(List.of("1", "big"), List.copyOf(back.eventActions.get("bits").keySet()));
            assertEquals(new JsonPrimitive("say hi"), back.eventActions.get("bits").get("1").steps.get(0));
            assertEquals(100, back.eventActions.get("bits").get("1").minAmount);
            // The pretty-printed file now has "big" as an object key, so the array form was
            // rewritten.
            assertTrue(Files.readString(file()).contains("\"big\": {"));
        }

        @Test
        void loadValidatedWritesNormalizedDataBack() throws Exception {
            // The source has padding and capitals, and raid holds one action with a padded step
            // and minAmount 0.
            Files.writeString(file(), "{\"uuid\":\"" + id + "\",\"source\":\" StreamElements \",\"enabled\":true,"
                    + "\"eventActions\":{\"raid\":{\"x\":{\"steps\":[\"  say hi  \"],\"minAmount\":0}}}}");
            UserDataValidator.Result result = manager().loadValidated(id);
            assertTrue(result.changed());
            UserData back = reread();
            // The source comes back trimmed and lower-cased.
            assertEquals("streamelements", back.source);
            // After validation the raid map holds no actions, and this emptied map is what a fresh
            // manager reads from disk.
            assertTrue(back.eventActions.get("raid").isEmpty());
            assertTrue(back.enabled);
        }

        @Test
        void malformedFileGivesNullDataAndIsLeftAlone() throws Exception {
            Files.writeString(file(), "{ not json");
            manager().createOrUpdate(id, "Alice");
            UserDataValidator.Result result = manager.loadValidated(id);
            assertNull(result.data());
            // Two errors are reported, and the unparseable file keeps its exact text even after
            // createOrUpdate.
            assertEquals(2, result.errors().size());
            assertEquals("{ not json", Files.readString(file()));
        }
    }

    @Nested
    class ScheduledSaves {
        @Test
        void burstRunsOnlyTheNewestTaskOnce() throws Exception {
            AtomicInteger older = new AtomicInteger();
            AtomicInteger newest = new AtomicInteger();
            CountDownLatch ran = new CountDownLatch(1);
            manager().scheduleSave(id, older::incrementAndGet);
            manager.scheduleSave(id, older::incrementAndGet);
            manager.scheduleSave(id, () -> { newest.incrementAndGet(); ran.countDown(); });
            // Waits up to five seconds for the newest task; the two older ones for the same id
            // were replaced before they could run.
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            assertEquals(0, older.get());
            assertEquals(1, newest.get());
        }

        @Test
        void flushAndCloseRunPendingTasksAtOnce() {
            AtomicInteger runs = new AtomicInteger();
            manager().scheduleSave(id, runs::incrementAndGet);
            manager.flushPending(id);
            // The second flush finds nothing pending, so the count stays at 1.
            manager.flushPending(id);
            assertEquals(1, runs.get());
            manager.scheduleSave(id, runs::incrementAndGet);
            manager.close();
            // close ran the task scheduled after the flush at once, since the count is checked
            // right after close returns.
            assertEquals(2, runs.get());
        }
    }

    @Nested
    class Updates {
        @Test
        void updateEventActionMovesAcrossTiers() throws Exception {
            manager().createOrUpdate(id, "Alice");
            // Moves action "1" from tier1 to tier3 under id "big"; as the asserts show, minAmount
            // stays 1 with the null argument while maxAmount becomes 10.
            manager.updateEventAction(id, "subscription_tier1", "subscription_tier3", "1", "big", null, 10);
            UserData back = reread();
            assertTrue(back.eventActions.get("subscription_tier1").isEmpty());
            // Tier3 keeps its own default "1", and the moved action is added after it.
            assertEquals(List.of("1", "big"), List.copyOf(back.eventActions.get("subscription_tier3").keySet()));
            EventAction moved = back.eventActions.get("subscription_tier3").get("big");
            assertEquals("big", moved.id);
            assertEquals(1, moved.minAmount);
            assertEquals(10, moved.maxAmount);
            // The moved action keeps tier1's steps, so the move changes only its event type, id
            // and bounds.
            assertEquals(new JsonPrimitive("say [sub tier1] Thanks for the Tier 1 sub, {user}!"), moved.steps.get(0));
        }
    }
}
