// Stand-in of the StreamElements Astro service (not the real service): a WebSocket server on 127.0.0.1
// that answers each `subscribe` with a `response` carrying its nonce (error "err_unauthorized" when the
// token is not its own) and sends each "<topic> <json>" line it is given as a `message` frame to the
// clients subscribed to that topic. Run by hand: java standin.alerts.AstroStandIn <port> <token>.
package standin.alerts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public final class AstroStandIn extends WebSocketServer {

    private final String token;
    private final Map<WebSocket, Set<String>> topics = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public AstroStandIn(int port, String token) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.token = token;
        setReuseAddr(true);
    }

    /** Returns once the port is bound (or binding failed). */
    @Override
    public void start() {
        super.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        topics.put(conn, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        topics.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        if (!msg.has("type") || !"subscribe".equals(msg.get("type").getAsString())) return;
        JsonObject data = msg.getAsJsonObject("data");
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "response");
        reply.add("nonce", msg.get("nonce"));
        if (data != null && data.has("token") && token.equals(data.get("token").getAsString())) {
            topics.get(conn).add(data.get("topic").getAsString());
        } else {
            reply.addProperty("error", "err_unauthorized");
        }
        conn.send(reply.toString());
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
        if (conn == null) started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Sends {"type":"message","topic":topic,"data":json} to the clients subscribed to topic. */
    public void send(String topic, String json) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "message");
        frame.addProperty("topic", topic);
        frame.add("data", JsonParser.parseString(json));
        topics.forEach((conn, subscribed) -> {
            if (subscribed.contains(topic)) conn.send(frame.toString());
        });
    }

    /** Sends a "<topic> <json>" line. */
    public void send(String line) {
        int space = line.indexOf(' ');
        send(line.substring(0, space), line.substring(space + 1).trim());
    }

    public static void main(String[] args) throws Exception {
        AstroStandIn standIn = new AstroStandIn(Integer.parseInt(args[0]), args[1]);
        standIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) standIn.send(line);
        }
        standIn.stop();
    }
}
