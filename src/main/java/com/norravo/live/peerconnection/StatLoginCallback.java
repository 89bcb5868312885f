/*
 * Records on the room the result of logging in to the stat server. Success sets socketAvailable
 * and stores the account from the LoginAck, while failure clears socketAvailable and logs an
 * error.
 */
package com.norravo.live.peerconnection;

import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.norravo.live.core.utils.LogUtil;

final class StatLoginCallback implements SocketIOClient.SocketClientCallback {

    private GLPeerRoom room;

    StatLoginCallback(GLPeerRoom room){
        this.room = room;
    }

    public void onSuccess(SocketIOClient client, Object data) {
        // Success data must be a LoginAck or the cast throws.
        LoginAck ack = (LoginAck)data;
        this.room.socketAvailable = true;
        this.room.mAccount = ack.getAccount();
        LogUtil.info("GLPeerRoom", "login in stat server: account " + this.room.mAccount);
    }

    /**
     * On failure, mAccount keeps whatever value it held before.
     */
    public void onFailure(SocketIOClient client, int code, String errorString) {
        this.room.socketAvailable = false;
        LogUtil.error("GLPeerRoom", "failed to login in stat server");
    }
}
