/*
 * Adapts socket client results to a GLPeerClient callback by posting them to the main handler.
 * Success posts a SuccessCallbackTask with the server response, and failure posts a
 * FailureCallbackTask with the code. Both tasks read the callback field.
 */
package com.norravo.live.peerconnection;

import com.taldelor.live.core.socketIO.SocketIOClient;
import com.norravo.live.peerconnection.ServerMessages.ServerResponse;

final class SocketCallbackAdapter implements SocketIOClient.SocketClientCallback {

    final GLPeerClient.Callback callback;

    SocketCallbackAdapter(GLPeerClient client, GLPeerClient.Callback callback){
        this.callback = callback;
    }

    public final void onSuccess(SocketIOClient client, Object data) {
        // Success data must be a ServerResponse, or the cast throws on the socket's thread.
        ServerResponse response = (ServerResponse)data;
        GLPeerClient.mainHandler.post(new SuccessCallbackTask(this, response));
    }

    public final void onFailure(SocketIOClient client, int code, String errorString) {
        // The error string is dropped; only the numeric code reaches the callback.
        GLPeerClient.mainHandler.post(new FailureCallbackTask(this, code));
    }

}
