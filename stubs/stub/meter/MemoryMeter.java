/*
 * Stand-in for a TD blood glucose / multi-analyte meter's memory side: per user slot a list of
 * stored records (index 0 = newest), its model number, serial number, clock and the meter's limit
 * table, answering the app's import request frames computed from that memory:
 * 0x21 status, 0x24 model, 0x25 record date, 0x26 record value, 0x27/0x28 serial halves,
 * 0x2B record count, 0x2F A2 (limits of a measure type), 0x33 set clock, 0x50 power off.
 * Two faults a real link shows: `silentFrom` (the meter stops answering at that command) and
 * `corruptReplyTo` (that reply arrives with a wrong checksum).
 */
package stub.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MemoryMeter {
    /** Result byte kinds (bits 7-6) and test types (bits 5-2). */
    public static final int GENERAL = 0, AC = 1, PC = 2, QC = 3;
    public static final int GLUCOSE = 0, HEMATOCRIT = 6, KETONE = 7, UA = 8, CHOL = 9, HB = 11, LACTATE = 12, TG = 13;

    public final String name;
    public final String address;
    /** Model as four BCD digits, e.g. 0x4277 answers "4277". */
    public final int model;
    /** 16 hex digits: the 0x28 half first, then the 0x27 half. */
    public final String serial;
    public int firmware = 1;
    private final Map<Integer, List<int[]>> users = new HashMap<>();
    /** Limits per 0x2F A2 offset (already divided by the reader's scale): {low, high}. */
    public final Map<Integer, int[]> limits = new HashMap<>();
    /** The packed date P0..P3 of the last set-clock request, or null. */
    public volatile int[] clock;
    public final List<Integer> heard = Collections.synchronizedList(new ArrayList<Integer>());
    public volatile boolean poweredOff;
    public int silentFrom = -1;
    public int corruptReplyTo = -1;

    public MemoryMeter(String name, String address, int model, String serial) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.serial = serial;
    }

    /** Stores a record as the newest of a user's memory. */
    public MemoryMeter store(int user, int year, int month, int day, int hour, int minute, int value, int kind, int testType) {
        int[] date = MeterFrames.packDate(year, month, day, hour, minute, false);
        List<int[]> memory = memory(user);
        memory.add(0, new int[]{date[0], date[1], date[2], date[3], value, (kind << 6) | (testType << 2)});
        return this;
    }

    private List<int[]> memory(int user) {
        List<int[]> memory = users.get(user);
        if (memory == null) {
            memory = new ArrayList<>();
            users.put(user, memory);
        }
        return memory;
    }

    /** The reply to one request frame, or null when the meter sends none. */
    public synchronized byte[] answer(byte[] request) {
        if (!MeterFrames.isRequest(request) || poweredOff) {
            return null;
        }
        int cmd = MeterFrames.cmd(request);
        heard.add(cmd);
        if (cmd == silentFrom) {
            silentFrom = -2; // from here on nothing answers
        }
        if (silentFrom == -2) {
            return null;
        }
        byte[] reply = reply(cmd, request);
        if (reply != null && cmd == corruptReplyTo) {
            reply[7]++;
        }
        return reply;
    }

    private byte[] reply(int cmd, byte[] request) {
        int user = MeterFrames.data(request, 3);
        switch (cmd) {
            case 0x21:
                return MeterFrames.reply(cmd, 0, 0, 1, 0); // no strip inserted
            case 0x24:
                return MeterFrames.reply(cmd, model & 0xFF, (model >> 8) & 0xFF, firmware, 0);
            case 0x25:
            case 0x26: {
                int index = MeterFrames.word(request, 0);
                List<int[]> memory = memory(user);
                if (index >= memory.size()) {
                    return cmd == 0x25 ? MeterFrames.reply(cmd, 0, 0, 0, 0) : MeterFrames.replyWords(cmd, 65535, 0);
                }
                int[] r = memory.get(index);
                return cmd == 0x25 ? MeterFrames.reply(cmd, r[0], r[1], r[2], r[3])
                        : MeterFrames.reply(cmd, r[4] & 0xFF, (r[4] >> 8) & 0xFF, 0, r[5]);
            }
            case 0x27:
            case 0x28: {
                long half = Long.parseLong(serial.substring(cmd == 0x28 ? 0 : 8, cmd == 0x28 ? 8 : 16), 16);
                return MeterFrames.reply(cmd, (int) half & 0xFF, (int) (half >> 8) & 0xFF, (int) (half >> 16) & 0xFF, (int) (half >> 24) & 0xFF);
            }
            case 0x2B:
                return MeterFrames.replyWords(cmd, memory(user).size(), 0);
            case 0x2F: {
                if (MeterFrames.data(request, 0) != 0xA2) {
                    return null;
                }
                int[] range = limits.get(MeterFrames.data(request, 1));
                return MeterFrames.reply(cmd, 0xA2, MeterFrames.data(request, 1), range == null ? 0 : range[0], range == null ? 0 : range[1]);
            }
            case 0x33:
                clock = new int[]{MeterFrames.data(request, 0), MeterFrames.data(request, 1), MeterFrames.data(request, 2), MeterFrames.data(request, 3)};
                return MeterFrames.reply(cmd, clock[0], clock[1], clock[2], clock[3]);
            case 0x50:
                poweredOff = true;
                return null;
            default:
                return null;
        }
    }
}
