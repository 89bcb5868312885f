/*
 * Runnable posted by SocketCallbackAdapter on success; it passes SUCCESS and the response's data
 * to the adapter's callback unless that callback is null.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.peerconnection.ServerMessages.ServerResponse;

final class SuccessCallbackTask implements Runnable {

    private SocketCallbackAdapter adapter;
    private ServerResponse response;

    SuccessCallbackTask(SocketCallbackAdapter ada, ServerResponse res){
        this.adapter = ada;
        this.response = res;
    }

    public final void run() {
        if(this.adapter.callback != null) {
            // getData is called without a check, so the response must be non-null.
            this.adapter.callback.onCallback(GLPeerClient.Code.SUCCESS, this.response.getData());
        }

    }
}
