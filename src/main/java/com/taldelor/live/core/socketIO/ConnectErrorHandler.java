/*
 * Reports a socket connect error to SocketIOClient.onConnectError as code 300, with the first
 * argument's text, or "connect error" if there are none.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ConnectErrorHandler implements Emitter.Listener {

    private SocketIOClient client;

    ConnectErrorHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {
        SocketIOClient.onConnectError(client, 300, args.length > 0 ? args[0].toString() : "connect error");
    }
}
