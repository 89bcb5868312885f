package com.taldelor.live.core.socketIO.b.a;

import io.socket.emitter.Emitter;

public class a {
    /** The socket's event listener under the handlers' name. */
    public interface a_2 extends Emitter.Listener {
        void a(Object... args);

        @Override
        default void call(Object... args) {
            a(args);
        }
    }
}
