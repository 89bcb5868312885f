/*
 * Runnable posted by SocketCallbackAdapter when a socket call fails; it passes the failure code
 * with null data to the adapter's callback, skipping a null callback.
 */
package com.norravo.live.peerconnection;

final class FailureCallbackTask implements Runnable {

    private SocketCallbackAdapter adapter;
    private int code;

    FailureCallbackTask(SocketCallbackAdapter adapter, int code) {
        this.adapter = adapter;
        this.code = code;
    }

    public final void run() {
        if(this.adapter.callback != null) {
            this.adapter.callback.onCallback(this.code, null);
        }

    }
}
