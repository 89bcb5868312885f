/*
 * Drives one WebRTC peer connection for a call on a single daemon thread, so the fields are only
 * read and written there, and each WebRTC observer callback hops back onto that thread before it
 * touches them. Almost every public method only queues a task. The expected order is
 * createPeerConnectionFactory, then createPeerConnection, then an offer or an answer together with
 * the remote description and remote candidates. A local description is created, then set, then
 * reported through onLocalDescription. A set remote description releases the queued remote
 * candidates. closePeerConnection ends the call but keeps the factory, while close also drops
 * pending tasks and the factory.
 */
package com.norravo.live.peerconnection;

import android.content.Context;

import com.norravo.live.core.utils.LogUtil;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One per process. Every call runs on its single thread, and the events are reported from there.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * Created eagerly, so getInstance always returns this one client with its one executor.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * One core thread runs the queued tasks in submission order, which is what lets the fields go
     * without locks. The daemon flag keeps this thread from holding the process open.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final PCObserver pcObserver = new PCObserver();
    /**
     * Receives the offers and answers that are created and also confirms setLocalDescription; with
     * remote false its onSetSuccess reports the local description.
     */
    private final SDPObserver localSdpObserver = new SDPObserver(false);
    /**
     * With remote true, its onSetSuccess flushes the queued remote candidates instead of reporting
     * anything.
     */
    private final SDPObserver remoteSdpObserver = new SDPObserver(true);
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private VideoCapturer videoCapturer;
    /**
     * True after stopVideoSource, so startVideoSource and stopVideoSource each act only when the
     * capture state actually changes.
     */
    private boolean videoCapturerStopped;
    private VideoRenderer.Callbacks remoteRender;
    private AudioTrack localAudioTrack;
    /**
     * Kept between setLocalDescription and its success callback, which hands this value to
     * onLocalDescription.
     */
    private SessionDescription localSdp;
    // Remote candidates wait here until the remote description is set.
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Remembered so that an audio track made later by createPeerConnection starts enabled or muted
     * as last asked.
     */
    private boolean enableAudio = true;
    /**
     * In kbps; 0 or less leaves created descriptions unchanged in onCreateSuccess.
     */
    private int videoMaxBitrate;
    private ScheduledFuture<?> statsTask;

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onIceConnected();
        void onIceDisconnected(boolean notify);
        void onPeerConnectionClosed(boolean recreate);
        void onPeerConnectionStatsReady(StatsReport[] reports);
        void onPeerConnectionError(String description);
    }

    /**
     * Holds the settings the client reads: whether video is on, and the capture width, height and
     * frame rate.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth, videoHeight, videoFps;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
                int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean enableLevelControl) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * Stores the parameters and the listener on the caller's thread before it queues the init
     * task, so that task and every later task see them. Until factory is set,
     * createPeerConnection's task logs an error and returns.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters,
                                            PeerConnectionEvents events) {
        this.peerConnectionParameters = parameters;
        this.events = events;
        executor.execute(new PeerClientInitTask(this, context));
    }

    /**
     * Writes factory, which the other tasks read on the client's thread.
     */
    static void initialize(PeerConnectionClient client, Context context) {
        LogUtil.info(TAG, "Create peer connection factory, video: " + client.peerConnectionParameters.videoCallEnabled);
        client.factory = new PeerConnectionFactory();
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, final VideoRenderer.Callbacks localRender,
                                     final VideoRenderer.Callbacks remoteRender, final VideoCapturer videoCapturer,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null) {
                    LogUtil.error(TAG, "Peer connection factory is not created");
                    return;
                }
                PeerConnectionClient.this.remoteRender = remoteRender;
                // A fresh list for each connection. Until the remote description is set,
                // addRemoteIceCandidate holds candidates here instead of adding them to the
                // connection.
                queuedRemoteCandidates = new ArrayList<>();
                peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcObserver);
                MediaStream stream = factory.createLocalMediaStream("ARDAMS");
                // Video is added only for a video call that has a capturer; otherwise the stream
                // carries audio alone.
                if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
                    PeerConnectionClient.this.videoCapturer = videoCapturer;
                    videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                            peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                    videoCapturerStopped = false;
                    VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0");
                    if (localRender != null) {
                        videoTrack.addRenderer(localRender);
                    }
                    stream.addTrack(videoTrack);
                }
                localAudioTrack = factory.createAudioTrack("ARDAMSa0");
                // Applies the last setAudioEnabled value, even one given before the track existed.
                localAudioTrack.setEnabled(enableAudio);
                stream.addTrack(localAudioTrack);
                // The stream has to be added before an offer or answer is created, or the
                // description would carry no local media.
                peerConnection.addStream(stream);
                LogUtil.info(TAG, "Peer connection created.");
            }
        });
    }

    /**
     * Only stores the cap. Because onCreateSuccess reads videoMaxBitrate when it rewrites the SDP,
     * the cap affects only descriptions created afterwards.
     */
    public void setVideobandwidth(final int bitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                videoMaxBitrate = bitrateKbps;
            }
        });
    }

    /**
     * The result arrives in localSdpObserver.onCreateSuccess, which sets it as the local
     * description; a failure goes to onPeerConnectionError.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.createOffer(localSdpObserver);
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.createAnswer(localSdpObserver);
                }
            }
        });
    }

    /**
     * Success runs remoteSdpObserver.onSetSuccess, which adds the candidates held so far.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.setRemoteDescription(remoteSdpObserver, sdp);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                // A non-null list means the remote description is not set yet. For example, a
                // candidate that arrives before the answer is held here and added right after the
                // answer is set.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only a camera capturer can switch; any other capturer, or none, is ignored.
                if (videoCapturer instanceof CameraVideoCapturer) {
                    LogUtil.info(TAG, "Switch camera: " + ((CameraVideoCapturer) videoCapturer).switchCamera());
                }
            }
        });
    }

    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enableAudio = enable;
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Replaces any running stats task. With enable true, the first report is requested at once
     * (delay 0) and then every periodMs. scheduleAtFixedRate throws IllegalArgumentException for a
     * periodMs of 0 or less.
     */
    public void enableStatsEvents(final boolean enable, final int periodMs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (statsTask != null) {
                    statsTask.cancel(false);
                }
                // Scheduled on the same single thread, so each getStats call is serialized with
                // every other task.
                statsTask = enable ? executor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        getStats();
                    }
                }, 0, periodMs, TimeUnit.MILLISECONDS) : null;
            }
        });
    }

    /**
     * Runs on the client's thread from the stats task. The report callback comes from WebRTC, so
     * it is posted back onto the client's thread before the listener gets it.
     */
    private void getStats() {
        if (peerConnection == null) {
            return;
        }
        peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] reports) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        events.onPeerConnectionStatsReady(reports);
                    }
                });
            }
        });
    }

    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && videoCapturerStopped) {
                    videoCapturer.startCapture(peerConnectionParameters.videoWidth,
                            peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                    videoCapturerStopped = false;
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stopping only when capture is running keeps stopCapture from being called twice
                // in a row.
                if (videoCapturer != null && !videoCapturerStopped) {
                    videoCapturer.stopCapture();
                    videoCapturerStopped = true;
                }
            }
        });
    }

    /** Closes the call's connection; the events' owner builds the next one. */
    public void closePeerConnection() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The listener hears onPeerConnectionClosed(true) after everything is released, so
                // it can build the next connection on a clean client.
                closeInternal();
                events.onPeerConnectionClosed(true);
            }
        });
    }

    /** Drops the work still pending, then closes the connection and the factory. */
    public void close() {
        // Clearing the queue first drops every task that has not started yet, scheduled stats runs
        // included, so the close task runs ahead of everything that was waiting. A task that is
        // already running still finishes first.
        executor.getQueue().clear();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
                // With factory null, a later createPeerConnection logs an error and returns until
                // the factory is created again.
                factory = null;
            }
        });
    }

    private void closeInternal() {
        // The stats task is cancelled first, so no report is requested from a connection that is
        // being closed.
        if (statsTask != null) {
            statsTask.cancel(false);
            statsTask = null;
        }
        if (peerConnection != null) {
            peerConnection.close();
            // With peerConnection null, observer tasks still queued for the old connection find it
            // missing and return.
            peerConnection = null;
        }
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
            videoCapturer = null;
        }
        localAudioTrack = null;
        // Null here as well, so no candidate for the old call is held over.
        queuedRemoteCandidates = null;
        LogUtil.info(TAG, "Peer connection closed.");
    }

    /**
     * Posted to the client's thread like every other event, so the listener always hears errors on
     * that thread.
     */
    private void reportError(final String description) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.error(TAG, "Peer connection error: " + description);
                events.onPeerConnectionError(description);
            }
        });
    }

    /**
     * WebRTC calls these methods from its own threads. Each one re-posts to the client's thread
     * before it reads fields or calls the listener.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info(TAG, "IceConnectionState: " + state);
                    // Only CONNECTED and DISCONNECTED reach the listener; every other state is
                    // just logged.
                    if (state == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected(true);
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Attaches remoteRender only when the connection is still open and the stream
                    // has exactly one video track. An audio-only stream, or one with several video
                    // tracks, gets no renderer.
                    if (peerConnection != null && stream.videoTracks.size() == 1 && remoteRender != null) {
                        stream.videoTracks.get(0).addRenderer(remoteRender);
                    }
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        private final boolean remote;

        SDPObserver(boolean remote) {
            this.remote = remote;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            String description = sdp.description;
            // For example, with videoMaxBitrate 500 the line "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
            // is followed by a new line "b=AS:500\r\n". replaceFirst changes only the first video
            // m-line.
            if (videoMaxBitrate > 0) {
                description = description.replaceFirst("(m=video[^\r]*\r\n)", "$1b=AS:" + videoMaxBitrate + "\r\n");
            }
            final SessionDescription local = new SessionDescription(sdp.type, description);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        // Stored before the call so that onSetSuccess, which runs later on this
                        // thread, can report exactly this description.
                        localSdp = local;
                        peerConnection.setLocalDescription(localSdpObserver, local);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // The local observer reports the description it set. The remote observer adds
                    // the queued candidates and then sets the list to null, so later candidates go
                    // straight to the connection.
                    if (!remote) {
                        events.onLocalDescription(localSdp);
                    } else if (queuedRemoteCandidates != null) {
                        for (IceCandidate candidate : queuedRemoteCandidates) {
                            peerConnection.addIceCandidate(candidate);
                        }
                        queuedRemoteCandidates = null;
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Creation and set failures from either observer end up as onPeerConnectionError on
            // the client's thread.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
