/*
 * Runs one full Bluetooth import, from MainActivity.startImport until the import screen finishes,
 * and checks what it leaves: the two records, the meter profile and the METER preference. It also
 * checks the stub meter's clock and power state, the broadcasts, the log line and the intent back
 * to MainActivity.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import app.database.PrefsUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.meter.BtMeter;
import stub.meter.MemoryMeter;

/* A Bluetooth meter's memory import, from the import screen MainActivity.startImport opens. */
@RunWith(RobolectricTestRunner.class)
public class ImportMeterRecordServiceTest {

    @Test
    public void aChosenMeterIsConnectedAndItsMemoryImported() throws Exception {
        MemoryMeter memory = new MemoryMeter("TD-4277", "00:11:22:AA:BB:CC", 0x4277, "0000000100000002")
                .store(1, 2024, 3, 1, 7, 30, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE)
                .store(1, 2024, 3, 1, 12, 15, 162, MemoryMeter.PC, MemoryMeter.GLUCOSE);
        BtMeter meter = new BtMeter(memory);
        MainActivity activity = BtFlow.start();
        ImportActivity screen = BtFlow.importFrom(activity, meter).get();

        // The service works on its own threads, so this waits up to 60 s of real time.
        BtFlow.await(screen::isFinishing, 60000);

        // Datetimes are compared as local-time milliseconds built by millis.
        assertEquals("1 105 " + millis(7, 30) + " 1\n1 162 " + millis(12, 15) + " 1\n",
                BtFlow.rows("SELECT m_type, value_1, m_datetime, extension_id FROM medical_record WHERE isdemo = 0 ORDER BY m_datetime"));
        // last_import is the time of the newest record, 12:15, not the time of the import;
        // device_type holds the model's hex digits.
        assertEquals("0000000100000002 00:11:22:AA:BB:CC 4277 2024-03-01 12:15:00\n",
                BtFlow.rows("SELECT device_id, device_mac, device_type, CAST(last_import AS TEXT) FROM meter_profile"));
        assertEquals("0000000100000002", PrefsUtils.getPreference(RuntimeEnvironment.getApplication(), "METER", ""));
        // The import set the meter's clock and then powered the meter off.
        assertTrue(memory.clock != null && memory.poweredOff);
        assertTrue(BtFlow.broadcasts().toString(), BtFlow.broadcasts().containsAll(Arrays.asList(
                "IMPORTING", "INTENT_RESPONSE_COUNTS", "RESPONSE_COUNT_TOTALCOUNT", "IMPORT_SUCCESSFUL", "FINISH_IMPORT")));
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "ProCheckLog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Import 2 of 2 records"));
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
        // MainActivity is started again with the back flag set and the last state 19.
        assertEquals(19, back.getIntExtra("IMPORT_LAST_STATE", 0));
    }

    /**
     * Builds 2024-03-01 hour:minute:00 in the default time zone. clear() first zeroes every field,
     * milliseconds included, so the value matches the stored one exactly.
     */
    static long millis(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 1, hour, minute, 0);
        return c.getTimeInMillis();
    }
}
