/*
 * Turns the raw acknowledgement of a socket request into the request's typed ack. Failures go
 * straight to the wrapped callback through client.notifyFailure. A success payload is read as a
 * Base64 string, decoded to text and parsed as JSON, and its "data" object goes to
 * request.decodeACK. SocketIOClient.handleResponse then receives that result together with the
 * original callback.
 */
package com.taldelor.live.core.socketIO;

import android.text.TextUtils;
import android.util.Base64;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;

import org.json.JSONObject;

final class AckResponseCallback implements SocketIOClient.SocketClientCallback {

    private SocketIOClient client;
    private SocketIOClient.SocketClientCallback callback;
    private BaseSocketReq request;

    AckResponseCallback(SocketIOClient client, SocketIOClient.SocketClientCallback callback, BaseSocketReq request) {
        this.client = client;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public final void onFailure(SocketIOClient socketClient, int errno, String info) {
        client.notifyFailure(callback, errno, info);
    }

    @Override
    public final void onSuccess(SocketIOClient socketClient, Object dataStr) {
        // Precondition: the success payload is a String; the cast runs before the try block.
        String ack = (String) dataStr;

        BaseSocketACK msgAck;
        // A null or empty payload is reported as -1 "empty response" without attempting to decode
        // it.
        if (TextUtils.isEmpty(ack)) {
            client.notifyFailure(callback, -1, "empty response");
        } else
            try {
                byte[] decodedAck = Base64.decode(ack, Base64.DEFAULT);

                ack = StringUtil.getString(decodedAck);
                TaldelorLog.d("SocketIO", "event ack: " + ack);

                JSONObject resAck = new JSONObject(ack);
                // optJSONObject yields null when "data" is missing or not an object, and decodeACK
                // then receives that null.
                msgAck = request.decodeACK(resAck.optJSONObject("data"));

                SocketIOClient.handleResponse(client, callback, msgAck);
            } catch (Exception e) {
                e.printStackTrace();
                // An ack that does not decode fails with -1 too, so the caller is not left waiting.
                client.notifyFailure(callback, -1, e.toString());
            }
    }
}
