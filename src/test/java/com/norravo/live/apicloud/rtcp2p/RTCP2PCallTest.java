/*
 * Robolectric tests of calls between alice, who runs the RTCP2P module, and bob, whom the test
 * plays. bob uses a chat Party for call events and a Peer that does WebRTC signaling over the
 * server's p2p endpoint. Call events travel as chat messages whose extra holds {"event": N}; in
 * these tests 101 invites, 102 accepts, 103 denies and 104 ends. Module events land on Calls
 * returned by addEventListener. The until helpers poll fields or methods by reflection, including
 * private state of the PeerConnectionClient singleton and of GLPeerClient.
 */
package com.norravo.live.apicloud.rtcp2p;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;

import apicloud.live.rtc.com.rtccore.RTCCore;

import com.norravo.live.apicloud.rtcp2p.RoomKit.Call;
import com.norravo.live.apicloud.rtcp2p.RoomKit.Party;
import com.norravo.live.peerconnection.GLPeerClient;
import com.norravo.live.peerconnection.PeerConnectionClient;
import com.norravo.live.peerconnection.signaling.SignalingClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.*;

/** alice runs RTCP2P; the test plays bob. */
@RunWith(RobolectricTestRunner.class)
public class RTCP2PCallTest {
    private RoomKit kit;
    private Party bob;
    private RTCP2P p2p;

    @Before
    public void start() throws Exception {
        // Registers two cameras, index 0 with the default CameraInfo and index 1 facing front, so
        // switchCamera can move off the front camera.
        kit = new RoomKit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // bob is authorized and logged into chat with his own token. alice is only authorized here
        // and joins chat when a test calls alice().
        bob = kit.party(kit.auth("bob").getString("accessToken"));
        kit.auth("alice");
    }

    @After
    public void stop() {
        if (p2p != null) p2p.onClean();
        kit.stop();
    }

