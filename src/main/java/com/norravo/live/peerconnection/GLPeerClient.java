/*
 * Runs a one-to-one WebRTC call on top of a room session, using two channels: invite, accept, deny
 * and end events travel as socket messages through sendEvent and onReceiveNotifyInternal, while
 * SDP and ICE candidates travel as JSON through a SignalingClient room joined in connectToRoom.
 * The inviting side calls inviteUser, and onJoinRoom then sends event 101. The invited side stores
 * inviterId on 101, and after acceptInvitation its onJoinRoom sends 102, which makes the inviter
 * call createOffer. The offer, answer and candidates are then exchanged through
 * onLocalDescription, onIceCandidate and onReceiveMsg, and the signaling room is left in
 * onIceConnected. setView and initSignalingParameters must run before connectToRoom, because the
 * renderers and signalingParameters are handed to createPeerConnection there; most listener
 * callbacks are posted to the main thread.
 */
package com.norravo.live.peerconnection;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.norravo.live.core.GLRoomSession;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.norravo.live.core.utils.LogUtil;
import com.norravo.live.peerconnection.packet.UserListRequest;
import com.norravo.live.peerconnection.signaling.SignalingClient;
import com.norravo.live.peerconnection.PCEvents.EventAckListener;
import com.norravo.live.peerconnection.PCEvents.EventResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * 点对点连接的封装简化对webrtc的使用，创建P2P视频连接
 */
