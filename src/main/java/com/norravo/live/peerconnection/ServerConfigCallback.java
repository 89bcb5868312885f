/*
 * Handles the server configuration result for a room login. A present auth token with user status
 * 0 stops the room. Otherwise the code reads the chat web server URL and a JSON block of P2P
 * settings, then stores the P2P, TURN and STUN URLs, the resolution, the bitrate and the frame
 * rate on the room. It reports SUCCESS and then connects the stat server. A missing server string
 * is only logged.
 */
package com.norravo.live.peerconnection;

import android.text.TextUtils;

import com.norravo.live.core.GLConfig;
import com.norravo.live.core.model.ServerUrl;
import com.norravo.live.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerConfigCallback implements GLConfig.Callback {

    private GLPeerRoom room;
    private GLPeerRoom.Callback callback;

    ServerConfigCallback(GLPeerRoom room, GLPeerRoom.Callback callback){
        this.room = room;
        this.callback = callback;
    }

    public final void onCallback(Object data, int error) {
        ServerUrl serverUrl = (ServerUrl)data;
        // In this branch the login callback is never called, so the caller gets no result.
        if(GLConfig.getAuthToken() != null && GLConfig.getAuthToken().getUserStatus() == 0) {
            this.room.stop();
        } else {
            // serverUrl is used without a null check; data must be non-null here.
            String socketServer = serverUrl.getChatWebServerUrl();
            if(TextUtils.isEmpty(socketServer)) {
                LogUtil.error("GLPeerRoom", "get statiServers failed");
            } else {
                String p2pServer = serverUrl.getP2PServerInfo();
                if(TextUtils.isEmpty(p2pServer)) {
                    LogUtil.error("GLPeerRoom", "get p2pservers fails");
                } else {
                    try {
                        // All six keys are required; a missing one, or a non-numeric bitrate or
                        // frame rate, fails the login with -103.
                        JSONObject object = new JSONObject(p2pServer);
                        this.room.p2pServerUrl = object.getString("p2pUrl");
                        this.room.turnServerUrl = object.getString("turnUrl");
                        this.room.sturnServerUrl = object.getString("sturnUrl");
                        this.room.mResolution = object.getString("resolution");
                        this.room.mBitrate = Integer.parseInt(object.getString("bitrate"));
                        // The frame rate comes from the key "pfs". A value of "15" gives 15, while
                        // "15.0" throws NumberFormatException and fails the login with -103.
                        this.room.mFPS = Integer.parseInt(object.getString("pfs"));
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        this.callback.onCallback(-103, null);
                        return;
                    }

                    // Reports 200 before any stat server connection is attempted.
                    this.callback.onCallback(GLPeerClient.Code.SUCCESS, null);

                    try {
                        // Errors from the stat server connection are printed and swallowed, and
                        // the SUCCESS already reported stands.
                        GLPeerRoom.connectStatServer(this.room, socketServer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
