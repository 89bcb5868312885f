/*
 * Wraps an ack's raw JSON in ServerResponse, which keeps BaseSocketACK's parsing of code and msg
 * and also exposes the whole object through getData.
 */
package com.norravo.live.peerconnection;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;

import org.json.JSONObject;

public class ServerMessages {
    /** An ack whose whole data is the answer. */
    public static class ServerResponse extends BaseSocketACK {
        private final JSONObject data;

        public ServerResponse(JSONObject data) {
            super(data);
            this.data = data;
        }

        public JSONObject getData() {
            return data;
        }
    }
}
