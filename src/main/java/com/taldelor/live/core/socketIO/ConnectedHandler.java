package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.b.a.a;

final class ConnectedHandler implements a.a_2 {

    private SocketIOClient client;

    ConnectedHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object... args) {
        // Arguments are ignored; this only signals that the connection is established.
        SocketIOClient.onConnected(client);
    }
}
