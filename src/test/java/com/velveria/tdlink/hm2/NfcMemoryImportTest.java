/*
 * Checks the NFC memory import end to end: a tag holding a hematocrit record and a reading is
 * tapped into ImportActivity, and the test waits until ImportMeterRecordService.importing turns
 * false. The first test enters through NfcFlow.startNfcImport and checks the stored records, the
 * meter_profile row and the METER preference. The second walks from MainActivity's Settings tab
 * with Bluetooth switched off, so the NFC path has to work without the adapter.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import app.database.PrefsUtils;

import host.Host;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.nfc.M24lrTag;

/* Settings "NFC import", the meter's tag touches the phone, its readings become records. */
@RunWith(RobolectricTestRunner.class)
public class NfcMemoryImportTest {

    @Test
    public void aTagTapImportsEachReadingWithItsHematocritPartner() throws Exception {
        // a reading (2024-03-15 08:30, 123 mg/dL, AC) after its hematocrit record (QC, 42 %)
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0)
                .record(2024, 3, 15, 8, 30, 42, 3, 6)
                .record(2024, 3, 15, 8, 30, 123, 1, 0);
        ActivityController<ImportActivity> screen = NfcFlow.startNfcImport();
        NfcFlow.tapToRead(tag, screen.get());
        NfcFlow.await(() -> !ImportMeterRecordService.importing, 30000);

        Calendar at = Calendar.getInstance();
        at.clear();
        // clear() leaves seconds and milliseconds at zero, which set() does not touch. The
        // expected m_datetime is therefore the local-time millis of 2024-03-15 08:30 exactly.
        at.set(2024, Calendar.MARCH, 15, 8, 30);
        // Both records carry that time. value_4 is the record argument after the value: 1 for the
        // reading, 3 for the hematocrit.
        assertEquals("1 123 1 " + at.getTimeInMillis() + "\n90 42 3 " + at.getTimeInMillis() + "\n",
                NfcFlow.rows("SELECT m_type, CAST(value_1 AS INTEGER), value_4, m_datetime FROM medical_record WHERE isdemo = 0 ORDER BY m_type"));
        // The meter is recorded under the tag's serial: device_mac is TD, then the device type
        // 4206, then the serial.
        assertEquals("TD42061234567890123456 4206 1234567890123456\n",
                NfcFlow.rows("SELECT device_mac, device_type, device_id FROM meter_profile"));
        // The serial is also saved as the METER preference.
        assertEquals("1234567890123456", PrefsUtils.getPreference(RuntimeEnvironment.getApplication(), "METER", ""));
    }

    @Test
    public void aTagIsReadWithBluetoothSwitchedOff() throws Exception {
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0)
                .record(2024, 3, 15, 8, 30, 42, 3, 6)
                .record(2024, 3, 15, 8, 30, 123, 1, 0);
        MainActivity main = NfcFlow.start();
        // Bluetooth is switched off only after MainActivity has started, and before the import is
        // opened from Settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        main.findViewById(R.id.btn_nfc_import).performClick();
        // startedImportScreen picks up the ImportActivity the button launched. The wait retries
        // dispatchTo for up to 5 s until it returns true, and only then is the tag tapped.
        ActivityController<ImportActivity> screen = NfcFlow.startedImportScreen();
        NfcFlow.await(() -> NfcFlow.dispatchTo(screen.get()), 5000);
        NfcFlow.tapToRead(tag, screen.get());
        NfcFlow.await(() -> !ImportMeterRecordService.importing, 30000);

        assertEquals("1 123\n90 42\n", NfcFlow.rows("SELECT m_type, CAST(value_1 AS INTEGER) FROM medical_record WHERE isdemo = 0 ORDER BY m_type"));
    }
}
