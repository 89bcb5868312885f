/*
 * Acknowledgement listener that passes the first ack argument, cast to String, to
 * SocketIOClient.handleResponse along with the stored callback. Any exception, whether from an
 * empty argument list, a non-string argument or the handling itself, becomes failure 500 through
 * notifyFailure, with the exception's message appended.
 */
package com.taldelor.live.core.socketIO;

import io.socket.client.Ack;

final class StringAckHandler implements Ack {

    private SocketIOClient client;
    private SocketIOClient.SocketClientCallback callback;

    StringAckHandler(SocketIOClient client, SocketIOClient.SocketClientCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void call(Object... args) {
        try {
            String dataStr = (String) args[0];
            SocketIOClient.handleResponse(client, callback, dataStr);
        } catch (Exception e) {
            e.printStackTrace();
            client.notifyFailure(callback, 500, "exception occurred. " + e.getMessage());
        }
    }
}
