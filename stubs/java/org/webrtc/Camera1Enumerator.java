// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

import android.hardware.Camera;

/** The cameras android.hardware.Camera reports, named "Camera <index>". */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture, boolean unused) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraVideoCapturer.isFront(CameraVideoCapturer.index(deviceName));
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // eventsHandler is ignored here, unlike WebRTC, whose capturer reports camera events to
        // it.
        return new CameraVideoCapturer(CameraVideoCapturer.index(deviceName));
    }
}
