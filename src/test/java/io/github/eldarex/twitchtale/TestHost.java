package io.github.eldarex.twitchtale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.console.StandInConsole;

import org.java_websocket.server.WebSocketServer;

import standin.alerts.AstroStandIn;
import standin.alerts.StreamlabsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in host with the plugin loaded as the console loads it, its output captured. */
public final class TestHost implements AutoCloseable {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StandInConsole console;
    private final Path root;
    private int mark;

    public TestHost(Path root, String singleplayerOwner) throws Exception {
        this.root = root;
        HytaleServer.get().setOutput(new PrintStream(out, true, StandardCharsets.UTF_8));
        console = new StandInConsole(root, TestHost.class.getClassLoader(), singleplayerOwner);
        console.start();
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        int from = size();
        for (String line : lines) console.run(line);
        return since(from);
    }

    /** Waits up to 10 s for text to appear in what was printed since the last wait, and returns that output. */
    public String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String seen = since(mark);
            int at = seen.indexOf(text);
            if (at >= 0) {
                mark += seen.substring(0, at + text.length()).getBytes(StandardCharsets.UTF_8).length;
                return seen;
            }
        }
        return fail("No '" + text + "' in:\n" + since(mark));
    }

    public String output() {
        return since(0);
    }

    /** The plugin's data folder, mods/Twitchtale. */
    public Path dataDir() {
        return root.resolve("mods").resolve("Twitchtale");
    }

    /**
     * Joins and leaves once so the plugin writes the player's data file, then edits it as an admin would:
     * {@code "enabled": true} and the alert source and socket token.
     */
    public void enable(String name, String source, String socket) throws IOException {
        run("join " + name, "leave " + name);
        Path file = dataDir().resolve(StandInConsole.uuidOf(name) + ".json");
        JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        data.addProperty("enabled", true);
        data.addProperty("source", source);
        data.addProperty("socket", socket);
        Files.writeString(file, data.toString());
    }

    /** Starts the Streamlabs stand-in on a free loopback port and points the plugin's setting at it. */
    public static StreamlabsStandIn streamlabs(String token) throws IOException {
        int port = freePort();
        StreamlabsStandIn server = new StreamlabsStandIn(port, token);
        server.start();
        System.setProperty("twitchtale.streamlabs.url", "http://127.0.0.1:" + port);
        return server;
    }

    /** Starts the Astro stand-in on a free loopback port and points the plugin's setting at it. */
    public static AstroStandIn astro(String token) throws IOException {
        int port = freePort();
        AstroStandIn server = new AstroStandIn(port, token);
        server.start();
        System.setProperty("twitchtale.streamelements.url", "ws://127.0.0.1:" + port);
        return server;
    }

    /** Waits up to 10 s until a WebSocket stand-in holds exactly that many client connections. */
    public static void awaitConnections(WebSocketServer server, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; server.getConnections().size() != count; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail(server.getConnections().size() + " connections, not " + count);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    private int size() {
        synchronized (out) {
            return out.size();
        }
    }

    private String since(int from) {
        synchronized (out) {
            byte[] bytes = out.toByteArray();
            return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        console.stop();
    }
}
