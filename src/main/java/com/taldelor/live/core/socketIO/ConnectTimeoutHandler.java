/*
 * Reports a connect timeout to SocketIOClient.onConnectError as code 301 with a fixed message,
 * ignoring the event's arguments.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ConnectTimeoutHandler implements Emitter.Listener {

    private SocketIOClient client;

    ConnectTimeoutHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {

        SocketIOClient.onConnectError(client, 301, "connect timeout");
    }
}
