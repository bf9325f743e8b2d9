/*
 * Stand-in helper: the 8-byte meter frame, as a meter sees it (shared by the meter
 * stand-ins: Bluetooth/BLE memory meter, TD-4143, audio-jack meter).
 * [0] 0x51  [1] CMD  [2..5] D0..D3  [6] STOP (0xA3 phone->meter, 0xA5 meter->phone)  [7] CHK = sum of [0..6] & 0xFF.
 * Words are little-endian (D0 + 256*D1, D2 + 256*D3). Packed date: P0 = day | (month & 7) << 5,
 * P1 = (month >> 3) | (year - 2000) << 1, P2 = minute, P3 = hour (bit 7 = "average" flag). Month 1..12.
 */
package stub.meter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class MeterFrames {
    public static final int START = 0x51;
    public static final int STOP_PHONE = 0xA3;
    public static final int STOP_METER = 0xA5;

    private MeterFrames() {
    }

    /** Sum of bytes 0..6, & 0xFF. */
    public static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private static byte[] build(int cmd, int d0, int d1, int d2, int d3, int stop) {
        byte[] f = {(byte) START, (byte) cmd, (byte) d0, (byte) d1, (byte) d2, (byte) d3, (byte) stop, 0};
        f[7] = (byte) checksum(f);
        return f;
    }

    /** A meter -> phone frame. */
    public static byte[] reply(int cmd, int d0, int d1, int d2, int d3) {
        return build(cmd, d0, d1, d2, d3, STOP_METER);
    }

    /** A meter -> phone frame carrying two little-endian words (D0..D1, D2..D3). */
    public static byte[] replyWords(int cmd, int word0, int word1) {
        return reply(cmd, word0 & 0xFF, (word0 >> 8) & 0xFF, word1 & 0xFF, (word1 >> 8) & 0xFF);
    }

    /** A phone -> meter frame. */
    public static byte[] request(int cmd, int d0, int d1, int d2, int d3) {
        return build(cmd, d0, d1, d2, d3, STOP_PHONE);
    }

    /** True for 8 bytes with start 0x51, the given stop byte and a right checksum. */
    public static boolean isValid(byte[] frame, int stop) {
        return frame != null && frame.length == 8 && (frame[0] & 0xFF) == START && (frame[6] & 0xFF) == stop
                && (frame[7] & 0xFF) == checksum(frame);
    }

    /** True for a well-formed phone -> meter frame. */
    public static boolean isRequest(byte[] frame) {
        return isValid(frame, STOP_PHONE);
    }

    public static int cmd(byte[] frame) {
        return frame[1] & 0xFF;
    }

    /** Data byte Di (i = 0..3). */
    public static int data(byte[] frame, int i) {
        return frame[2 + i] & 0xFF;
    }

    /** Little-endian word at Di, Di+1 (i = 0 or 2). */
    public static int word(byte[] frame, int i) {
        return data(frame, i) + 256 * data(frame, i + 1);
    }

    /** The packed date P0..P3 of a time (month 1..12), with the "average" flag in bit 7 of P3. */
    public static int[] packDate(int year, int month, int day, int hour, int minute, boolean average) {
        int y = year - 2000;
        return new int[]{(day & 0x1F) | ((month & 7) << 5), ((month >> 3) & 1) | ((y & 0x7F) << 1), minute & 0x3F,
                (hour & 0x1F) | (average ? 0x80 : 0)};
    }

    /** The packed date P0..P3 of a Calendar's local time. */
    public static int[] packDate(Calendar c, boolean average) {
        return packDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), average);
    }

    /**
     * Reads the next frame: skips bytes up to a 0x51 and returns it with the 7 bytes after it;
     * null when the stream ends first.
     */
    public static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != START);
        byte[] f = new byte[8];
        f[0] = (byte) START;
        for (int i = 1; i < 8; i++) {
            b = in.read();
            if (b < 0) {
                return null;
            }
            f[i] = (byte) b;
        }
        return f;
    }
}
