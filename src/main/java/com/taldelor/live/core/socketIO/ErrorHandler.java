/*
 * Sends socket error events to SocketIOClient.onError with the first argument's text, or "unknown
 * error" when the event carries no arguments.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ErrorHandler implements Emitter.Listener {

    private SocketIOClient client;

    ErrorHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {
        if (args.length > 0) {
            SocketIOClient.onError(client, args[0].toString());
        } else {
            SocketIOClient.onError(client, "unknown error");
        }
    }
}
