/*
 * Keeps the auth tokens shared by all sessions and makes the room server's HTTP calls. keepToken
 * stores a token under its session key after auth and also makes it current; tokenFor and
 * dropToken look tokens up and remove them by the same key. requestServerUrl, like
 * GLRoomSession.auth, calls post on a new thread and hands its result back through a Handler on
 * the main looper. post sends a JSON body and returns the HTTP status, or -102 when the server
 * cannot be reached.
 */
package com.norravo.live.core;

import android.os.Handler;
import android.os.Looper;

import com.norravo.live.core.model.AuthToken;
import com.norravo.live.core.model.ServerUrl;
import com.norravo.live.core.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tokens auth kept (per session and the current one) and the room server's HTTP calls; the
 * server's base URL is the system property glcore.server.
 */
public class GLConfig {
    /**
     * requestServerUrl passes a ServerUrl as data together with its status code.
     */
    public interface Callback {
        void onCallback(Object data, int error);
    }

    /**
     * Only accessed inside synchronized static methods, which all lock the class.
     */
    private static final Map<String, AuthToken> TOKENS = new HashMap<String, AuthToken>();
    /**
     * The token most recently kept by any session, whichever room it belongs to.
     */
    private static AuthToken current;

    public static synchronized AuthToken getAuthToken() {
        return current;
    }

    static synchronized void keepToken(String key, AuthToken token) {
        TOKENS.put(key, token);
        current = token;
    }

    static synchronized AuthToken tokenFor(String key) {
        return TOKENS.get(key);
    }

    static synchronized void dropToken(String key) {
        // Uses identity: current is cleared only when the removed token is that same object, and
        // removing a missing key leaves a null current unchanged.
        if (TOKENS.remove(key) == current) {
            current = null;
        }
    }

    /** Looks the server URLs up for the current token; cb gets a ServerUrl (empty on failure). */
    public static void requestServerUrl(final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the current token when the thread runs, not when the request was made.
                AuthToken token = getAuthToken();
                ServerUrl url = new ServerUrl("", "");
                int code;
                try {
                    JSONObject body = new JSONObject();
                    // Without a token an empty access token is sent.
                    body.put("accessToken", token == null ? "" : token.getAccessToken());
                    StringBuilder answer = new StringBuilder();
                    code = post("/serverUrl", body, answer);
                    if (code == 200) {
                        JSONObject o = new JSONObject(answer.toString());
                        // A missing field throws JSONException and gives -103 with the empty
                        // ServerUrl.
                        url = new ServerUrl(o.getString("chatWebServerUrl"), o.getString("p2pServerInfo"));
                    } else if (code != -102) {
                        code = -103;
                    }
                } catch (JSONException e) {
                    code = -103;
                }
                LogUtil.debug("GLConfig", "server url: " + code);
                final ServerUrl data = url;
                final int error = code;
                // The callback always runs on the main looper, whatever the outcome.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onCallback(data, error);
                    }
                });
            }
        }).start();
    }

    /**
     * Delivers a GLRoomSession result on the main looper, the same way requestServerUrl does.
     */
    static <T> void onMain(final GLRoomSession.Callback<T> cb, final int code, final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onFinish(code, result);
            }
        });
    }

    /** POSTs body as JSON; returns the HTTP status (answer filled on 200) or -102 if unreachable. */
    static int post(String path, JSONObject body, StringBuilder answer) {
        try {
            URL url = new URL(System.getProperty("glcore.server", "http://localhost:8086") + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // A 5 s connect and a 10 s read limit; exceeding either throws an IOException and
            // gives -102.
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = c.getResponseCode();
            // The body is read only on 200, so for any other status answer stays empty.
            if (code == 200) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                answer.append(bytes.toString("UTF-8"));
            }
            c.disconnect();
            return code;
        } catch (IOException e) {
            LogUtil.warn("GLConfig", path + ": " + e);
            return -102;
        }
    }
}
