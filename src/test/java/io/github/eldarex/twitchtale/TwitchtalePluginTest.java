package io.github.eldarex.twitchtale;

import com.hypixel.hytale.server.core.console.StandInConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TwitchtalePluginTest {

    @Test
    void setupCreatesTheDataFolderAndRegistersHandlersAndCommand(@TempDir Path root) throws Exception {
        try (TestHost host = new TestHost(root, null)) {
            assertTrue(host.output().contains("Twitchtale initialized at " + host.dataDir()));
            assertTrue(Files.isDirectory(host.dataDir()));
            assertNotNull(TwitchtalePlugin.getUserDataManager());

            assertTrue(host.run("join Alice").contains("PlayerReadyEvent fired for Alice"));
            assertTrue(Files.exists(host.dataDir().resolve(StandInConsole.uuidOf("Alice") + ".json")));
            assertTrue(host.run("Alice: /twitchtale").contains("[Alice] Twitchtale is not enabled for your profile."));
        }
    }
}
