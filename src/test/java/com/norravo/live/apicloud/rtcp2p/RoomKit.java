/*
 * A test kit that starts a stub room server on free ports, sets the glcore.server property to it,
 * and builds UZWebView modules on a shared window. call invokes a module's jsmethod_ entry point
 * with a Call that records each success or error for later next(). auth registers the demo
 * credentials and authorizes an account in room 1001. party opens a chat socket logged in with a
 * token, which then sends call events and collects notifies. until is the polling loop shared by
 * the tests.
 */
package com.norravo.live.apicloud.rtcp2p;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import apicloud.live.rtc.com.rtccore.RTCCore;

import com.norravo.live.peerconnection.ServerMessages.ServerResponse;
import com.norravo.live.peerconnection.packet.UserListRequest;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import roomserver.RoomServer;

/** Room server on free ports, modules, recorded calls, chat parties; room 1001. */
public class RoomKit {
    public final Context app = RuntimeEnvironment.getApplication();
    public final FrameLayout window = new FrameLayout(app);
    public final String chatUrl;
    private final RoomServer server;
    private final List<Party> parties = new CopyOnWriteArrayList<>();

    public RoomKit() throws Exception {
        // The port passed second is the one chatUrl is built on.
        int port = freePort();
        server = RoomServer.start(freePort(), port, "stubs/room-data.json");
        System.setProperty("glcore.server", server.getBaseUrl());
        chatUrl = "http://localhost:" + port + "/chat";
    }

    public void stop() {
        // The parties' sockets are closed before the server stops.
        for (Party p : parties) p.socket.close();
        server.stop();
    }

    public <T> T module(Class<T> type) throws Exception {
        // Every module shares window, so the views it adds can be counted there. It gets no
        // feature parameters, so its credentials must come from registerApp.
        return type.getConstructor(UZWebView.class).newInstance(new UZWebView(app, window, null));
    }

    public Call call(Object module, String method, Object args) throws Exception {
        // args may be a JSONObject or a string, since toString followed by the JSONObject
        // constructor accepts both, including unquoted keys such as {name:inviteCall}. An
        // exception thrown inside jsmethod_<method> arrives wrapped in InvocationTargetException.
        Call c = new Call(new JSONObject(args.toString()));
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, c);
        return c;
    }

    public static JSONObject session(String account) throws Exception {
        // The nickname is the upper-cased account, which is why bob appears as BOB in sendName.
        return new JSONObject().put("roomId", "1001").put("password", "pw1001").put("account", account)
                .put("nickname", account.toUpperCase());
    }

    public JSONObject auth(String account) throws Exception {
        RTCCore core = module(RTCCore.class);
        call(core, "registerApp", "{appKey:'demo-key',accessSecret:'demo-secret'}");
        // Uses a new RTCCore for each auth. getJSONObject("success") throws if the call ended in
        // error, so a failed auth fails the test.
        return call(core, "authRoomSession", session(account)).next().getJSONObject("success");
    }

    public static void until(Callable<Boolean> done) throws Exception {
        // Checks first, then idles the main looper and sleeps 10 ms, for at most 1000 rounds
        // (about 10 seconds) before failing.
        for (int i = 0; i < 1000; i++) {
            if (done.call()) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static int freePort() throws Exception {
        // Binds port 0 for an OS-chosen port, and getLocalPort still returns that port after
        // close.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    public static class Call extends UZModuleContext {
        public final List<JSONObject> results = new CopyOnWriteArrayList<>();
        /**
         * The index of the result next() returns next. Each result is handed out once, in arrival
         * order.
         */
        private int read;

        Call(JSONObject args) {
            super("test", args, RuntimeEnvironment.getApplication());
        }

        @Override
        public void success(JSONObject data, boolean keep) {
            // Each result is wrapped as {"success": data} or {"error": err}. keep and the error's
            // data argument are not recorded.
            results.add(new JSONObject(Collections.singletonMap("success", data)));
        }

        @Override
        public void error(JSONObject data, JSONObject err, boolean keep) {
            results.add(new JSONObject(Collections.singletonMap("error", err)));
        }

        public JSONObject next() throws Exception {
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return results.size() > read;
                }
            });
            return results.get(read++);
        }
    }

    /** A chat login with token through the project's SocketIOClient. */
    public Party party(String token) throws Exception {
        // The party is registered before connecting so that stop closes its socket. The login
        // reply is awaited but not checked, so a bad token still yields a Party.
        Party p = new Party();
        p.socket = new SocketIOClient(chatUrl, p);
        parties.add(p);
        p.socket.connect();
        p.ask(new LoginReq(token, "", ""));
        return p;
    }

    public static class Party implements SocketIOClient.Listener {
        public final List<BaseSocketNotify> notifies = new CopyOnWriteArrayList<>();
        SocketIOClient socket;

        public int send(String recvId, int event) throws Exception {
            SendMsgReq m = new SendMsgReq();
            m.setRecvId(recvId);
            // Sends a type 3 message whose extra is {"event": N}. A failure code comes back as the
            // Integer, and anything else, including a 10-second timeout, counts as 200.
            m.setType(3);
            m.setExtra("{\"event\":" + event + "}");
            Object a = ask(m);
            return a instanceof Integer ? (Integer) a : 200;
        }

        public JSONObject users() throws Exception {
            UserListRequest req = new UserListRequest();
            // Sets count to 10, and the tests read total from the returned data.
            req.count = 10;
            return ((ServerResponse) ask(req)).getData();
        }

        public Object ask(BaseSocketReq req) throws Exception {
            // A queue for each request passes the callback's result to the waiting thread: the
            // data on success, or the Integer code on failure. poll returns null after 10 seconds.
            final LinkedBlockingQueue<Object> q = new LinkedBlockingQueue<>();
            socket.emitPacket(req, new SocketIOClient.SocketClientCallback() {
                public void onSuccess(SocketIOClient c, Object data) {
                    q.add(data);
                }

                public void onFailure(SocketIOClient c, int code, String info) {
                    q.add(code);
                }
            });
            return q.poll(10, TimeUnit.SECONDS);
        }

        public void onNotify(SocketIOClient client, BaseSocketNotify notify) {
            // Notifies arrive on the socket's thread, and the copy-on-write list lets the test
            // thread scan and remove them at the same time.
            notifies.add(notify);
        }

        public void onDisconnect(SocketIOClient client) {
        }
    }
}
