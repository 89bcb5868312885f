// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class VideoRendererGui {
    public interface EglContextReadyCallback {
        void onEglContextReady();
    }

    public interface OnPictureCallback {
        void OnPictureDecoded(VideoRenderer.I420Frame frame);
    }

    /** A renderer drawn into the GL view at a place given in percent of the view. */
    public static class Renderer implements VideoRenderer.Callbacks {
        public int x, y, width, height;
        public RendererCommon.ScalingType scalingType;
        public boolean mirror;
    }

    /**
     * The view is ignored and the callback is only posted to the main looper, whereas WebRTC calls
     * it from the view's GL thread once its context exists.
     */
    public static synchronized void setView(GLSurfaceView view, final EglContextReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onEglContextReady();
            }
        });
    }

    public static synchronized Renderer create(int x, int y, int width, int height,
                                               RendererCommon.ScalingType scalingType, boolean mirror) {
        Renderer renderer = new Renderer();
        update(renderer, x, y, width, height, scalingType, mirror);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           RendererCommon.ScalingType scalingType, boolean mirror) {
        Renderer r = (Renderer) renderer;
        r.x = x;
        r.y = y;
        r.width = width;
        r.height = height;
        r.scalingType = scalingType;
        r.mirror = mirror;
    }
}
