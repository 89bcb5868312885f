/*
 * Runnable that delivers a stored error message to the peer client's listener through
 * onPConnectionError, on the thread that runs it.
 */
package com.norravo.live.peerconnection;

final class ConnectionErrorTask implements Runnable{

    private GLPeerClient peerClient;
    private String errorMessage;

    ConnectionErrorTask(GLPeerClient c, String msg){
        this.peerClient = c;
        this.errorMessage = msg;
    }

    public final void run() {
        this.peerClient.listener.onPConnectionError(this.errorMessage);
    }
}
