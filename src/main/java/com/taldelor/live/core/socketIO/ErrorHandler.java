package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.b.a.a;

final class ErrorHandler implements a.a_2 {

    private SocketIOClient client;

    ErrorHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object... args) {
        // Falls back to a fixed message so onError never gets an empty argument list.
        if (args.length > 0) {
            SocketIOClient.onError(client, args[0].toString());
        } else {
            SocketIOClient.onError(client, "unknown error");
        }
    }
}
