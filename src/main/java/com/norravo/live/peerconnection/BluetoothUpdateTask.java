/*
 * Runnable that calls the Bluetooth manager's static update handler for its stored manager, on
 * whichever thread the task is posted to.
 */
package com.norravo.live.peerconnection;

final class BluetoothUpdateTask implements Runnable{
    private AppRTCBluetoothManager bluetoothManager;

    BluetoothUpdateTask(AppRTCBluetoothManager m){
        this.bluetoothManager = m;
    }

    public final void run() {
        AppRTCBluetoothManager.handleBluetoothUpdate(this.bluetoothManager);
    }
}
