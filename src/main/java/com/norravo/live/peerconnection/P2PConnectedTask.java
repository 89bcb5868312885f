package com.norravo.live.peerconnection;

final class P2PConnectedTask implements Runnable {
    private GLPeerClient peerClient;
    private long connectId;

    P2PConnectedTask(GLPeerClient peerClient, long connectid){
        this.peerClient = peerClient;
        this.connectId = connectid;
    }

    public final void run() {
        // The listener takes an int, so ids beyond int range are truncated; e.g. 4294967301
        // becomes 5.
        this.peerClient.listener.onP2PConnected((int)this.connectId);
    }
}
