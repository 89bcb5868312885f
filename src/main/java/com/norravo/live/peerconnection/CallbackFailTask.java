/*
 * Runnable that reports NOT_LOGIN with null data to the given callback when run.
 */
package com.norravo.live.peerconnection;

final class CallbackFailTask implements Runnable{
    private GLPeerClient.Callback callback;

    CallbackFailTask(GLPeerClient client, GLPeerClient.Callback callback){
        this.callback = callback;
    }

    public final void run() {
        // With a null callback the task does nothing.
        if(this.callback != null){
            this.callback.onCallback(GLPeerClient.Code.NOT_LOGIN, null);
        }
    }
}
