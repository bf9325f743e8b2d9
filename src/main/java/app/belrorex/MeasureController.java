/*
 * Runs one measurement session with a meter and turns its results into stored records.
 * startMeasure resets the session fields, shows a connecting dialog and starts a MeasureTask,
 * which reports progress as messages to messageHandler. The handler maps each message code either
 * to a UI step (insert-strip prompt, strip-type or code-card dialog, processing screen, error
 * dialog) or to a field that holds a reported value. A result message calls saveMeasureResult or
 * saveCheckResult, which build a measurement from those fields, register the meter profile if
 * needed, and then save records or set only lastRecord. returnToMain then closes every dialog and
 * goes back to the home tab.
 */
package app.belrorex;

import app.bluetooth.BleManager;
import app.database.DbHelper;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.health.db.MeterProfileTable;
import app.telehealth.DefaultSettings;
import app.ui.AnimationStarter;
import androidx.fragment.app.Fragment;
import app.ui.HomeFragment;
import app.ui.InsertStripTd4143Fragment;
import app.ui.IntroVideoFragment;
import app.ui.MeasuringFragment;
import app.ui.ProcessingFragment;
import app.ui.ProgressRevealTask;
import app.ui.StripTypeGeneralFragment;
import app.ui.TgMeasuringFragment;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import app.settings.RecordRepository;
import exceptions.MeterException;
import prefs.PreferenceHelper;
import lab.CholesterolMeasurement;
import lab.GlucoseMeasurement;
import lab.HemoglobinMeasurement;
import lab.HematocritMeasurement;
import lab.KetoneMeasurement;
import lab.LactateMeasurement;
import lab.Measurement;
import lab.RangedMeasurement;
import lab.TriglycerideMeasurement;
import lab.UricAcidMeasurement;
import meter.ExpiryChecker;
import meter.MeasureResult;
import meter.MeasureTask;
import meter.MeterConnection;
import measure.StripType;
import model.MedicalRecord;
import model.MeterProfile;
import exceptions.MeterErrorException;
import record.RecordItem;
import flags.RecordDatabase;
import ui.ActivityHost;
import ui.DialogResultListener;
import unit.UnitConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public final class MeasureController {

    /**
     * Static, so it is shared by every controller; it holds the record built by toRecord for QC
     * and alternate-mode results, and resetState clears it to null at the start of each session.
     */
    public static RecordItem lastRecord;
    /**
     * Static flag read by HardwareNotFoundTask; when it is still false as the timer fires, the
     * hardware-not-found dialog is shown.
     */
    public static boolean deviceFound;
    public final ActivityHost host;
    public final MainActivity activity;
    public boolean demoMode;
    /**
     * Meal and sleep times keyed by preference name, each read once in the constructor with a
     * default such as "07:00" for GET_UP_TIME; passed to UnitConverter.classify and saveRecord.
     */
    public HashMap timeSettings;
    /**
     * Each dialog fragment field below is non-null only while its dialog is shown; the show
     * methods check it so that a dialog is never stacked twice, and dismissFragments nulls them
     * again.
     */
    public ProcessingFragment processingFragment;
    public RecordDatabase recordDatabase;
    public ProCheckLogger recordImporter;
    public BleManager bleManager;
    public MeterConnection meterConnection;
    public String serialNumber = "";
    public String projectCode = "";
    public StripType stripType;
    public InsertStripTd4143Fragment insertStripView;
    public IntroVideoFragment insertTipFragment;
    public TgMeasuringFragment stripTypeFragment;
    public MeasureTask measurer;
    public boolean useAltStrip;
    public StripType pendingStripType;
    public StripTypeGeneralFragment codeCardFragment;
    /**
     * Strip index reported by message 9; 0 there means no valid strip and leads to error 52
     * instead of a dialog.
     */
    public int stripIndex;
    public Dialog errorDialog;
    public Dialog waitingDialog;
    public ProcessingFragment connectingFragment;
    /**
     * Values stored from handler messages 13, 14 and 17, read later by the save methods; all are
     * reset to zero by resetState.
     */
    public float sampleValue;
    public boolean useBackupMode;
    public float hematocritValue;
    public float primaryValue;
    public float secondaryValue;
    public StripType selectedStripType;
    /**
     * Called by the strip-type dialog; it updates both strip type fields and, if the task exists,
     * the task's meterType, so that the choice affects both the ongoing read and how
     * saveCheckResult files the result.
     */
    public final MeasuringFragment.OnTypeSelectedListener stripSelectListener = new MeasuringFragment.OnTypeSelectedListener() {
        @Override
        public final void onTypeSelected(StripType type) {
            selectedStripType = type;
            stripType = type;
            if (measurer != null) {
                measurer.meterType = type;
            }
        }
    };
    /**
     * Counts handled messages except codes 18, 26 and 27; code 0 and code 4 read it to tell the
     * first message of a session from later ones.
     */
    public int messageCount = 0;
    public final Handler messageHandler;
    public boolean stripInserted;
    public ExpiryChecker lastCheckResult;
    public boolean autoRestart = false;
    /**
     * Passed to the code-card dialog; its confirm clears measurer.waiting so the measuring task
     * can go on, and it assumes measurer has already been created by startMeasure.
     */
    public final DialogResultListener meterCallback;
    public boolean pendingAction = false;

    public MeasureController(MainActivity activity, ActivityHost host) {
        // The handler is built before activity and host are set; it is only used once startMeasure
        // passes it to the MeasureTask, after construction has finished.
        ConnectionHandler connectionHandler = new ConnectionHandler(this);
        // The no-argument Handler binds to the looper of the thread that builds the controller, so
        // messages sent by the task are handled on that thread.
        messageHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // Code 0 is the wait-for-strip state: it closes the connecting dialog and,
                        // on the first message of a session, opens the insert-strip view; later it
                        // only restarts the strip animation when none is running, after hiding the
                        // progress bar, with a 50 ms delay.
                        case 0:
                            if (connectingFragment != null) {
                                connectingFragment.dismiss();
                                connectingFragment = null;
                            }
                            Log.e("0901", "mWAIT_FOR_INSERT_STRIP");
                            stripInserted = false;
                            if (messageCount == 0) {
                                showInsertStrip();
                            } else if (insertStripView != null && insertStripView.stripView.getAnimation() == null) {
                                insertStripView.progressBar.setVisibility(View.INVISIBLE);
                                new Handler().postDelayed(new AnimationStarter(insertStripView), 50L);
                            }
                            break;

                        case 4:
                            // On the first message the insert-strip view is left to code 0.
                            if (messageCount != 0) {
                                showInsertStrip();
                            }
                            break;

                        case 5:
                            stripInserted = true;
                            break;

                        case 8:
                            showError(msg.arg1, false);
                            break;

                        case 9:
                            // arg1 carries the strip index and obj the strip type; both are kept
                            // so that showStripType can read them later.
                            stripIndex = msg.arg1;
                            pendingStripType = (StripType) msg.obj;
                            if (stripIndex == 0) {
                                showError(52, false);
                            } else {
                                Log.e("0911", "showStripTypeView:" + stripIndex);
                                showStripTypeFragment(MeasureController.this, stripInserted, stripIndex, pendingStripType);
                            }
                            break;

                        case 11:
                            showError(45, false);
                            break;

                        case 12:
                            showProcessing();
                            break;

                        case 15:
                            showStripType();
                            break;

                        case 13:
                            // Code 13 packs three values: obj is the alternate-strip flag, arg1
                            // the primary reading and arg2 the hematocrit; the ints widen to float
                            // fields, e.g. arg1 112 becomes 112.0.
                            useAltStrip = (Boolean) msg.obj;
                            primaryValue = msg.arg1;
                            hematocritValue = msg.arg2;
                            break;

                        case 14:
                            sampleValue = (Float) msg.obj;
                            break;

                        case 16:
                            showError(40, false);
                            break;

                        case 17:
                            // The secondary value must be stored before saveMeasureResult runs,
                            // because the QC branch there reads it.
                            secondaryValue = msg.arg1;
                            saveMeasureResult((MeasureResult) msg.obj);
                            break;

                        case 18:
                            if (!(Boolean) msg.obj) {
                                showError(62, false);
                            }
                            break;

                        case 19:
                            useBackupMode = (Boolean) msg.obj;
                            break;

                        // The serial number and project code are also persisted; saveMeasureResult
                        // and saveCheckResult use serialNumber to look up or register the meter
                        // profile.
                        case 20:
                            serialNumber = (String) msg.obj;
                            PrefsUtils.savePreference(MeasureController.this.activity, "SERIAL_NO", serialNumber);
                            break;

                        case 21:
                            projectCode = (String) msg.obj;
                            PrefsUtils.savePreference(MeasureController.this.activity, "PROJ_CODE", projectCode);
                            break;

                        case 22: {
                            // A status of 0 shows error 52; otherwise an expired check shows error
                            // 53 with reset set. In both cases the days left are passed on to the
                            // code-card dialog.
                            ExpiryChecker checkResult = (ExpiryChecker) msg.obj;
                            lastCheckResult = checkResult;
                            if (checkResult.status == 0) {
                                showError(52, false);
                            } else if (ExpiryChecker.checkExpiry(checkResult).expired) {
                                showError(53, true);
                            }
                            showExpiredInfo(ExpiryChecker.checkExpiry(lastCheckResult).daysLeft);
                            break;
                        }

                        case 23:
                            saveCheckResult((MeasureResult) msg.obj);
                            break;

                        case 24:
                            // Mode 3 goes back to the home tab without selecting an analysis type.
                            returnToMain(StripType.General, 3);
                            break;

                        case 25:
                            // Only changes the code-card text when that dialog is currently open.
                            if (codeCardFragment != null) {
                                codeCardFragment.tvDesc.setText(codeCardFragment.getString(R.string.codecard_measure_finish_info));
                            }
                            break;

                        case 28:
                            scheduleStripCheck(MeasureController.this);
                            break;
                    }
                } catch (MeterErrorException ex) {
                    // swallow
                }
                // Runs after the switch even when it threw, so failed messages still count towards
                // messageCount.
                if (msg.what != 18 && msg.what != 26 && msg.what != 27) {
                    messageCount++;
                }
            }
        };
        meterCallback = new DialogResultListener() {
            @Override
            public final void onResult(Fragment fragment, int eventType, Object... args) {
            }

            @Override
            public final void onConfirm() {
                // Lets the waiting MeasureTask continue after the user confirms the code-card
                // dialog.
                measurer.waiting = false;
            }
        };
        this.activity = activity;
        this.host = host;
        SQLiteDatabase db = DbHelper.getInstance(activity).getWritableDatabase();
        // The preference is read as an Object and parsed through its string form, so a stored
        // Boolean or string "true" both give true.
        demoMode = Boolean.valueOf(PrefsUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        // Sets up the shared repository with this database and demo flag; toRecord calls it again
        // before converting a record.
        RecordRepository.getInstance(db, demoMode);
        recordDatabase = new RecordDatabase(db, demoMode, activity);
        recordImporter = ProCheckLogger.getInstance(activity);
        timeSettings = new HashMap();
        timeSettings.put("GET_UP_TIME", String.valueOf(PrefsUtils.getPreference(activity, "GET_UP_TIME", "07:00")));
        timeSettings.put("BREAKFAST_TIME", String.valueOf(PrefsUtils.getPreference(activity, "BREAKFAST_TIME", "08:00")));
        timeSettings.put("LUNCH_TIME", String.valueOf(PrefsUtils.getPreference(activity, "LUNCH_TIME", "12:00")));
        timeSettings.put("DINNER_TIME", String.valueOf(PrefsUtils.getPreference(activity, "DINNER_TIME", "18:00")));
        timeSettings.put("SLEEP_TIME", String.valueOf(PrefsUtils.getPreference(activity, "SLEEP_TIME", "23:00")));
        if (bleManager == null) {
            try {
                // The manager gets the handler that receives connection events, and its wait and
                // read limits are set before connect is called. Any failure here is swallowed, so
                // bleManager stays null only when the constructor itself fails.
                BleManager manager = new BleManager(activity, connectionHandler);
                bleManager = manager;
                manager.maxWait = 100;
                manager.readTimeout = 1500;
                manager.connect();
            } catch (Exception ex) {
                // swallow
            }
        }
    }

    /**
     * Makes sure the insert-strip view exists, then reveals its progress after 500 ms through
     * ProgressRevealTask; message 28 triggers it.
     */
    public static void scheduleStripCheck(MeasureController controller) {
        if (controller.insertStripView == null) {
            controller.showInsertStrip();
            Log.e("0901", "aaa");
        }
        InsertStripTd4143Fragment fragment = controller.insertStripView;
        if (fragment != null) {
            new Handler().postDelayed(new ProgressRevealTask(fragment), 500L);
            Log.e("0901", "bbb");
        }
    }

    /**
     * Opens the code-card dialog at most once per session, with the strip index, type and insert
     * state from message 9.
     */
    public static void showStripTypeFragment(MeasureController controller, boolean codeInserted,
                                             int stripIndex, StripType type) {
        if (controller.codeCardFragment == null) {
            MainActivity main = controller.activity;
            // The dialog is flagged as pending an update only when the activity has a data
            // coordinator and BelroRexController reports plugged; showExpiredInfo then hides the
            // expiry notice.
            boolean pendingUpdate = main.dataCoordinator != null && BelroRexController.plugged;
            StripTypeGeneralFragment fragment = new StripTypeGeneralFragment();
            fragment.value = stripIndex;
            fragment.stripType = type;
            fragment.codeCardInserted = codeInserted;
            fragment.showCodeNoTitle = true;
            fragment.pendingUpdate = pendingUpdate;
            fragment.callback = controller.meterCallback;
            controller.codeCardFragment = fragment;
            fragment.setCancelable(false);
            controller.codeCardFragment.show(main.getSupportFragmentManager(), "FRAGMENT_STRIP_TYPE");
        }
    }

    /**
     * Shows the expiry notice only for 1 to 30 days left, and for any negative count; 0 days or a
     * pending update hides it, and counts above 30 leave the current visibility as it is.
     */
    public final void showExpiredInfo(int daysUntilExpiry) {
        if (codeCardFragment != null) {
            if (codeCardFragment.pendingUpdate || daysUntilExpiry == 0) {
                codeCardFragment.tvExpiredInfo.setVisibility(4);
                codeCardFragment.ivExpire.setVisibility(4);
                return;
            }
            if (daysUntilExpiry <= 30) {
                codeCardFragment.tvExpiredInfo.setVisibility(0);
                codeCardFragment.ivExpire.setVisibility(0);
                Object days = daysUntilExpiry;
                Object daysArg;
                if (days instanceof String) {
                    daysArg = TextUtils.htmlEncode((String) days);
                } else {
                    daysArg = days;
                }
                // The string resource is turned into HTML so its styling survives String.format,
                // formatted with the day count (e.g. 12), and parsed back into styled text.
                CharSequence msg = Html.fromHtml(String.format(
                        Html.toHtml(new SpannedString(codeCardFragment.getActivity()
                                .getText(R.string.stript_expired_info))), new Object[]{daysArg}));
                // Html.fromHtml ends paragraph text with newline characters; these are removed so
                // the text view does not get blank lines at the bottom.
                while (msg.charAt(msg.length() - 1) == '\n') {
                    msg = msg.subSequence(0, msg.length() - 1);
                }
                codeCardFragment.tvExpiredInfo.setText(msg);
            }
        }
    }

    /**
     * Copies a measurement into a MedicalRecord, picking the record type code from the concrete
     * class: 1 glucose, 90 hematocrit, 91 hemoglobin, 92 ketone, 93 lactate, 94 uric acid, 95
     * cholesterol, 96 triglyceride. A class not listed leaves the type and value fields at their
     * defaults, and raw data is copied only when the measurement holds data.
     */
    public final RecordItem toRecord(Measurement measurement) {
        MedicalRecord wrapper = new MedicalRecord();

        if (measurement.data.size() > 0) {
            wrapper.rawData = measurement.formatValues();
        }
        wrapper.recStatus = 0;

        if (measurement instanceof GlucoseMeasurement) {
            GlucoseMeasurement m = (GlucoseMeasurement) measurement;
            wrapper.datetime = m.date.getTime();
            wrapper.type = 1;
            wrapper.value4 = m.unit2.code;
            wrapper.type1 = m.displayUnit.code;
            wrapper.value1 = m.value;
            wrapper.type2 = (int) wrapper.value4;
            wrapper.value6 = m.lowLimit;
            wrapper.value7 = m.highLimit;
            wrapper.value8 = m.status;
            // The eat-time preference is turned into a minute offset, and classify then uses the
            // record time, the meal times and this offset to return the category and the time
            // slot.
            int eatMinutes = UnitConverter.toEatOffset((Float) PrefsUtils.getPreference(
                    activity, "EAT_TIME", DefaultSettings.DEFAULT_ONE_FLOAT));
            int[] times = UnitConverter.classify(m.unit2, wrapper.datetime, timeSettings, eatMinutes);
            wrapper.value5 = times[0];
            wrapper.measureSlot = times[1];
            // The time slot overrides the category for these slots
            switch (wrapper.measureSlot) {
                case 2:
                case 4:
                case 6:
                    wrapper.value5 = 1;
                    break;

                case 3:
                case 5:
                case 7:
                    wrapper.value5 = 2;
                    break;

                case 8:
                    wrapper.value5 = 3;
                    break;

                case 9:
                    wrapper.value5 = 4;
                    break;
            }
        } else if (measurement instanceof HematocritMeasurement) {
            HematocritMeasurement m2 = (HematocritMeasurement) measurement;
            wrapper.datetime = m2.date.getTime();
            wrapper.type = 90;
            wrapper.value4 = m2.measureUnit.code;
            wrapper.type1 = m2.displayUnit.code;
            wrapper.value1 = (int) m2.value;
            wrapper.value6 = m2.lowLimit;
            wrapper.value7 = m2.highLimit;
            wrapper.value8 = m2.status;
        } else if (measurement instanceof KetoneMeasurement) {
            KetoneMeasurement m3 = (KetoneMeasurement) measurement;
            wrapper.datetime = m3.date.getTime();
            wrapper.type = 92;
            wrapper.value4 = m3.measureUnit.code;
            wrapper.type1 = m3.displayUnit.code;
            wrapper.value1 = m3.value;
            wrapper.value6 = m3.lowLimit;
            wrapper.value7 = m3.highLimit;
            wrapper.value8 = m3.status;
        } else if (measurement instanceof HemoglobinMeasurement) {
            HemoglobinMeasurement m4 = (HemoglobinMeasurement) measurement;
            wrapper.datetime = m4.date.getTime();
            wrapper.type = 91;
            wrapper.value4 = m4.measureUnit.code;
            wrapper.type1 = m4.displayUnit.code;
            wrapper.value1 = m4.value;
            wrapper.value6 = m4.lowLimit;
            wrapper.value7 = m4.highLimit;
            wrapper.value8 = m4.status;
        } else if (measurement instanceof LactateMeasurement) {
            LactateMeasurement m5 = (LactateMeasurement) measurement;
            wrapper.datetime = m5.date.getTime();
            wrapper.type = 93;
            wrapper.value4 = m5.measureUnit.code;
            wrapper.type1 = m5.displayUnit.code;
            wrapper.value1 = m5.value;
            wrapper.value6 = m5.lowLimit;
            wrapper.value7 = m5.highLimit;
            wrapper.value8 = m5.status;
        } else if (measurement instanceof UricAcidMeasurement) {
            UricAcidMeasurement m6 = (UricAcidMeasurement) measurement;
            wrapper.datetime = m6.date.getTime();
            wrapper.type = 94;
            wrapper.value4 = m6.measureUnit.code;
            wrapper.type1 = m6.displayUnit.code;
            wrapper.value1 = m6.value;
            wrapper.value6 = m6.lowLimit;
            wrapper.value7 = m6.highLimit;
            wrapper.value8 = m6.status;
        } else if (measurement instanceof CholesterolMeasurement) {
            CholesterolMeasurement m7 = (CholesterolMeasurement) measurement;
            wrapper.datetime = m7.date.getTime();
            wrapper.type = 95;
            wrapper.value4 = m7.measureUnit.code;
            wrapper.type1 = m7.displayUnit.code;
            wrapper.value1 = (int) m7.value;
            wrapper.value6 = m7.lowLimit;
            wrapper.value7 = m7.highLimit;
            wrapper.value8 = m7.status;
        } else if (measurement instanceof TriglycerideMeasurement) {
            TriglycerideMeasurement m8 = (TriglycerideMeasurement) measurement;
            wrapper.datetime = m8.date.getTime();
            wrapper.type = 96;
            wrapper.value4 = m8.measureUnit.code;
            wrapper.type1 = m8.displayUnit.code;
            wrapper.value1 = m8.value;
            wrapper.value6 = m8.lowLimit;
            wrapper.value7 = m8.highLimit;
            wrapper.value8 = m8.status;
        }
        // Reads the demo flag again and re-initialises the repository before converting, so that
        // toEntry uses the current setting, and updates the demoMode field too.
        RecordRepository.getInstance(DbHelper.getInstance(activity).getWritableDatabase(),
                demoMode = Boolean.valueOf(PrefsUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue());
        return RecordRepository.toEntry(wrapper);
    }

    /**
     * Builds a glucose measurement from the fields stored by messages 13, 14 and 17. A QC strip or
     * alternate mode (meterMode 4) only sets lastRecord; otherwise a hematocrit record is saved
     * first when hct is positive, then the glucose record. In every case one import line is logged
     * and the app returns home with the General type.
     */
    public final void saveMeasureResult(MeasureResult result) {
        StripType unit = StripType.General;
        float value = primaryValue;
        float hct = hematocritValue;
        float secondary = secondaryValue;
        // The alternate-strip flag picks mode 4 and the normal case mode 1; PreferenceHelper turns
        // that number into the StripType name.
        int meterMode = useAltStrip ? 4 : 1;
        int index = stripIndex;
        float sample = sampleValue;
        StripType type = stripType;
        List data = new ArrayList();
        Calendar cal = Calendar.getInstance();

        GlucoseMeasurement glucose = new GlucoseMeasurement(data, cal.getTime(),
                (int) value, StripType.valueOf(PreferenceHelper.getTypeName(meterMode)), unit);
        // If no strip type was ever reported, the type falls back to General.
        if (type == null) type = unit;

        // Create the meter profile if it does not exist yet
        if (((MeterProfileTable) recordDatabase.meterStore).countProfiles(serialNumber) == 0) {
            recordDatabase.registerDevice(serialNumber, projectCode, serialNumber);
        }

        if (type == StripType.QC) {
            GlucoseMeasurement qc = new GlucoseMeasurement(data, cal.getTime(),
                    (int) value, type, unit);
            // The QC record takes the secondary value truncated to an int, e.g. 98.7 becomes 98,
            // in place of the primary reading.
            qc.value = (int) secondary;
            Log.e("0901", "second=" + String.valueOf(secondary));
            lastRecord = toRecord(qc);
        } else if (meterMode == 4) {
            lastRecord = toRecord(glucose);
            lastRecord.supportMeterSpecRange = result.rangeFlag;
        } else {
            MeterProfile profile = recordDatabase.findMeterProfile(serialNumber);
            if (hct > 0.0F) {
                HematocritMeasurement hematocrit = new HematocritMeasurement(data, cal.getTime(), false,
                        hct, index, StripType.valueOf(PreferenceHelper.getTypeName(meterMode)), (int) (sample * 10.0F));
                recordDatabase.saveRecord(activity, hematocrit, StripType.HEMATOCRIT, profile, timeSettings, demoMode);
            }
            glucose.status = result.valueState;
            glucose.confirmed = result.rangeFlag;
            recordDatabase.saveRecord(activity, glucose, type, profile, timeSettings, demoMode);
        }

        try {
            recordImporter.writeLog("Import 1 record");
        } catch (IOException ex) {
            // swallow
        }
        returnToMain(unit, 1);
    }

    /**
     * Builds one measurement from the result's test type; the switch sets either glucose or
     * measurement, never both. QC strips and mode code 3 only set lastRecord; otherwise the
     * measurement is saved with the user's strip-type choice, and a glucose result also saves a
     * hematocrit record built from result.reading first.
     */
    public final void saveCheckResult(MeasureResult result) {
        int index = stripIndex;
        float sample = sampleValue;
        List data = new ArrayList();
        Calendar cal = Calendar.getInstance();
        // Forcing the QC mode here makes the StripType.valueOf calls below build QC measurements.
        if (stripType == StripType.QC) {
            result.mode = StripType.QC;
        }
        RangedMeasurement measurement;
        GlucoseMeasurement glucose;

        // Goes by the ordinal of testType, so reordering StripType changes which class is built;
        // ordinals 5 to 10 map to the other analytes and all other values to glucose.
        switch (result.testType.ordinal()) {
            case 5: // Ketone
                measurement = new KetoneMeasurement(data, cal.getTime(), false, result.value, index,
                        StripType.valueOf(result.mode.name()), (int) (sample * 10.0F));
                glucose = null;
                break;
            case 6: // Hemoglobin
                measurement = new HemoglobinMeasurement(data, cal.getTime(), false, result.value, index,
                        StripType.valueOf(result.mode.name()), (int) (sample * 10.0F));
                glucose = null;
                break;
            case 7: // Uric acid
                measurement = new UricAcidMeasurement(data, cal.getTime(), false, result.value, index,
                        StripType.valueOf(result.mode.name()), (int) (sample * 10.0F));
                glucose = null;
                break;
            case 8: // Cholesterol
                measurement = new CholesterolMeasurement(data, cal.getTime(), false, result.value, index,
                        StripType.valueOf(result.mode.name()), (int) (sample * 10.0F));
                glucose = null;
                break;
            case 9: // Lactate
                measurement = new LactateMeasurement(data, cal.getTime(), false, result.value, index,
                        StripType.valueOf(result.mode.name()), (int) (sample * 10.0F));
                glucose = null;
                break;
            case 10: // Triglyceride
                measurement = new TriglycerideMeasurement(data, cal.getTime(), false, result.value, index,
                        StripType.valueOf(result.mode.name()), (int) (sample * 10.0F));
                glucose = null;
                break;
            default: // Blood glucose
                glucose = new GlucoseMeasurement(data, cal.getTime(), result.value,
                        StripType.valueOf(result.mode.name()), result.testType);
                measurement = null;
                break;
        }

        // Create the meter profile if it does not exist yet
        if (((MeterProfileTable) recordDatabase.meterStore).countProfiles(serialNumber) == 0) {
            recordDatabase.registerDevice(serialNumber, projectCode, serialNumber);
        }

        if (stripType == StripType.QC) {
            if (glucose != null) {
                lastRecord = toRecord(glucose);
            } else if (measurement != null) {
                lastRecord = toRecord(measurement);
            }
        } else if (result.mode.code == 3) {
            if (glucose != null) {
                lastRecord = toRecord(glucose);
            } else if (measurement != null) {
                lastRecord = toRecord(measurement);
            }
            // supportMeterSpecRange is set on whichever record toRecord produced in this branch.
            lastRecord.supportMeterSpecRange = result.rangeFlag;
        } else {
            MeterProfile profile = recordDatabase.findMeterProfile(serialNumber);
            if (glucose != null) {
                HematocritMeasurement hctPlaceholder = new HematocritMeasurement(data, cal.getTime(), false,
                        result.reading, index, StripType.valueOf(result.mode.name()),
                        (int) (sample * 10.0F));
                glucose.status = result.valueState;
                glucose.confirmed = result.rangeFlag;
                hctPlaceholder.status = result.valueState;
                hctPlaceholder.confirmed = result.rangeFlag;
                // Both saves use selectedStripType, which showStripType sets to General and the
                // strip-type listener overwrites.
                recordDatabase.saveRecord(activity, hctPlaceholder, selectedStripType, profile, timeSettings, demoMode);
                recordDatabase.saveRecord(activity, glucose, selectedStripType, profile, timeSettings, demoMode);
            } else if (measurement != null) {
                measurement.status = result.valueState;
                measurement.confirmed = result.rangeFlag;
                recordDatabase.saveRecord(activity, measurement, selectedStripType, profile, timeSettings, demoMode);
            }
        }

        try {
            recordImporter.writeLog("Import 1 record");
        } catch (IOException ex) {
            // swallow
        }
        // Returns home and selects the tab for the analyte just measured.
        returnToMain(result.testType, 1);
    }

    /**
     * Closes every session dialog, releases the keep-screen-on lock on the UI thread and switches
     * to the home tab. Only mode 1 then selects the analysis type on the home fragment tagged
     * "p0"; screen rotation is then allowed again.
     */
    public final void returnToMain(StripType type, int mode) {
        dismissFragments();
        KeepScreenOnTask releaseLock = new KeepScreenOnTask(this, false);
        activity.runOnUiThread(releaseLock);
        if (activity != null) {
            MainActivity.TabNavigator.switchTab(activity.tabNavigator, "TAB_HOME", false);
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("p0");
            if (fragment != null && mode == 1) {
                ((HomeFragment) fragment).selectAnalysisType(type);
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            new Handler().postDelayed(new NoOpTask(), 500L);
        }
    }

    public final void showProcessing() {
        if (processingFragment == null) {
            MainActivity main = activity;
            String message = main.getString(R.string.processing);
            ProcessingFragment fragment = new ProcessingFragment();
            fragment.description = message;
            processingFragment = fragment;
            fragment.setCancelable(false);
            processingFragment.show(main.getSupportFragmentManager(), "FRAGMENT_PROCESS");
        }
    }

    /**
     * Dismisses each dialog that is open and nulls its field, so the next session's show methods
     * create new ones. The insert-strip view uses dismissAllowingStateLoss so it still closes if
     * the activity state was already saved.
     */
    public final void dismissFragments() {
        if (connectingFragment != null) {
            connectingFragment.dismiss();
            connectingFragment = null;
        }
        if (insertStripView != null) {
            insertStripView.dismissAllowingStateLoss();
            insertStripView = null;
        }
        if (insertTipFragment != null) {
            insertTipFragment.dismiss();
            insertTipFragment = null;
        }
        if (stripTypeFragment != null) {
            stripTypeFragment.dismiss();
            stripTypeFragment = null;
        }
        if (codeCardFragment != null) {
            codeCardFragment.dismiss();
            codeCardFragment = null;
        }
        if (processingFragment != null) {
            processingFragment.dismiss();
            processingFragment = null;
        }
    }

    /**
     * Looks up the code in two parallel resource arrays, the numbers and their messages, at the
     * same index; an unknown code keeps the generic text.
     */
    public final void showError(int code, boolean reset) {
        String message;
        int[] nums = activity.getResources().getIntArray(R.array.TD4143_error_nums);
        String[] errors = activity.getResources().getStringArray(R.array.TD4143_errors);
        String unknown = activity.getString(R.string.callwebservice_unknow);
        int i = 0;
        while (i < nums.length) {
            if (code == nums[i]) {
                unknown = errors[i];
                break;
            }
            i++;
        }
        // Codes 1 to 990 get a prefix, e.g. code 52 gives "Err. 52 " followed by its message; 0,
        // negatives and codes above 990 show the message alone.
        if (code <= 990 && code > 0) {
            message = String.format("%s %d %s", "Err.", Integer.valueOf(code), unknown);
        } else {
            message = unknown;
        }
        try {
            // Only known errors are written to the import log.
            if (!unknown.equalsIgnoreCase(activity.getString(R.string.callwebservice_unknow))) {
                recordImporter.writeLog(message);
            }
        } catch (IOException ex) {
            // swallow
        }
        // At most one error dialog is created; while errorDialog is non-null, further errors are
        // logged but show nothing. The reset flag and code go to the retry callback, and an empty
        // message gives no dialog.
        if (errorDialog == null) {
            MainActivity main = activity;
            String message2 = message;
            errorDialog = !TextUtils.isEmpty(message) ?
                    UiUtils.showConfirmDialog(main, main.getString(R.string.confirm), message2,
                            new RetryDialogCallback(this, reset, code)) : null;
        }
    }

    /**
     * Opens the insert-strip view once and keeps the screen on while it is shown. The insert tip
     * is also shown while the INSERT_STRIP_TIP preference is still 0 and the tip is not already
     * open.
     */
    public final void showInsertStrip() {
        Log.e("0901", "showInsertStripView");
        if (insertStripView == null) {
            activity.runOnUiThread(new KeepScreenOnTask(this, true));
            insertStripView = new InsertStripTd4143Fragment();
            insertStripView.setCancelable(false);
            insertStripView.show(activity.getSupportFragmentManager(), "FRAGMENT_INSERT_STRIP");
        }
        if (Integer.valueOf(PrefsUtils.getPreference(activity, "INSERT_STRIP_TIP", Integer.valueOf(0)).toString()).intValue() == 0 && insertTipFragment == null) {
            EmptyListener listener = new EmptyListener();
            IntroVideoFragment fragment = new IntroVideoFragment();
            fragment.listener = listener;
            insertTipFragment = fragment;
            fragment.setCancelable(false);
            insertTipFragment.show(activity.getSupportFragmentManager(), "FRAGMENT_INSERT_STRIP");
        }
    }

    /**
     * Opens the strip-type dialog with the type and index from message 9; the selection starts at
     * General until the listener reports a choice, and QC is hidden when backup mode was reported.
     */
    public final void showStripType() {
        if (stripTypeFragment == null) {
            selectedStripType = StripType.General;
            TgMeasuringFragment fragment = new TgMeasuringFragment();
            fragment.type = pendingStripType;
            fragment.code = stripIndex;
            fragment.qcHidden = useBackupMode;
            fragment.typeListener = stripSelectListener;
            stripTypeFragment = fragment;
            fragment.setCancelable(false);
            stripTypeFragment.show(activity.getSupportFragmentManager(), "FRAGMENT_STRIP_TYPE");
        }
    }

    /**
     * Starts a session: saves the display setting, tells the host, clears session state, shows the
     * connecting dialog and starts the measuring loop.
     */
    public final void startMeasure() {
        int paired = (Integer) PrefsUtils.getPreference(activity, "PAIRED_METER_COUNT", 0);
        String blePaired = (String) PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_NAME_0", "");
        // Display setting 3 is used when no meter is paired and no BLE meter name is stored;
        // otherwise 7.
        PrefsUtils.savePreference(activity, "APP_DISPALY_PARAMS", paired == 0 && blePaired.equals("") ? 3 : 7);
        host.onMeasurementStart();
        // Clears the previous session's values before any message of the new session can arrive.
        resetState();
        // Show processing screen during connection
        if (connectingFragment != null && connectingFragment != null) {
            connectingFragment.dismiss();
            connectingFragment = null;
        }
        if (connectingFragment == null) {
            String msg = activity.getString(R.string.import_process_connecting_meter);
            ProcessingFragment fragment = new ProcessingFragment();
            fragment.description = msg;
            connectingFragment = fragment;
            fragment.setCancelable(false);
            connectingFragment.show(activity.getSupportFragmentManager(), "FRAGMENT_PROCESS");
        }
        // The connection and task are created once and reused for later sessions; fastMode is
        // copied from autoRestart only when the task is created.
        if (meterConnection == null) {
            meterConnection = new MeterConnection(bleManager);
        }
        if (measurer == null) {
            measurer = new MeasureTask(meterConnection, messageHandler);
            measurer.fastMode = autoRestart;
        }
        try {
            // The loop is started only if it is not already running, so calling startMeasure twice
            // does not start a second loop.
            if (!measurer.running) {
                measurer.loop();
            }
        } catch (MeterException ex) {
            activity.runOnUiThread(new KeepScreenOnTask(this, false));
        } catch (Exception ex) {
            // swallow
        }
    }

    /**
     * Clears per-session values and the message counter, so that the next code 0 message opens a
     * new insert-strip view. selectedStripType, pendingStripType and lastCheckResult are kept.
     */
    public final void resetState() {
        stripIndex = 0;
        sampleValue = 0.0F;
        primaryValue = 0.0F;
        secondaryValue = 0.0F;
        hematocritValue = 0.0F;
        serialNumber = "";
        projectCode = "";
        stripType = StripType.General;
        lastRecord = null;
        useAltStrip = false;
        useBackupMode = false;
        stripInserted = false;
        messageCount = 0;
    }

    public final void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            Log.e("0901", "waitngDeviceDialog.dismiss()...");
            waitingDialog = null;
        }
    }

    /**
     * Timer task that reports missing hardware when the device-found flag is still false as it
     * fires.
     */
    public final class HardwareNotFoundTask extends TimerTask {
        @Override
        public final void run() {
            // The timer thread has no looper of its own, so one is prepared before the dialog is
            // shown from it; Looper.loop then keeps this thread handling that looper's messages.
            Looper.prepare();
            this.cancel();
            if (!MeasureController.deviceFound) {
                MeasureController.this.dismissWaitingDialog();
                MainActivity main = MeasureController.this.activity;
                String message = main.getString(R.string.hardware_not_found_4143);
                UiUtils.showConfirmDialog(main, main.getString(R.string.hardware_not_found_4143),
                        message, new DismissOnlyCallback());
            }
            Looper.loop();
        }
    }
}
