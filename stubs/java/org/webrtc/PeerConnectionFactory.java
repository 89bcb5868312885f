// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    /**
     * Needs no video source, unlike WebRTC's createVideoTrack.
     */
    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }
}
