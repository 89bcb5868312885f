/*
 * Posts signaling messages to peers over plain HTTP. send queues a SignalingChannelTask on a
 * single-thread executor, so queued work runs one task at a time in call order. sendPeerMessage
 * parses the text as JSON and passes it to a PeerChannel for that peer, and PeerChannel.send runs
 * a PeerMessageSender on the calling thread. Text that is not JSON is logged and dropped.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.utils.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends JSON messages to peers by HTTP POST to serverUrl + "/" + peerId, one at a time on its own
 * thread.
 */
public class SignalingChannel {
    final String serverUrl;
    // Plain HTTP only: Android's framework carries old org.apache.http.conn.ssl classes that the
    // client's default SSL setup can't run with.
    final HttpClient httpClient = HttpClientBuilder.create().setConnectionManager(
            new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            // The answer is read here, so its connection is free again for the next message.
            .addInterceptorLast(new HttpResponseInterceptor() {
                @Override
                public void process(HttpResponse response, HttpContext context) throws IOException {
                    // Responses without a body are left as they are; only an existing entity is
                    // replaced by a buffered copy.
                    if (response.getEntity() != null) {
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                }
            }).build();
    /**
     * One thread means messages are handled in the order send is called, each one after the one
     * before it is done.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static final class PeerChannel {
        final SignalingChannel signalingChannel;
        final String peerId;

        PeerChannel(SignalingChannel signalingChannel, String peerId) {
            this.signalingChannel = signalingChannel;
            this.peerId = peerId;
        }

        void send(JSONObject message) {
            // run() is called directly instead of being submitted, so the send happens on the
            // current thread and blocks it.
            new PeerMessageSender(this, message).run();
        }
    }

    public SignalingChannel(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void send(String peerId, String message) {
        executor.execute(new SignalingChannelTask(this, peerId, message));
    }

    /**
     * A parse failure only writes a log line: nothing is sent and the caller is not told.
     */
    static void sendPeerMessage(SignalingChannel channel, String peerId, String message) {
        try {
            new PeerChannel(channel, peerId).send(new JSONObject(message));
        } catch (JSONException e) {
            LogUtil.error("SignalingChannel", "not a JSON message: " + message);
        }
    }
}
