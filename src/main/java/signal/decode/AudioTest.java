/*
 * Runs an audio plug diagnostic session and turns its result into a dialog. startSession resets
 * the shared CommandProcessor and arms a 20 s TimeoutTask. Status codes then arrive through
 * errorCallback, which picks a message, shows at most one dialog through the target's diagnostics
 * and changes the session state once, on the first nonzero code. TimerThread is a separate
 * watchdog that polls session.state and reports a stall to the target through TimeoutHandler.
 * target and session must be set before either path runs, because the constructor leaves target
 * null.
 */
package signal.decode;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.belrorex.MeterManager;
import app.belrorex.NoOpListener;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AudioTest {
    public List<Byte> pendingBytes;
    public TimerThread timerThread;
    public TimeoutHandler timeoutHandler;
    public boolean bitComplete;
    public final CommandProcessor.SessionListener errorCallback = new CommandProcessor.SessionListener() {
        // Precondition: target must be a MeterManager.DiagnosticsBinding, or the cast fails.
        // awaitingResult acts as a one-shot latch, so only the first status after it is raised
        // builds a message.
        public final void onStatus(int errorCode) {
            MeterManager diagnostics = ((MeterManager.DiagnosticsBinding) AudioTest.this.target).diagnostics;

            if (diagnostics.awaitingResult) {
                diagnostics.awaitingResult = false;

                MainActivity activity = diagnostics.activity;
                Resources resources = activity.getResources();
                // errorCodes and errorMessages are parallel arrays. A code found at index i shows
                // errorMessages[i], and a code with no match keeps the generic unknown message.
                int[] errorCodes = resources.getIntArray(R.array.audio_error_nums);
                String[] errorMessages = resources.getStringArray(R.array.audio_errors);
                String errorMsg = activity.getString(R.string.callwebservice_unknow);
                int code = errorCode;

                // 60 is posted by TimeoutTask when no result arrived in time
                if (errorCode != 60) {
                    // An empty device id or key replaces any incoming code with 45 before the
                    // lookup.
                    if (TextUtils.isEmpty(activity.dataCoordinator.deviceId)
                            || TextUtils.isEmpty(activity.dataCoordinator.deviceKey)) {
                        code = 45;
                    }

                    for (int i = 0; i < errorCodes.length; i++) {
                        if (code == errorCodes[i]) {
                            errorMsg = errorMessages[i];
                            break;
                        }
                    }
                } else {
                    // Stats come back in the order miss, err, noise, volume. For example, [3, 1,
                    // 7, 42] formats as volume=42, err=01, miss=03, noise=07. Any other size keeps
                    // the unknown message.
                    ArrayList<Integer> values = diagnostics.audioLink.getCounts();
                    if (values.size() == 4) {
                        errorMsg = String.format("volume=%02d, err=%02d, miss=%02d, noise=%02d", values.get(3), values.get(1), values.get(0), values.get(2));
                    }
                }

                // An existing dialog is kept, so a later report never replaces it. The flag passed
                // is true only for the timeout code.
                if (diagnostics.dialog == null) {
                    diagnostics.dialog = code == 60 ? diagnostics.showMessage(errorMsg, true) : diagnostics.showMessage(errorMsg, false);
                }
            }

            if (errorCode != 60) {
                Callback callback = AudioTest.this.callback;
                callback.getClass();
            }

            // Status 0 never changes the session state. After the first nonzero code,
            // errorReported stays true, so the state is set at most once.
            if (!AudioTest.this.errorReported && errorCode != 0) {
                AudioTest.this.errorReported = true;
                AudioTest.this.session.state = 11;
            }
        }
    };
    public boolean active;
    public int sampleCount;
    public int minLevel;
    public int timeoutSeconds;
    public String deviceName;
    public final Callback callback;
    public boolean paused;
    public int errorCount;
    public int noiseLevel;
    public CommandProcessor session;
    public float threshold;
    public boolean errorReported;
    public Target target;
    public int levelIndex;
    /**
     * Stays 0 while the TimeoutTask posted by startSession is armed. Any other value makes that
     * task do nothing.
     */
    public int timeoutPhase;
    public int startCount;
    public int peakLevel;
    public int volumeLevel;

    public int bitCount;
    public int maxLevel;
    public SignalDecoder config;

    public final SignalDecoder.Listener listener = new SignalDecoder.Listener() {
        
    };

    public int missCount;
    public int frameCount;
    public int frameIndex;
    public boolean started;
    public boolean stopped;
    public boolean synced;
    public boolean decoding;

    public AudioTest(NoOpListener callback) {
        this.callback = callback;
        this.target = null;
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current one.
     * timeoutPhase is reset to 0 before the task is posted so that the task can fire.
     */
    public final void startSession() {
        active = false;
        CommandProcessor audioSession = session;
        audioSession.completed = false;
        audioSession.responses = new HashMap<>();
        audioSession.state = 17;
        audioSession.step = 0.0F;
        timeoutPhase = 0;
        new Handler().postDelayed(new TimeoutTask(this), 20000L);
    }

    public interface Callback {}

    public interface Target {}

    public final class TimeoutHandler extends Handler {
        /**
         * Any message detaches the watchdog. Only message 1, sent on a stall, reports onResult(4);
         * message 2, sent on a stop request, just clears the fields.
         */
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            timerThread = null;
            timeoutHandler = null;
            switch (message.what) {
                case 1:
                    ((MeterManager.DiagnosticsBinding) target).onResult(4);
                    break;
            }
        }
    }

    public final class TimerThread extends Thread {
        public long lastChangeTime;
        public boolean stopRequested;
        public int lastState;

        public TimerThread() {
            lastChangeTime = System.currentTimeMillis();
            stopRequested = false;
        }

        /**
         * Polls once per second and swallows interrupts. The stop flag is checked only after each
         * sleep, so a stop can take up to a second to be seen.
         */
        public final void run() {
            while (true) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // ignore
                }

                if (stopRequested) {
                    timeoutHandler.sendEmptyMessage(2);
                    return;
                }

                int currentState = session.state;
                if (currentState != lastState) {
                    lastState = currentState;
                    lastChangeTime = System.currentTimeMillis();
                } else {
                    // The stall limit is 20 s plus the configured time. timeoutSeconds 0 gives
                    // 30000 ms, and timeoutSeconds 5 gives 25000 ms.
                    int timeoutMs = timeoutSeconds == 0 ? 10000 : timeoutSeconds * 1000;
                    timeoutMs = 20000 + timeoutMs;
                    if (System.currentTimeMillis() - lastChangeTime > timeoutMs) {
                        break;
                    }
                }
            }

            // Reached only through the stall break, because a stop returns early after sending 2.
            timeoutHandler.sendEmptyMessage(1);
        }
    }

}
