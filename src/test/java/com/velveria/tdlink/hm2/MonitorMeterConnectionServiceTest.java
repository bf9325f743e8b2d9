/*
 * Lets the monitor service pick up a meter on its own and checks that it starts ImportActivity
 * with the meter's address, whose import then stores the record. A classic meter connects to the
 * service's listening socket. A BLE meter already paired in preferences is recognised from its
 * advertising and opens the import in BLE mode.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import app.bluetooth.BluetoothConnection;
import app.database.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.meter.BleMeter;
import stub.meter.BtMeter;
import stub.meter.MemoryMeter;

/* The monitor service listens for meters in the background and opens the import screen. */
@RunWith(RobolectricTestRunner.class)
public class MonitorMeterConnectionServiceTest {

    /**
     * One glucose reading, 105 at 07:30, which both cases expect as the stored row.
     */
    static MemoryMeter memory() {
        return new MemoryMeter("TD-4277", "00:11:22:AA:BB:CC", 0x4277, "0000000100000002")
                .store(1, 2024, 3, 1, 7, 30, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE);
    }

    @Test
    public void aClassicMeterConnectingToTheListeningPhoneIsImported() throws Exception {
        BtMeter meter = new BtMeter(memory());
        MainActivity activity = BtFlow.start();
        BluetoothConnection link = activity.monitorService.bluetoothConnection;
        // State 1 is listening, set up by the resume poll that BtFlow.start waits for.
        assertEquals(1, link.getState());

        // The meter connects to the phone, not the other way round.
        meter.connectTo(link.acceptThread.serverSocket);
        // peek leaves the intent in place, so startedImportScreen can still take it below.
        BtFlow.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:AA:BB:CC", started.getStringExtra("METER_MAC_ADDRESS"));
        // The default is false, so this passes only when the monitor sets the extra.
        assertTrue(started.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        ImportActivity screen = BtFlow.startedImportScreen().get();
        BtFlow.await(screen::isFinishing, 60000);
        assertEquals("1 105\n", BtFlow.rows("SELECT m_type, value_1 FROM medical_record WHERE isdemo = 0"));
    }

    @Test
    public void aPairedBleMeterSeenTwiceOpensTheImportInBleMode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Entry 0 of the paired list; its name and address match the advertising meter.
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_NAME_0", "TD-4277");
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "BLE_PAIRED_METER_ADDR_0", "00:11:22:AA:BB:CC");
        BleMeter meter = new BleMeter(memory());
        MainActivity activity = BtFlow.start();
        BluetoothConnection link = activity.monitorService.bluetoothConnection;

        meter.advertise();
        // After the first advertisement the link moves to state 3, and the import is expected only
        // after the second one.
        BtFlow.await(() -> link.getState() == 3, 20000);
        // More than a second of real time separates the two sightings.
        Thread.sleep(1100);
        meter.advertise();
        BtFlow.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("00:11:22:AA:BB:CC", started.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(started.getBooleanExtra("BLE_MODE", false));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(started.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));
        ImportActivity screen = BtFlow.startedImportScreen().get();
        BtFlow.await(screen::isFinishing, 60000);
        assertEquals("1 105\n", BtFlow.rows("SELECT m_type, value_1 FROM medical_record WHERE isdemo = 0"));
    }
}
