/*
 * Checks that AckResponseCallback turns an ack whose text is not JSON into one onFailure call with
 * code -1, and that onSuccess is not called.
 */
package com.taldelor.live.core.socketIO;

import static org.junit.Assert.assertEquals;

import com.taldelor.live.core.socketIO.packet.LoginReq;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AckResponseCallbackTest {

    @Test
    public void ackThatIsNotJsonFails() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        SocketIOClient client = new SocketIOClient("http://localhost:1/chat", null);
        new AckResponseCallback(client, new SocketIOClient.SocketClientCallback() {
            public void onSuccess(SocketIOClient c, Object data) {
                codes.add(200);
            }

            public void onFailure(SocketIOClient c, int code, String info) {
                codes.add(code);
            }
        }, new LoginReq("token", "", "")).onSuccess(client, "b2s=");
        // Comparing the whole list's text also proves there was exactly one call, so a success
        // followed by a failure would fail the test.
        assertEquals("[-1]", codes.toString());
    }
}
