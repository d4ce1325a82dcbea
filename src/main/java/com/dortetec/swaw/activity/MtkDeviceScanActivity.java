/*
 * Lets the user pick a nearby watch, checks it with a web service, connects to it through
 * WearableManager and then registers the pairing with the server. On resume the activity first
 * makes sure the wearable stack is in SPP mode, and only then scans; tapping a list row starts
 * VerifyWatchTask, whose success calls connectToWatch. After the connection, a local GATT-ready
 * broadcast registers FotaManager, and its success callback passes both Bluetooth addresses to
 * PairWatchTask. The numbered handler messages 101 to 104 tie these asynchronous steps together as
 * timeouts and retries, and every failure path ends in the same connection reset.
 */
package com.dortetec.swaw.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dortetec.swaw.R;
import com.dortetec.swaw.WatchConnectionManager;
import com.dortetec.swaw.fota.FotaManager;
import com.dortetec.swaw.util.CommonParcel;
import com.dortetec.swaw.util.ConnectivityChecker;
import com.dortetec.swaw.util.PrefsStore;
import com.dortetec.swaw.util.ShellExecutor;
import com.dortetec.swaw.util.DebugLog;
import com.dortetec.swaw.util.HttpRequester;
import com.dortetec.swaw.util.PairingHelper;
import com.dortetec.swaw.util.DialogHelper;
import com.dortetec.swaw.util.Tracker;
import com.dortetec.swaw.util.LocalDataHelper;
import com.dortetec.swaw.model.WatchInfo;
import com.dortetec.swaw.widget.LoadingDialog;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds the scan state, the adapter and the handler that all the listeners, receivers
 * and tasks share, so each of them touches the UI only from the main thread or through
 * runOnUiThread.
 */
public class MtkDeviceScanActivity extends BaseActivity implements ListView.OnItemClickListener {

    public static String remoteDeviceInfoKey="REMOTE_DEVICE_INFO";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between setScanning(true) and the stop that follows it; onCreateOptionsMenu reads it to
     * choose between the scan and stop items.
     */
    private boolean scanning;
    /**
     * Created in onCreate; it is used both to post stopScanRunnable and to deliver the timeout and
     * retry messages 101 to 104.
     */
    private Handler handler;

    private ListView deviceListView;
    private DeviceListAdapter deviceAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 60 seconds.
    private static final long SCAN_PERIOD = 60000;

    /**
     * Set when the user declines the enable-Bluetooth prompt, so that onResume does not ask again
     * on every resume.
     */
    private boolean enableCancelled = false;
    private LoadingDialog progressDialog;
    private boolean resumed;
    /**
     * Kept so that onDestroy can cancel a pairing request that is still running.
     */
    private AsyncTask<String, Void, HttpRequester.HttpResponse> pairTask;
    /**
     * Makes the first resume in SPP mode start a scan and later resumes skip it; it stays true
     * until that first scan actually starts.
     */
    private boolean scanOnResume;

