// Stand-in for WebRTC's Android library, which runs only on devices.
package org.webrtc.voiceengine;

import java.nio.ByteBuffer;

public class WebRtcAudioManager {
    public interface RecorderInterface {
        void onPCM(ByteBuffer buffer, int sampleRate);
    }

    public interface AudioTrackInterface {
        int getPCM(ByteBuffer buffer, int sampleRate);
    }

    public static void setRecorderCallback(RecorderInterface callback) {
    }

    public static void setAudioTrackCallback(AudioTrackInterface callback) {
    }
}
