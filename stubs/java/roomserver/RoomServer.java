/*
 * Stand-in for the live SDK's room server (not served anywhere): HTTP auth of room sessions and
 * server-URL lookup from its data file, plus one Socket.IO server with the chat (/chat) and P2P
 * signaling (/p2p) namespaces.
 */
package roomserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RoomServer {
    public static final class Member {
        public final String roomId, account, nickname;
        private final long expiresAt;

        Member(String roomId, String account, String nickname, long expiresAt) {
            this.roomId = roomId;
            this.account = account;
            this.nickname = nickname;
            this.expiresAt = expiresAt;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, Member> tokens = new ConcurrentHashMap<String, Member>();
    private final JsonNode data;
    private final int socketPort;
    private HttpServer http;
    private SocketIOServer io;

    private RoomServer(JsonNode data, int socketPort) {
        this.data = data;
        this.socketPort = socketPort;
    }

    public static RoomServer start(int httpPort, int socketPort, String dataFile) throws Exception {
        final RoomServer s = new RoomServer(JSON.readTree(new File(dataFile)), socketPort);
        Configuration c = new Configuration();
        c.setHostname("localhost");
        c.setPort(socketPort);
        c.getSocketConfig().setReuseAddress(true);
        s.io = new SocketIOServer(c);
        ChatHub.register(s.io.addNamespace("/chat"), s);
        SignalingHub.register(s.io.addNamespace("/p2p"));
        s.io.start();
        s.http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                JsonNode req = JSON.readTree(ex.getRequestBody());
                String path = ex.getRequestURI().getPath();
                ObjectNode answer = "/auth".equals(path) ? s.auth(req)
                        : "/serverUrl".equals(path) ? s.serverUrl(req, ex.getRequestHeaders().getFirst("Host")) : null;
                byte[] body = JSON.writeValueAsBytes(answer == null ? JSON.createObjectNode().put("error", "refused") : answer);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(answer == null ? 401 : 200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        s.http.start();
        System.out.println("RoomServer listening: " + s.getBaseUrl() + ", Socket.IO on port " + socketPort);
        return s;
    }

    public String getBaseUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        io.stop();
    }

    /** The member a live token was issued to, or null. */
    public Member memberForToken(String token) {
        Member m = token == null ? null : tokens.get(token);
        return m == null || m.expiresAt < System.currentTimeMillis() ? null : m;
    }

    private ObjectNode auth(JsonNode req) {
        JsonNode app = data.path("apps").path(req.path("appKey").asText());
        JsonNode room = data.path("rooms").path(req.path("roomId").asText());
        String company = req.path("companyId").asText();
        if (app.isMissingNode() || !app.path("secret").asText().equals(req.path("secret").asText())
                || !company.isEmpty() && !company.equals(app.path("companyId").asText())
                || room.isMissingNode() || !room.path("password").asText().equals(req.path("password").asText())) {
            return null;
        }
        String account = req.path("account").asText();
        long expiresIn = data.path("expiresIn").asLong();
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Member(req.path("roomId").asText(), account, req.path("nickname").asText(),
                System.currentTimeMillis() + expiresIn * 1000));
        boolean blocked = false;
        for (JsonNode b : data.path("blocked")) {
            blocked |= b.asText().equals(account);
        }
        return JSON.createObjectNode().put("accessToken", token).put("expiresIn", expiresIn)
                .put("role", account.equals(room.path("host").asText()) ? "HOST" : "GUEST")
                .put("userStatus", blocked ? 0 : 1);
    }

    private ObjectNode serverUrl(JsonNode req, String hostHeader) {
        if (memberForToken(req.path("accessToken").asText()) == null) {
            return null;
        }
        String host = hostHeader == null ? "localhost" : hostHeader.replaceFirst(":\\d+$", "");
        String base = "http://" + host + ":" + socketPort;
        ObjectNode p2p = JSON.createObjectNode().put("p2pUrl", base + "/p2p")
                .put("turnUrl", host + ":3478;user;pass").put("sturnUrl", host + ":3478")
                .put("resolution", "640x360").put("bitrate", "300").put("pfs", "15");
        return JSON.createObjectNode().put("chatWebServerUrl", base + "/chat").put("p2pServerInfo", p2p.toString());
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8086, args.length > 1 ? Integer.parseInt(args[1]) : 8087,
                args.length > 2 ? args[2] : "stubs/room-data.json");
    }
}
