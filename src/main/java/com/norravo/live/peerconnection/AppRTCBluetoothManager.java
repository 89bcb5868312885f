/*
 * Follows a Bluetooth headset's connection and SCO audio through a small state machine for the
 * audio manager. Profile proxy callbacks and headset broadcasts each post a BluetoothUpdateTask on
 * the main looper, and startScoAudio posts another one after the SCO timeout.
 * handleBluetoothUpdate derives the state from the headset's connected devices and the elapsed SCO
 * time, then asks the audio manager to recompute routing, which may call startScoAudio or
 * stopScoAudio back. Everything depends on start succeeding: while adapter is null, stop and
 * handleBluetoothUpdate return at once and the state stays UNAVAILABLE.
 */
package com.norravo.live.peerconnection;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norravo.live.core.utils.LogUtil;

import java.util.List;

// Routes call audio over SCO while a Bluetooth headset is connected.
public class AppRTCBluetoothManager extends BroadcastReceiver implements BluetoothProfile.ServiceListener {
    private static final String TAG = "AppRTCBluetoothManager";
    /**
     * How long SCO may stay connecting before the attempt is marked SCO_FAILED.
     */
    private static final long SCO_TIMEOUT_MS = 4000;

    enum State { UNAVAILABLE, AVAILABLE, SCO_CONNECTING, SCO_CONNECTED, SCO_FAILED }

    private final Context context;
    private final AppRTCAudioManager audioManager;
    private final AudioManager am;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private State state = State.UNAVAILABLE;
    /**
     * elapsedRealtime at the last startScoAudio, the base of the timeout.
     */
    private long scoStart;

    AppRTCBluetoothManager(Context context, AppRTCAudioManager audioManager, AudioManager am) {
        this.context = context;
        this.audioManager = audioManager;
        this.am = am;
    }

    State getState() {
        return state;
    }

    private void post(long delayMs) {
        // A delay of 0 for events, and SCO_TIMEOUT_MS to check again once an SCO attempt may have
        // timed out.
        handler.postDelayed(new BluetoothUpdateTask(this), delayMs);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // The proxy of the HEADSET profile that start requested.
        headset = (BluetoothHeadset) proxy;
        post(0);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        headset = null;
        post(0);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        post(0);
    }

    void start() {
        // From API 31 the runtime permission BLUETOOTH_CONNECT applies; earlier levels use
        // BLUETOOTH.
        String perm = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Any failed check leaves adapter null, which disables stop and the updates;
        // getProfileProxy returning false means no proxy will arrive.
        if (adapter == null || !am.isBluetoothScoAvailableOffCall()
                || context.checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED
                || !adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET)) {
            LogUtil.warn(TAG, "no Bluetooth headset");
            adapter = null;
            return;
        }
        // Changes in both connection state and audio state trigger a new check.
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    void stop() {
        if (adapter == null) return;
        context.unregisterReceiver(this);
        stopScoAudio();
        if (headset != null) adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        headset = null;
        adapter = null;
        // Reset so the audio manager no longer lists Bluetooth.
        state = State.UNAVAILABLE;
    }

    void startScoAudio() {
        // Set before SCO starts, so an update arriving in the meantime sees the attempt and
        // applies the timeout.
        state = State.SCO_CONNECTING;
        scoStart = SystemClock.elapsedRealtime();
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        // If audio is still not connected when this check runs, the attempt is marked failed.
        post(SCO_TIMEOUT_MS);
    }

    void stopScoAudio() {
        // Only an attempt that was started or is up is torn down; the other states are left as
        // they are.
        if (state == State.SCO_CONNECTING || state == State.SCO_CONNECTED) {
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            state = State.AVAILABLE;
        }
    }

    static void handleBluetoothUpdate(AppRTCBluetoothManager m) {
        if (m.adapter == null) return;
        List<BluetoothDevice> devices = m.headset == null ? null : m.headset.getConnectedDevices();
        // With no proxy or no connected device the state becomes UNAVAILABLE; the AVAILABLE that
        // stopScoAudio sets is overwritten.
        if (devices == null || devices.isEmpty()) {
            m.stopScoAudio();
            m.state = State.UNAVAILABLE;
        } else if (m.headset.isAudioConnected(devices.get(0))) {
            m.state = State.SCO_CONNECTED;
        } else if (m.state == State.SCO_CONNECTING) {
            // With SCO started at 1000 ms, an update at 3000 ms returns without notifying (2000 <
            // 4000), while one at 5000 ms marks SCO_FAILED.
            if (SystemClock.elapsedRealtime() - m.scoStart < SCO_TIMEOUT_MS) return;
            m.stopScoAudio();
            m.state = State.SCO_FAILED;
        } else if (m.state != State.SCO_FAILED) {
            m.state = State.AVAILABLE;
        }
        LogUtil.info(TAG, "Bluetooth state: " + m.state);
        // May lead straight to startScoAudio again when the state is now AVAILABLE.
        m.audioManager.updateAudioDeviceState();
    }
}
