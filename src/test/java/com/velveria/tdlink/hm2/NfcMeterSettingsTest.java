/*
 * Edits the NFC settings screen, writes them to an M24lrTag by a tap, and compares tag bytes 0 to
 * 47 with a frame the test builds itself. frame rebuilds the expected bytes from a given clock and
 * from the stored target preferences. Because the write puts the phone clock into the frame, the
 * test takes the time before and after the write and accepts a match with either.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import app.database.PrefsUtils;
import app.ui.NfcSettingFragment;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.nfc.M24lrTag;

/* NFC meter settings edited in Settings, then written to the meter's tag by a tap. */
@RunWith(RobolectricTestRunner.class)
public class NfcMeterSettingsTest {

    @Test
    public void theEditedSettingsFrameLandsInTagBlocks0To11() throws Exception {
        M24lrTag tag = new M24lrTag("1234567890123456", 2024, 3, 16, 9, 0);
        MainActivity main = NfcFlow.start();
        NfcSettingFragment nfc = NfcFlow.openNfcSettings(main);
        nfc.buzzerToggle.performClick();
        nfc.clearMemoryToggle.performClick();
        // The minute may roll over between here and the write, so a second time is taken after it.
        Calendar before = Calendar.getInstance();

        ActivityController<ImportActivity> screen = NfcFlow.tapToWrite(tag, main);
        // Waits for lastErrorCode 19, the value these write tests treat as done; the screen must
        // then show nfc_write_finish.
        NfcFlow.await(() -> ImportMeterRecordService.lastErrorCode == 19, 30000);
        Calendar after = Calendar.getInstance();

        assertEquals(main.getString(R.string.nfc_write_finish),
                ((TextView) screen.get().findViewById(R.id.process_description)).getText().toString());
        int[] written = new int[48];
        for (int i = 0; i < 48; i++) {
            written[i] = tag.at(i);
        }
        int[] frame = frame(before);
        // If the frame built from the earlier time differs, the clock moved on during the write.
        // The frame is rebuilt from the later time, which must then match exactly.
        if (!Arrays.equals(frame, written)) {
            frame = frame(after);
        }
        assertArrayEquals(frame, written);
    }

    // the settings frame with clock sync on, mg/dL, 24 h, buzzer on, clear memory, no alarms, CHOL mg/dL, UA mmol/L
    private static int[] frame(Calendar now) {
        Application app = RuntimeEnvironment.getApplication();
        int[] f = new int[48];
        // Every byte not set below stays 0xFF.
        Arrays.fill(f, 0xFF);
        // Bytes 5 to 9 hold year minus 2000, month 1 to 12 (Calendar months start at 0), day, hour
        // and minute. For example, 16 March 2024 09:00 gives 24, 3, 16, 9, 0.
        int[] head = {0xFF, 0xFF, 0xA3, 0xFF, 0x15, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0x84, 0x0D, 0, 0, 0, 0,
                9, 5, 10, 10, 11, 15, 13, 20};
        System.arraycopy(head, 0, f, 0, head.length);
        String[] targets = {"AC_TARGET_LOW", "AC_TARGET_HIGH", "PC_TARGET_LOW", "PC_TARGET_HIGH", "GEN_TARGET_LOW", "GEN_TARGET_HIGH"};
        // Bytes 24 to 29 are the six targets read from preferences: low then high for AC, PC and
        // general.
        for (int i = 0; i < 6; i++) {
            f[24 + i] = (Integer) PrefsUtils.getPreference(app, targets[i], 0);
        }
        f[36] = 0xFE;
        // The checksum sums bytes 0 to 45 and stores the low byte in 46 and the high byte in 47. A
        // sum of 0x2A31 gives 0x31 then 0x2A. The sum can reach at most 46 × 255 = 11730, so two
        // bytes always hold it.
        int sum = 0;
        for (int i = 0; i < 46; i++) {
            sum += f[i];
        }
        f[46] = sum & 0xFF;
        f[47] = sum >> 8;
        return f;
    }
}
