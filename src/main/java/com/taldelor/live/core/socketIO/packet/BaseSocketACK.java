package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/** An ack's data; a non-zero code is a refusal with msg. */
public class BaseSocketACK {
    public final int code;
    public final String msg;

    public BaseSocketACK(JSONObject data) {
        code = data.optInt("code");
        msg = data.optString("msg");
    }
}
