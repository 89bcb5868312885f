/*
 * Static entry point that stores the app credentials later sent by GLRoomSession.auth, builds room
 * sessions and removes a session's kept token through GLConfig; the debug log switch is passed on
 * to LogUtil.
 */
package com.norravo.live.core;

import android.content.Context;

import com.norravo.live.core.model.RoomIdType;
import com.norravo.live.core.utils.LogUtil;

/**
 * Entry of the SDK: keeps the registered app and builds room sessions.
 */
public class GLCore {
    /**
     * Package-private so GLRoomSession.auth can read them; they are null until registerApp has
     * run.
     */
    static String appKey;
    static String appSecret;
    static String companyId;

    public static void registerApp(Context context, String key, String secret, String company) {
        appKey = key;
        appSecret = secret;
        companyId = company;
        LogUtil.debug("GLCore", "registered app " + key);
    }

    public static GLRoomSession createSession(String roomId, String password, String nickname,
                                              RoomIdType type, String account) {
        return new GLRoomSession(roomId, password, nickname, account);
    }

    /** Drops the token auth kept for a session with these fields. */
    public static void destroySession(GLRoomSession session) {
        if (session != null) {
            // The key is built from the session's fields, so this also drops the token of any
            // other session with the same four fields.
            GLConfig.dropToken(session.key());
            LogUtil.debug("GLCore", "destroyed session of " + session.getAccount() + " in room " + session.getRoomId());
        }
    }

    public static void setDebugLogEnbaled(boolean enabled) {
        LogUtil.setDebugEnabled(enabled);
    }
}
