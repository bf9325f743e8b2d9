/*
 * Runs one measuring session over the audio link. start() prepares the link's command processor on
 * a worker thread and sends the first command; after that, every message the processor posts
 * arrives through handler in onMessage on the main thread. onMessage keeps the exchange going by
 * answering each event through the STATES and COMMANDS tables. Bundle messages carry the strip
 * prompt, the hematocrit and the result, and message 99 ends the session through complete(). Both
 * saveResult and complete finish through stopMeasure(), which clears started, so onMessage ignores
 * everything before start() and after the session ends.
 */
package app.belrorex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.settings.RecordRepository;
import app.ui.DismissFlagListener;
import app.ui.HomeFragment;
import app.ui.MeasuringFragment;
import app.ui.ProcessingFragment;
import audio.AudioLink;
import flags.RecordDatabase;
import format.DateFormatter;
import lab.CholesterolMeasurement;
import lab.GlucoseMeasurement;
import lab.HematocritMeasurement;
import lab.KetoneMeasurement;
import lab.LactateMeasurement;
import lab.Measurement;
import lab.UricAcidMeasurement;
import measure.StripType;
import record.RecordItem;
import signal.decode.AudioTest;
import signal.decode.CommandProcessor;

/**
 * Audio-jack measuring manager (one per Home screen). start() takes the BelroRexController's
 * AudioLink, sends 0x29 and then follows the CommandProcessor's events: each dispatched event sets
 * the state the processor awaits and sends that state's command. It shows the
 * connecting/processing screens and the blood prompt, saves the result (glucose with its
 * hematocrit, or the lab value) through flags.RecordDatabase, keeps it in lastRecord and refreshes
 * Home; meter errors and a missing answer end in a message dialog.
 */
public final class MeterManager {
    /**
     * Set by start() to the manager whose session runs; it stays set after that session ends.
     */
    public static MeterManager current;
    /**
     * Set by saveResult from the built record, also for QC-tagged results, which are not stored in
     * the database.
     */
    public static RecordItem lastRecord;

    // event -> state the processor awaits, and the command sent for it (index = event, 0 and 16 send nothing)
    private static final int[] STATES = {0, 1, 8, 3, 4, 5, 18, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 7};
    /**
     * Parallel to STATES and of the same length, so send() bounds the index against STATES.length
     * only. Example: the first send, event 17, sets state 17 and sends 0x29; events 7 and 20 both
     * await state 7 and send 0x42.
     */
    private static final int[] COMMANDS = {0, 0x21, 0x26, 0x21, 0x50, 0x44, 0x2C, 0x42, 0x26, 0x31, 0x2E, 0x21,
            0xB0, 0x24, 0x27, 0x28, 0, 0x29, 0x2C, 0x21, 0x42};
    /**
     * In milliseconds; both delayed tasks posted by start() use it.
     */
    private static final long CONNECT_TIMEOUT = 20000L;

