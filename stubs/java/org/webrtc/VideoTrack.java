// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoRenderer.Callbacks> renderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer.Callbacks renderer) {
        renderers.add(renderer);
    }
}
