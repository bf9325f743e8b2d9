/*
 * Runs whole Bluetooth imports against stub meters and checks the stored rows through one query
 * ordered by time, then type. The cases cover duplicates being skipped and ending the import, and
 * hematocrit kept only beside a glucose reading of the same minute. They also cover the TD-3261
 * user slot chosen by IMPORT_EXTENSION and the finish notification while the import screen is in
 * the background.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.database.DbHelper;
import app.database.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.meter.BtMeter;
import stub.meter.MemoryMeter;

/* The rules a Bluetooth memory import keeps: duplicates, the HCT partner, the user slot, the notification. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothImportRulesTest {

    /**
     * The name comes from the model in hex: 0x4277 gives "TD-4277" and 0x3261 gives "TD-3261".
     * Address and serial are fixed.
     */
    static MemoryMeter meter(int model) {
        return new MemoryMeter("TD-" + Integer.toHexString(model), "00:11:22:AA:BB:CC", model, "0000000100000002");
    }

    static void importAll(MainActivity activity, BtMeter meter) throws InterruptedException {
        ImportActivity screen = BtFlow.importFrom(activity, meter).get();
        // The import is over once the import screen finishes, within 60 s of real time.
        BtFlow.await(screen::isFinishing, 60000);
    }

    static String rows() {
        // One line per record, as "m_type value_1 extension_id".
        return BtFlow.rows("SELECT m_type, value_1, extension_id FROM medical_record WHERE isdemo = 0 ORDER BY m_datetime, m_type");
    }

    @Test
    public void recordsAlreadyStoredAreSkippedAndTheThirdOneEndsTheImport() throws Exception {
        MemoryMeter memory = meter(0x4277);
        // Four glucose readings, 101 to 104, on March 1 to 4 at 08:00.
        for (int i = 1; i <= 4; i++) {
            memory.store(1, 2024, 3, i, 8, 0, 100 + i, MemoryMeter.AC, MemoryMeter.GLUCOSE);
        }
        BtMeter meter = new BtMeter(memory);
        MainActivity activity = BtFlow.start();
        importAll(activity, meter);
        // the user deletes the oldest reading, then measures once more
        DbHelper.getInstance(activity).getWritableDatabase().delete("medical_record", "value_1 = ?", new String[]{"101"});
        memory.store(1, 2024, 3, 5, 8, 0, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE);

        // The same meter now holds five readings: 105 is new, 102 to 104 are already stored, and
        // 101 was deleted.
        importAll(activity, meter);

        // 101 stays gone because the import ended on the already stored readings before reaching
        // it, while 105 was added.
        assertEquals("1 102 1\n1 103 1\n1 104 1\n1 105 1\n", rows());
    }

    @Test
    public void aReadingBringsItsHematocritPartnerOnlyWhenBothHaveTheSameTime() throws Exception {
        MemoryMeter memory = meter(0x4277)
                .store(1, 2024, 3, 1, 7, 30, 42, MemoryMeter.QC, MemoryMeter.HEMATOCRIT)
                .store(1, 2024, 3, 1, 7, 30, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE)
                .store(1, 2024, 3, 1, 12, 10, 45, MemoryMeter.QC, MemoryMeter.HEMATOCRIT)
                .store(1, 2024, 3, 1, 12, 15, 162, MemoryMeter.PC, MemoryMeter.GLUCOSE);
        MainActivity activity = BtFlow.start();

        importAll(activity, new BtMeter(memory));

        // HCT 42 shares 07:30 with glucose 105 and is stored as type 90 next to it. HCT 45 at
        // 12:10 has no glucose reading at that time and is dropped.
        assertEquals("1 105 1\n90 42 1\n1 162 1\n", rows());
    }

    @Test
    public void aTd3261IsReadFromTheUserSlotOfItsImportExtension() throws Exception {
        MemoryMeter memory = meter(0x3261)
                .store(1, 2024, 3, 1, 7, 30, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE)
                .store(3, 2024, 3, 1, 8, 0, 88, MemoryMeter.AC, MemoryMeter.GLUCOSE);
        // With IMPORT_EXTENSION at 2, only the reading stored with first argument 3 is expected,
        // and it gets extension_id 3.
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "IMPORT_EXTENSION", 2);
        MainActivity activity = BtFlow.start();

        importAll(activity, new BtMeter(memory));

        assertEquals("1 88 3\n", rows());
    }

    @Test
    public void anImportLeftInTheBackgroundEndsWithItsNotification() throws Exception {
        MemoryMeter memory = meter(0x4277).store(1, 2024, 3, 1, 7, 30, 105, MemoryMeter.AC, MemoryMeter.GLUCOSE);
        MainActivity activity = BtFlow.start();
        ActivityController<ImportActivity> screen = BtFlow.importFrom(activity, new BtMeter(memory));
        // The import keeps running in the service after the screen stops.
        screen.pause().stop(); // the user leaves the import screen

        // 19 is the same last state a foreground import hands back as IMPORT_LAST_STATE.
        BtFlow.await(() -> ImportMeterRecordService.lastErrorCode == 19, 60000);

        // The import's notification is looked up by the id the app posts it under.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13872013);
        assertEquals(activity.getString(R.string.import_successful), shadowOf(shown).getContentText().toString());
        assertEquals("1 105 1\n", rows());

        // tapped once the process is gone: the screen gets the notification's intent alone and closes
        ImportActivity.savedIntent = null;
        // The last intent the pending intent holds is what a tap delivers.
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        assertTrue(Robolectric.buildActivity(ImportActivity.class, tap[tap.length - 1]).setup().get().isFinishing());
    }
}
