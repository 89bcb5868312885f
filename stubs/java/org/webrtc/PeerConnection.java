// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * No media flows: descriptions are SDP text with one m-line per local track, a local candidate per
 * m-line follows the local description, and ICE is CONNECTED once both descriptions and a remote
 * candidate are in. Observers are called on the caller's thread.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onIceConnectionChange(IceConnectionState state);
        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
        /**
         * The URI and credentials are dropped, whereas WebRTC's IceServer keeps them in public
         * fields.
         */
        public IceServer(String uri) {
        }

        public IceServer(String uri, String username, String password) {
        }
    }

    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private final String ufrag = Long.toHexString(new Random().nextLong());
    private SessionDescription local, remote;
    private boolean remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public void addStream(MediaStream stream) {
        localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
    }

    /**
     * Succeeds even before any remote offer is set, where WebRTC reports onCreateFailure.
     */
    public void createAnswer(SdpObserver sdpObserver) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
    }

    private String buildSdp() {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(ufrag.hashCode() & 0x7fffffff)
                .append(" 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag).append("\r\n");
        int mid = 0;
        for (MediaStream s : localStreams) {
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(s.audioTracks);
            tracks.addAll(s.videoTracks);
            for (MediaStreamTrack t : tracks) {
                boolean audio = t instanceof AudioTrack;
                b.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                        .append("a=mid:").append(mid++).append("\r\na=msid:").append(s.id).append(' ')
                        .append(t.id()).append("\r\n");
            }
        }
        return b.toString();
    }

    /**
     * Never calls onSetFailure, unlike WebRTC, which rejects a description it cannot parse or that
     * does not fit the signaling state.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        int index = 0;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                observer.onIceCandidate(new IceCandidate(line.substring(6), index,
                        "candidate:" + (index + 1) + " 1 udp 2122260223 localhost " + (50000 + index) + " typ host"));
                index++;
            }
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String d = sdp.description;
        // Only these three markers are checked; WebRTC parses the whole SDP.
        if (d == null || !d.startsWith("v=0") || !d.contains("\nm=") || !d.contains("a=ice-ufrag:")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription: " + d);
            return;
        }
        remote = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = new MediaStream("remote");
        for (String line : d.split("\r\n")) {
            if (line.startsWith("m=audio")) {
                stream.addTrack(new AudioTrack("remote-a" + stream.audioTracks.size()));
            } else if (line.startsWith("m=video")) {
                stream.addTrack(new VideoTrack("remote-v" + stream.videoTracks.size()));
            }
        }
        remoteTracks.addAll(stream.audioTracks);
        remoteTracks.addAll(stream.videoTracks);
        observer.onAddStream(stream);
        checkConnected();
    }

    public void addIceCandidate(IceCandidate candidate) {
        // Any candidate counts, and nothing is returned; WebRTC's addIceCandidate returns whether
        // the candidate was added.
        remoteCandidate = true;
        checkConnected();
    }

    private void checkConnected() {
        if (state == IceConnectionState.NEW && local != null && remote != null && remoteCandidate) {
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    /** One report for the connection and one per track, local and remote. */
    public void getStats(StatsObserver statsObserver) {
        // The value keys state, iceServers, enabled and renderers are this stub's own, not
        // WebRTC's statistics names.
        List<StatsReport> reports = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        values.put("state", state.name());
        values.put("iceServers", String.valueOf(iceServers.size()));
        double now = System.currentTimeMillis();
        reports.add(new StatsReport(ufrag, "googCandidatePair", now, values));
        List<MediaStreamTrack> tracks = new ArrayList<>(remoteTracks);
        for (MediaStream s : localStreams) {
            tracks.addAll(s.audioTracks);
            tracks.addAll(s.videoTracks);
        }
        for (MediaStreamTrack t : tracks) {
            values = new HashMap<>();
            values.put("enabled", String.valueOf(t.enabled()));
            if (t instanceof VideoTrack) {
                values.put("renderers", String.valueOf(((VideoTrack) t).renderers.size()));
            }
            reports.add(new StatsReport(t.id(), "track", now, values));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    }

    public void close() {
        if (state != IceConnectionState.CLOSED) {
            state = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(state);
        }
    }
}
