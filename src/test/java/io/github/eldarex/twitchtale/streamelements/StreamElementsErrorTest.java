/*
 * Runs a local WebSocket server on a free loopback port and steers its replies through two static
 * volatile fields, then drives the plugin through TestHost to see how failed subscribes and
 * refused handshakes reach the player as toasts. start() waits for the server to come up before it
 * publishes the server's address in the system property twitchtale.streamelements.url. Each test
 * sets the fields before it builds its host, because the handshake check and every reply read them
 * at that moment.
 */
package io.github.eldarex.twitchtale.streamelements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.eldarex.twitchtale.TestHost;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Subscribe errors other than a bad token, and a refused handshake, from a server that answers as told. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StreamElementsErrorTest {

    /**
     * start() blocks on this latch until onStart has run, so the port read from getPort belongs to
     * a running server and not to one still binding.
     */
    private static final CountDownLatch STARTED = new CountDownLatch(1);
    /** The error and message each subscribe is answered with; a null error refuses the handshake. */
    private static volatile String error;
    /**
     * Sent back as data.message. An empty value makes the plugin fall back to showing the error
     * code.
     */
    private static volatile String message;
    /**
     * One server serves the whole class and is stopped only in stop().
     */
    private static WebSocketServer server;

    @TempDir
    Path root;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                    throws InvalidDataException {
                // With error null the handshake fails with the POLICY_VALIDATION close code, so
                // the client never opens a socket.
                if (error == null) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "refused");
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                JsonObject reply = new JsonObject();
                reply.addProperty("type", "response");
                // Copies the nonce from the client's request so the client can pair this response
                // with its subscribe. Each incoming text must be a JSON object.
                reply.add("nonce", JsonParser.parseString(text).getAsJsonObject().get("nonce"));
                // Every reply carries the error field, so this server never confirms a subscribe.
                reply.addProperty("error", error);
                reply.add("data", new JsonObject());
                reply.getAsJsonObject("data").addProperty("message", message);
                conn.send(reply.toString());
            }

            @Override
            public void onStart() {
                STARTED.countDown();
            }

            // These empty overrides exist only because WebSocketServer declares the callbacks
            // abstract.
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

            @Override
            public void onError(WebSocket conn, Exception e) { }
        };
        server.start();
        STARTED.await();
        System.setProperty("twitchtale.streamelements.url", "ws://127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Waits for the failure toast. The trailing " | " requires a detail part after the title. The
     * method returns whatever host.await yields.
     */
    private static String joinAlice(TestHost host) throws Exception {
        host.enable("Alice", "streamelements", "any-token");
        host.run("join Alice");
        return host.await("[Alice] toast Danger: Twitchtale connection failed | ");
    }

    @ParameterizedTest
    @CsvSource({"err_internal, Topic unavailable, StreamElements: Topic unavailable", "err_bad_request, '', StreamElements: err_bad_request"})
    void subscribeErrorShowsTheServerMessageOrCodeOnceAndClosesTheSocket(String err, String msg, String expected) throws Exception {
        error = err;
        message = msg;
        try (TestHost host = new TestHost(root, null)) {
            joinAlice(host);
            host.await(expected);
            // Waits until the server holds no connections, which shows that the client closed its
            // socket after the error.
            TestHost.awaitConnections(server, 0);
            // One "toast Danger" splits the output into two pieces, so length - 1 counts
            // occurrences. split drops trailing empty pieces, so this count holds unless the
            // output ends with the marker.
            assertEquals(1, host.output().split("toast Danger").length - 1);
            assertFalse(host.output().contains("Twitchtale connected"));
        }
    }

    @Test
    void refusedHandshakeShowsTheNetworkToast() throws Exception {
        // A null error makes the server refuse the next handshake.
        error = null;
        try (TestHost host = new TestHost(root, null)) {
            joinAlice(host);
            host.await("StreamElements: check token / network");
        }
    }
}
