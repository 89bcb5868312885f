/*
 * Reads the login answer's account and nickname on top of code and msg. optString turns missing
 * keys into empty strings.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

public class LoginAck extends BaseSocketACK {
    private final String account, nickname;

    public LoginAck(JSONObject data) {
        super(data);
        account = data.optString("account");
        nickname = data.optString("nickname");
    }

    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }
}
