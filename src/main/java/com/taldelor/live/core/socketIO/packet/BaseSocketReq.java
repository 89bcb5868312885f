package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

/** A request: its event name, its JSON body and how its ack's data is read. */
public abstract class BaseSocketReq {
    public final String event;

    protected BaseSocketReq(String event) {
        this.event = event;
    }

    public abstract JSONObject body() throws JSONException;

    public BaseSocketACK decodeACK(JSONObject data) {
        return new BaseSocketACK(data);
    }
}
