package com.norravo.live.peerconnection;

final class P2PConnectedTask implements Runnable {
    private GLPeerClient peerClient;
    private long delay;

    P2PConnectedTask(GLPeerClient peerClient, long delay){
        this.peerClient = peerClient;
        this.delay = delay;
    }

    public final void run() {
        // The listener takes the delay in milliseconds as an int.
        this.peerClient.listener.onP2PConnected((int)this.delay);
    }
}
