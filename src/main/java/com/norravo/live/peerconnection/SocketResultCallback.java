/*
 * Turns socket client results into EventResponse acks for an event listener, called directly on
 * the socket's callback thread without posting. Success always reports SUCCESS and ignores the
 * returned data, while failure reports the socket's own code.
 */
package com.norravo.live.peerconnection;

import com.taldelor.live.core.socketIO.SocketIOClient;
import com.norravo.live.peerconnection.PCEvents.EventAckListener;
import com.norravo.live.peerconnection.PCEvents.EventResponse;

final class SocketResultCallback implements SocketIOClient.SocketClientCallback {

    private EventAckListener callback;

    SocketResultCallback(GLPeerClient peerClient, EventAckListener listener){
        this.callback = listener;
    }

    public final void onSuccess(SocketIOClient client, Object data) {
        // With a null listener, results are discarded.
        if(this.callback != null) {
            EventResponse response = new EventResponse();
            response.setCode(GLPeerClient.Code.SUCCESS);
            this.callback.onAck(response);
        }

    }

    public final void onFailure(SocketIOClient client, int code, String errorString) {
        if(this.callback != null) {
            EventResponse response = new EventResponse();
            // Only the code is carried over; the error string is not.
            response.setCode(code);
            this.callback.onAck(response);
        }
    }
}
