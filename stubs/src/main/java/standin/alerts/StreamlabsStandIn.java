// Stand-in of the Streamlabs socket API (not the real service): a Socket.IO server on 127.0.0.1 that
// refuses clients whose `token` query parameter is not its own and emits each JSON line it is given as
// an "event" to the connected clients. Run by hand: java standin.alerts.StreamlabsStandIn <port> <token>,
// then type one JSON payload per line.
package standin.alerts;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class StreamlabsStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer server;

    public StreamlabsStandIn(int port, String token) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAuthorizationListener(handshake ->
                new AuthorizationResult(token.equals(handshake.getSingleUrlParam("token"))));
        server = new SocketIOServer(config);
    }

    public void start() {
        server.start();
    }

    /** Takes about 4 s. */
    public void stop() {
        server.stop();
    }

    /** Emits the JSON value as an "event" to every connected client (objects arrive as JSONObject). */
    public void send(String json) throws IOException {
        server.getBroadcastOperations().sendEvent("event", JSON.readValue(json, Object.class));
    }

    public static void main(String[] args) throws IOException {
        StreamlabsStandIn standIn = new StreamlabsStandIn(Integer.parseInt(args[0]), args[1]);
        standIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) standIn.send(line);
        }
        standIn.stop();
    }
}
