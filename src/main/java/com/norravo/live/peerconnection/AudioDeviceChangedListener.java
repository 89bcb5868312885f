/*
 * Forwards audio manager device-change events, with the selected and available devices, to
 * GLPeerClient's static handler for the stored client; its body matches AudioDeviceChangedHandler
 * line for line.
 */
package com.norravo.live.peerconnection;

import java.util.Set;

final class AudioDeviceChangedListener implements AppRTCAudioManager.AudioManagerEvents {

    private GLPeerClient peerClient;

    AudioDeviceChangedListener(GLPeerClient c){
        this.peerClient = c;
    }

    public final void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                           Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        GLPeerClient.handleAudioDeviceChanged(this.peerClient, selectedAudioDevice,
                availableAudioDevices);
    }
}
