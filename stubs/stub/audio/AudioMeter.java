/*
 * Stand-in for an audio-jack meter in the phone's headset jack. plugIn() sends
 * the headset-plug broadcast and becomes the microphone line (ShadowAudioRecord source) and the
 * listener of what the app plays (ShadowAudioTrack data listener; short writes reach it through
 * host.PcmAudioTrack). Line: 44.1 kHz mono PCM16 at about real time, bit cell 37 samples; the meter
 * sends negative pulses (3 samples at -12000), the phone positive ones; a byte is a start pulse, 8
 * data cells LSB first and 2 empty stop cells; each frame (stub.meter.MeterFrames) comes
 * after 4000 quiet samples; the line noise stays within +-30. The meter's time is its sample count.
 *
 * The meter holds a strip slot (strip code), the test of an applied sample and its stored result.
 * It answers each request frame once:
 *   0x31 wake, 0x29 session start -> echo;
 *   0x2C strip -> D0 D1 strip code, D2 1 with a strip in (else 0);
 *   0x21 status -> D2 1 no strip, 65 strip in and ready for a sample, 2 strip in with a sample on it;
 *   0x42 result poll -> held until the running test ends, then D0 0x1A (ready);
 *   0x26 result -> D0 D1 value, D2 0, D3 result byte 0 (general glucose); the result is then read.
 * Its own reports: a strip put in -> the 0x2C frame above; the strip pulled while a poll is held or a
 * test runs -> 0x2E with D0 = 40 (test aborted); a stored, unread result -> 0x42 with D0 0 (test over,
 * result stored), once a second until the phone reads it.
 */
package stub.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stub.meter.MeterFrames;

public final class AudioMeter implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {
    private static final int RATE = 44100;
    private static final int CELL = 37;
    private static final int GAP = 4000;
    private static final int TEST_SAMPLES = RATE;
    private static final int REPORT_SAMPLES = RATE;
    private static final int ERROR_ABORTED = 40;
    private static final int LEVEL = 12000;
    private static final int THRESHOLD = 6000;

    private final int stripCode;
    private boolean plugged;
    private boolean stripIn;
    private boolean pollHeld;
    private long testEndsAt = -1;
    private int sample;
    private int result = -1;
    private long nextReportAt = -1;
    private boolean corruptNext;

    // meter -> phone
    private final ArrayDeque<short[]> out = new ArrayDeque<>();
    private int outPos;
    private long clock;
    private int noise = 12345;

    // phone -> meter
    private short[] heard = new short[0];
    private final byte[] frame = new byte[8];
    private int frameLen;
    private int quiet;

    public AudioMeter(int stripCode) {
        this.stripCode = stripCode;
    }

