/*
 * Runnable that calls SignalingChannel's static sendPeerMessage with a stored channel, peer id and
 * message string, so the send runs on the thread that executes the task rather than the caller's.
 */
package com.norravo.live.peerconnection;

final class SignalingChannelTask implements Runnable {
    private SignalingChannel channel;
    private String peerId;
    private String message;

    SignalingChannelTask(SignalingChannel channel, String peerId, String message) {
        this.channel = channel;
        this.peerId = peerId;
        this.message = message;
    }

    public final void run() {
        SignalingChannel.sendPeerMessage(this.channel, this.peerId, this.message);
    }
}
