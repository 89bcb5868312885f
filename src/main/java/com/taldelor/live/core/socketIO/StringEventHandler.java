/*
 * Forwards the first argument's text of a string event to SocketIOClient.onStringEvent for the
 * client this handler was created with.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class StringEventHandler implements Emitter.Listener {

    private SocketIOClient client;

    StringEventHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public final void call(Object... args) {
        SocketIOClient.onStringEvent(client, args[0].toString());
    }
}
