/*
 * Stand-in for the watch-link SDK (com.mediatek.wearable), a device's, not served: scan through the adapter's
 * discovery, an RFCOMM (SPP) link with states 0, 2 connecting, 3 connected; working mode 0 SPP, 1 BLE.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableManager {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final WearableManager instance = new WearableManager();

    private final List<WearableListener> listeners = new CopyOnWriteArrayList<WearableListener>();
    private int workingMode;
    private int connectState;
    private BluetoothDevice remoteDevice;
    private BluetoothSocket socket;

    public static WearableManager getInstance() {
        return instance;
    }

    /** Starts afresh for the application: SPP mode, not connected, no listeners. */
    public void init(Context context) {
        listeners.clear();
        workingMode = 0;
        connectState = 0;
        remoteDevice = null;
        socket = null;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (WearableListener listener : listeners) {
                    listener.onDeviceScan(device);
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    public void registerWearableListener(WearableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterWearableListener(WearableListener listener) {
        listeners.remove(listener);
    }

    public int getWorkingMode() {
        return workingMode;
    }

    public void switchMode(int mode) {
        workingMode = mode;
        for (WearableListener listener : listeners) {
            listener.onModeSwitch(mode);
        }
    }

    public void scanDevice(boolean start) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (start) {
            adapter.startDiscovery();
        } else {
            adapter.cancelDiscovery();
        }
    }

    public BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(BluetoothDevice device) {
        remoteDevice = device;
        for (WearableListener listener : listeners) {
            listener.onDeviceChange(device);
        }
    }

    public void connect() {
        final BluetoothDevice device = remoteDevice;
        setConnectState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    setConnectState(3);
                } catch (IOException e) {
                    setConnectState(0);
                }
            }
        }).start();
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        setConnectState(0);
    }

    private synchronized void setConnectState(int state) {
        int old = connectState;
        connectState = state;
        if (old != state) {
            for (WearableListener listener : listeners) {
                listener.onConnectChange(old, state);
            }
        }
    }
}