public class GLPeerClient extends GLPeerRoom implements AppRTCClient, PeerConnectionClient.PeerConnectionEvents,
                                                SignalingClient.SignalingListener, VideoRendererGui.OnPictureCallback,
                                                WebRtcAudioManager.AudioTrackInterface, WebRtcAudioManager.RecorderInterface {

    private static final String TAG = "GLPeerClient";

    private GLSurfaceView glSurfaceView;

    /**
     * Id of the remote user that SDP and candidates are addressed to; it is taken from the first
     * onUserJoinRoomNotify, and local descriptions and candidates are dropped while it is null.
     */
    private String peerId;

    private SignalingClient signalingClient;

    private PeerConnectionClient peerConnectionClient;

    /**
     * Built once in connectToRoom, from these defaults or from mBitrate, mFPS and mResolution when
     * those are non-zero or non-empty.
     */
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * Set by initSignalingParameters and passed to every createPeerConnection; it is null if
     * connectToRoom runs before that.
     */
    AppRTCClient.SignalingParameters signalingParameters;
    private int videoBitrate = 300;
    private int videoWidth = 640;
    private int videoHeight = 360;
    private int videoFps = 15;

    private EglBase eglBase = null;

    private String roomId = null;

    /**
     * Written only by setRemoteDisplay, which keeps the previous value for any non-positive
     * argument.
     */
    private int remoteWidth = 20;
    private int remoteHeight = 20;
    private float remoteScale = 0.4f;

    /**
     * True on the offering side from createOffer onward, so that an incoming answer does not
     * trigger createAnswer or reset callStartTime.
     */
    private boolean offerPending = false;
    private boolean remoteCandidateReceived = false;
    /**
     * Set when a remote offer arrives before any remote candidate; the first candidate then runs
     * the deferred createAnswer and clears it.
     */
    private boolean answerPending = false;

    private boolean videoCallEnabled = false;

    /**
     * Start of the connection-time measurement read by onIceConnected; createOffer sets it on the
     * offering side and the arrival of an offer sets it on the answering side.
     */
    private long callStartTime = 0;
    /**
     * Position in the four-step cycle of switchRemoteScale.
     */
    private int remoteScaleIndex = 0;

    private Context context;

    private AppRTCAudioManager audioManager = null;

    private GLRoomSession roomSession;

    private String videoCodec = "VP8";
    private String audioCodec = "ISAC";
    /**
     * Static, so all instances share one handler on the main looper; every listener callback
     * posted through it runs on the UI thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 主动为 true，被动为 false
     */
    private Boolean isInviting = false;

    /**
     * Set by either setView and passed into createPeerConnection, so a view set after the peer
     * connection exists is not used until the connection is recreated.
     */
    private VideoRenderer.Callbacks localRenderer = null;
    private VideoRenderer.Callbacks remoteRenderer = null;

    /**
     * inviterId is set when a 101 event arrives; invitedUserId is set by inviteUser. Whichever one
     * is non-null marks this side's role in the current call, and disconnect clears both.
     */
    private String inviterId = null;
    private String invitedUserId = null;

    /**
     * Only release reads this field: Stopped makes a repeated release a no-op. The constructor
     * sets Inited only when both of its arguments are non-null.
     */
    State state;
    enum State {
        Stopped,
        Stopping,
        Error,
        Inited,
        Logined,
    }

    static {
        // Registered statically so that incoming notifies with this id are decoded as
        // ReceiveMsgNotify, which onReceiveNotifyInternal requires before it reads event codes.
        PacketFactory.addNotifyPacketMapping(2002, ReceiveMsgNotify.class);
    }

    /**
     * login reports VERIFY_FAILED when the room session is missing or invalid.
     */
    public interface Code {
        int SUCCESS = 200;
        int VERIFY_FAILED = 401;
        int NOT_LOGIN = -103;
    }

    public interface Callback<T> {
        void onCallback(int code, T data);
    }

    public interface OnPConnectionStateListener {
        void onPConnectionError(String error);
        void onPConnectEventInviteCallback(GLPeerRoom peerRoom, String inviterId, String inviterName);
        void onPConnectEventAcceptCallback(String name);
        void onPConnectEventDenyCallback(String userName);
        void onPConnectEventEndCallback();
        void onPConnectSentAcceptEventCallback(int code);
        void onP2PConnected(int ms);
        void onP2PDisconnected();
    }

    /**
     * With a null session or context the constructor returns after super(null), leaving context,
     * eglBase and state null, so createRenderView then returns null. The two static
     * WebRtcAudioManager callbacks are cleared here, which detaches whatever was registered before
     * this instance.
     */
    public GLPeerClient(Context context, boolean videoEnabled, GLRoomSession roomSession) {
        super(null);
        if (roomSession == null || context == null) {
            return;
        }
        this.context = context;
        videoCallEnabled = videoEnabled;
        this.roomId = roomSession.getRoomId();
        this.roomSession = roomSession;
        setRoomSession(roomSession);

        if (eglBase == null) {
            eglBase = EglBase.create();
        }

        WebRtcAudioManager.setRecorderCallback(null);
        WebRtcAudioManager.setAudioTrackCallback(null);

        state = State.Inited;
    }

    /**
     * Static entry point into initSignalingParameters.
     */
    static void setServerConnected(GLPeerClient client, boolean connected) {
        client.initSignalingParameters(connected);
    }

    // Builds the STUN/TURN server list; a configured TURN setting has the form "url;username;password".
    void initSignalingParameters(boolean connected) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        String stunUrl = TextUtils.isEmpty(sturnServerUrl) ? "stun.example:3478" : sturnServerUrl;
        String turnUrl;
        String turnPassword;
        String turnUser;
        if (TextUtils.isEmpty(turnServerUrl)) {
            turnUrl = "stun.example:3478";
            turnPassword = "TURN_PASSWORD";
            turnUser = "TURN_USERNAME";
        } else {
            // A limit of 3 keeps any further ';' inside the password: "host:3478;user1;a;b" gives
            // url "host:3478", user "user1" and password "a;b". A value with fewer than two ';'
            // throws ArrayIndexOutOfBoundsException.
            String[] parts = turnServerUrl.split(";", 3);
            turnUrl = parts[0];
            turnUser = parts[1];
            turnPassword = parts[2];
        }
        // The "stun:" and "turn:" schemes are prepended here, so configured values carry only host
        // and port. Both servers are always added, STUN first.
        PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:" + stunUrl);
        PeerConnection.IceServer turnServer = new PeerConnection.IceServer("turn:" + turnUrl, turnUser, turnPassword);
        iceServers.add(stunServer);
        iceServers.add(turnServer);
        signalingParameters = new AppRTCClient.SignalingParameters(iceServers, true, "123456", "", "", null, null);
    }

    /**
     * The listener is cleared before disconnect, so the closing client cannot call back into this
     * object. Nulling the field lets the next connectToRoom create a new client; disconnect,
     * onFailedToJoinRoom, onIceConnected and release all call this method.
     */
    private void leaveRoom() {
        if (signalingClient != null) {
            LogUtil.info(TAG, "disconnectFromRoom");
            signalingClient.setListener(null);
            signalingClient.disconnect();
            signalingClient = null;
        }
    }

    /**
     * Returns null when no camera can be opened, and that null is passed on to
     * createPeerConnection.
     */
    private VideoCapturer createVideoCapturer() {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        VideoCapturer videoCapturer = createCameraCapturer(new Camera1Enumerator(false, false));
        if (videoCapturer == null) {
            Logging.d(TAG, "Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Scans all devices twice, first for front-facing cameras and then for the rest, and returns
     * the first capturer that is created successfully. It returns null if the device list is empty
     * or every creation fails.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * The peer connection is created only on the first call; after disconnect the client object is
     * kept and reused. The roomId parameter shadows the field, and both callers pass the field.
     */
    public void connectToRoom(String roomId, final String userId) {

        if (peerConnectionClient == null) {
            // Create peer connection client.
            if (mBitrate != 0)
                videoBitrate = mBitrate;

            if (mFPS != 0)
                videoFps = mFPS;

            // mResolution must have the form "WIDTHxHEIGHT". For example, "1280x720" gives a width
            // of 1280 and a height of 720; a value without "x" or with non-numeric parts throws.
            if (!TextUtils.isEmpty(mResolution)) {
                String [] list = mResolution.split("x");
                videoWidth = Integer.parseInt(list[0]);
                videoHeight = Integer.parseInt(list[1]);
            }
            peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, false, false, videoWidth, videoHeight, videoFps, 100, videoCodec, false, false, 32, audioCodec, false, false, false, false, false, false, false);
            peerConnectionClient = PeerConnectionClient.getInstance();
            peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters, this);
            VideoCapturer videoCapturer = createVideoCapturer();

            peerConnectionClient.createPeerConnection(eglBase.getEglBaseContext(), localRenderer, remoteRenderer, videoCapturer, signalingParameters);
            peerConnectionClient.setVideobandwidth(videoBitrate);
            LogUtil.info(TAG, "peer connection created");
        }

        LogUtil.info(TAG, "join Room, roomId: " + roomId + ", userId: " + userId );
        // A signaling client is created only when none exists, so a second call while joined does
        // not rejoin. The join result arrives in onJoinRoom or onFailedToJoinRoom.
        if (signalingClient == null) {
            String url = p2pServerUrl;
            if (TextUtils.isEmpty(p2pServerUrl)) {
                url = "http://p2p.example:28800";
            }
            signalingClient = new SignalingClient(url);
            signalingClient.setListener(this);
            signalingClient.joinRoom(roomId, userId);
        }
    }

    /**
     * Produces the {"type","sdp"} JSON that onReceiveMsg on the other side parses into a
     * SessionDescription.
     */
    public void sendOfferSdp(final SessionDescription sdp) {

        try {
            JSONObject json = new JSONObject();
            json.put("type", "offer");
            json.put("sdp", sdp.description);
            LogUtil.info(TAG, "sending offer sdp: " + json);
            sendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendAnswerSdp(final SessionDescription sdp) {

        try {
            JSONObject json = new JSONObject();
            json.put("type", "answer");
            json.put("sdp", sdp.description);
            LogUtil.info(TAG, "sending answer sdp: " + json);
            sendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {

    }

    /**
     * The keys sdpMid, sdpMLineIndex and candidate match the ones onReceiveMsg reads when
     * rebuilding an IceCandidate.
     */
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "candidate");
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("candidate", candidate.sdp);
            LogUtil.info(TAG, "sending candidate: " + json);
            sendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the connection but keeps peerConnectionClient, so the next connectToRoom skips
     * factory setup. Clearing the invite fields and isInviting allows a new invite or accept.
     */
    public void disconnect() {

        if (peerConnectionClient != null)
            peerConnectionClient.closePeerConnection();

        leaveRoom();

        peerId = null;
        inviterId = null;
        invitedUserId = null;
        isInviting = false;
    }

    public void setPeerId(String id) {
        peerId = id;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * Example: (0, 240, -1) keeps width 20, sets height to 240 and keeps scale 0.4.
     */
    public void setRemoteDisplay(int width, int height, float scale) {
        remoteWidth = (width > 0) ? width : remoteWidth;
        remoteHeight = (height > 0) ? height : remoteHeight;
        remoteScale = (scale > 0) ? scale : remoteScale;
    }

    /**
     * Messages are silently dropped when no signaling client exists. Type 1 is the only type that
     * onReceiveMsg accepts, and peerId may still be null before the first join notify.
     */
    private void sendMessage(String message) {
        if (signalingClient != null) {
            signalingClient.sendMessage(message, 1, peerId);
        }
    }

    @Override
    public void OnPictureDecoded(VideoRenderer.I420Frame frame) {

    }

    @Override
    public int getPCM(ByteBuffer buffer, int sampleRate) {
        return 0;
    }

    @Override
    public void onPCM(ByteBuffer buffer, int sampleRate) {

    }

    /**
     * On the inviting side this sends 101 to invitedUserId; on the invited side it sends 102 to
     * inviterId. Either way, the offer is started only after both sides have joined the signaling
     * room.
     */
    @Override
    public void onJoinRoom(SignalingClient client, String roomId) {
        LogUtil.info(TAG, "onJoinRoom: " + roomId);
        if (isInviting) {
            sendEvent(101, invitedUserId, new InviteAckCallback(this));
        } else {
            sendEvent(102, inviterId, new AcceptInviteAckCallback(this));
        }

        if (listener != null) {
            mainHandler.post(new JoinRoomTask(this));
        }
    }

    @Override
    public void onFailedToJoinRoom(SignalingClient client, String roomId, String reason) {
        // Drops the signaling client so that a later connectToRoom can try again with a new one.
        leaveRoom();
        if (listener != null) {
            mainHandler.post(new FailedJoinRoomTask(this));
        }
    }

    @Override
    public void onUserJoinRoomNotify(SignalingClient client, String roomId, String userId) {
        LogUtil.info(TAG, "onUserJoinRoomNotify: " + userId);
        // Only the first user to join becomes the peer, and later joiners are ignored until
        // disconnect clears peerId. offerPending is reset so that this side will answer an
        // incoming offer.
        if (TextUtils.isEmpty(peerId)) {
            peerId = userId;
            offerPending = false;
        }
    }

    @Override
    public void onUserLeaveRoomNotify(SignalingClient client, String roomId, String userId) {
        LogUtil.info(TAG, "peer leave Room Notify, id: " + userId);
    }

    @Override
    public void onReceiveMsg(SignalingClient client, String msg, int type, String sendId) {
        LogUtil.info(TAG, "onMessage(): " + msg);
        // Only type 1 is handled, which is the type sendMessage uses.
        if (type != 1) {
            LogUtil.warn(TAG, "Unsupported type " + type);
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "JSONException: " + e.getMessage());
            return;
        }
        String messageType = json.optString("type");

        if ("candidate".equals(messageType)) {
            String id = json.optString("sdpMid");
            // A missing sdpMid defaults to "video"; a missing sdpMLineIndex reads as 0 through
            // optInt.
            if (TextUtils.isEmpty(id)) id = "video";
            IceCandidate candidate = new IceCandidate(
                    id,
                    json.optInt("sdpMLineIndex"),
                    json.optString("candidate")
            );
            LogUtil.info(TAG, "addRemoteIceCandidate(): " + candidate);
            if (peerConnectionClient != null) {
                peerConnectionClient.addRemoteIceCandidate(candidate);
                remoteCandidateReceived = true;
                // Runs an answer that was deferred because the offer arrived before any candidate.
                if (answerPending) {
                    peerConnectionClient.createAnswer();
                    answerPending = false;
                }
            }
        } else if ("offer".equals(messageType) || "answer".equals(messageType)) {
            String sdpDescription = json.optString("sdp");
            LogUtil.info(TAG, "Received remote sdp: desc " + sdpDescription);
            final SessionDescription.Type sdpType =
                    "offer".equals(messageType) ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
            final SessionDescription sdp = new SessionDescription(sdpType, sdpDescription);

            peerConnectionClient.setRemoteDescription(sdp);
            if (!offerPending) {
                if (remoteCandidateReceived) {
                    LogUtil.info(TAG, "before createAnswer() (in sdp)");
                    peerConnectionClient.createAnswer();
                } else {
                    answerPending = true;
                    LogUtil.info(TAG, "waiting remote candidate ready to create answer");
                }
            }

            // For the answering side, the ICE connect delay is measured from the arrival of the
            // remote SDP. createOffer sets the start time for the offering side, which an answer
            // leaves as it is.
            if (!offerPending) {
                callStartTime = System.currentTimeMillis();
            }
        }
    }

    public void logout() {
        logoutServer();
    }

    /**
     * Fails synchronously with VERIFY_FAILED when the session is null or invalid; otherwise the
     * result is delivered through RoomLoginCallback.
     */
    public void login(final Callback<Void> callback) {
        if ((roomSession == null) || !roomSession.isValid()) {
            if (callback != null) {
                callback.onCallback(Code.VERIFY_FAILED, null);
            }
            return;
        }

        tryConnectRoomServer(new RoomLoginCallback(this, callback));
    }

    /**
     * Resources are torn down in this order: signaling, peer connection, audio, EGL, then the
     * parent. eglBase becomes null, so createRenderView returns null after this call.
     */
    @Override
    public void release() {
        LogUtil.debug(TAG, "release()");

        if (State.Stopped == state) {
            return;
        }

        state = State.Stopping;
        leaveRoom();

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        super.release();
        state = State.Stopped;
    }

    /**
     * Each call moves the remote view one step through 70, 50, 30 and 100, which
     * VideoRendererGui.update takes as percentages of the GL view. The first call from index 0
     * shrinks the view to 70.
     */
    public void switchRemoteScale() {
        switch (remoteScaleIndex) {
        case 0:
            VideoRendererGui.update(remoteRenderer, 0, 0, 70, 70, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
            remoteScaleIndex = 1;
            break;
        case 1:
            VideoRendererGui.update(remoteRenderer, 0, 0, 50, 50, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
            remoteScaleIndex = 2;
            break;
        case 2:
            VideoRendererGui.update(remoteRenderer, 0, 0, 30, 30, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
            remoteScaleIndex = 3;
            break;
        case 3:
            VideoRendererGui.update(remoteRenderer, 0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
            remoteScaleIndex = 0;
            break;
        default:
            break;
        }
    }

    public void switchCamera() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    public void toggleMic(boolean enable) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setAudioEnabled(enable);
        }
    }

    /**
     * The renderer shares eglBase's context with the peer connection; the method returns null if
     * the constructor returned early or after release.
     */
    public SurfaceView createRenderView() {
        SurfaceViewRenderer surfaceViewRenderer = null;
        if (context != null && eglBase != null) {
            surfaceViewRenderer = new SurfaceViewRenderer(context);
            surfaceViewRenderer.init(eglBase.getEglBaseContext(), null);
        }

        return surfaceViewRenderer;
    }

    /**
     * Both views are cast to SurfaceViewRenderer, so they must come from something like
     * createRenderView; any other SurfaceView throws ClassCastException.
     */
    public void setView(SurfaceView localView, SurfaceView remoteView) {
        remoteRenderer = (SurfaceViewRenderer) remoteView;
        localRenderer = (SurfaceViewRenderer) localView;

        // A manager from an earlier setView is stopped before it is replaced.
        if (audioManager != null) {
            audioManager.stop();
        }
        audioManager = AppRTCAudioManager.create(context);
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start(new AudioDeviceChangedHandler(this));
    }

    /**
     * The remote renderer fills the whole GL view, and the optional local preview is an inset at
     * (70, 65) with a size of 28 by 28 percent. The EGL-ready notice is posted to the main thread.
     */
    public void setView(GLSurfaceView glSurfaceView, boolean showLocalView) {
        this.glSurfaceView = glSurfaceView;
        VideoRendererGui.setView(glSurfaceView, new VideoRendererGui.EglContextReadyCallback(){
            @Override
            public void onEglContextReady() {
                LogUtil.info(TAG, "OnCallActivity onEglContextReady ...");
                mainHandler.post(new EglContextReadyTask(GLPeerClient.this));
            }
        });
        remoteRenderer = VideoRendererGui.create(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

        if (showLocalView) {
            localRenderer = VideoRendererGui.create(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            VideoRendererGui.update(localRenderer, 70, 65, 28, 28, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
        }

        // Stops a manager left from an earlier setView before creating a new one.
        if (audioManager != null) {
            audioManager.stop();
        }
        audioManager = AppRTCAudioManager.create(context);
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start(new AudioDeviceChangedListener(this));
    }

    /**
     * Static bridge that gives the audio-change helper classes access to the private handler
     * below.
     */
    static void handleAudioDeviceChanged(GLPeerClient client, AppRTCAudioManager.AudioDevice device,
                                         Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        client.onAudioManagerDevicesChanged(device, availableDevices);
    }

    // This method is called when the audio manager reports audio device change,
    // e.g. from wired headset to speakerphone.
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Offers go out as "offer" and anything else as "answer"; the description is dropped while
     * peerId is still unknown.
     */
    public void onLocalDescription(final SessionDescription sdp) {

        LogUtil.info(TAG, String.format("onLocalDescription() sdp: type %s, desc %s", sdp.type, sdp.description));

        if (peerId != null) {
            if (sdp.type == SessionDescription.Type.OFFER) {
                sendOfferSdp(sdp);
            } else {
                sendAnswerSdp(sdp);
            }
        }
    }

    public void onIceCandidate(final IceCandidate candidate) {

        LogUtil.info(TAG, "Sending IceCandidate ...");

        if (peerId != null) {
            sendLocalIceCandidate(candidate);
        }
    }

    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

        LogUtil.info(TAG, "Sending Local Ice Candidate Removals ...");
        if (peerId != null) {
            sendLocalIceCandidateRemovals(candidates);
        }
    }

    /**
     * Leaves the signaling room once ICE connects, so no further SDP or candidates are exchanged.
     * For example, a callStartTime of 10000 and a current time of 10850 give a reported delay of
     * 850 ms. Stats are then requested every 1000 ms and logged by onPeerConnectionStatsReady.
     */
    public void onIceConnected() {

        leaveRoom();

        final long delay = System.currentTimeMillis() - callStartTime;

        LogUtil.info(TAG, "ICE connected, delay= " + delay + " msec");

        peerConnectionClient.enableStatsEvents(true, 1000);

        if (listener != null) {
            mainHandler.post(new P2PConnectedTask(this, delay));
        }
    }

    public void onIceDisconnected(boolean notify) {

        LogUtil.info(TAG, "onIceDisconnected()");
        if (listener != null && notify) {
            mainHandler.post(new P2PDisconnectTask(this));
        }
    }

    /**
     * When recreate is set, the connection is rebuilt with the current renderers, a new capturer,
     * the same signalingParameters and the same bitrate.
     */
    public void onPeerConnectionClosed(boolean recreate) {

        LogUtil.info(TAG, "onPeerConnectionClosed()");
        if (recreate) {
            VideoCapturer videoCapturer = createVideoCapturer();
            peerConnectionClient.createPeerConnection(eglBase.getEglBaseContext(), localRenderer, remoteRenderer, videoCapturer, signalingParameters);
            peerConnectionClient.setVideobandwidth(videoBitrate);
        }
    }

    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        for (int i = 0; i < reports.length; i++)
            LogUtil.debug(TAG, "ICE reports[" + i + "]: " + reports[i].toString());
    }

    public void onPeerConnectionError(final String description) {

        if (listener != null) {
            mainHandler.post(new ConnectionErrorTask(this, description));
        }
    }

    /**
     * The start time is taken before the offer is created, and offerPending makes onReceiveMsg
     * treat the later remote SDP as the answer.
     */
    public void createOffer() {
        callStartTime = System.currentTimeMillis();
        peerConnectionClient.createOffer();
        offerPending = true;
    }

    public void startLocalVideo() {
        if (peerConnectionClient != null)
            peerConnectionClient.startVideoSource();
    }

    public void stopLocalVideo() {
        if (peerConnectionClient != null)
            peerConnectionClient.stopVideoSource();
    }

    /**
     * When this is null, onReceiveNotifyInternal ignores every event, including the createOffer
     * and disconnect that the events would otherwise trigger.
     */
    OnPConnectionStateListener listener;

    public void setListener(OnPConnectionStateListener listener) {
        this.listener = listener;
    }

    /**
     * The event code sits in the message's JSON extra; messages that are not ReceiveMsgNotify,
     * have an empty extra or lack an "event" key are ignored.
     */
    @Override
    public void onReceiveNotifyInternal(SocketIOClient client, BaseSocketNotify notify) {
        if (null == notify || !(notify instanceof ReceiveMsgNotify)) {
            return;
        }

        ReceiveMsgNotify msg = (ReceiveMsgNotify) notify;
        String extras = msg.getExtra();
        if (TextUtils.isEmpty(extras)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(extras);
            int event = json.getInt("event");
            if (listener != null) {
                switch (event) {
                    case 101:
                        LogUtil.info(TAG, "GLRoomPCEventInvite");
                        // The sender is remembered so that acceptInvitation, denyInvitation and
                        // endPeerConnection can address it.
                        inviterId = msg.getSendId();
                        listener.onPConnectEventInviteCallback(this, msg.getSendId(), msg.getSendName());
                        break;
                    case 102:
                        LogUtil.info(TAG, "GLRoomPCEventAccept");
                        // An accept reaches the inviting side, which starts the offer now that the
                        // invited side has joined the signaling room.
                        createOffer();
                        listener.onPConnectEventAcceptCallback(msg.getSendName());
                        break;
                    case 103:
                        LogUtil.info(TAG, "GLRoomPCEventDeny");
                        disconnect();
                        listener.onPConnectEventDenyCallback(msg.getSendName());
                        break;
                    case 104:
                        LogUtil.info(TAG, "GLRoomPCEventEnd");
                        // The listener hears about the end only when a call was set up on this
                        // side; disconnect runs in either case.
                        if (inviterId != null || invitedUserId != null) {
                            listener.onPConnectEventEndCallback();
                        }
                        disconnect();
                        break;
                    default:
                        LogUtil.warn(TAG, "unknown event: " + event);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "JSONException: " + e.getMessage());
        }
    }

    public void queryUserList(int pageNum, int count, final Callback<JSONObject> callback) {
        // The connection status check is synchronized on this object, and a failure is reported
        // asynchronously on the main thread.
        synchronized (this) {
            if (!getConnecterStatus()) {
                mainHandler.post(new CallbackFailTask(this, callback));
                return;
            }
        }

        UserListRequest req = new UserListRequest();
        req.pageNum = pageNum;
        req.count = count;
        mSocket.emitPacket(req, new SocketCallbackAdapter(this, callback));
    }

    public void inviteUser(String userId) {
        // Only one outgoing invite is allowed at a time.
        if (invitedUserId != null) {
            LogUtil.info(TAG, "had a remoteUser");
            return;
        }

        invitedUserId = userId;
        isInviting = true;
        // The room is joined with this user's own account, and the invite event is sent from
        // onJoinRoom. Only one outgoing invite is allowed until disconnect clears invitedUserId.
        connectToRoom(roomId, mAccount);
    }

    public void acceptInvitation() {
        if (inviterId == null) {
            LogUtil.info(TAG, "empty inviter");
            return;
        }

        // Joins the room with isInviting false, so onJoinRoom sends 102 to inviterId.
        connectToRoom(roomId, mAccount);
    }

    /**
     * Sends 103 without joining the room and clears inviterId, so a later accept does nothing.
     */
    public void denyInvitation() {
        if (inviterId == null) {
            LogUtil.info(TAG, "empty inviter");
            return;
        }

        sendEvent(103, inviterId, new DenyInviteAckCallback(this));
        inviterId = null;
    }

    /**
     * Sends 104 to whichever of inviterId and invitedUserId is set, clears each one and then
     * closes the connection.
     */
    public void endPeerConnection() {
        if (inviterId != null) {
            sendEvent(104, inviterId, new PCEventEndAckCallback(this));
            inviterId = null;
        }

        if (invitedUserId != null) {
            sendEvent(104, invitedUserId, new PCEventEndAckListener(this));
            invitedUserId = null;
        }
        disconnect();
    }

    /**
     * The event code travels in the JSON extra, addressed to recvId with message type 3. If
     * building the JSON fails, nothing is sent and the callback is never invoked.
     */
    private void sendEvent(int event, String recvId, EventAckListener<EventResponse> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);

            SendMsgReq msg = new SendMsgReq();
            msg.setExtra(json.toString());
            msg.setRecvId(recvId);
            msg.setText("");
            msg.setType(3);
            mSocket.emitPacket(msg, new SocketResultCallback(this, callback));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
