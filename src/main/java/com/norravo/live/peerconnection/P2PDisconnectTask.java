/*
 * Runnable that tells the peer client's listener that the peer-to-peer connection is gone, on the
 * thread that runs it.
 */
package com.norravo.live.peerconnection;

final class P2PDisconnectTask implements Runnable{
    private GLPeerClient peerClient;

    P2PDisconnectTask(GLPeerClient client){
        this.peerClient = client;
    }

    public final void run() {
        this.peerClient.listener.onP2PDisconnected();
    }
}
