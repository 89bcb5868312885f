// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    public static class I420Frame {
    }
}