    /**
     * Posted by setScanning(true) to end the scan after SCAN_PERIOD; it clears the flag and
     * redraws the menu, much like setScanning(false).
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.debug("mStopRunnable begin");
            scanning = false;
            WearableManager.getInstance().scanDevice(false);
            invalidateOptionsMenu();
        }
    };

    /**
     * Wearable callbacks; they can arrive off the main thread, which is why list and handler work
     * is passed through runOnUiThread.
     */
    private WearableListener wearableListener = new WearableListener() {

        @Override
        public void onConnectChange(int old, int newState) {
            DebugLog.debug("onConnectChange old = " + old + " new = " + newState);
            // 3 is the wearable's connected state
            if (old != 3 && newState == 3) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The connection arrived in time, so the 60-second connect timeout (101)
                        // from connectToWatch is cancelled.
                        if (handler.hasMessages(101)) {
                            handler.removeMessages(101);
                        }

                        // A new 50-second deadline (102) now runs for the firmware-info step;
                        // fotaCallback.onSuccess cancels it.
                        handler.sendEmptyMessageDelayed(102, 50 * 1000);
                    }
                });
            }
        }

        @Override
        public void onModeSwitch(int newMode) {
            DebugLog.debug("onModeSwitch newMode = " + newMode);
            // After a mode switch the old results belong to the other mode, so the scan is
            // stopped, the list emptied and a fresh scan started; this is how the switch made in
            // onResume leads to a scan.
            setScanning(false);
            deviceAdapter.clearDevices();
            setScanning(true);
        }

        @Override
        public void onDeviceChange(BluetoothDevice device) {
        }

        @Override
        public void onDeviceScan(final BluetoothDevice device) {
            DebugLog.debug("onDeviceScan " + device.getName());
                // BluetoothDevice equality in addDevice drops repeated scan reports of the same
                // address.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.addDevice(device);
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
        }
    };

    private FotaManager fotaManager;
    private int retryCount = 0;

    /**
     * Driven by gattReceiver; every path unregisters the activity so that each GATT-ready event or
     * retry makes one fresh registration.
     */
    private FotaManager.Callback fotaCallback = new FotaManager.Callback() {

        @Override
        public void onSuccess(String msg) {
            String classicAdr = null;
            String watchName = null;
            String bleAdr = null;

            // Addresses are read only when the manager is both in SPP mode and connected;
            // otherwise they stay null and the pairing is treated as failed below.
            if (WatchConnectionManager.getInstance().isSppMode() && WatchConnectionManager.getInstance().isConnected()) {
                BluetoothDevice classicDevice = WatchConnectionManager.getInstance().getClassicDevice();
                if (classicDevice != null) {
                    classicAdr = classicDevice.getAddress();
                    watchName = classicDevice.getName();
                }
                BluetoothDevice bleDevice = WatchConnectionManager.getInstance().getBleDevice();
                if (bleDevice != null) {
                    bleAdr = bleDevice.getAddress();
                }
            }

            DebugLog.debug("classicAdr " + classicAdr + " bleAdr " + bleAdr);

            // The firmware step finished, so its 50-second deadline is dropped before pairing or
            // failing.
            if (handler.hasMessages(102)) {
                handler.removeMessages(102);
            }

            if (!TextUtils.isEmpty(classicAdr) && !TextUtils.isEmpty(bleAdr)) {
                // msg is sent to the server as the cid and watchName is stored locally with the
                // addresses.
                pairTask = new PairWatchTask().execute(classicAdr,bleAdr, msg, watchName);
            } else {
                // One of the addresses is missing, so the shared connection-error path is taken at
                // once rather than waiting for the deadline.
                handler.sendEmptyMessage(102);
            }

            fotaManager.unregister(MtkDeviceScanActivity.this);
        }

        @Override
        public void onStopped() {
            fotaManager.unregister(MtkDeviceScanActivity.this);
        }

        @Override
        public void onError(String msg) {
            fotaManager.unregister(MtkDeviceScanActivity.this);
            // Each error retries registration after 5 seconds through message 103. For example,
            // errors one to nine leave retryCount at 1 to 9 and schedule a retry; the tenth makes
            // it 10, resets it to 0 and reports failure with 104.
            retryCount++;
            if (retryCount < 10) {
                handler.sendEmptyMessageDelayed(103, 5000);
            } else {
                retryCount = 0;
                handler.sendEmptyMessage(104);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.debug("DeviceScanActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtkdevicescan);

        // Messages 101 (connect timeout), 102 (firmware-step timeout or missing addresses) and 104
        // (firmware retries used up) share one outcome: hide the progress dialog, show a toast and
        // reset the connection and local data.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                DebugLog.debug("received msg " + msg.what);
                switch (msg.what) {
                    case 101:
                    case 102:
                    case 104:
                        showProgress(false, null);
                        HugApp.showToast("Connection error, please try again.");
                        WatchConnectionManager.getInstance().resetConnectionState();
                        WatchConnectionManager.getInstance().resetClassicState();
                        WatchConnectionManager.getInstance().resetBleState();
                        LocalDataHelper.reset(MtkDeviceScanActivity.this);
                        break;
                    case 103:
                        // Drops any further queued 103 so that a burst of retries leads to a
                        // single registration.
                        if (hasMessages(103)) {
                            removeMessages(103);
                        }
                        fotaManager.register(MtkDeviceScanActivity.this, fotaCallback);
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        setupActionBar("Connect Nimbus Smartwatch", false);
        Tracker.getInstance().trackEvent(this, "bluetooh_scan");
        progressDialog=new LoadingDialog(this);

        // Read once here only for the BLE feature check; DeviceListAdapter reads the mode again
        // each time it runs.
        workingMode = WearableManager.getInstance().getWorkingMode();
        // working mode 1 is BLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && workingMode == 1) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                HugApp.showToast("BLE not supported");
                finish();
            }
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // The wearable listener and both receivers are registered only when an adapter exists,
            // and onDestroy mirrors this with its own null check.
            WearableManager.getInstance().registerWearableListener(wearableListener);

            IntentFilter filter = new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(stateReceiver, filter);

            // This broadcast from the connection layer carries a CommonParcel flag; gattReceiver
            // starts the firmware step when the flag is true.
            IntentFilter gattFilter=new IntentFilter("com.dortetec.intent.action.CUSTOM_GATT_SERVICES_READY");
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver,gattFilter);
        }

        deviceListView = findViewById(R.id.device_scan_list);
        deviceListView.setOnItemClickListener(this);

        deviceAdapter = new DeviceListAdapter();
        deviceListView.setAdapter(deviceAdapter);
        // Clears any earlier connection state so a stale connection cannot be mistaken for the new
        // one.
        WatchConnectionManager.getInstance().resetConnectionState();
        WatchConnectionManager.getInstance().resetClassicState();
        WatchConnectionManager.getInstance().resetBleState();
        scanOnResume = true;
    }



    @Override
    protected void onDestroy() {
        DebugLog.debug("onDestroy");
        WearableManager.getInstance().unregisterWearableListener(wearableListener);
        // the receiver is registered only when the device has Bluetooth
        if (bluetoothAdapter != null) {
            unregisterReceiver(stateReceiver);
        }
        // A pending 103 would re-register FotaManager with this destroyed activity, so it is
        // removed.
        handler.removeMessages(103);
        if (fotaManager != null) {
            fotaManager.unregister(this);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // cancel(false) lets a running request finish in the background but keeps its result from
        // being handled.
        if (pairTask != null && !pairTask.isCancelled()) {
            pairTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan, menu);
        // The refresh item shows an indeterminate progress view only while scanning.
        if (!scanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh)
                    .setActionView(
                            R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    private int workingMode;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int bluetoothstate = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, 0);
                // Bluetooth going off ends any scan: the pending auto-stop is removed, scanning
                // stops and the list is emptied so no unreachable devices stay selectable.
                if (bluetoothstate == BluetoothAdapter.STATE_OFF) {
                    DebugLog.debug("mDeviceScanReceiver off begin");
                    handler.removeCallbacks(stopScanRunnable);
                    setScanning(false);
                    deviceAdapter.clearDevices();
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // With Bluetooth off, the scan item asks the user to enable it instead of
                // scanning; the scan then starts only from a later tap.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    deviceAdapter.clearDevices();
                    setScanning(true);
                }
                break;
            case R.id.menu_stop:
                setScanning(false);
                break;
        }
        return true;
    }

    /**
     * Starting or stopping a scan always goes through here so that the flag, the WearableManager
     * scan, the auto-stop timer and the menu stay in step.
     */
    private void setScanning(boolean enable) {
        DebugLog.debug("scanDevice " + enable);

        if (enable) {
            // Removing any pending stop first means only one is ever queued; each start gives a
            // full 60-second window from now.
            handler.removeCallbacks(stopScanRunnable);
            handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
            scanning = true;
            // Devices that are already connected or bonded often do not show up in the scan, so
            // they are added to the list first.
            deviceAdapter.addConnectedDevices();

            WearableManager.getInstance().scanDevice(true);

        } else {
            handler.removeCallbacks(stopScanRunnable);
            scanning = false;
            WearableManager.getInstance().scanDevice(false);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT) {
            // Any result other than a cancel clears the flag, so onResume may ask again later if
            // Bluetooth is still off.
            if (resultCode == Activity.RESULT_CANCELED) {
                enableCancelled = true;
            } else {
                enableCancelled = false;
            }
            // The request is handled here and is not passed to the base class.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        DebugLog.debug("onPause");
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // This prompt is shown on every resume while Bluetooth is off, unless the user declined it
        // last time.
        if (!bluetoothAdapter.isEnabled() && !enableCancelled) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Outside SPP mode the state is reset and the mode switched; the scan then starts from
        // onModeSwitch, not here, and scanOnResume stays true.
        if (!WatchConnectionManager.getInstance().isSppMode()) {
            WatchConnectionManager.getInstance().resetConnectionState();
            WatchConnectionManager.getInstance().resetClassicState();
            WatchConnectionManager.getInstance().resetBleState();
            WatchConnectionManager.getInstance().switchToSppMode();
            HugApp.showToast("Switching mode to SPP");
            DebugLog.debug("Switching mode to SPP");
        } else if (scanOnResume) {
            DebugLog.debug("DeviceScanActivity onResume scanDevice(true)");
            setScanning(true);
            scanOnResume = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The server verifies the tapped device before any Bluetooth connection is made.
        final BluetoothDevice device = deviceAdapter.getDevice(position);
        if (device == null) {
            DebugLog.debug("selected device is null");
            return;
        } else {
            if (ConnectivityChecker.isNetworkAvailable()) {
                new VerifyWatchTask().execute(device.getAddress());
            } else {
                HugApp.showToast(R.string.no_internet);
            }
        }
    }

    /**
     * Backs the list with devices in the order they were found; additions from scans and from
     * addConnectedDevices share addDevice, so each address appears once.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            inflater = MtkDeviceScanActivity.this.getLayoutInflater();
        }

        public BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        public void clearDevices() {
            DebugLog.debug("clear begin");
            devices.clear();
            // Notifies through the activity's adapter field, which holds this same instance.
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // General ListView optimization code.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                holder = new ViewHolder();
                holder.addressView = view.findViewById(R.id.device_address);
                holder.nameView = view.findViewById(R.id.device_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device=null;
            // Guards against a position beyond the list, which shows the row as an unknown device
            // with an empty address.
            if(i<devices.size()){
                device = devices.get(i);
            }
            if (device != null) {
                final String deviceName = device.getName();
                // A null or empty name falls back to the unknown-device string.
                if (deviceName != null && deviceName.length() > 0) {
                    holder.nameView.setText(deviceName);
                } else {
                    holder.nameView.setText(R.string.unknown_device);
                }

                holder.addressView.setText(device.getAddress());
            } else {
                holder.nameView.setText(R.string.unknown_device);
                holder.addressView.setText("");
            }

            return view;
        }

        /**
         * In BLE mode (1) it lists connected GATT devices of LE type; in classic mode (0) it lists
         * bonded devices that are not LE-only. In any other mode nothing is added.
         */
        public void addConnectedDevices() {
            DebugLog.debug("addConnectedDevice");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // working mode 1 is BLE
                if (WearableManager.getInstance().getWorkingMode() == 1) {
                    List<BluetoothDevice> devices = bm.getConnectedDevices(BluetoothProfile.GATT);
                    for (BluetoothDevice device : devices) {
                        if (null == device) {
                            continue;
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            addDevice(device);
                            DebugLog.debug("addConnectedDevice GATT < 18 " + device.getAddress());
                            deviceAdapter.notifyDataSetChanged();

                        } else {
                            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                addDevice(device);
                                DebugLog.debug("addConnectedDevice GATT " + device.getAddress());
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
            // Read from the default adapter even in BLE mode, but only used when the mode is 0.
            Set<BluetoothDevice> bondedDevices = bluetoothadapter.getBondedDevices();
            DebugLog.debug("bonded device " + bondedDevices);

            if (bondedDevices != null) {
                // working mode 0 is classic Bluetooth
                if (WearableManager.getInstance().getWorkingMode() == 0) {
                    for (BluetoothDevice device : bondedDevices) {
                        if (null == device) {
                            continue;
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            deviceAdapter.addDevice(device);
                            DebugLog.debug("addConnectedDevice BondedDevices " + device.getAddress());
                            deviceAdapter.notifyDataSetChanged();

                        } else {
                            if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                                DebugLog.debug("addConnectedDevice BondedDevices " + device.getAddress()
                                        + " " + device.getType());
                                deviceAdapter.addDevice(device);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

        public void addDevice(BluetoothDevice device) {
            // BluetoothDevice equality compares addresses, so a device already in the list is not
            // added again.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

    }

    /**
     * Starts the Bluetooth connection after a successful verify. Scanning stops and the list is
     * cleared so nothing else can be picked, and message 101 fails the attempt if onConnectChange
     * does not report a connection within 60 seconds.
     */
    private void connectToWatch(String address) {
        try {
            DebugLog.debug("");

            BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

            WearableManager.getInstance().setRemoteDevice(remoteDevice);
            WearableManager.getInstance().connect();
            showProgress(true, getString(R.string.pairing_watch));
            setScanning(false);
            deviceAdapter.clearDevices();
            handler.sendEmptyMessageDelayed(101, 60 * 1000);
        } catch (Exception e) {
            // A failure here, such as getRemoteDevice rejecting the address, only shows a toast;
            // no timeout is armed and the list is not cleared.
            Toast.makeText(this, R.string.connect_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing once the activity is finishing, so late callbacks cannot touch a dialog whose
     * window is going away.
     */
    private void showProgress(boolean show, String message) {
        if (isFinishing()) {
            DebugLog.error("activity finishing, return");
            return;
        }
        if (show) {
            if (!progressDialog.isShowing()) {
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            // The message is set even when the dialog is already open, so the verify text is
            // replaced by the pairing text without closing the dialog.
            progressDialog.setMessage(message);
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Used after a failed pairing: it removes the stored watch, drops the Bluetooth link and
     * resets local data.
     */
    private void disconnectWatch() {
        PrefsStore.clearWatchInfo(this);
        WearableManager.getInstance().disconnect();
        LocalDataHelper.reset(this);
    }

    /**
     * A simple ViewHolder.
     */
    static class ViewHolder {
        TextView nameView;
        TextView addressView;
    }

    /**
     * Sends the tapped device's address in the request path; the response decides whether
     * connectToWatch runs.
     */
    class VerifyWatchTask extends AsyncTask<String, Void, HttpRequester.HttpResponse> {

        private String watchAddress;

        @Override
        protected HttpRequester.HttpResponse doInBackground(String... params) {
            return verifyWatch(params);
        }

        protected HttpRequester.HttpResponse verifyWatch(String... params) {
            // Saved in a field so that the result handler can connect to the same address.
            watchAddress = params[0];

            HttpRequester.HttpResponse response = null;
            try {
                HttpRequester.RequestParams requestParams = new HttpRequester.RequestParams();
                requestParams.context = MtkDeviceScanActivity.this;
                requestParams.url = "http://ws.nimbuswear.example/services/proxy/users/bluetooth/status/bt3/" + watchAddress;
                // Method code 1 with a null body; what the code means is defined in HttpRequester.
                requestParams.method = 1;
                requestParams.body = null;

                response = HttpRequester.request(requestParams);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, "Verifying SmartWatch...");
        }

        @Override
        protected void onPostExecute(HttpRequester.HttpResponse result) {
            onVerifyResult(result);
        }

        protected void onVerifyResult(HttpRequester.HttpResponse result) {
            super.onPostExecute(result);
            DebugLog.info("VerifyResult " + result);
            if (result != null && result.getStatusCode() == 200) {
                connectToWatch(watchAddress);
            } else if (result != null && result.getStatusCode() == 404) {
                showProgress(false, null);
                DialogHelper.showAlert(MtkDeviceScanActivity.this,
                        getString(R.string.err),
                        getResources().getString(R.string.err_already_registered_watch),
                        new DialogHelper.OnClickListener() {
                            @Override
                            public void onClick() {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
            } else {
                showProgress(false, null);
                HugApp.showToast("Connection error, please try again.");
            }
        }
    }

    /**
     * Runs with the classic address, BLE address, cid and watch name from fotaCallback. On the
     * background thread it posts the pairing and, on status 200, saves the watch locally; the UI
     * result either finishes the activity or undoes the connection.
     */
    class PairWatchTask extends AsyncTask<String, Void, HttpRequester.HttpResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, getString(R.string.pairing_watch));
        }

        @Override
        protected HttpRequester.HttpResponse doInBackground(String... params) {
            return pairWatch(params);
        }

        protected HttpRequester.HttpResponse pairWatch(String... params) {
            HttpRequester.HttpResponse response = null;

            boolean isPaired = false;

            String classicAdr = params[0];
            String bleAdr = params[1];
            String cid = params[2];

            // All three values must be present; otherwise no request is made and null is returned,
            // which the result handler treats as failure.
            if (!TextUtils.isEmpty(classicAdr) && !TextUtils.isEmpty(bleAdr) && !TextUtils.isEmpty(cid)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("bt3", classicAdr);
                    obj.put("bt4", bleAdr);
                    obj.put("cid", cid);

                    response = HttpRequester.request(MtkDeviceScanActivity.this, "http://ws.nimbuswear.example/services/proxy/users/bluetooth/pair", 2, obj.toString());

                    if (response.getStatusCode() == 200) {
                        isPaired = true;
                    }

                    if (isPaired) {
                        // The local save and PairingHelper notification happen on the background
                        // thread and only after the server returns 200.
                        PrefsStore.saveWatchInfo(MtkDeviceScanActivity.this, new WatchInfo(classicAdr, bleAdr, null, params[3]), false);
                        Tracker.getInstance().trackEvent(MtkDeviceScanActivity.this, "device_paired", classicAdr,bleAdr, cid, params[3]);

                    }

                    if (isPaired) {
                        PairingHelper.onWatchPaired(MtkDeviceScanActivity.this, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.error("Both mac address not present, skip saving to server.");
            }

            return response;
        }

        @Override
        protected void onPostExecute(HttpRequester.HttpResponse result) {
            onPairResult(result);
        }

        protected void onPairResult(HttpRequester.HttpResponse result) {
            super.onPostExecute(result);
            // The activity may be closing or the task cancelled by onDestroy, so no dialog or
            // result is touched then.
            if (isFinishing() || isCancelled()) {
                DebugLog.debug("return!");
                return;
            }
            if (result != null && result.getStatusCode() == 200) {
                Toast.makeText(MtkDeviceScanActivity.this, getString(R.string.paired_watch), Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the caller that the watch was paired.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                showProgress(false, null);
                // Any non-200 or null result tears down the Bluetooth connection and stored watch
                // before the reason is shown.
                disconnectWatch();
                showPairError(result);
            }

        }

        private void showPairError(HttpRequester.HttpResponse result) {
            // The error body is expected to be a JSON array whose first object holds description
            // and an optional recommendation; anything else falls back to the generic toast.
            if (result != null && !TextUtils.isEmpty(result.getBody())) {
                try {
                    JSONArray jarr = new JSONArray(result.getBody());
                    JSONObject error = jarr.getJSONObject(0);

                    String description = error.getString("description");
                    String recommendation = error.optString("recommendation");

                    // optString returns the text "null" for a JSON null value, so that text is
                    // treated as absent. For example, [{"description":"A","recommendation":"B"}]
                    // shows B, while a null recommendation shows A.
                    if (recommendation != null && !recommendation.equals("null") && !recommendation.equals("")) {
                        description = recommendation;
                    }
                    DebugLog.error("Error message :" + description);

                    new MaterialDialog.Builder(MtkDeviceScanActivity.this)
                            .title(R.string.err)
                            .content(description)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Confirming the dialog runs a shell command through
                                    // ShellExecutor that clears this application package.
                                    ShellExecutor.getInstance().execute("pm clear com.dortetec.swaw");
                                }
                            })
                            .show();
                } catch (JSONException e) {
                    if (HugApp.isDebug()) {
                        e.printStackTrace();
                    }
                    HugApp.showToast("Connection error, please try again.");
                }
            } else {
                HugApp.showToast("Connection error, please try again.");
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager in onCreate. Each broadcast with the flag set
     * registers FotaManager again, and the callback's unregister keeps these registrations from
     * piling up.
     */
    private BroadcastReceiver gattReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CommonParcel status=intent.getParcelableExtra("com.dortetec.parcel.common");
            boolean gattUp=status.getFlag();
            DebugLog.info("gatt status up : "+gattUp);
            if(gattUp){
                fotaManager = FotaManager.getInstance();
                fotaManager.register(MtkDeviceScanActivity.this, fotaCallback);
            }
        }
    };
}
