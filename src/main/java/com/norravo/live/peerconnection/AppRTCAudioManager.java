/*
 * Manages call audio between start and stop. start saves the mode, speakerphone and microphone
 * mute, takes transient voice-call focus, switches to communication mode, listens for headset
 * plugs, starts the Bluetooth manager and chooses a first device. updateAudioDeviceState runs on
 * headset broadcasts and on Bluetooth updates: it prefers Bluetooth, then a wired headset, then
 * the speaker, starts or stops SCO to match, and tells the events only when the choice or the
 * device set changed. stop undoes these steps and restores the saved values; it unregisters the
 * receiver, which Android rejects unless start registered it first.
 */
package com.norravo.live.peerconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.norravo.live.core.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Call audio: communication mode, audio focus and the output device (Bluetooth headset, wired
 * headset, else speaker phone), reported to the events on every change.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager am;
    private final AppRTCBluetoothManager bluetoothManager;
    /**
     * Null before start and after stop; updateAudioDeviceState returns at once while it is null,
     * so Bluetooth updates arriving after stop are ignored.
     */
    private AudioManagerEvents events;
    /**
     * The next three values are read in start and restored in stop.
     */
    private int savedMode;
    private boolean savedSpeakerphone;
    private boolean savedMicMute;
    /**
     * The last choice and device set reported, compared against to suppress repeated
     * notifications.
     */
    private AudioDevice selected = AudioDevice.NONE;
    private Set<AudioDevice> available = new HashSet<AudioDevice>();

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; routing does not change.
            LogUtil.info(TAG, "onAudioFocusChange: " + focusChange);
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            updateAudioDeviceState();
        }
    };

    private AppRTCAudioManager(Context context) {
        this.context = context;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothManager = new AppRTCBluetoothManager(context, this, am);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        events = audioManagerEvents;
        // Saved before anything is changed, so stop restores the state from before the call.
        savedMode = am.getMode();
        savedSpeakerphone = am.isSpeakerphoneOn();
        savedMicMute = am.isMicrophoneMute();
        int focus = am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        LogUtil.info(TAG, "Audio focus request granted: " + (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setMicrophoneMute(false);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        bluetoothManager.start();
        // On the first start selected is NONE, which is never chosen, so this call always
        // notifies.
        updateAudioDeviceState();
    }

    public void stop() {
        context.unregisterReceiver(headsetReceiver);
        bluetoothManager.stop();
        am.setSpeakerphoneOn(savedSpeakerphone);
        am.setMicrophoneMute(savedMicMute);
        am.setMode(savedMode);
        // Runs after the mode is restored, releasing the focus start requested.
        am.abandonAudioFocus(focusListener);
        events = null;
    }

    void updateAudioDeviceState() {
        if (events == null) return;
        AppRTCBluetoothManager.State bt = bluetoothManager.getState();
        boolean wired = am.isWiredHeadsetOn();
        Set<AudioDevice> devices = new HashSet<AudioDevice>();
        // Only these three states count as present; UNAVAILABLE and SCO_FAILED leave Bluetooth
        // out, so after a failed SCO attempt routing falls back to the wired headset or the
        // speaker.
        if (bt == AppRTCBluetoothManager.State.AVAILABLE || bt == AppRTCBluetoothManager.State.SCO_CONNECTING
                || bt == AppRTCBluetoothManager.State.SCO_CONNECTED) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        if (wired) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else {
            devices.add(AudioDevice.SPEAKER_PHONE);
            // The earpiece is listed only without a wired headset and on devices with telephony,
            // but it is never chosen.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                devices.add(AudioDevice.EARPIECE);
            }
        }
        // Bluetooth AVAILABLE with a wired headset gives BLUETOOTH; UNAVAILABLE with a wired
        // headset gives WIRED_HEADSET; neither gives SPEAKER_PHONE.
        AudioDevice device = devices.contains(AudioDevice.BLUETOOTH) ? AudioDevice.BLUETOOTH
                : wired ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        if (device == AudioDevice.BLUETOOTH) {
            // SCO is started only from AVAILABLE, so an attempt that is connecting or connected is
            // not restarted.
            if (bt == AppRTCBluetoothManager.State.AVAILABLE) bluetoothManager.startScoAudio();
        } else {
            // Does nothing unless SCO is connecting or connected.
            bluetoothManager.stopScoAudio();
        }
        am.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        // HashSet equality compares contents, so a set rebuilt with the same devices does not
        // notify.
        if (device != selected || !devices.equals(available)) {
            selected = device;
            available = devices;
            LogUtil.info(TAG, "Audio device: " + device + ", available: " + devices);
            events.onAudioDeviceChanged(device, devices);
        }
    }
}
