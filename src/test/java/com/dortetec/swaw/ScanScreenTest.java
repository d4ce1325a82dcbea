/*
 * Robolectric tests of the app's launcher screen, which scans for and connects a watch, driven
 * through the host helpers. These supply bonded devices, adapter state broadcasts, discovery
 * results, the watch's GATT answers and WebService, whose pairings map holds registrations. Each
 * test bonds one watch, opens the screen and acts. It then lets the main looper and app threads
 * run with settle or idleFor before asserting on toasts, dialogs, list rows, the result code and
 * WatchConnectionManager's state.
 */
package com.dortetec.swaw;

import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mediatek.wearable.WearableManager;

import host.WebService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    private static final String WATCH = "00:11:22:33:44:55";
    /**
     * The process-wide singleton, so its state after an action shows what the screen did to the
     * link.
     */
    private final WatchConnectionManager link = WatchConnectionManager.getInstance();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<Activity> screen;
    private Activity activity;
    private ListView list;

    @Before
    public void bondWatch() {
        // The bonded watch becomes row 0; bond also broadcasts Bluetooth on.
        bond(WATCH + "=Watch");
    }

    private void openScreen() throws Exception {
        // open returns a destroyed controller when the activity finishes in onCreate, so list can
        // be null then.
        screen = open();
        activity = screen.get();
        list = activity.findViewById(R.id.device_scan_list);
    }

    private void tapWatch() throws Exception {
        // settle afterwards lets the background requests and their posted results finish.
        list.performItemClick(null, 0, 0);
        settle();
    }

    private static void toasted(Object text) {
        // An Integer is a string resource id, resolved before comparing; anything else is compared
        // as is.
        assertEquals(text instanceof Integer ? app().getString((Integer) text) : text, ShadowToast.getTextOfLatestToast());
    }

    private static CharSequence shown(int dialog) {
        // Indexes every dialog shown so far in order, so 0 is the first one shown (the progress
        // dialog in the pairing tests). It gives null once that dialog is dismissed; an index past
        // them throws IndexOutOfBoundsException.
        Dialog shown = ShadowDialog.getShownDialogs().get(dialog);
        if (!shown.isShowing()) {
            return null;
        }
        return shown instanceof MaterialDialog md ? md.getContentView().getText().toString() : shadowOf((AlertDialog) shown).getMessage();
    }

    @Test
    public void opensWithTitleTrackingAndBondedWatch() throws Exception {
        openScreen();
        assertEquals("Connect Nimbus Smartwatch", activity.getActionBar().getTitle());
        // No labels are tracked, so the line is the event followed by a lone space.
        assertEquals("bluetooh_scan ", ShadowLog.getLogsForTag("Tracker").get(0).msg);
        assertEquals(1, list.getCount());
    }

    @Test
    public void closesWithoutBluetoothOrBle() throws Exception {
        // First case: no Bluetooth at all. Second case: Bluetooth present but mode 1 without
        // FEATURE_BLUETOOTH_LE set, so the screen closes with a BLE toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openScreen();
        assertTrue(activity.isFinishing());
        toasted(R.string.error_bluetooth_not_supported);

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        WearableManager.getInstance().switchMode(1);
        openScreen();
        assertTrue(activity.isFinishing());
        toasted("BLE not supported");
    }

    @Test
    public void asksToEnableBluetoothUntilDeclined() throws Exception {
        // With Bluetooth off at opening, the screen asks for ACTION_REQUEST_ENABLE.
        bluetooth(false);
        openScreen();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // After the user declines, resuming must not ask again; only the scan menu item asks once
        // more.
        screen.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_scan));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void switchesToSppModeAndScansAgain() throws Exception {
        // With the LE feature and mode 1, opening switches to mode 0, toasts, keeps the bonded row
        // and starts discovery.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WearableManager.getInstance().switchMode(1);
        openScreen();
        assertTrue(link.isSppMode());
        toasted("Switching mode to SPP");
        assertEquals(1, list.getCount());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void scanListsEachDeviceOnceAndStops() throws Exception {
        openScreen();
        // The same address twice adds one row: bonded watch plus this device gives 2. Its null
        // name shows the unknown_device string.
        found("AA:BB:CC:DD:EE:01", null);
        found("AA:BB:CC:DD:EE:01", null);
        TextView name = list.getAdapter().getView(1, null, null).findViewById(R.id.device_name);
        assertEquals(app().getString(R.string.unknown_device), name.getText());
        assertEquals(2, list.getCount());
        // An action view on the refresh item is the progress shown while scanning.
        assertNotNull(menu(activity).findItem(R.id.menu_refresh).getActionView());
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_stop));
        assertFalse(adapter.isDiscovering());
        assertTrue(menu(activity).findItem(R.id.menu_scan).isVisible());

        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_scan));
        // 60 seconds of looper time pass and discovery has stopped without a stop tap.
        idleFor(60);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void bluetoothOffStopsScanAndClearsList() throws Exception {
        openScreen();
        // Turning Bluetooth off empties the list and stops discovery.
        bluetooth(false);
        assertEquals(0, list.getCount());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void tapWithoutNetworkOnlyToasts() throws Exception {
        openScreen();
        // With no active network, a tap only toasts and shows no dialog.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tapWatch();
        toasted(R.string.no_internet);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void tapOnRegisteredWatchAlertsAndCancels() throws Exception {
        // The watch's address is already in pairings, so the second dialog shows the registered
        // error; OK then cancels and finishes.
        WebService.start().pairings.put(WATCH, new JSONObject());
        openScreen();
        tapWatch();
        assertEquals(app().getString(R.string.err_already_registered_watch), shown(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServiceHidesProgress() throws Exception {
        // The service is started then stopped, so requests can't connect; the progress dialog must
        // end dismissed.
        WebService.start().stop();
        openScreen();
        tapWatch();
        assertNull(shown(0));
    }

    @Test
    public void watchdogResetsAWatchThatDoesNotPair() throws Exception {
        WebService.start();
        // A file at the database path makes databaseList include "local", so the final assertion
        // proves the databases were deleted.
        app().getDatabasePath("local").createNewFile();
        openScreen();
        tapWatch();
        // watch() is never called, so the link comes up but GATT never answers; 50 seconds later
        // the screen has reset everything.
        idleFor(50);
        toasted("Connection error, please try again.");
        assertNull(shown(0));
        assertFalse(link.isConnected());
        assertNull(link.getClassicDevice());
        assertEquals(0, app().databaseList().length);
    }

    @Test
    public void connectsToAFreeWatchAndPairsItByTheIdReadOnRetry() throws Exception {
        WebService service = WebService.start();
        openScreen();
        tapWatch();
        assertEquals(app().getString(R.string.pairing_watch), shown(0));
        // The list is emptied once pairing starts.
        assertEquals(0, list.getCount());
        assertTrue(link.isConnected());
        // The service holds no serial, so the first read fails; the characteristic added
        // afterwards is found only on a retry.
        watch("");
        settle();
        link.getGatt().getServices().get(0).addCharacteristic(serialNumber("SN-7"));
        // Nothing is registered before the retry reads the id.
        assertTrue(service.pairings.isEmpty());
        idleFor(5);
        // The registration uses the id read as cid, and the watch's classic address is saved to
        // watch_info.
        assertEquals("SN-7", service.pairings.get(WATCH).getString("cid"));
        assertEquals(WATCH, app().getSharedPreferences("watch_info", 0).getString("classic_address", null));
        toasted(R.string.paired_watch);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void idReadAfterTheLinkDroppedResetsInsteadOfHanging() throws Exception {
        WebService service = WebService.start();
        openScreen();
        tapWatch();
        watch("");
        settle();
        // The link drops before the retried read, so the screen must reset with an error instead
        // of pairing.
        WearableManager.getInstance().disconnect();
        link.getGatt().getServices().get(0).addCharacteristic(serialNumber("SN-7"));
        idleFor(5);
        toasted("Connection error, please try again.");
        assertNull(shown(0));
        assertTrue(service.pairings.isEmpty());
    }

    @Test
    public void refusedPairingDisconnectsAndShowsRecommendation() throws Exception {
        WebService service = WebService.start();
        app().getSharedPreferences("watch_info", 0).edit().putString("name", "Old").commit();
        openScreen();
        tapWatch();
        // Claimed after the tap but before the watch answers, so the registration is refused once
        // the id is read.
        service.pairings.put(WATCH, new JSONObject());
        watch("SN-7");
        settle();
        assertEquals("Unpair the watch from its account first.", shown(1));
        assertNull(shown(0));
        assertFalse(link.isConnected());
        // The refusal also empties watch_info, including the name saved before the screen opened.
        assertTrue(app().getSharedPreferences("watch_info", 0).getAll().isEmpty());
    }

    @Test
    public void leavingUnregistersAndDismissesProgress() throws Exception {
        WebService.start();
        openScreen();
        tapWatch();
        // Destroying the screen dismisses progress and unregisters its Bluetooth state receiver,
        // so a later discovery result adds no row.
        screen.pause().stop().destroy();
        assertNull(shown(0));
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
        found("AA:BB:CC:DD:EE:01", null);
        assertEquals(0, list.getCount());
    }
}
