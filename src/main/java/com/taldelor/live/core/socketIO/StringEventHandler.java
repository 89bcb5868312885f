package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.b.a.a;

final class StringEventHandler implements a.a_2 {

    private SocketIOClient client;

    StringEventHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object... args) {
        // Callers must pass at least one argument, since there is no length check.
        SocketIOClient.onStringEvent(client, args[0].toString());
    }
}
