package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs in to the chat server with an auth token; answered by a LoginAck. */
public class LoginReq extends BaseSocketReq {
    private final String token, account, nickname;

    public LoginReq(String token, String account, String nickname) {
        super("login");
        this.token = token;
        this.account = account;
        this.nickname = nickname;
    }

    @Override
    public JSONObject body() throws JSONException {
        return new JSONObject().put("token", token).put("account", account).put("nickname", nickname);
    }

    @Override
    public BaseSocketACK decodeACK(JSONObject data) {
        return new LoginAck(data);
    }
}
