package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/** Notify 2002: a message another member sent to this one. */
public class ReceiveMsgNotify extends BaseSocketNotify {
    private String sendId, sendName, text, extra;
    private int type;

    @Override
    protected void decode(JSONObject data) {
        sendId = data.optString("sendId");
        sendName = data.optString("sendName");
        text = data.optString("text");
        type = data.optInt("type");
        extra = data.optString("extra");
    }

    public String getSendId() {
        return sendId;
    }

    public String getSendName() {
        return sendName;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }
}
