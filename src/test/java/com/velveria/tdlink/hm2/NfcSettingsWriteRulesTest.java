/*
 * Checks three rules of the settings write, each driven from MainActivity's NFC settings and a tap
 * on an M24lrTag. With clock sync off, the tag keeps its own clock in bytes 5 to 9 while the
 * checksum in 46 and 47 is recomputed. A second frame built on the same screen clears flag bits
 * the first one set. A write broken by the tag leaving is completed when the tag comes back. The
 * first and last tests wait for lastErrorCode 19; the middle one reads the payload the import
 * screen was started with.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import app.ui.NfcSettingFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.nfc.M24lrTag;

/* Rules of the NFC settings write: the frame checksum, bits of a former write, a write cut off. */
@RunWith(RobolectricTestRunner.class)
public class NfcSettingsWriteRulesTest {

    @Test
    public void withoutClockSyncTheMeterClockStaysAndTheChecksumIsRecomputed() throws Exception {
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0);
        MainActivity main = NfcFlow.start();
        // The click turns clock sync off.
        NfcFlow.openNfcSettings(main).syncToggle.performClick();
        NfcFlow.tapToWrite(tag, main);
        NfcFlow.await(() -> ImportMeterRecordService.lastErrorCode == 19, 30000);

        // 24, 3, 16, 9, 0 are the clock given to the tag's constructor (2024-03-16 09:00, year
        // minus 2000), so the phone time was not written over it.
        assertArrayEquals(new int[]{24, 3, 16, 9, 0}, bytes(tag, 5, 10));
        // The checksum is checked against the bytes the tag now holds, so it must cover the kept
        // clock; low byte first.
        int sum = 0;
        for (int i = 0; i < 46; i++) {
            sum += tag.at(i);
        }
        assertArrayEquals(new int[]{sum & 0xFF, sum >> 8}, bytes(tag, 46, 48));
    }

    @Test
    public void aSecondFrameClearsTheBitsTheFirstSet() throws Exception {
        // two taps on one NFC settings screen, the settings changed in between
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0);
        MainActivity main = NfcFlow.start();
        NfcSettingFragment nfc = NfcFlow.openNfcSettings(main);
        nfc.unitGroup.check(R.id.rb_unit2);
        nfc.timeFormat24Toggle.performClick();
        nfc.clearMemoryToggle.performClick();
        // Unit 2, the 24 h toggle and clear memory together give flag bytes 0xCD, 0x0D.
        assertArrayEquals(new int[]{0xCD, 0x0D}, flags(NfcFlow.tapOnSettings(tag, main)));

        nfc.unitGroup.check(R.id.rb_unit1);
        nfc.timeFormat24Toggle.performClick();
        nfc.clearMemoryToggle.performClick();
        nfc.buzzerToggle.performClick();
        // Undoing those three and toggling the buzzer must give 0x84, 0x0F. The bits the first
        // frame set are gone, not carried into the second.
        assertArrayEquals(new int[]{0x84, 0x0F}, flags(NfcFlow.tapOnSettings(tag, main)));
    }

    // bytes 10 and 11 of the frame the import screen is to write
    private static int[] flags(Intent importScreen) {
        // The frame comes from the NFC_PAYLOAD extra. & 0xFF turns signed Java bytes into 0 to
        // 255, so 0xCD compares as 205, not -51.
        byte[] frame = importScreen.getByteArrayExtra("NFC_PAYLOAD");
        return new int[]{frame[10] & 0xFF, frame[11] & 0xFF};
    }

    @Test
    public void aWriteCutOffByTheTagLeavingIsDoneAgainWhenItComesBack() throws Exception {
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0);
        MainActivity main = NfcFlow.start();
        NfcFlow.openNfcSettings(main);
        // leaveAfter(4) takes the tag out of the field partway through the write.
        tag.leaveAfter(4);
        ActivityController<ImportActivity> screen = NfcFlow.tapToWrite(tag, main);
        // Waits until the tag is out and the service's write thread has ended, so the second
        // attempt cannot overlap the first.
        NfcFlow.await(() -> !tag.inField() && !NfcFlow.service.writeThread.isAlive(), 30000);
        // enter() brings the tag back, which must start the write again.
        tag.enter();
        NfcFlow.await(() -> ImportMeterRecordService.lastErrorCode == 19, 30000);

        byte[] frame = NfcFlow.service.buffer;
        // After the retry, the first 48 bytes of tag memory must equal the service's buffer.
        assertArrayEquals(frame, Arrays.copyOf(tag.memory, 48));
        assertEquals(main.getString(R.string.nfc_write_finish),
                ((TextView) screen.get().findViewById(R.id.process_description)).getText().toString());
    }

    /**
     * Copies tag bytes from index from (inclusive) to index to (exclusive); 46 to 48 gives the two
     * checksum bytes.
     */
    private static int[] bytes(M24lrTag tag, int from, int to) {
        int[] b = new int[to - from];
        for (int i = from; i < to; i++) {
            b[i - from] = tag.at(i);
        }
        return b;
    }
}
