package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.b.a.a;

/**
 * Forwards the first argument as a string. A call with no arguments is ignored.
 */
final class MessageHandler implements a.a_2 {
    private SocketIOClient client;

    MessageHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object... args) {
        if (args.length > 0) {
            SocketIOClient.onMessage(client, args[0].toString());
        }
    }
}
