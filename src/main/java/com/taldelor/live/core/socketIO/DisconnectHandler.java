package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.b.a.a;

/**
 * Arguments are ignored; any disconnect event is forwarded unchanged.
 */
final class DisconnectHandler implements a.a_2 {

    private SocketIOClient client;

    DisconnectHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object... args) {
        SocketIOClient.onDisconnect(client);
    }
}
