/*
 * A socket request under the name sendMsg whose JSON body carries the receiver id, text, an int
 * type and an extra string, all set through setters before body is called.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgReq extends BaseSocketReq {
    private String recvId, text, extra;
    private int type;

    public SendMsgReq() {
        super("sendMsg");
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public JSONObject body() throws JSONException {
        // org.json's put with a null value drops the key, so unset strings are left out, while
        // type is always written and is 0 when unset.
        return new JSONObject().put("recvId", recvId).put("text", text).put("type", type).put("extra", extra);
    }
}
