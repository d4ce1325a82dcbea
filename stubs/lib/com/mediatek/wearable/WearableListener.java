/*
 * Stand-in for the watch-link SDK (com.mediatek.wearable), a device's, not served: what the link reports.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

public interface WearableListener {

    void onConnectChange(int oldState, int newState);

    void onModeSwitch(int newMode);

    void onDeviceChange(BluetoothDevice device);

    void onDeviceScan(BluetoothDevice device);
}
