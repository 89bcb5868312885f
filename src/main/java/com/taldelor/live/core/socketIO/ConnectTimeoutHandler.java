package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.b.a.a;

final class ConnectTimeoutHandler implements a.a_2 {

    private SocketIOClient client;

    ConnectTimeoutHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object... args) {

        // Code 301 separates a timeout from the other connect errors, which use 300.
        SocketIOClient.onConnectError(client, 301, "connect timeout");
    }
}
