// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
