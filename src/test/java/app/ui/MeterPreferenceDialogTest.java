/*
 * Tests the Bluetooth meter list opened from the Settings tab. The first test runs a search that
 * finds an advertising stub meter, pairs it, renames it and saves. The second takes a meter
 * address from the scanner activity result, deletes the meter stored before start and saves.
 * Saving writes the paired slots to preferences and the setting table, and the first test also
 * checks the app's Bluetooth connection. openMeterList is the shared entry point; the dialog it
 * returns exists once the settings button has been clicked.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.BtFlow;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.meter.BleMeter;

/* The BLE meter list of the Settings tab: search, pair, rename, delete, QR pairing, save. */
@RunWith(RobolectricTestRunner.class)
public class MeterPreferenceDialogTest {

    static MeterPreferenceDialog openMeterList(MainActivity activity) {
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_ble).performClick();
        Host.idle();
        SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag("h2")
                .getChildFragmentManager().findFragmentByTag("SettingFragment");
        return settings.meterDialog;
    }

    @Test
    public void aFoundMeterIsPairedRenamedAndSaved() throws Exception {
        // Declares Bluetooth LE support on the shadow package manager so the search can run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleMeter meter = new BleMeter("TD-4277", "00:11:22:AA:BB:CC", request -> null);
        MainActivity activity = BtFlow.start();
        MeterPreferenceDialog list = openMeterList(activity);

        list.searchButton.performClick();
        // The meter advertises only after the search has started, so the scan sees it.
        meter.advertise();
        // Waits up to 5000 ms for the found-meters list and its adapter to appear.
        BtFlow.await(() -> list.pendingFragment != null && list.pendingFragment.adapter != null, 5000);
        ListView found = list.pendingFragment.listView;
        // In the found list this row button moves the meter into the paired list, whose first row
        // is renamed next.
        found.getAdapter().getView(0, null, found).findViewById(R.id.btn_del).performClick();
        Host.idle();
        AEditText name = (AEditText) list.listView.getAdapter().getView(0, null, list.listView).findViewById(R.id.tv_title);
        name.setText("Kitchen");
        // The rename is committed by a Back key release that the edit field gets before the
        // keyboard.
        name.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back asks whether to save; the next line answers Save.
        list.backButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals("Kitchen", PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals("00:11:22:AA:BB:CC", PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals(1, PrefsUtils.getPreference(activity, "PAIRED_METER_COUNT", 0));
        // Once a meter is paired, the display parameter is 7, the full set of analytes.
        assertEquals(7, PrefsUtils.getPreference(activity, "APP_DISPALY_PARAMS", 0));
        assertEquals("Kitchen\n", BtFlow.rows("SELECT conf_str_value FROM setting WHERE conf_name = 'BLE_PAIRED_METER_NAME_0'"));
        assertTrue(activity.monitorService.bluetoothConnection.isPaired("00:11:22:AA:BB:CC"));
    }

    @Test
    public void aScannedQrCodePairsItsMeterAndADeletedMeterMakesRoom() throws Exception {
        // One meter is already paired before start, in slot 0.
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_NAME_0", "TD-4277");
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_ADDR_0", "00:11:22:AA:BB:CC");
        MainActivity activity = BtFlow.start();
        MeterPreferenceDialog list = openMeterList(activity);

        list.scanButton.performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN.TDLink_HM2", scan.getAction());
        // The activity is paused and stopped before the result is delivered, as when another app
        // is in front, and then resumed.
        Host.main.pause().stop(); // the scanner app is in front, then answers
        // The 12 hex digits come without colons and are stored as the colon-separated address
        // 00:11:22:AA:BB:CD, which also serves as the name.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "001122AABBCD"));
        Host.main.restart().start().resume();
        Host.idle();
        // Deletes the first row, the meter paired before start; the scanned meter then moves to
        // slot 0 and slot 1 is cleared.
        list.listView.getAdapter().getView(0, null, list.listView).findViewById(R.id.btn_del).performClick();
        list.backButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals("00:11:22:AA:BB:CD", PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals("00:11:22:AA:BB:CD", PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals("", PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_ADDR_1", "-"));
        assertEquals(1, PrefsUtils.getPreference(activity, "PAIRED_METER_COUNT", 0));
    }
}
