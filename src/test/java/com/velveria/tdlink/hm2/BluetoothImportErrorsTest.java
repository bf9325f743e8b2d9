/*
 * Runs a Bluetooth memory import against a stub meter set up to fail and checks three traces of
 * the failure: the broadcast before the last one, the IMPORT_MESSAGE of the fail broadcast, and
 * the message of the alert dialog nested in the import dialog. Each case also requires that no
 * non-demo record was stored.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.meter.BtMeter;
import stub.meter.MemoryMeter;

/* How a Bluetooth memory import ends when the meter is not supported or its link fails. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothImportErrorsTest {

    static MemoryMeter meter(String name) {
        // A meter with one glucose record; only the name passed in changes between cases.
        return new MemoryMeter(name, "00:11:22:AA:BB:CC", 0x4277, "0000000100000002")
                .store(1, 2024, 3, 1, 7, 30, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE);
    }

    /* Runs the import until it fails; returns the error broadcast, the failure text and the message shown. */
    static String failure(MemoryMeter memory) throws InterruptedException {
        MainActivity activity = BtFlow.start();
        ImportActivity screen = BtFlow.importFrom(activity, new BtMeter(memory)).get();
        // Waits up to 90 s of real time for INTENT_RESPONSE_FAIL, because the service works on its
        // own threads.
        BtFlow.await(() -> BtFlow.broadcasts().contains("INTENT_RESPONSE_FAIL"), 90000);
        java.util.List<String> actions = BtFlow.broadcasts();
        String failText = "";
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // If more than one fail broadcast was sent, the message of the last one is kept.
            if (intent.getAction().endsWith("INTENT_RESPONSE_FAIL")) {
                failText = intent.getStringExtra("IMPORT_MESSAGE");
            }
        }
        // The alert dialog is a child of the import dialog fragment, so it is found through that
        // fragment's child manager.
        Fragment shown = screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG")
                .getChildFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertEquals("", BtFlow.rows("SELECT * FROM medical_record WHERE isdemo = 0"));
        // The second-to-last action carries the error name in every case here; with fewer than two
        // broadcasts this line throws.
        return actions.get(actions.size() - 2) + " | " + failText + " | " + shown.requireArguments().getString("MESSAGE");
    }

    @Test
    public void aMeterWithoutATdModelNameIsNotSupported() throws Exception {
        MemoryMeter memory = meter("FORA D40");
        assertEquals("BT_NOT_ENABLED_EXCEPTION | Import failed (code:8, sn:) | "
                + RuntimeEnvironment.getApplication().getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library),
                failure(memory));
        // The meter heard nothing, because the import ended on the name alone.
        assertTrue(memory.heard.isEmpty());
    }

    @Test
    public void aRecordReplyWithABadChecksumEndsTheImport() throws Exception {
        MemoryMeter memory = meter("TD-4277");
        // The reply to command 0x26 goes out with a bad checksum; the import ends with code 3
        // after the serial was already read.
        memory.corruptReplyTo = 0x26;
        assertEquals("UNKNOWN_EXCEPTION | Import failed (code:3, sn:0000000100000002) | "
                + RuntimeEnvironment.getApplication().getString(R.string.import_failed_confirm_bluetooth_turned_on),
                failure(memory));
    }

    @Test
    public void aMeterThatStopsAnsweringEndsTheImportWithATimeout() throws Exception {
        MemoryMeter memory = meter("TD-4277");
        // The meter answers nothing from command 0x2B on, which ends the import with code 14.
        memory.silentFrom = 0x2B;
        assertEquals("COMMUICATION_TIMEOUT | Import failed (code:14, sn:0000000100000002) | "
                + RuntimeEnvironment.getApplication().getString(R.string.import_failed_confirm_bluetooth_turned_on),
                failure(memory));
    }
}