    /**
     * Starts RTCP2P as alice and waits for its login result. It then waits until bob's user list
     * shows two users, so both are online before any message is sent.
     */
    private void alice() throws Exception {
        p2p = kit.module(RTCP2P.class);
        kit.call(p2p, "init", new JSONObject().put("session", RoomKit.session("alice")));
        kit.call(p2p, "login", "{}").next();
        RoomKit.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bob.users().getInt("total") == 2;
            }
        });
    }

    @Test
    public void inviteAcceptConnectEndAndCallAgain() throws Exception {
        alice();
        Call accept = listen("acceptCall"), sent = listen("sentAcceptCall"), connected = listen("connected"),
                invite = listen("inviteCall"), end = listen("endCall");
        // Two setRendererView calls must still leave exactly two views in the kit's window, and
        // the audio mode must switch to in-communication.
        kit.call(p2p, "setRendererView", "{localView:{},remoteView:{}}");
        kit.call(p2p, "setRendererView", "{localView:{},remoteView:{}}");
        assertEquals(2, kit.window.getChildCount());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION,
                ((AudioManager) kit.app.getSystemService(Context.AUDIO_SERVICE)).getMode());

        // alice invites, and bob must receive event 101. His Peer joins the p2p room before he
        // replies with 102. alice must then report acceptCall and then connected with bob as
        // remoteId.
        kit.call(p2p, "inviteUser", "{account:'bob'}");
        expect(101);
        Peer peer = new Peer();
        bob.send("alice", 102);
        assertEquals("{\"sendName\":\"BOB\"}", accept.next().getString("success"));
        assertEquals("bob", connected.next().getJSONObject("success").getString("remoteId"));
        // In this call alice makes the offer, and the Peer records it. Its SDP must hold a video
        // m-line and an AS bandwidth line of 300 even though bob sends audio only.
        until(peer, "connected", true);
        assertTrue(peer.offer.contains("m=video 9") && peer.offer.contains("b=AS:300"));

        // Reads the singleton's private capturer and audio track. They start front-facing and
        // enabled, and switchCamera and toggleMic must flip both, which is polled with until.
        PeerConnectionClient pcc = PeerConnectionClient.getInstance();
        CameraVideoCapturer camera = (CameraVideoCapturer) field(pcc, "videoCapturer");
        MediaStreamTrack mic = (MediaStreamTrack) field(pcc, "localAudioTrack");
        assertTrue(camera.isFrontFacing() && mic.enabled());
        kit.call(p2p, "switchCamera", "{}");
        kit.call(p2p, "toggleMic", "{enableMic:false}");
        until(camera, "isFrontFacing()", false);
        until(mic, "enabled()", false);
        // Ending from alice's side must send 104 to bob. bob's signaling is closed so the next
        // Peer starts over.
        kit.call(p2p, "endPeerConnection", "{}");
        expect(104);
        peer.signaling.disconnect();

        // The second call runs the other way: bob invites, and alice's accept must reach bob as
        // 102 and give sentAcceptCall a 200 code. This time bob's Peer makes the offer.
        bob.send("alice", 101);
        assertEquals("{\"sendId\":\"bob\",\"sendName\":\"BOB\"}", invite.next().getString("success"));
        peer = new Peer();
        kit.call(p2p, "acceptInvitation", "{}");
        expect(102);
        assertEquals(200, sent.next().getJSONObject("success").getInt("code"));
        peer.offer();
        // connected was already read once, so next() waits for the second connected event.
        connected.next();
        until(peer, "connected", true);
        // bob's 104 must reach alice as endCall. An ICE DISCONNECTED change is then fed straight
        // into the client's private observer, and the disconnected listener, added just before,
        // must get a null success.
        bob.send("alice", 104);
        end.next();
        Call disconnected = listen("disconnected");
        ((PeerConnection.Observer) field(pcc, "pcObserver")).onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        assertTrue(disconnected.next().isNull("success"));
    }

    @Test
    public void denyAndUnusableRemoteSdp() throws Exception {
        alice();
        // After one invitation is denied, which sends 103 to bob, a second is accepted. bob then
        // offers an SDP with only v= and s= lines, and alice must emit an error event with code -2
        // and a parse failure message.
        Call invite = listen("inviteCall"), error = listen("error");
        bob.send("alice", 101);
        invite.next();
        kit.call(p2p, "denyInvitation", "{}");
        expect(103);

        bob.send("alice", 101);
        invite.next();
        Peer peer = new Peer();
        kit.call(p2p, "acceptInvitation", "{}");
        expect(102);
        peer.signaling.sendMessage(json("type", "offer", "sdp", "v=0\r\ns=-\r\n"), 1, peer.peerId);
        JSONObject err = error.next().getJSONObject("success");
        assertEquals(-2, err.getInt("code"));
        assertTrue(err.getString("description").contains("Failed to parse"));
    }

    @Test
    public void glViewScalesAndLocalVideo() throws Exception {
        // Uses GLPeerClient directly with alice's session from RTCCore.findSession. The Call with
        // null args is only something the test can wait on, and login completes it on code 200
        // alone.
        GLPeerClient client = new GLPeerClient(kit.app, true, RTCCore.findSession(RoomKit.session("alice")));
        final Call login = new Call(null);
        client.login(new GLPeerClient.Callback<Void>() {
            public void onCallback(int code, Void data) {
                if (code == 200) login.success(null, false);
            }
        });
        login.next();
        // Setting the view and idling the main looper must log egl context ready under
        // GLPeerClient.
        client.setView(new GLSurfaceView(kit.app), true);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("GLPeerClient").toString().contains("egl context ready!"));
        VideoRendererGui.Renderer remote = (VideoRendererGui.Renderer) field(client, "remoteRenderer");
        // Successive switchRemoteScale calls must set the remote renderer's width to 70, 50, 30
        // and then 100.
        for (int width : new int[]{70, 50, 30, 100}) {
            client.switchRemoteScale();
            assertEquals(width, remote.width);
        }

        // After joining room 1001 as dave, stopLocalVideo must set videoCapturerStopped and stop
        // the capturer, whose format must read 640x360@15. startLocalVideo must then make it
        // capture again.
        client.connectToRoom("1001", "dave");
        client.stopLocalVideo();
        until(PeerConnectionClient.getInstance(), "videoCapturerStopped", true);
        CameraVideoCapturer camera = (CameraVideoCapturer) field(PeerConnectionClient.getInstance(), "videoCapturer");
        assertEquals("640x360@15", camera.getFormat());
        assertFalse(camera.isCapturing());
        client.startLocalVideo();
        until(camera, "isCapturing()", true);
        client.disconnect();
        client.release();
    }

    /**
     * Each listener is its own Call, so every event of that name lands in that Call's results in
     * order.
     */
    private Call listen(String name) throws Exception {
        return kit.call(p2p, "addEventListener", new JSONObject().put("name", name));
    }

    /**
     * Waits until bob has a notify whose extra carries the given event, then removes that notify
     * so a later expect for the same event needs a new message. Iterating the CopyOnWriteArrayList
     * walks a snapshot, so removing inside the loop is allowed.
     */
    private void expect(final int event) throws Exception {
        RoomKit.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (BaseSocketNotify n : bob.notifies) {
                    if (new JSONObject(((ReceiveMsgNotify) n).getExtra()).getInt("event") == event) return bob.notifies.remove(n);
                }
                return false;
            }
        });
    }

    /** Until o's field (or method: "name()") equals value. */
    private static void until(final Object o, final String member, final Object value) throws Exception {
        RoomKit.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A name ending in () is called as a public no-argument method, which getMethod
                // also finds on superclasses. Any other name is read through field(). value.equals
                // does the comparison, so booleans are passed boxed, as in until(mic, "enabled()",
                // false).
                return value.equals(member.endsWith("()")
                        ? o.getClass().getMethod(member.replace("()", "")).invoke(o) : field(o, member));
            }
        });
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, and
        // setAccessible lets private fields be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String json(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Takes alternating keys and values, so json("type", "offer", "sdp", s) gives an object
        // with type and sdp. An odd count throws at kv[i + 1], and key order follows the HashMap.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m).toString();
    }

    /** Bob's P2P side. */
    private class Peer implements SignalingClient.SignalingListener, PeerConnection.Observer, SdpObserver {
        /**
         * The p2p signaling URL is the chat URL with /chat replaced by /p2p.
         */
        final SignalingClient signaling = new SignalingClient(kit.chatUrl.replace("/chat", "/p2p"));
        final PeerConnection pc;
        /**
         * These are volatile because signaling and WebRTC callbacks write them on their own
         * threads while the test thread polls them. peerId is the user who joined after bob and is
         * the target of every message bob sends.
         */
        volatile String peerId, offer;
        volatile boolean joined, connected;

        Peer() throws Exception {
            PeerConnectionFactory f = new PeerConnectionFactory();
            // No ICE servers are given, and bob's stream carries one audio track and no video.
            pc = f.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), this);
            MediaStream s = f.createLocalMediaStream("bob");
            s.addTrack(f.createAudioTrack("bob-a"));
            pc.addStream(s);
            signaling.setListener(this);
            // Joins room 1001 as bob and blocks until onJoinRoom sets joined.
            signaling.joinRoom("1001", "bob");
            until(this, "joined", true);
        }

        /**
         * Synchronized with onReceiveMsg so that bob's own offer and incoming messages never touch
         * pc at the same time.
         */
        synchronized void offer() {
            pc.createOffer(this);
        }

        public synchronized void onReceiveMsg(SignalingClient c, String msg, int type, String sendId) {
            try {
                JSONObject j = new JSONObject(msg);
                String t = j.getString("type");
                // Candidates are added to pc. Any other type is taken as a description whose
                // upper-cased name must be a SessionDescription.Type, such as OFFER or ANSWER, and
                // an offer is also recorded and answered.
                if ("candidate".equals(t)) {
                    pc.addIceCandidate(new IceCandidate(j.getString("sdpMid"), j.getInt("sdpMLineIndex"), j.getString("candidate")));
                } else {
                    pc.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.valueOf(t.toUpperCase()), j.getString("sdp")));
                }
                if ("offer".equals(t)) {
                    offer = j.getString("sdp");
                    pc.createAnswer(this);
                }
            } catch (Exception e) {
                // Parse or WebRTC errors come out as an unchecked exception on the calling thread.
                throw new IllegalStateException(e);
            }
        }

        public void onCreateSuccess(SessionDescription sdp) {
            // The new description is sent to peerId before it is applied locally. Its type goes
            // out lower-cased, and the receiving side upper-cases it back.
            signaling.sendMessage(json("type", sdp.type.name().toLowerCase(), "sdp", sdp.description), 1, peerId);
            pc.setLocalDescription(this, sdp);
        }

        public void onIceCandidate(IceCandidate ic) {
            signaling.sendMessage(json("type", "candidate", "sdpMid", ic.sdpMid, "sdpMLineIndex", ic.sdpMLineIndex,
                    "candidate", ic.sdp), 1, peerId);
        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Any state other than CONNECTED, including a later drop, resets connected to false.
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }

        public void onJoinRoom(SignalingClient c, String roomId) {
            joined = true;
        }

        public void onUserJoinRoomNotify(SignalingClient c, String roomId, String userId) {
            // Remembers who joined after bob. Messages sent before anyone joins are addressed with
            // a null id.
            peerId = userId;
        }

        public void onFailedToJoinRoom(SignalingClient c, String roomId, String reason) { }
        public void onUserLeaveRoomNotify(SignalingClient c, String roomId, String userId) { }
        public void onAddStream(MediaStream stream) { }
        public void onSetSuccess() { }
        public void onCreateFailure(String error) { }
        public void onSetFailure(String error) { }
    }
}
