/*
 * Hands the first argument's text to SocketIOClient.onMessage for its client. An event with no
 * arguments is dropped without any call.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class MessageHandler implements Emitter.Listener {
    private SocketIOClient client;

    MessageHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {
        if (args.length > 0) {
            SocketIOClient.onMessage(client, args[0].toString());
        }
    }
}
