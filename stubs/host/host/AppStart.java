/*
 * The start, on Robolectric as the device: the app from its manifest, the web service stand-in running; this plays
 * the user, the Bluetooth stack and the watch through the steps of -Dsteps (README.md) and prints the screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dortetec.swaw.R;
import com.dortetec.swaw.WatchConnectionManager;
import com.mediatek.wearable.WearableManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private ActivityController<Activity> controller;
    private Intent asked;
    private WebService service;

    @Test
    public void start() throws Exception {
        service = WebService.start();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bond(System.getProperty("watches", "00:11:22:33:44:55=Watch").split(","));
        for (String step : System.getProperty("steps", "open;tap 0;watch").split(";")) {
            System.out.println("== " + step.trim());
            run(step.trim().split(" +"));
            settle();
            print();
        }
        System.out.println("web service pairings: " + service.pairings.values());
    }

    private void run(String[] step) throws Exception {
        Activity activity = controller == null ? null : controller.get();
        switch (step[0]) {
            case "open" -> controller = open();
            case "mode" -> WearableManager.getInstance().switchMode(Integer.parseInt(step[1]));
            case "off", "on" -> bluetooth(step[0].equals("on"));
            case "decline" -> shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
            case "found" -> found(step[1], step.length > 2 ? step[2] : null);
            case "scan" -> activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_scan));
            case "stop" -> activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_stop));
            case "tap" -> ((ListView) activity.findViewById(R.id.device_scan_list))
                    .performItemClick(null, Integer.parseInt(step[1]), 0);
            case "claim" -> service.pairings.put(step[1], new JSONObject());
            case "watch" -> watch(System.getProperty("serial", "SN-0001"));
            case "wait" -> idleFor(Integer.parseInt(step[1]));
            case "ok" -> (ShadowDialog.getLatestDialog() instanceof MaterialDialog md ? md.getActionButton(DialogAction.POSITIVE)
                    : ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
            case "leave" -> controller.pause().stop().destroy();
            default -> throw new IllegalArgumentException(step[0]);
        }
    }

    private void print() {
        Activity activity = controller == null ? null : controller.get();
        if (activity != null) {
            System.out.println("title: " + activity.getActionBar().getTitle());
            ListAdapter rows = ((ListView) activity.findViewById(R.id.device_scan_list)).getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                View row = rows.getView(i, null, null);
                System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.device_name)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.device_address)).getText());
            }
            Menu menu = menu(activity);
            System.out.println("menu: " + (menu.findItem(R.id.menu_scan).isVisible() ? "Scan" : "Stop")
                    + (menu.findItem(R.id.menu_refresh).getActionView() != null ? ", progress" : ""));
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                asked = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("asks: " + asked.getAction());
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println((dialog instanceof ProgressDialog ? "progress: " : "dialog: ")
                        + (dialog instanceof MaterialDialog md ? md.getContentView().getText() : shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        if (activity != null && activity.isFinishing()) {
            System.out.println("closed, result " + shadowOf(activity).getResultCode());
        }
        System.out.println("watch link connected: " + WatchConnectionManager.getInstance().isConnected());
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, started as Android does: one that finishes in onCreate is destroyed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> open() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, launch).create();
        return controller.get().isFinishing() ? controller.destroy() : controller.start().postCreate(null).resume().visible();
    }

    /** Lets the main looper and the app's threads run, at least a second and until no AsyncTask is at work. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 40 || tasks.getActiveCount() > 0 && i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    public static void idleFor(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    public static Menu menu(Activity activity) {
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Bonded classic devices, each "address=name". */
    public static void bond(String... devices) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String device : devices) {
            bonded.add(device(device.split("=")[0], device.contains("=") ? device.split("=")[1] : null));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        bluetooth(true);
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return device;
    }

    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The adapter's discovery finds a device. */
    public static void found(String address, String name) {
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watch answers the GATT link opened to it; its Device Information service holds the serial, if any. */
    public static void watch(String serial) {
        BluetoothDevice device = WatchConnectionManager.getInstance().getClassicDevice();
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
            if (!serial.isEmpty()) {
                info.addCharacteristic(serialNumber(serial));
            }
            shadowOf(gatt).addDiscoverableService(info);
            shadowOf(gatt).notifyConnection(device.getAddress());
        }
    }

    public static BluetoothGattCharacteristic serialNumber(String serial) {
        BluetoothGattCharacteristic number = new BluetoothGattCharacteristic(
                UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 1);
        number.setValue(serial);
        return number;
    }
}
