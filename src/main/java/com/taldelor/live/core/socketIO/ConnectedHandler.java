/*
 * Passes the socket's connect event to SocketIOClient.onConnected for its client, ignoring any
 * arguments the event carries.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ConnectedHandler implements Emitter.Listener {

    private SocketIOClient client;

    ConnectedHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {
        SocketIOClient.onConnected(client);
    }
}
