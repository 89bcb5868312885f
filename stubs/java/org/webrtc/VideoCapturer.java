// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);
    void stopCapture();
}
