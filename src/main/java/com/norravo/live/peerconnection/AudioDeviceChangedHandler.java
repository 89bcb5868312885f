/*
 * Adapter that receives audio manager device-change events and passes the selected device and the
 * set of available devices to GLPeerClient's static handler, together with the client it was built
 * with.
 */
package com.norravo.live.peerconnection;

import java.util.Set;

final class AudioDeviceChangedHandler implements AppRTCAudioManager.AudioManagerEvents {

    private GLPeerClient peerClient;

    AudioDeviceChangedHandler(GLPeerClient c){
        this.peerClient =c;
    }

    public final void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                           Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        GLPeerClient.handleAudioDeviceChanged(this.peerClient, selectedAudioDevice,
                availableAudioDevices);
    }
}
