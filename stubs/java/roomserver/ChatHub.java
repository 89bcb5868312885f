// Part of the room server stand-in: the chat namespace (login by token, user list, messages).
package roomserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatHub {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Logged-in clients in login order; each request's member is that of its client. */
    public static void register(SocketIONamespace ns, final RoomServer server) {
        final Map<SocketIOClient, RoomServer.Member> logins =
                Collections.synchronizedMap(new LinkedHashMap<SocketIOClient, RoomServer.Member>());
        ns.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                logins.remove(client);
            }
        });
        ns.addEventListener("login", JsonNode.class, new DataListener<JsonNode>() {
            @Override
            public void onData(SocketIOClient client, JsonNode req, AckRequest ack) {
                RoomServer.Member m = server.memberForToken(req.path("token").asText());
                if (m != null) {
                    logins.put(client, m);
                }
                answer(ack, m == null ? refusal(401, "invalid token") : user(m));
            }
        });
        ns.addEventListener("userList", JsonNode.class, new DataListener<JsonNode>() {
            @Override
            public void onData(SocketIOClient client, JsonNode req, AckRequest ack) {
                RoomServer.Member me = loginOf(logins, client, ack);
                if (me == null) {
                    return;
                }
                int from = req.path("pageNum").asInt() * req.path("count").asInt();
                int total = 0;
                ArrayNode users = JSON.createArrayNode();
                synchronized (logins) {
                    for (RoomServer.Member m : logins.values()) {
                        if (m.roomId.equals(me.roomId) && total++ >= from && users.size() < req.path("count").asInt()) {
                            users.add(user(m));
                        }
                    }
                }
                ObjectNode page = JSON.createObjectNode().put("total", total);
                page.set("users", users);
                answer(ack, page);
            }
        });
        ns.addEventListener("sendMsg", JsonNode.class, new DataListener<JsonNode>() {
            @Override
            public void onData(SocketIOClient client, JsonNode req, AckRequest ack) {
                RoomServer.Member me = loginOf(logins, client, ack);
                if (me == null) {
                    return;
                }
                ObjectNode notify = JSON.createObjectNode().put("id", 2002);
                notify.putObject("data").put("sendId", me.account).put("sendName", me.nickname)
                        .put("extra", req.path("extra").asText());
                boolean sent = false;
                synchronized (logins) {
                    for (Map.Entry<SocketIOClient, RoomServer.Member> e : logins.entrySet()) {
                        if (e.getValue().roomId.equals(me.roomId) && e.getValue().account.equals(req.path("recvId").asText())) {
                            e.getKey().sendEvent("notify", notify.toString());
                            sent = true;
                        }
                    }
                }
                answer(ack, sent ? JSON.createObjectNode() : refusal(404, "receiver not logged in"));
            }
        });
    }

    /** The client's login, or null after answering 401. */
    private static RoomServer.Member loginOf(Map<SocketIOClient, RoomServer.Member> logins, SocketIOClient client,
                                             AckRequest ack) {
        RoomServer.Member me = logins.get(client);
        if (me == null) {
            answer(ack, refusal(401, "not logged in"));
        }
        return me;
    }

    private static ObjectNode user(RoomServer.Member m) {
        return JSON.createObjectNode().put("account", m.account).put("nickname", m.nickname);
    }

    private static ObjectNode refusal(int code, String msg) {
        return JSON.createObjectNode().put("code", code).put("msg", msg);
    }

    /** Acks are Base64 text of {"data": ...}. */
    private static void answer(AckRequest ack, ObjectNode data) {
        ObjectNode body = JSON.createObjectNode();
        body.set("data", data);
        ack.sendAckData(Base64.getEncoder().encodeToString(body.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
