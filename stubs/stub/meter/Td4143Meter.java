/*
 * Stand-in for a TD-4143 meter in live-measuring mode. It answers each
 * phone frame from its own state: the strip (or code card) in its port with the strip's code, type
 * byte, lot status and expiry date, the sample applied and the result it measured (value, result
 * byte, hematocrit, second value), a pending meter error, its serial, model and clock, its valid
 * flag and its measuring limits. The result poll 0x42 is held until the test ends. The user's acts (insert a
 * strip, apply blood, pull the strip) are its methods. Frames come and go through a Link (the
 * USB cable, UsbMeterCable); the frame codec is MeterFrames.
 */
package stub.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Td4143Meter {

    /** The carrier to the phone. */
    public interface Link {
        void send(byte[] frame);
    }

    public Link link;
    /** 16 hex digits: 0x28 carries the first eight, 0x27 the last eight. */
    public String serial = "4143100000000001";
    public int model = 0x4143;
    public int firmware = 1;
    /** 0x2F range limits per offset (byte values, the app scales them). */
    public final Map<Integer, int[]> limits = new HashMap<>();
    /** Commands received, in order. */
    public final List<Integer> received = new ArrayList<>();
    /** Last clock set by the phone: P0..P3. */
    public int[] clock;

    /** The strip lot: status (0 = unknown lot) and expiry date. */
    public int lotStatus = 1;
    public int[] expiry = {2099, 12, 31};
    /** The word that a 0x2F read other than 0xA2 answers; 0xA55A is the meter's valid flag. */
    public int flag = 0xA55A;

    private boolean strip;
    private boolean codeCard;
    private int code;
    private int typeByte;
    private boolean measured;
    private int value;
    private int resultByte;
    private int hematocrit;
    private int second;
    private int errorCode;
    private boolean pollHeld;

    public Td4143Meter() {
        limits.put(0, new int[]{7, 18});
    }

    // ---- the user's acts

    /** A test strip of the lot with its code and type byte (0 glucose, 55 ketone ...). */
    public synchronized void insertStrip(int code, int typeByte) {
        this.strip = true;
        this.code = code;
        this.typeByte = typeByte;
        this.measured = false;
    }

    /** A code card: the meter reads type * 1000 + code from it. */
    public synchronized void insertCodeCard(int type, int code) {
        this.codeCard = true;
        this.code = type * 1000 + code;
    }

    public synchronized void removeCodeCard() {
        this.codeCard = false;
    }

    /** Blood on the strip: the meter measures and ends the test with this result. */
    public synchronized void applySample(int value, int resultByte, int hematocrit, int second) {
        this.value = value;
        this.resultByte = resultByte;
        this.hematocrit = hematocrit;
        this.second = second;
        this.measured = true;
        answerHeldPoll();
    }

    /** The meter fails (e.g. a bad strip or sample): status error, code in 0x2E and the poll reply. */
    public synchronized void fail(int errorCode) {
        this.errorCode = errorCode;
        answerHeldPoll();
    }

    public synchronized void removeStrip() {
        this.strip = false;
        this.measured = false;
        this.errorCode = 0;
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    public synchronized boolean receivedCommand(int cmd) {
        return received.contains(cmd);
    }

    // ---- the protocol

    private int status() {
        if (errorCode != 0) {
            return 4;
        }
        if (codeCard) {
            return 129;
        }
        if (!strip) {
            return 1;
        }
        return measured ? 66 : 2;
    }

    private void answerHeldPoll() {
        if (pollHeld && (measured || errorCode != 0)) {
            pollHeld = false;
            link.send(pollReply());
        }
    }

    private byte[] pollReply() {
        return MeterFrames.reply(0x42, errorCode != 0 ? errorCode : 0x1A, 0, 0, 0);
    }

    /** One phone frame in; its reply (if any) goes out on the link. */
    public synchronized void receive(byte[] frame) {
        if (!MeterFrames.isRequest(frame)) {
            return;
        }
        int cmd = MeterFrames.cmd(frame);
        received.add(cmd);
        byte[] reply = answer(cmd, frame);
        if (reply != null) {
            link.send(reply);
        }
    }

    private byte[] answer(int cmd, byte[] f) {
        switch (cmd) {
            case 0x31:
            case 0x33:
                if (cmd == 0x33) {
                    clock = new int[]{MeterFrames.data(f, 0), MeterFrames.data(f, 1), MeterFrames.data(f, 2), MeterFrames.data(f, 3)};
                }
                return MeterFrames.reply(cmd, MeterFrames.data(f, 0), MeterFrames.data(f, 1), MeterFrames.data(f, 2), MeterFrames.data(f, 3));
            case 0x21:
                return MeterFrames.reply(0x21, 0, 0, status(), 0);
            case 0x24:
                return MeterFrames.reply(0x24, model & 0xFF, model >> 8, firmware, 0);
            case 0x27:
            case 0x28: {
                String half = cmd == 0x28 ? serial.substring(0, 8) : serial.substring(8);
                int[] b = new int[4];
                for (int i = 0; i < 4; i++) {
                    b[i] = Integer.parseInt(half.substring(2 * i, 2 * i + 2), 16);
                }
                return MeterFrames.reply(cmd, b[3], b[2], b[1], b[0]);
            }
            case 0x2C:
                if (MeterFrames.data(f, 2) == 1) {
                    return MeterFrames.replyWords(0x2C, lotStatus, (expiry[0] - 2000) << 9 | expiry[1] << 5 | expiry[2]);
                }
                if (codeCard) {
                    return MeterFrames.replyWords(0x2C, code, 0);
                }
                return strip ? MeterFrames.reply(0x2C, code & 0xFF, code >> 8, 0, typeByte) : MeterFrames.reply(0x2C, 0, 0, 0, 0);
            case 0x2E:
                return MeterFrames.reply(0x2E, errorCode, 0, 0, 0);
            case 0x2F:
                if (MeterFrames.data(f, 0) == 0xA2) {
                    int[] range = limits.containsKey(MeterFrames.data(f, 1)) ? limits.get(MeterFrames.data(f, 1)) : new int[2];
                    return MeterFrames.reply(0x2F, 0xA2, MeterFrames.data(f, 1), range[0], range[1]);
                }
                return MeterFrames.replyWords(0x2F, 0, flag);
            case 0x42:
                if (measured || errorCode != 0) {
                    return pollReply();
                }
                pollHeld = true;
                return null;
            case 0x26: {
                int sel = MeterFrames.data(f, 0);
                if (sel == 0) {
                    return MeterFrames.reply(0x26, value & 0xFF, value >> 8, 0, resultByte);
                }
                return MeterFrames.replyWords(0x26, sel == 1 ? hematocrit : second, 0);
            }
            default:
                return null;
        }
    }
}
