// Part of the room server stand-in: the P2P signaling namespace.
package roomserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;

import java.util.ArrayList;
import java.util.List;

public class SignalingHub {

    public static void register(final SocketIONamespace ns) {
        ns.addMultiTypeEventListener("join", new MultiTypeEventListener() {
            @Override
            public void onData(SocketIOClient client, MultiTypeArgs data, AckRequest ack) {
                String roomId = data.first();
                String userId = data.second();
                List<String> users = new ArrayList<String>();
                for (SocketIOClient c : ns.getRoomOperations(roomId).getClients()) {
                    users.add(c.<String>get("userId"));
                }
                ns.getRoomOperations(roomId).sendEvent("joined", roomId, userId);
                client.set("roomId", roomId);
                client.set("userId", userId);
                client.joinRoom(roomId);
                ack.sendAckData(users);
            }
        }, String.class, String.class);
        ns.addMultiTypeEventListener("message", new MultiTypeEventListener() {
            @Override
            public void onData(SocketIOClient client, MultiTypeArgs data, AckRequest ack) {
                String roomId = client.get("roomId");
                if (roomId == null) return;
                for (SocketIOClient c : ns.getRoomOperations(roomId).getClients()) {
                    if (c.get("userId").equals(data.get(2))) {
                        c.sendEvent("message", (Object) data.get(0), data.get(1), client.get("userId"));
                    }
                }
            }
        }, String.class, Integer.class, String.class);
        ns.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                String roomId = client.get("roomId");
                if (roomId != null) {
                    client.leaveRoom(roomId);
                    ns.getRoomOperations(roomId).sendEvent("left", client, roomId, client.get("userId"));
                }
            }
        });
    }
}
