/*
 * Protocol state of an audio-jack meter session. SignalDecoder reads `state` (the reply awaited,
 * 1..19, 16 = idle) and `step` (progress) for every valid meter frame and calls back here:
 * dispatch() hands an event with its frame to the session owner's handler (message what = event),
 * which sends the command that event asks for; complete() ends the session (message 99, arg1 = 0
 * done, 40 aborted, else the meter's error code); reportVersion() and reportSerial() pass the
 * meter's model/firmware (message 97) and serial number (message 98, arg1 16 = low half, 17 = whole)
 * on, each with the frame under MESSAGE_PARAM_LIST. In collecting mode the replies 0x24..0x29 are
 * kept in `responses` until TimeoutThread sees none for a second.
 */
package signal.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class CommandProcessor {
    /** Quiet time that ends a collection of replies. */
    public static final long COLLECT_QUIET_MS = 1000L;

    /** Maps a state (through FlagUtils.ordinal) to its case in SignalDecoder; filled on first use. */
    public static int[] stateSwitchMap;

    public int state = 16;
    public float step = 0.0F;
    public float savedStep = 0.0F;
    public boolean collecting = false;
    public HashMap<String, ArrayList> responses = new HashMap<>();
    public boolean completed = false;
    public TimeoutThread timeoutThread;
    /** The last strip frame (0x2C), replayed when the meter asks again (0x44). */
    public final ArrayList<Byte> lastFrame = new ArrayList<>(Collections.nCopies(8, Byte.valueOf((byte) 0)));
    /** How often each result frame (0x26) arrived, by its text. */
    public final HashMap<String, Integer> frameCounts = new HashMap<>();
    public String serial = "";
    /** The session owner's handler; until one is set, what the meter says goes nowhere. */
    public Handler handler = new Handler(Looper.getMainLooper());

    public interface SessionListener {
        void onStatus(int code);
    }

    /** Passes an event of the session, with the frame that caused it, to the owner. */
    public void dispatch(int event, ArrayList frame) {
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(event, frame).sendToTarget();
        }
    }

    /** Ends the session with a result code. */
    public void complete(int code, ArrayList frame) {
        completed = true;
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(99, code, 0, frame).sendToTarget();
        }
    }

    public void reportVersion(String model, String firmware, int flags, ArrayList frame) {
        Handler target = handler;
        if (target == null) {
            return;
        }
        Message message = target.obtainMessage(97, frame);
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE_PARAM_STRING1", model);
        bundle.putString("MESSAGE_PARAM_STRING2", firmware);
        bundle.putInt("MESSAGE_PARAM_INT1", flags);
        bundle.putSerializable("MESSAGE_PARAM_LIST", frame);
        message.setData(bundle);
        target.sendMessage(message);
    }

    public void reportSerial(int part, String serial, ArrayList frame) {
        Handler target = handler;
        if (target == null) {
            return;
        }
        Message message = target.obtainMessage(98, part, 0, frame);
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE_PARAM_STRING1", serial);
        bundle.putSerializable("MESSAGE_PARAM_LIST", frame);
        message.setData(bundle);
        target.sendMessage(message);
    }

    /** How often the most repeated result frame has come again. */
    public int repeatCount() {
        int most = 0;
        for (Integer count : frameCounts.values()) {
            if (count != null && count > most) {
                most = count;
            }
        }
        return most;
    }

    /** Ends a collection of replies once none has come for COLLECT_QUIET_MS. */
    public final class TimeoutThread extends Thread {
        public long lastUpdate = System.currentTimeMillis();

        @Override
        public void run() {
            while (collecting) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    return;
                }
                if (System.currentTimeMillis() - lastUpdate > COLLECT_QUIET_MS) {
                    collecting = false;
                    timeoutThread = null;
                    complete(0, null);
                    return;
                }
            }
            timeoutThread = null;
        }
    }
}
