/*
 * Robolectric tests that drive RTCCore's authRoomSession, registerApp, destroyRoomSession and
 * setDebugLogEnabled against a stub room server started fresh for each test. The app key and
 * secret come either from RTCCore feature parameters handed to the UZWebView or from a registerApp
 * call. The auth helper captures whichever of success or error fires. The glcore.server system
 * property is set to the stub's base URL before each test, and one test points it at a port picked
 * as free.
 */
package apicloud.live.rtc.com.rtccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.norravo.live.core.GLConfig;
import com.norravo.live.core.model.AuthToken;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roomserver.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class RTCCoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private RoomServer server;

    @Before
    public void start() throws Exception {
        // The stub gets two free ports and loads its rooms and accounts from the stub data file.
        server = RoomServer.start(freePort(), freePort(), "stubs/room-data.json");
        System.setProperty("glcore.server", server.getBaseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void featureConfigRegistersAndAuthAnswersByServerData() throws Exception {
        RTCCore core = module(true);
        JSONObject ok = auth(core, fields("1001", "pw1001", "bob"));
        // bob in room 1001 is expected to be a guest with a non-empty token and expiresIn 7200,
        // not expired, and userStatus 1.
        assertFalse(ok.getString("accessToken").isEmpty());
        assertEquals(7200, ok.getLong("expiresIn"));
        assertEquals(AuthToken.RoleType.GUEST.ordinal(), ok.getInt("role"));
        assertFalse(ok.getBoolean("expired"));
        assertEquals(1, ok.getInt("userStatus"));
        // alice in the same room is expected to get the HOST role, and the blocked account in room
        // 1002 gets userStatus 0.
        assertEquals(AuthToken.RoleType.HOST.ordinal(), auth(core, fields("1001", "pw1001", "alice")).getInt("role"));
        assertEquals(0, auth(core, fields("1002", "pw1002", "blocked")).getInt("userStatus"));
        // Room 1001 with room 1002's password must fail with code 401 and the server's description
        // text, and an empty field set also ends in 401.
        JSONObject err = auth(core, fields("1001", "pw1002", "bob"));
        assertEquals(401, err.getInt("code"));
        assertEquals("验证失败", err.getString("description"));
        assertEquals(401, auth(core, new JSONObject()).getInt("code"));
    }

    @Test
    public void registerAppByCall() throws Exception {
        RTCCore core = module(false);
        // Without feature parameters the module has no credentials until registerApp is called. A
        // wrong secret must make the next auth fail with 401, and a second registerApp with the
        // right secret must let it succeed.
        core.jsmethod_registerApp(ctx(new JSONObject("{appKey:'demo-key',accessSecret:'nope'}")));
        assertEquals(401, auth(core, fields("1001", "pw1001", "bob")).getInt("code"));
        core.jsmethod_registerApp(ctx(new JSONObject("{appKey:'demo-key',accessSecret:'demo-secret'}")));
        assertNotNull(auth(core, fields("1001", "pw1001", "bob")).getString("accessToken"));
    }

    @Test
    public void destroyedSessionIsNoLongerValid() throws Exception {
        RTCCore core = module(true);
        JSONObject fields = fields("1001", "pw1001", "alice");
        auth(core, fields);
        // findSession is static and finds the session from the same fields. Auth also leaves a
        // token in GLConfig, and destroying the session must invalidate it and clear that token.
        assertTrue(RTCCore.findSession(fields).isValid());
        assertNotNull(GLConfig.getAuthToken());
        core.jsmethod_destroyRoomSession(ctx(fields));
        assertFalse(RTCCore.findSession(fields).isValid());
        assertNull(GLConfig.getAuthToken());
    }

    @Test
    public void unreachableServerAndDebugLog() throws Exception {
        RTCCore core = module(true);
        core.jsmethod_setDebugLogEnabled(ctx(new JSONObject("{enabled:true}")));
        auth(core, fields("1001", "pw1001", "bob"));
        assertFalse(ShadowLog.getLogsForTag("GLRoomSession").isEmpty());
        core.jsmethod_setDebugLogEnabled(ctx(new JSONObject("{enabled:false}")));
        ShadowLog.clear();
        // The address changes after the module was built, so the test expects it to be read at
        // auth time. -102 is the code expected when the server cannot be reached.
        System.setProperty("glcore.server", "http://localhost:" + freePort());
        assertEquals(-102, auth(core, fields("1001", "pw1001", "bob")).getInt("code"));
        // With logging switched off, the failed attempt must add nothing under GLRoomSession,
        // which ShadowLog.clear emptied just before.
        assertTrue(ShadowLog.getLogsForTag("GLRoomSession").isEmpty());
    }

    /**
     * true supplies appKey, accessSecret and companyId under the RTCCore feature key, so auth can
     * succeed without registerApp; false passes an empty feature map.
     */
    private RTCCore module(boolean configured) {
        Map<String, Map<String, String>> features = new HashMap<>();
        if (configured) {
            Map<String, String> params = new HashMap<>();
            params.put("appKey", "demo-key");
            params.put("accessSecret", "demo-secret");
            params.put("companyId", "1");
            features.put("RTCCore", params);
        }
        return new RTCCore(new UZWebView(app, new FrameLayout(app), features));
    }

    private static JSONObject fields(String room, String password, String account) throws Exception {
        return new JSONObject().put("roomId", room).put("password", password).put("account", account).put("nickname", account);
    }

    private UZModuleContext ctx(JSONObject args) {
        return new UZModuleContext("RTCCore", args, app);
    }

    /** The success data, or the error's {code, description}. */
    private JSONObject auth(RTCCore core, JSONObject fields) throws Exception {
        final AtomicReference<JSONObject> result = new AtomicReference<>();
        // The overrides record the payload. For errors only err, the {code, description} object,
        // is kept, and data is dropped.
        core.jsmethod_authRoomSession(new UZModuleContext("RTCCore.authRoomSession", fields, app) {
            @Override
            public void success(JSONObject data, boolean keep) {
                result.set(data);
            }

            @Override
            public void error(JSONObject data, JSONObject err, boolean keep) {
                result.set(err);
            }
        });
        // Polls up to 1000 times with a 10 ms sleep each, about 10 seconds, idling the main looper
        // each round so callbacks posted to it run. It returns null if neither callback fired.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the OS choose a free port, and try-with-resources closes the
        // socket so the server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
