/*
 * Connects a P2P client's room session to its chat or stat server. tryConnectRoomServer looks the
 * server URLs up through GLConfig and hands them to a ServerConfigCallback. connectStatServer
 * replaces any earlier socket, connects and sends a login built from the current token and the
 * session's account and nickname, with StatLoginCallback receiving the answer. Notifies are posted
 * to GLPeerClient's main handler, and logoutServer, used by release and stop, closes the socket
 * and clears the availability flag.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.GLConfig;
import com.norravo.live.core.GLRoomSession;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.LoginReq;

import java.net.URISyntaxException;

/**
 * The room part of a P2P client: the server lookup and the chat server login of its session.
 * Notifies reach onReceiveNotifyInternal on the main thread.
 */
public class GLPeerRoom {

    public interface Callback {
        void onCallback(int code, Object data);
    }

    String p2pServerUrl;
    String turnServerUrl;
    String sturnServerUrl;
    String mResolution;
    int mBitrate;
    int mFPS;
    /**
     * Written both by the socket listener's onDisconnect and by logoutServer; volatile makes each
     * write visible to other threads.
     */
    volatile boolean socketAvailable;
    String mAccount;
    SocketIOClient mSocket;
    private GLRoomSession session;

    public GLPeerRoom(GLRoomSession session) {
        this.session = session;
    }

    public void setRoomSession(GLRoomSession session) {
        this.session = session;
    }

    public void release() {
        logoutServer();
    }

    public void stop() {
        logoutServer();
    }

    public boolean getConnecterStatus() {
        // Needs both a socket and the availability flag.
        return mSocket != null && socketAvailable;
    }

    public void tryConnectRoomServer(Callback callback) {
        GLConfig.requestServerUrl(new ServerConfigCallback(this, callback));
    }

    public void logoutServer() {
        // Closing and clearing the field makes repeated logouts harmless.
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        socketAvailable = false;
    }

    public void onReceiveNotifyInternal(SocketIOClient client, BaseSocketNotify notify) {
    }

    /** Replaces any earlier connection; the login goes out once the socket connects. */
    static void connectStatServer(final GLPeerRoom room, String url) throws URISyntaxException {
        room.logoutServer();
        room.mSocket = new SocketIOClient(url, new SocketIOClient.Listener() {
            @Override
            public void onNotify(final SocketIOClient client, final BaseSocketNotify notify) {
                GLPeerClient.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        room.onReceiveNotifyInternal(client, notify);
                    }
                });
            }

            @Override
            public void onDisconnect(SocketIOClient client) {
                // Only the flag is cleared and mSocket is kept, so getConnecterStatus reports
                // false.
                room.socketAvailable = false;
            }
        });
        room.mSocket.connect();
        // The token used is GLConfig's current one, the last one kept by any session, rather than
        // one looked up by this session's key.
        room.mSocket.emitPacket(new LoginReq(GLConfig.getAuthToken().getAccessToken(), room.session.getAccount(),
                room.session.getNickname()), new StatLoginCallback(room));
    }
}
