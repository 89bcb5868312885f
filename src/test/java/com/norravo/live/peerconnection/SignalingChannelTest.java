/*
 * Tests SignalingChannel against a local JDK HttpServer and against a port with no listener. The
 * first test records each request as method, path and body in a blocking queue, and expects four
 * sends to arrive as POSTs to each peer's path, with the three alice messages before the bob one.
 * The second test expects a failed send to show up only as a log line under the SignalingChannel
 * tag, which Robolectric's ShadowLog collects.
 */
package com.norravo.live.peerconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignalingChannelTest {

    @Test
    public void postsEachMessageToThePeersPathOverFreedConnections() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 makes the system pick a free port, which is read back through getAddress to build
        // the channel's URL; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            }
        });
        server.start();
        try {
            SignalingChannel channel = new SignalingChannel("http://localhost:" + server.getAddress().getPort());
            channel.send("alice", "{\"type\":\"offer\"}");
            channel.send("alice", "{\"type\":\"offer\"}");
            channel.send("alice", "{\"type\":\"offer\"}");
            channel.send("bob", "{\"type\":\"candidate\"}");
            // poll gives null after 10 seconds, so a message that never arrives fails the
            // assertion instead of hanging the test.
            for (int i = 0; i < 3; i++) {
                assertEquals("POST /alice {\"type\":\"offer\"}", received.poll(10, TimeUnit.SECONDS));
            }
            String second = received.poll(10, TimeUnit.SECONDS);
            assertTrue(second, second.startsWith("POST /bob "));
            // substring(10) skips "POST /bob " (4+1+4+1 characters) and leaves the body, which is
            // parsed as JSON so its spacing does not matter.
            assertEquals("candidate", new JSONObject(second.substring(10)).getString("type"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aServerThatIsDownIsOnlyLogged() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port whose listener is already
        // gone, for the send below to fail against.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new SignalingChannel("http://localhost:" + port).send("carol", "{}");
        // Lines from the other test's sends, answered after its server stopped, may come first.
        boolean logged = false;
        // Polls every 50 ms for up to 10 seconds, because the failure may be logged after send
        // returns; each pass rescans the whole log for the tag.
        for (long end = System.currentTimeMillis() + 10000; !logged && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignalingChannel")) {
                logged |= item.msg.startsWith("failed to send message to carol");
            }
        }
        assertTrue(logged);
    }
}
