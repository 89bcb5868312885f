package com.taldelor.live.core.socketIO.b.c.a;

import io.socket.client.Ack;

/** The socket's ack callback under the handlers' name. */
public interface a extends Ack {
    void a(Object... args);

    @Override
    default void call(Object... args) {
        a(args);
    }
}