    public final MainActivity activity;
    public Dialog dialog;
    public Thread connectThread;
    public boolean finished;
    public AudioLink audioLink;
    public boolean busy;
    public boolean awaitingResult;
    public DialogFragment progressDialog;
    public DialogFragment resultDialog;
    public boolean listening;
    public boolean started;
    public StripType mealTag = StripType.General;
    public float hematocrit;
    public int stripCode;
    /**
     * Bound to the main looper, so messages the processor posts from any thread are handled on the
     * UI thread, where the screens and dialogs can be shown.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    public MeterManager(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts a measurement on the plugged audio-jack meter. */
    public final void start() {
        BelroRexController coordinator = activity.dataCoordinator;
        // A second start() while a session runs, or a start before the controller has its audio
        // link, does nothing.
        if (started || coordinator == null || coordinator.monitor == null) {
            return;
        }
        current = this;
        // Clears callbacks left from an earlier session, along with its hematocrit, strip code and
        // meal tag, so a new result is never saved with old values.
        reset();
        if (coordinator.dialog != null) {
            coordinator.dialog.dismiss();
            coordinator.dialog = null;
        }
        audioLink = coordinator.monitor;
        started = true;
        listening = true;
        busy = true;
        awaitingResult = true;
        showProgress(activity.getString(R.string.import_process_connecting_meter));
        // Starting the link and preparing the processor happen off the main thread; the connecting
        // screen is already up.
        connectThread = new Thread() {
            @Override
            public final void run() {
                AudioLink link = audioLink;
                if (link == null) {
                    return;
                }
                if (!link.playing) {
                    link.start();
                }
                // Set before the first command is sent, so the answer to it already reaches
                // onMessage.
                link.processor.handler = handler;
                // a new session: the processor's progress starts over (as in AudioTest.startSession)
                link.processor.step = 0.0F;
                link.processor.savedStep = 0.0F;
                link.processor.frameCounts.clear();
                // STATES[17] is 17 and COMMANDS[17] is 0x29: the processor awaits state 17.
                send(17);
            }
        };
        connectThread.start();
        handler.postDelayed(new ConnectTimeoutTask(this), CONNECT_TIMEOUT);
        // onMessage clears connectThread on any message from the meter, so this task ends the
        // session only when nothing arrived within the timeout.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // no answer from the meter: the timeout message is up, end the session
                if (connectThread != null) {
                    stopMeasure();
                }
            }
        }, CONNECT_TIMEOUT);
    }

    /** Ends the running measurement: no more commands, processor idle, screens closed. */
    public final void stopMeasure() {
        // The null token removes every pending message and runnable of this handler, including
        // both timeout tasks posted by start().
        handler.removeCallbacksAndMessages(null);
        AudioLink link = audioLink;
        if (link != null && link.processor != null) {
            // State 16 is the one STATES gives event 16, whose command entry is 0.
            link.processor.state = 16;
        }
        dismissScreens();
        busy = false;
        started = false;
        connectThread = null;
    }

    /** Forgets the last session (also after an unplug): pending messages, flags and values. */
    public final void reset() {
        handler.removeCallbacksAndMessages(null);
        started = false;
        finished = false;
        connectThread = null;
        hematocrit = 0.0F;
        stripCode = 0;
        mealTag = StripType.General;
    }

    /** Message dialog; cancelable lets Back close it (a statistics text), else it must be confirmed. */
    public final Dialog showMessage(String message, boolean cancelable) {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DismissFlagListener(this))
                .create();
        alert.setCancelable(cancelable);
        alert.show();
        return alert;
    }

    public final void send(int event) {
        AudioLink link = audioLink;
        // Out-of-range events and events whose command entry is 0 leave the processor's state and
        // the link untouched.
        if (link == null || event <= 0 || event >= STATES.length || COMMANDS[event] == 0) {
            return;
        }
        // The awaited state is set before the frame goes out, so a fast reply is matched against
        // the right state.
        link.processor.state = STATES[event];
        link.send(DateFormatter.frame(new int[]{0x51, COMMANDS[event], 0, 0, 0, 0, 0xA3}));
    }

    public final void onMessage(Message msg) {
        if (!started) {
            return;
        }
        // the meter answered: the connection attempt is over
        connectThread = null;
        // peekData returns null when the message carries no bundle. Bundle messages with
        // MESSAGE_PARAM_LIST are reports that do not advance the command exchange, so they return
        // without sending.
        Bundle data = msg.peekData();
        if (data != null && data.containsKey("MESSAGE_PARAM_LIST")) {
            switch (msg.what) {
                case 4: // no strip in the meter
                    showProgress(activity.getString(R.string.insert_test_strip));
                    break;
                case 8: // strip ready: hematocrit of the sample
                    hematocrit = data.getFloat("MESSAGE_PARAM_FLOAT1");
                    break;
                case 9: // test result
                    saveResult(data.getInt("MESSAGE_PARAM_INT1"), data.getInt("MESSAGE_PARAM_INT2"));
                    break;
            }
            return;
        }
        // Message 99 ends the session; arg1 holds 0 or the error code.
        if (msg.what == 99) {
            complete(msg.arg1);
            return;
        }
        int event = msg.what;
        ArrayList frame = msg.obj instanceof ArrayList ? (ArrayList) msg.obj : null;
        // A reply to event 3 whose second byte is 0x2C carries the strip code little-endian in
        // bytes 2 and 3. The & 0xFF stops sign extension: bytes 0x34 and 0x92 give 0x9234, not a
        // negative value.
        if (event == 3 && frame != null && frame.size() >= 4 && (((Byte) frame.get(1)) & 0xFF) == 0x2C) {
            stripCode = (((Byte) frame.get(2)) & 0xFF) | (((Byte) frame.get(3)) & 0xFF) << 8;
        }
        // Events 7 and 20 both await state 7 and send 0x42; events 2 and 8 both await state 8 and
        // send 0x26.
        if (event == 7 || event == 20) {
            showBloodPrompt();
        } else if (event == 2 || event == 8) {
            showProgress(activity.getString(R.string.processing));
        }
        send(event);
    }

    /** End of the session: 0 = done, else the meter's (or 40 = aborted) error code. */
    public final void complete(int code) {
        finished = true;
        stopMeasure();
        // awaitingResult is set only by start() and cleared by the first error or a saved result.
        // Only that first error is shown, and a code arriving after a saved result only ends the
        // session.
        if (code != 0 && awaitingResult) {
            awaitingResult = false;
            // codes and texts are parallel resource arrays; a code not found in codes keeps the
            // generic text.
            int[] codes = activity.getResources().getIntArray(R.array.audio_error_nums);
            String[] texts = activity.getResources().getStringArray(R.array.audio_errors);
            String text = activity.getString(R.string.callwebservice_unknow);
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] == code) {
                    text = texts[i];
                    break;
                }
            }
            try {
                ProCheckLogger.writeLog(String.format("%s %d %s", "Err.", code, text));
            } catch (IOException ex) {
                // swallow
            }
            // Only one message dialog is opened through this path while dialog holds one.
            if (dialog == null) {
                dialog = showMessage(text, false);
            }
        }
    }

    public final void saveResult(int value, int kind) {
        // Whatever type the stored preference has, its text form is parsed, so any text but "true"
        // (in any letter case) counts as false.
        boolean demo = Boolean.parseBoolean(String.valueOf(PrefsUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE)));
        SQLiteDatabase db = DbHelper.getInstance(activity).getWritableDatabase();
        RecordRepository.getInstance(db, demo);
        RecordDatabase database = new RecordDatabase(db, demo, activity);
        HashMap<String, String> times = new HashMap<>();
        // Default times apply when the user never set them; the same map goes to building the
        // record and to both saveRecord calls.
        times.put("GET_UP_TIME", String.valueOf(PrefsUtils.getPreference(activity, "GET_UP_TIME", "07:00")));
        times.put("BREAKFAST_TIME", String.valueOf(PrefsUtils.getPreference(activity, "BREAKFAST_TIME", "08:00")));
        times.put("LUNCH_TIME", String.valueOf(PrefsUtils.getPreference(activity, "LUNCH_TIME", "12:00")));
        times.put("DINNER_TIME", String.valueOf(PrefsUtils.getPreference(activity, "DINNER_TIME", "18:00")));
        times.put("SLEEP_TIME", String.valueOf(PrefsUtils.getPreference(activity, "SLEEP_TIME", "23:00")));
        ArrayList<int[]> raw = new ArrayList<>();
        Date now = new Date();
        StripType tag = mealTag == null ? StripType.General : mealTag;
        Measurement result;
        StripType analysis = StripType.General;
        // kind selects the measurement and the analysis Home is switched to. Example: kind 1
        // builds a KetoneMeasurement and selects KETONE; an unlisted kind ends the session through
        // complete(-1).
        switch (kind) {
            case 0:
                result = new GlucoseMeasurement(raw, now, value, tag, StripType.General);
                break;
            case 1:
                result = new KetoneMeasurement(raw, now, value, tag);
                analysis = StripType.KETONE;
                break;
            case 11:
                result = new UricAcidMeasurement(raw, now, value, tag);
                analysis = StripType.UA;
                break;
            case 12:
                result = new CholesterolMeasurement(raw, now, value, tag);
                analysis = StripType.CHOL;
                break;
            case 19:
                result = new LactateMeasurement(raw, now, value, tag);
                analysis = StripType.LACTATE;
                break;
            default: // a test kind the app keeps no record for
                complete(-1);
                return;
        }
        lastRecord = RecordRepository.toEntry(RecordDatabase.buildRecord(activity, null, result, times));
        // QC-tagged results are built, and kept in lastRecord, but not stored.
        if (tag != StripType.QC) {
            // Hematocrit is stored only alongside glucose, and only when the strip-ready message
            // reported a positive value.
            if (result instanceof GlucoseMeasurement && hematocrit > 0.0F) {
                database.saveRecord(activity, new HematocritMeasurement(raw, now, hematocrit, tag), StripType.HEMATOCRIT, null, times, demo);
            }
            database.saveRecord(activity, result, tag, null, times, demo);
        }
        try {
            ProCheckLogger.writeLog("Import 1 record");
        } catch (IOException ex) {
            // swallow
        }
        // Clearing awaitingResult before stopMeasure keeps a later error code from opening a
        // message dialog over the saved result.
        finished = true;
        awaitingResult = false;
        stopMeasure();
        // Home is shown first, then looked up by its tag, so the analysis type is chosen on the
        // fragment now in front.
        MainActivity.TabNavigator.switchTab(activity.tabNavigator, "TAB_HOME", false);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("p0");
        if (home != null) {
            ((HomeFragment) home).selectAnalysisType(analysis);
        }
    }

    public final void showProgress(String text) {
        // A processing screen whose description view exists only gets its text replaced, so the
        // prompts of one session reuse one screen.
        if (progressDialog instanceof ProcessingFragment && ((ProcessingFragment) progressDialog).descriptionText != null) {
            ((ProcessingFragment) progressDialog).descriptionText.setText(text);
            return;
        }
        // Otherwise both screens close first, so the blood prompt never stays under a new
        // processing screen.
        dismissScreens();
        ProcessingFragment fragment = new ProcessingFragment();
        fragment.description = text;
        progressDialog = fragment;
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), "FRAGMENT_PROCESS");
    }

    /** Apply-blood prompt; its toggles choose the meal tag stored with the result. */
    public final void showBloodPrompt() {
        // One blood prompt per session: resultDialog is cleared only by dismissScreens, which the
        // next showProgress or stopMeasure calls.
        if (resultDialog != null) {
            return;
        }
        dismissScreens();
        MeasuringFragment fragment = new MeasuringFragment();
        fragment.type = StripType.General;
        fragment.code = stripCode;
        // The toggles write mealTag here; saveResult reads it when the result arrives.
        fragment.typeListener = new MeasuringFragment.OnTypeSelectedListener() {
            @Override
            public final void onTypeSelected(StripType type) {
                mealTag = type;
            }
        };
        resultDialog = fragment;
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), "FRAGMENT_STRIP_TYPE");
    }

    public final void dismissScreens() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss also works after the activity has saved its state, where
            // dismiss() would throw.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        if (resultDialog != null) {
            resultDialog.dismissAllowingStateLoss();
            resultDialog = null;
        }
    }

    /** Target of an AudioTest diagnostics session: its errors and stall reports go to this manager. */
    public static final class DiagnosticsBinding implements AudioTest.Target {
        public final MeterManager diagnostics;

        public DiagnosticsBinding(MeterManager diagnostics) {
            this.diagnostics = diagnostics;
        }

        /**
         * code 0 ends the session quietly; any other code goes through the error lookup in
         * complete().
         */
        public final void onResult(int code) {
            diagnostics.complete(code);
        }
    }
}
