/*
 * Decodes a received message notify from JSON into a sender id, a sender name and an extra string,
 * and exposes them through getters.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/** Notify 2002: a message another member sent to this one. */
public class ReceiveMsgNotify extends BaseSocketNotify {
    private String sendId, sendName, extra;

    @Override
    protected void decode(JSONObject data) {
        // optString gives an empty string for an absent key, so these fields are never null after
        // decode.
        sendId = data.optString("sendId");
        sendName = data.optString("sendName");
        extra = data.optString("extra");
    }

    public String getSendId() {
        return sendId;
    }

    public String getSendName() {
        return sendName;
    }

    public String getExtra() {
        return extra;
    }
}
