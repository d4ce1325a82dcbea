/*
 * Follows the wearable library's link as a singleton listener and, each time the link newly
 * reaches state 3 while the library is in mode 0, opens an LE GATT client to the same remote
 * device. init must run first: it registers the listener and keeps the context that connectGatt
 * and the local broadcast need. The private GATT callback starts service discovery on connect and
 * stores the LE device when discovery succeeds. It broadcasts the outcome as a CommonParcel flag
 * and forwards connection changes and characteristic reads to the one listener set with
 * setGattListener.
 */
package com.dortetec.swaw;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dortetec.swaw.util.CommonParcel;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

/**
 * Follows the watch link; once it is up in SPP mode, opens GATT to the same watch over LE.
 */
public class WatchConnectionManager implements WearableListener {

    private static final WatchConnectionManager instance = new WatchConnectionManager();

    private Context context;
    /**
     * True only while the latest newState reported to onConnectChange was 3; resetConnectionState
     * clears it without waiting for a report.
     */
    private boolean connected;
    private BluetoothDevice classicDevice;
    /**
     * Set only after service discovery succeeds, so it stays null while a GATT client is still
     * opening or after discovery failed.
     */
    private BluetoothDevice bleDevice;
    private BluetoothGatt gatt;
    /**
     * One listener slot: setting another replaces the previous one, and null stops forwarding.
     */
    private BluetoothGattCallback gattListener;

    public static WatchConnectionManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton never holds a caller's Activity.
        this.context = context.getApplicationContext();
        WearableManager.getInstance().registerWearableListener(this);
    }

    public boolean isSppMode() {
        // working mode 0 is SPP
        return WearableManager.getInstance().getWorkingMode() == 0;
    }

    public void switchToSppMode() {
        WearableManager.getInstance().switchMode(0);
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothDevice getClassicDevice() {
        return classicDevice;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** The GATT link's state changes and reads go on to this listener. */
    public void setGattListener(BluetoothGattCallback listener) {
        gattListener = listener;
    }

    public void resetConnectionState() {
        connected = false;
    }

    public void resetClassicState() {
        classicDevice = null;
    }

    /**
     * Synchronized with onConnectChange, so a reset can't run between closing an old client and
     * storing a new one.
     */
    public synchronized void resetBleState() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        bleDevice = null;
    }

    /**
     * Only a change from another state into 3 while in mode 0 opens GATT; a repeated report of 3
     * keeps the current client. Example: old 2, newState 3, mode 0 sets connected, stores the
     * remote device, closes the old client and starts an LE connection; the same change in mode 1
     * only sets connected.
     */
    @Override
    public synchronized void onConnectChange(int old, int newState) {
        // 3 is the wearable's connected state
        connected = newState == 3;
        if (old != 3 && connected && isSppMode()) {
            classicDevice = WearableManager.getInstance().getRemoteDevice();
            resetBleState();
            // autoConnect false makes one direct attempt; TRANSPORT_LE uses LE although the device
            // came from the classic link.
            gatt = classicDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    @Override
    public void onModeSwitch(int newMode) {
    }

    @Override
    public void onDeviceChange(BluetoothDevice device) {
    }

    @Override
    public void onDeviceScan(BluetoothDevice device) {
    }

    /**
     * Android calls these methods on a binder thread, so the forwarded calls reach the listener on
     * that thread, not the main one.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts before the listener hears of the connection; other states, such as
            // a disconnect, are only forwarded.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            // Read into a local once, so a setGattListener(null) from another thread after the
            // check can't make the call fail.
            BluetoothGattCallback listener = gattListener;
            if (listener != null) {
                listener.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean up = status == BluetoothGatt.GATT_SUCCESS;
            if (up) {
                bleDevice = gatt.getDevice();
            }
            // Sent on success and failure alike, with the outcome in the parcel's flag; on failure
            // bleDevice keeps null from the reset in onConnectChange.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dortetec.intent.action.CUSTOM_GATT_SERVICES_READY")
                    .putExtra("com.dortetec.parcel.common", new CommonParcel(up)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback listener = gattListener;
            if (listener != null) {
                listener.onCharacteristicRead(gatt, characteristic, status);
            }
        }
    };
}
