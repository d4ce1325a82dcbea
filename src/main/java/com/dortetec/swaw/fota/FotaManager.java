/*
 * Reads the Serial Number String of the Device Information service through
 * WatchConnectionManager's current GATT client and reports to one Callback on the main looper.
 * register stores the callback, takes over the connection manager's listener slot and starts the
 * read. The answer arrives in onCharacteristicRead, and a disconnect reports onStopped. unregister
 * clears both, and post drops any result whose callback was replaced or removed before the main
 * thread ran it.
 */
package com.dortetec.swaw.fota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortetec.swaw.WatchConnectionManager;

import java.util.UUID;

/**
 * Reads the watch's id (Device Information: Serial Number String) over the GATT link; answers on the main thread.
 */
public class FotaManager {

    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    private static final FotaManager instance = new FotaManager();

    private Callback callback;

    public interface Callback {
        void onSuccess(String msg);

        void onStopped();

        void onError(String msg);
    }

    public static FotaManager getInstance() {
        return instance;
    }

    /**
     * The listener is installed before the read so the answer comes back here. No client, no
     * service, no characteristic, or a read the stack refuses each post onError at once.
     */
    public void register(Context context, Callback callback) {
        this.callback = callback;
        WatchConnectionManager.getInstance().setGattListener(gattListener);
        BluetoothGatt gatt = WatchConnectionManager.getInstance().getGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(DEVICE_INFORMATION);
        BluetoothGattCharacteristic serial = service == null ? null : service.getCharacteristic(SERIAL_NUMBER);
        if (serial == null || !gatt.readCharacteristic(serial)) {
            post(null, false);
        }
    }

    public void unregister(Context context) {
        callback = null;
        WatchConnectionManager.getInstance().setGattListener(null);
    }

    /** The id read, null when the read failed; stopped when the link went down. */
    private void post(final String id, final boolean stopped) {
        // Snapshot taken at posting time. Example: register(A), unregister, register(B) before the
        // runnable runs leaves target A unequal to callback B, so A's stale result is dropped.
        final Callback target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null || target != callback) {
                    return;
                }
                // A dropped link wins over any id; a null id means the read failed.
                if (stopped) {
                    target.onStopped();
                } else if (id != null) {
                    target.onSuccess(id);
                } else {
                    target.onError("The watch's id could not be read.");
                }
            }
        });
    }

    private final BluetoothGattCallback gattListener = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a disconnect is reported; the status and other states are ignored.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                post(null, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // getStringValue(0) decodes the value from offset 0 as UTF-8. A failed read, a null
            // value or an empty string all end in onError; an empty serial never gives
            // onSuccess("").
            String id = status == BluetoothGatt.GATT_SUCCESS ? characteristic.getStringValue(0) : null;
            post(TextUtils.isEmpty(id) ? null : id, false);
        }
    };
}
