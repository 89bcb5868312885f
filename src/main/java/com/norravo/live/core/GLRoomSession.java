/*
 * Identifies a room session by four fields fixed at construction, which key joins into the key of
 * GLConfig's token map. isValid looks that key up, and auth asks the room server for a token on a
 * background thread, stores it under the key on success and then hands the status and the token to
 * the callback on the main looper.
 */
package com.norravo.live.core;

import com.norravo.live.core.model.AuthToken;
import com.norravo.live.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room session given by its fields; its validity is that of the token auth kept for the same
 * fields.
 */
public class GLRoomSession {
    /**
     * code is the HTTP status, -102 if the server is unreachable or 500 for an unreadable answer;
     * result is non-null only after a 200 that parsed.
     */
    public interface Callback<T> {
        void onFinish(int code, T result);
    }

    private final String roomId;
    private final String password;
    private final String nickname;
    private final String account;

    GLRoomSession(String roomId, String password, String nickname, String account) {
        this.roomId = roomId;
        this.password = password;
        this.nickname = nickname;
        this.account = account;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    String key() {
        // Room "r1", account "a", nickname "n" and password "p" give "r1\na\nn\np"; sessions with
        // equal fields share one token entry.
        return roomId + "\n" + account + "\n" + nickname + "\n" + password;
    }

    public boolean isValid() {
        AuthToken token = GLConfig.tokenFor(key());
        // False when no token is kept under this key or when the kept token has expired.
        return token != null && !token.isExpired();
    }

    /** Asks the room server for a token off the main thread; the callback runs on the main thread. */
    public void auth(final Callback<AuthToken> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthToken token = null;
                int code;
                try {
                    JSONObject body = new JSONObject();
                    // The credentials are read when the thread runs; org.json removes a key whose
                    // value is null, so the values of a missing registerApp are left out of the
                    // body.
                    body.put("appKey", GLCore.appKey);
                    body.put("secret", GLCore.appSecret);
                    body.put("companyId", GLCore.companyId);
                    body.put("roomId", roomId);
                    body.put("password", password);
                    body.put("nickname", nickname);
                    body.put("account", account);
                    StringBuilder answer = new StringBuilder();
                    code = GLConfig.post("/auth", body, answer);
                    if (code == 200) {
                        JSONObject o = new JSONObject(answer.toString());
                        token = new AuthToken(o.getString("accessToken"), o.getLong("expiresIn"),
                                AuthToken.RoleType.valueOf(o.getString("role")), o.getInt("userStatus"));
                        // The token is stored before the callback is posted, so isValid is already
                        // true when the callback runs.
                        GLConfig.keepToken(key(), token);
                    }
                } catch (JSONException e) {
                    // A 200 whose body lacks a field or is not JSON gives 500 and a null token.
                    code = 500;
                }
                LogUtil.debug("GLRoomSession", "auth room " + roomId + " account " + account + ": " + code);
                GLConfig.onMain(callback, code, token);
            }
        }).start();
    }
}
