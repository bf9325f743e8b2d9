/*
 * Drives the NFC import screen with an M24lrTag and checks what ends up in medical_record. Each
 * test builds a tag with records and taps it in through tapInImportScreen, which starts the import
 * screen and hands it the tag. It then waits up to 30 s for ImportMeterRecordService.importing to
 * turn false before reading the database. The timeout test also looks through the app's sent
 * broadcasts, via message, for the text shown to the user.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.nfc.M24lrTag;

/* Rules of the NFC memory import: the hematocrit pairing and a tag lost mid-read. */
@RunWith(RobolectricTestRunner.class)
public class NfcImportRulesTest {

    @Test
    public void aReadingWithoutItsHematocritPartnerIsNotImported() throws Exception {
        // 07:10 reading with its partner, then the reading of 08:30 without one
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0)
                .record(2024, 3, 15, 7, 10, 40, 3, 6)
                .record(2024, 3, 15, 7, 10, 98, 1, 0)
                .record(2024, 3, 15, 8, 30, 123, 1, 0);
        tapInImportScreen(tag);
        NfcFlow.await(() -> !ImportMeterRecordService.importing, 30000);

        // Only the 07:10 pair is stored, the reading as m_type 1 and its partner as 90. The 08:30
        // reading has no 3,6 record at its own time ahead of it, so it is dropped.
        assertEquals("1 98\n90 40\n", NfcFlow.rows("SELECT m_type, CAST(value_1 AS INTEGER) FROM medical_record WHERE isdemo = 0 ORDER BY m_type"));
    }

    @Test
    public void theTagLeavingTheFieldMidReadEndsWithTheTimeoutMessage() throws Exception {
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0)
                .record(2024, 3, 15, 8, 30, 42, 3, 6)
                .record(2024, 3, 15, 8, 30, 123, 1, 0);
        // leaveAfter(5) takes the tag out of the field partway through the read, so the import
        // must stop short.
        tag.leaveAfter(5);
        ActivityController<ImportActivity> screen = tapInImportScreen(tag);
        NfcFlow.await(() -> !ImportMeterRecordService.importing, 30000);

        // The timeout text reaches the screen through a broadcast with the COMMUICATION_TIMEOUT
        // action. Its message must equal nfc_read_timeout, and the ll_timeout panel must be
        // showing.
        assertEquals(screen.get().getString(R.string.nfc_read_timeout), message("com.velveria.tdlink.hm2.COMMUICATION_TIMEOUT"));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.ll_timeout).getVisibility());
        // An empty string means no non-demo record was kept from the cut-off read.
        assertEquals("", NfcFlow.rows("SELECT m_type FROM medical_record WHERE isdemo = 0"));
    }

    private static ActivityController<ImportActivity> tapInImportScreen(M24lrTag tag) throws Exception {
        ActivityController<ImportActivity> screen = NfcFlow.startNfcImport();
        NfcFlow.tapToRead(tag, screen.get());
        return screen;
    }

    /**
     * Returns the IMPORT_MESSAGE extra of the first broadcast sent so far with the given action.
     * It returns null when there was none, which then fails the equality check.
     */
    private static String message(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                return intent.getStringExtra("IMPORT_MESSAGE");
            }
        }
        return null;
    }
}
