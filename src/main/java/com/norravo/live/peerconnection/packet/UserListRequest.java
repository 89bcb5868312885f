package com.norravo.live.peerconnection.packet;

import com.norravo.live.peerconnection.ServerMessages.ServerResponse;
import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;

import org.json.JSONException;
import org.json.JSONObject;

/** Page pageNum (from 0) of count users logged in to the room; answered by {users, total}. */
public class UserListRequest extends BaseSocketReq {
    public int pageNum;
    public int count;

    public UserListRequest() {
        super("userList");
    }

    @Override
    public JSONObject body() throws JSONException {
        return new JSONObject().put("pageNum", pageNum).put("count", count);
    }

    @Override
    public BaseSocketACK decodeACK(JSONObject data) {
        return new ServerResponse(data);
    }
}
