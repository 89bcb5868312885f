// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
