/*
 * Connects to a chat server over Socket.IO and turns its traffic into typed packets. The
 * constructor registers a handler object for each socket event it uses. emitPacket sends a
 * request's event and JSON body with an ack tied to that request. handleResponse sends a
 * BaseSocketACK with a non-zero code to onFailure and everything else to onSuccess. Only
 * disconnects and "notify" events reach the listener; the other events are only logged.
 */
package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.utils.TaldelorLog;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * A chat server connection: requests are emitted with acks, notifies ("notify": {id, data}) and
 * the loss of the connection go to its listener. Handler calls come from the socket's thread.
 */
public class SocketIOClient {
    private static final String TAG = "SocketIO";

    public interface SocketClientCallback {
        void onSuccess(SocketIOClient client, Object data);

        void onFailure(SocketIOClient client, int code, String info);
    }

    public interface Listener {
        void onNotify(SocketIOClient client, BaseSocketNotify notify);

        void onDisconnect(SocketIOClient client);
    }

    private final Socket socket;
    private final Listener listener;

    public SocketIOClient(String url, Listener listener) throws URISyntaxException {
        this.listener = listener;
        IO.Options opts = new IO.Options();
        // forceNew gives this socket its own connection manager, so closing it leaves other
        // sockets to the same server alone.
        opts.forceNew = true;
        // Upgrading from polling loses netty-socketio's namespace connect answer.
        opts.transports = new String[]{"websocket"};
        socket = IO.socket(url, opts);
        socket.on(Socket.EVENT_CONNECT, new ConnectedHandler(this));
        socket.on(Socket.EVENT_DISCONNECT, new DisconnectHandler(this));
        socket.on(Socket.EVENT_ERROR, new ErrorHandler(this));
        socket.on(Socket.EVENT_MESSAGE, new MessageHandler(this));
        socket.on(Socket.EVENT_CONNECT_ERROR, new ConnectErrorHandler(this));
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, new ConnectTimeoutHandler(this));
        socket.on("notify", new StringEventHandler(this));
    }

    public void connect() {
        socket.connect();
    }

    /** Closes the connection; the listener hears nothing more. */
    public void close() {
        // Removing every handler before close() keeps the disconnect that close() raises from
        // reaching onDisconnect.
        socket.off();
        socket.close();
    }

    /** Emitted at once, or when the socket connects; the ack decodes through the request. */
    public void emitPacket(BaseSocketReq req, SocketClientCallback callback) {
        try {
            socket.emit(req.event, new Object[]{req.body()},
                    new StringAckHandler(this, new AckResponseCallback(this, callback, req)));
        } catch (JSONException e) {
            // If the body cannot be built, the callback fails at once with code 500 and the
            // exception message, and nothing is emitted.
            notifyFailure(callback, 500, e.getMessage());
        }
    }

    void notifyFailure(SocketClientCallback callback, int code, String info) {
        callback.onFailure(this, code, info);
    }

    static void onConnected(SocketIOClient client) {
        TaldelorLog.d(TAG, "connected");
    }

    static void onDisconnect(SocketIOClient client) {
        TaldelorLog.d(TAG, "disconnected");
        client.listener.onDisconnect(client);
    }

    static void onError(SocketIOClient client, String error) {
        TaldelorLog.d(TAG, "error: " + error);
    }

    static void onConnectError(SocketIOClient client, int code, String error) {
        TaldelorLog.d(TAG, "connect error " + code + ": " + error);
    }

    static void onMessage(SocketIOClient client, String message) {
        TaldelorLog.d(TAG, "message: " + message);
    }

    static void onStringEvent(SocketIOClient client, String event) {
        try {
            JSONObject json = new JSONObject(event);
            // A parse error, a missing id or data, or an exception from createNotify ends in a log
            // line only, and the listener is not called.
            client.listener.onNotify(client, PacketFactory.createNotify(json.getInt("id"), json.getJSONObject("data")));
        } catch (Exception e) {
            TaldelorLog.d(TAG, "bad notify: " + event);
        }
    }

    /** An ack whose data holds a non-zero code fails with it; anything else succeeds. */
    static void handleResponse(SocketIOClient client, SocketClientCallback callback, Object data) {
        // For example, data decoded to an ack with code 3 and msg "x" gives onFailure with 3 and
        // "x". A missing code reads as 0 and succeeds, and data that is not a BaseSocketACK always
        // succeeds.
        if (data instanceof BaseSocketACK && ((BaseSocketACK) data).code != 0) {
            client.notifyFailure(callback, ((BaseSocketACK) data).code, ((BaseSocketACK) data).msg);
        } else {
            callback.onSuccess(client, data);
        }
    }
}
