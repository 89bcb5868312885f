/*
 * Bridges a script-facing module to GLCore so the web layer can register the app and open or
 * destroy live-room sessions. The constructor registers with credentials read from the module's
 * feature config, and jsmethod_registerApp registers again with values passed from script. Each
 * session call builds a session from the roomId, password, nickname and account fields through
 * findSession and GLCore.createSession. Results and failures return through sendCallback, which
 * turns known result types into JSON with convertToJson and pairs error codes with text from
 * getErrorDescription.
 */
package apicloud.live.rtc.com.rtccore;

import android.text.TextUtils;

import com.norravo.live.core.GLCore;
import com.norravo.live.core.GLRoomSession;
import com.norravo.live.core.model.AuthToken;
import com.norravo.live.core.model.ClientUrl;
import com.norravo.live.core.model.LiveContext;
import com.norravo.live.core.model.RoomIdType;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCCore extends UZModule {
    private static final String MODULE_NAME = "RTCCore";
    private static final String APP_KEY = "appKey";
    private static final String ACCESS_SECRET = "accessSecret";
    private static final String COMPANY_ID = "companyId";
    /**
     * Immutable. Only "default" is ever looked up here, so every session is created with
     * RoomIdType.TALDELOR.
     */
    private static final Map<String, RoomIdType> TYPE_MAP =
            Collections.unmodifiableMap(new HashMap<String, RoomIdType>() {{
                put("default", RoomIdType.TALDELOR);
                put("custom", RoomIdType.THIRD);
            }});

    /**
     * Despite the name, nothing is looked up: each call with a non-null, non-empty context asks
     * GLCore.createSession for a session. Null or an empty context gives null, which callers treat
     * as an authentication failure or pass on as is.
     */
    public static GLRoomSession findSession(UZModuleContext moduleContext) {
        GLRoomSession session = null;
        if (moduleContext != null && !moduleContext.empty()) {
            RoomIdType type = TYPE_MAP.get("default");
            String roomId = moduleContext.optString("roomId");
            String password = moduleContext.optString("password");
            String nickname = moduleContext.optString("nickname");
            String account = moduleContext.optString("account");

            session = GLCore.createSession(roomId, password, nickname, type, account);
        }
        return session;
    }

    /**
     * Same construction from a JSONObject. org.json's optString returns "" for absent keys, so an
     * object without roomId still reaches createSession, with empty strings.
     */
    public static GLRoomSession findSession(JSONObject info) {
        GLRoomSession session = null;
        if (info != null) {
            RoomIdType type = TYPE_MAP.get("default");
            String roomId = info.optString("roomId");
            String password = info.optString("password");
            String nickname = info.optString("nickname");
            String account = info.optString("account");

            session = GLCore.createSession(roomId, password, nickname, type, account);
        }

        return session;
    }

    /**
     * Registration at construction uses the appKey, accessSecret and companyId features under the
     * "RTCCore" module name, and is skipped when either of the first two is empty.
     */
    public RTCCore(UZWebView webView) {
        super(webView);

        String appKey = getFeatureValue(MODULE_NAME, APP_KEY);
        String accessSecret = getFeatureValue(MODULE_NAME, ACCESS_SECRET);
        String companyId = getFeatureValue(MODULE_NAME, COMPANY_ID);
        registerAPP(appKey, accessSecret, companyId);
    }

    /**
     * Script can register or re-register at runtime with its own values, under the same non-empty
     * rule in registerAPP.
     */
    public void jsmethod_registerApp(UZModuleContext moduleContext) {
        String appKey = moduleContext.optString(APP_KEY);
        String accessSecret = moduleContext.optString(ACCESS_SECRET);
        String companyId = moduleContext.optString(COMPANY_ID);
        registerAPP(appKey, accessSecret, companyId);
    }

    public void jsmethod_setDebugLogEnabled(UZModuleContext moduleContext) {
        boolean enabled = moduleContext.optBoolean("enabled");
        GLCore.setDebugLogEnbaled(enabled);
    }

    /**
     * The result goes back with keep set to true, and is converted by convertToJson. A call
     * without fields has no session and fails with 401.
     */
    public void jsmethod_authRoomSession(final UZModuleContext moduleContext) {
        GLRoomSession session = findSession(moduleContext);
        if (session == null) {
            sendCallback(moduleContext, 401, null, true);
            return;
        }
        session.auth(new GLRoomSession.Callback<AuthToken>() {
            @Override
            public void onFinish(int code, AuthToken result) {
                sendCallback(moduleContext, code, result, true);
            }
        });
    }

    /**
     * The session passed to destroySession comes from a fresh createSession call on the same
     * fields. A call with no fields passes null.
     */
    public void jsmethod_destroyRoomSession(UZModuleContext moduleContext) {
        GLRoomSession session = findSession(moduleContext);
        GLCore.destroySession(session);
    }

    /**
     * Only appKey and accessSecret are checked; companyId is forwarded even when empty or null.
     */
    private void registerAPP(String key, String secret, String companyId) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
            GLCore.registerApp(getContext(), key, secret, companyId);
        }
    }

    /**
     * Code 200 is the only success. Any other code calls error with an info object, for example
     * -102 gives {"code":-102,"description":"网络错误"}. data is null for a null result or an
     * unsupported type, and keep is forwarded unchanged to success or error.
     */
    private static void sendCallback(UZModuleContext context, int code, Object result, boolean keep) {
        JSONObject data = convertToJson(result);
        if (code == 200) {
            context.success(data, keep);
        } else {
            JSONObject info = new JSONObject();
            try {
                info.put("code", code);
                info.put("description", getErrorDescription(code));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.error(data, info, keep);
        }
    }

    /**
     * Four codes have fixed texts. Any other code falls to the default, with the number appended,
     * so 500 gives "未知错误: 500".
     */
    private static String getErrorDescription(int code) {
        String description;
        switch (code) {
            case 401:
                description = "验证失败";
                break;
            case -102:
                description = "网络错误";
                break;
            case -101:
                description = "任务被取消";
                break;
            case -103:
                description = "获取服务器Url失败";
                break;
            default:
                description = "未知错误: " + code;
                break;
        }
        return description;
    }

    /**
     * Supports three result types: AuthToken, LiveContext and ClientUrl. null and any other type
     * give null. If a getter or put throws, the exception is caught and the partly filled object
     * is still returned.
     */
    private static JSONObject convertToJson(Object object) {
        JSONObject data;
        if (object == null) {
            data = null;
        } else {
            data = new JSONObject();
            try {
                if (object instanceof AuthToken) {
                    AuthToken token = (AuthToken) object;
                    data.put("accessToken", token.getAccessToken());
                    data.put("expiresIn", token.getExpiresIn());
                    // The role is sent as its enum ordinal, so script sees a position number, and
                    // reordering the enum constants changes the values script receives.
                    data.put("role", token.getRole().ordinal());
                    data.put("expired", token.isExpired());
                    data.put("userStatus", token.getUserStatus());
                } else if (object instanceof LiveContext) {
                    LiveContext context = (LiveContext) object;
                    data.put("recordingStatus", context.getRecordingStatus());
                    data.put("playUserCount", context.getPlayUserCount());
                } else if (object instanceof ClientUrl) {
                    ClientUrl url = (ClientUrl) object;
                    data.put("educVisitorUrl", url.getEducVisitorUrl());
                    data.put("modVisitorShareUrl", url.getModVisitorShareUrl());
                } else {
                    data = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
