/*
 * Runnable that sends one JSON message to a peer by HTTP POST. The target URL is the signaling
 * channel's server URL, a slash and the peer id, and the body is the message text encoded as
 * UTF-8.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.utils.LogUtil;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

final class PeerMessageSender implements Runnable {
    private SignalingChannel.PeerChannel peerChannel;
    private JSONObject message;

    PeerMessageSender(SignalingChannel.PeerChannel p, JSONObject m){
        this.peerChannel = p;
        this.message = m;
    }

    public final void run() {
        HttpPost httpPost = new HttpPost(this.peerChannel.signalingChannel.serverUrl + "/" + this.peerChannel.peerId);
        try {
            ByteArrayEntity entity = new ByteArrayEntity(this.message.toString().getBytes("UTF8"));
            httpPost.setEntity(entity);
            // The HTTP response is not read. Only IOException is caught, which includes an
            // unsupported encoding from getBytes, and it is just logged, so a failed send never
            // reaches the caller.
            this.peerChannel.signalingChannel.httpClient.execute(httpPost);
        } catch (IOException ex) {
            LogUtil.error("SignalingChannel", "failed to send message to " + this.peerChannel.peerId
                    + ": " + ex.toString());
        }
    }
}
