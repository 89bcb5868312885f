/*
 * Passes the socket's disconnect event to SocketIOClient.onDisconnect for its client, ignoring any
 * arguments the event carries.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class DisconnectHandler implements Emitter.Listener {

    private SocketIOClient client;

    DisconnectHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {
        SocketIOClient.onDisconnect(client);
    }
}
