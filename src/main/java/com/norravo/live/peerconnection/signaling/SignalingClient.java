/*
 * Joins a P2P signaling room over Socket.IO and passes room events to one listener. joinRoom
 * builds a new websocket-only socket with reconnection off, registers the handlers and then
 * connects. On connect it emits join with the room and user ids, and from the ack it reports each
 * listed user as joined before calling onJoinRoom. The listener field is volatile and read into a
 * local once per event, so it can be replaced or cleared from another thread between events.
 */
package com.norravo.live.peerconnection.signaling;

import com.norravo.live.core.utils.LogUtil;

import org.json.JSONArray;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * P2P signaling over Socket.IO: the url's path is the namespace. Listener calls come from the
 * socket's thread.
 */
public class SignalingClient {
    private static final String TAG = "SignalingClient";

    public interface SignalingListener {
        void onJoinRoom(SignalingClient client, String roomId);

        void onFailedToJoinRoom(SignalingClient client, String roomId, String reason);

        void onUserJoinRoomNotify(SignalingClient client, String roomId, String userId);

        void onUserLeaveRoomNotify(SignalingClient client, String roomId, String userId);

        void onReceiveMsg(SignalingClient client, String msg, int type, String sendId);
    }

    private final String url;
    private Socket socket;
    private volatile SignalingListener listener;

    public SignalingClient(String url) {
        this.url = url;
    }

    public void setListener(SignalingListener listener) {
        this.listener = listener;
    }

    public void joinRoom(final String roomId, final String userId) {
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        // A dropped connection is not retried; getting back into the room takes a new joinRoom.
        opts.reconnection = false;
        opts.transports = new String[]{"websocket"};
        try {
            socket = IO.socket(url, opts);
        } catch (Exception e) {
            // An error while building the socket, such as a malformed url, goes to
            // onFailedToJoinRoom and nothing connects.
            failed(roomId, e.toString());
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socket.emit("join", new Object[]{roomId, userId}, new Ack() {
                    @Override
                    public void call(Object... args) {
                        SignalingListener l = listener;
                        // For example, an ack of ["a","b"] gives two onUserJoinRoomNotify calls,
                        // for a and then b, followed by one onJoinRoom. An empty array gives only
                        // onJoinRoom.
                        JSONArray users = (JSONArray) args[0];
                        for (int i = 0; l != null && i < users.length(); i++) {
                            l.onUserJoinRoomNotify(SignalingClient.this, roomId, users.optString(i));
                        }
                        if (l != null) l.onJoinRoom(SignalingClient.this, roomId);
                    }
                });
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A failed connect reports the error's text as the reason; since reconnection is
                // off, no further attempt follows.
                failed(roomId, String.valueOf(args[0]));
            }
        }).on("joined", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingListener l = listener;
                if (l != null) l.onUserJoinRoomNotify(SignalingClient.this, (String) args[0], (String) args[1]);
            }
        }).on("left", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingListener l = listener;
                if (l != null) l.onUserLeaveRoomNotify(SignalingClient.this, (String) args[0], (String) args[1]);
            }
        }).on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SignalingListener l = listener;
                // The arguments are the text, a numeric type (any Number, narrowed by intValue)
                // and the sender's id, in that order.
                if (l != null) l.onReceiveMsg(SignalingClient.this, (String) args[0], ((Number) args[1]).intValue(), (String) args[2]);
            }
        });
        socket.connect();
    }

    private void failed(String roomId, String reason) {
        LogUtil.error(TAG, "join failed: " + reason);
        SignalingListener l = listener;
        if (l != null) l.onFailedToJoinRoom(this, roomId, reason);
    }

    public void sendMessage(String msg, int type, String peerId) {
        // Before joinRoom has created a socket, sendMessage and disconnect do nothing.
        if (socket != null) socket.emit("message", msg, type, peerId);
    }

    public void disconnect() {
        if (socket != null) socket.disconnect();
    }
}
