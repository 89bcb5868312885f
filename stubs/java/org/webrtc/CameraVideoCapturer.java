// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

import android.hardware.Camera;

/** Records what a camera capture would do: which camera, whether it runs, and in which format. */
public class CameraVideoCapturer implements VideoCapturer {
    public interface CameraEventsHandler {
    }

    private int cameraIndex;
    private boolean capturing;
    private int width, height, framerate;

    CameraVideoCapturer(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    static int index(String deviceName) {
        return Integer.parseInt(deviceName.substring(deviceName.indexOf(' ') + 1));
    }

    static boolean isFront(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
    }

    /** Moves to the next camera; fails when there is no other one. */
    public synchronized boolean switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return false;
        }
        cameraIndex = (cameraIndex + 1) % count;
        return true;
    }

    public synchronized boolean isCapturing() {
        return capturing;
    }

    public synchronized boolean isFrontFacing() {
        return isFront(cameraIndex);
    }

    public synchronized String getFormat() {
        return width + "x" + height + "@" + framerate;
    }
}