    public void plugIn(Context context) {
        synchronized (this) {
            plugged = true;
        }
        ShadowAudioRecord.setSource(this);
        ShadowAudioTrack.addAudioDataListener(this);
        context.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("name", "meter").putExtra("microphone", 1));
    }

    public void unplug(Context context) {
        synchronized (this) {
            plugged = false;
            out.clear();
            pollHeld = false;
            testEndsAt = -1;
            nextReportAt = -1;
        }
        ShadowAudioTrack.removeAudioDataListener(this);
        context.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
    }

    public synchronized void insertStrip() {
        stripIn = true;
        send(MeterFrames.reply(0x2C, stripCode & 0xFF, stripCode >> 8, 1, 0));
    }

    public synchronized void pullStrip() {
        stripIn = false;
        if (pollHeld || testEndsAt >= 0) {
            pollHeld = false;
            testEndsAt = -1;
            send(MeterFrames.reply(0x2E, ERROR_ABORTED, 0, 0, 0));
        }
    }

    /** A drop of blood on the strip; the test runs TEST_SAMPLES long. */
    public synchronized void applySample(int mgdl) {
        if (stripIn && testEndsAt < 0) {
            sample = mgdl;
            testEndsAt = clock + TEST_SAMPLES;
        }
    }

    /** The next frame the meter sends gets a wrong checksum (a glitch on the line). */
    public synchronized void corruptNextFrame() {
        corruptNext = true;
    }

    private void onRequest(byte[] request) {
        int cmd = MeterFrames.cmd(request);
        switch (cmd) {
            case 0x31:
            case 0x29:
                send(MeterFrames.reply(cmd, 0, 0, 0, 0));
                break;
            case 0x2C:
                send(stripIn ? MeterFrames.reply(0x2C, stripCode & 0xFF, stripCode >> 8, 1, 0) : MeterFrames.reply(0x2C, 0, 0, 0, 0));
                break;
            case 0x21:
                send(MeterFrames.reply(0x21, 0, 0, !stripIn ? 1 : testEndsAt < 0 && result < 0 ? 65 : 2, 0));
                break;
            case 0x42:
                pollHeld = true;
                if (testEndsAt < 0 && result >= 0) {
                    answerPoll();
                }
                break;
            case 0x26:
                if (result >= 0) {
                    send(MeterFrames.replyWords(0x26, result, 0));
                    result = -1;
                    nextReportAt = -1;
                }
                break;
            default:
                break;
        }
    }

    private void answerPoll() {
        pollHeld = false;
        send(MeterFrames.reply(0x42, 0x1A, 0, 0, 0));
    }

    // the meter's own time goes on: a test ends, an unread result is reported again
    private void tick() {
        if (testEndsAt >= 0 && clock >= testEndsAt) {
            testEndsAt = -1;
            result = sample;
            nextReportAt = clock + REPORT_SAMPLES;
            if (pollHeld) {
                answerPoll();
            }
        }
        if (result >= 0 && nextReportAt >= 0 && clock >= nextReportAt) {
            send(MeterFrames.reply(0x42, 0, 0, 0, 0));
            nextReportAt = clock + REPORT_SAMPLES;
        }
    }

    // queues a frame: quiet gap, then per byte a start pulse, 8 data cells and 2 stop cells
    private void send(byte[] f) {
        if (!plugged) {
            return;
        }
        if (corruptNext) {
            corruptNext = false;
            f = f.clone();
            f[7] ^= 0x5A;
        }
        short[] pcm = new short[GAP + f.length * 11 * CELL];
        for (int i = 0; i < f.length; i++) {
            int at = GAP + i * 11 * CELL;
            pulse(pcm, at);
            for (int bit = 0; bit < 8; bit++) {
                if (((f[i] >> bit) & 1) != 0) {
                    pulse(pcm, at + (bit + 1) * CELL);
                }
            }
        }
        out.add(pcm);
    }

    private static void pulse(short[] pcm, int at) {
        for (int i = 0; i < 3; i++) {
            pcm[at + i] = (short) -LEVEL;
        }
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                if ((clock & 255) == 0) {
                    tick();
                }
                short[] head = out.peek();
                int level = 0;
                if (head != null) {
                    level = head[outPos++];
                    if (outPos == head.length) {
                        out.poll();
                        outPos = 0;
                    }
                }
                noise = noise * 1103515245 + 12345;
                data[offset + i] = (short) (level + ((noise >>> 16) % 61) - 30);
                clock++;
            }
        }
        try {
            Thread.sleep(size * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    // what the app plays: positive pulses, decoded into request frames
    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        int n = pcm.length / 2;
        short[] all = new short[heard.length + n];
        System.arraycopy(heard, 0, all, 0, heard.length);
        for (int i = 0; i < n; i++) {
            all[heard.length + i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        int i = 0;
        int byteLen = 9 * CELL + 8; // start and data cells, into the stop cells
        while (true) {
            int from = i;
            while (i < all.length && all[i] < THRESHOLD) {
                i++;
            }
            quiet += i - from;
            if (quiet > 1000) {
                frameLen = 0; // a frame's bytes follow each other closely
            }
            if (i >= all.length) {
                heard = new short[0];
                return;
            }
            quiet = 0;
            if (all.length - i < byteLen) {
                heard = Arrays.copyOfRange(all, i, all.length);
                return;
            }
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                int cell = i + (bit + 1) * CELL;
                for (int k = cell - 4; k < cell + 8; k++) {
                    if (all[k] >= THRESHOLD) {
                        value |= 1 << bit;
                        break;
                    }
                }
            }
            i += byteLen;
            if (frameLen == 0 && value != MeterFrames.START) {
                continue;
            }
            frame[frameLen++] = (byte) value;
            if (frameLen == 8) {
                frameLen = 0;
                if (MeterFrames.isRequest(frame)) {
                    onRequest(frame.clone());
                }
            }
        }
    }
}
