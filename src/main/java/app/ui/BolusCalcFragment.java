/*
 * Runs a bolus calculator screen. onCreateView loads the newest type-1 record for the current demo
 * or real set. If that record is under 120 minutes old, it prefills the reading, a goal from the
 * stored target range and the saved factors; otherwise it shows an error that leaves the screen.
 * Calculate validates the four inputs, multiplies glucose values by 18 when unit mode is 2,
 * computes and clamps the dose, shows it and saves both factors. The shared dialog field keeps one
 * error dialog at a time, and the focus, keyboard and IME-back listeners keep field focus in step.
 */
package app.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.health.db.MedicalRecordTable;
import app.settings.RecordRepository;
import app.settings.SettingsStore;
import app.telehealth.DefaultSettings;
import db.RecordDao;
import model.MedicalRecord;
import record.BgRecord;
import record.RecordItem;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class BolusCalcFragment extends Fragment {
    public TextView bgText;
    public Button calcButton;
    public TextView corrFactorUnitText;
    /**
     * Holds the single open error dialog. A new dialog is shown only while this is null, and both
     * onStop and DialogResultListener reset it on dismiss.
     */
    public Dialog dialog;
    public ImageButton helpButton;
    public AEditText corrFactorEdit;
    public LinearLayout resultLayout;
    public MainActivity activity;
    public RecordRepository recordRepo;
    public SettingsStore settingsRepo;
    /**
     * Glucose display unit, read in onCreateView. The value 2 selects mmol/L labels and the
     * times-18 conversion before calculating; any other value uses mg/dL.
     */
    public int unitMode;
    /**
     * Error strings from R.array.bol_err. Indexes 0 to 5 are used, chosen by which validation or
     * loading check failed.
     */
    public String[] errorMessages;
    /**
     * Demo flag read from preferences. It picks the repository instances and which rows (isdemo 1
     * or 0) the reading query returns.
     */
    public Boolean demoMode;
    public KeyboardAwareRelativeLayout rootLayout;
    public ImageButton backButton;
    public TextView bgUnitText;
    public TextView goalBgUnitText;
    public AEditText carFactorEdit;
    public AEditText carIntakeEdit;
    public TextView resultText;
    public AEditText goalBgEdit;

    /**
     * Clears focus from the first of the goal, correction factor, carb ratio and carb intake
     * fields that has it. Losing focus fires focusListener, which passes the field to
     * UiUtils.handleSoftInput.
     */
    public static void clearFocusedField(BolusCalcFragment fragment) {
        if (fragment.goalBgEdit.isFocused()) {
            fragment.goalBgEdit.clearFocus();
        } else if (fragment.corrFactorEdit.isFocused()) {
            fragment.corrFactorEdit.clearFocus();
        } else if (fragment.carFactorEdit.isFocused()) {
            fragment.carFactorEdit.clearFocus();
        } else if (fragment.carIntakeEdit.isFocused()) {
            fragment.carIntakeEdit.clearFocus();
        }
    }


    /**
     * Parses a field's text as a float. It returns 0 for empty text and -1 when parsing throws, so
     * callers treat -1 as unreadable input and 0 as missing.
     */
    public static float readValue(final TextView view) {
        String raw = "0";
        if (view instanceof TextView) {
            raw = view.getText().toString();
        } else if (view instanceof EditText) {
            raw = ((EditText) view).getText().toString();
        }
        if (TextUtils.isEmpty(raw)) {
            return 0;
        }
        try {
            // Decimal commas are turned into points before parsing, so "5,5" and "5.5" both read
            // as 5.5.
            raw = raw.replace(',', '.');
            return NumberUtils.parseFloatLocalized(raw);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Dismisses any open error dialog when the fragment stops, and clears the field so a later
     * error can show a new one.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * When the keyboard reports it is hidden, the focused input loses focus, so no field stays in
     * edit state after the keyboard is gone.
     */
    public final KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener =
            new KeyboardAwareRelativeLayout.KeyboardStateListener() {
                @Override
                public final void onKeyboardStateChanged(final int state) {
                    if (state == KeyboardAwareRelativeLayout.KEYBOARD_STATE_HIDE) {
                        clearFocusedField(BolusCalcFragment.this);
                    }
                }
            };

    /**
     * Handles calculate, back and help taps. Focus is cleared first so the keyboard is dealt with
     * before any result, dialog or navigation.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            clearFocusedField(BolusCalcFragment.this);
            switch (view.getId()) {
                case R.id.btn_cal:
                    final int unit = BolusCalcFragment.this.unitMode;
                    boolean valid = true;
                    // Converts the correction-factor bounds of 6 and 500 into the display unit and
                    // parses them back, so they compare directly with what the user typed.
                    final float lowLimit = NumberUtils.parseFloatLocalized(UnitConverter.formatGlucose(6.0, unit).replace(',', '.'));
                    final int unitMode = BolusCalcFragment.this.unitMode;
                    final float highLimit = NumberUtils.parseFloatLocalized(UnitConverter.formatGlucose(500.0, unitMode).replace(',', '.'));

                    String errorMsg = null;
                    // Checks run in order and only the first failure sets the message: empty
                    // fields, then unreadable ones, then the correction factor range, the carb
                    // ratio range 2 to 100, carb intake of 0 or above 300, and finally a zero
                    // goal.
                    if (goalBgEdit.getText().length() == 0 ||
                            corrFactorEdit.getText().length() == 0 ||
                            carFactorEdit.getText().length() == 0 ||
                            carIntakeEdit.getText().length() == 0) {
                        errorMsg = errorMessages[5];
                        valid = false;
                    } else if (readValue(goalBgEdit) == -1.0f ||
                            readValue(corrFactorEdit) == -1.0f ||
                            readValue(carFactorEdit) == -1.0f ||
                            readValue(carIntakeEdit) == -1.0f) {
                        errorMsg = errorMessages[5];
                        valid = false;
                    } else if (readValue(corrFactorEdit) < lowLimit || readValue(corrFactorEdit) > highLimit) {
                        errorMsg = errorMessages[1];
                        valid = false;
                    } else if (readValue(carFactorEdit) < 2.0f || readValue(carFactorEdit) > 100.0f) {
                        errorMsg = errorMessages[2];
                        valid = false;
                    } else if (readValue(carIntakeEdit) == 0.0f || readValue(carIntakeEdit) > 300.0f) {
                        errorMsg = errorMessages[0];
                        valid = false;
                    } else if (readValue(goalBgEdit) == 0.0f) {
                        errorMsg = errorMessages[4];
                        valid = false;
                    }
                    if (valid) {
                        resultLayout.setVisibility(View.VISIBLE);
                        // bgText holds the formatted reading, so all three glucose values here are
                        // read in the display unit.
                        float bgValue = readValue(bgText);
                        float goalvalue = readValue(goalBgEdit);
                        float sensValue = readValue(corrFactorEdit);

                        //  0.1mmol/L=1.8mg/dl
                        if (BolusCalcFragment.this.unitMode == 2) {
                            // mmol/L values are turned into mg/dL by multiplying by 18 and
                            // flooring to one decimal. For example, 6.4 gives floor(1152.0) / 10 =
                            // 115.2.
                            bgValue = (float) (Math.floor(bgValue * 18.0 * 10.0) / 10.0);
                            goalvalue = (float) (Math.floor(goalvalue * 18.0 * 10.0) / 10.0);
                            sensValue = (float) (Math.floor(sensValue * 18.0 * 10.0) / 10.0);

                        }
                        // 計算

                        final float ratioValue = readValue(carFactorEdit);
                        final float carbValue = readValue(carIntakeEdit);
                        // The dose is a correction part plus a carb part. For example, reading
                        // 180, goal 120, correction factor 30, intake 60 and ratio 10 give 60/30 +
                        // 60/10 = 8.0.
                        float insulin = (bgValue - goalvalue) / sensValue + carbValue / ratioValue;
                        // The result is held between 0 and 35, so a reading below goal with few
                        // carbs shows 0.0 instead of a negative dose.
                        if (insulin < 0) {
                            insulin = 0;
                        }
                        if (insulin > 35) {
                            insulin = 35;
                        }

                        // 顯示結果
                        String temp = NumberUtils.formatWithPattern(insulin, "#0.0");
                        resultText.setText(temp);
                        // 儲存設定
                        PrefsUtils.savePreference(BolusCalcFragment.this.activity, "CORR_FACTOR", sensValue);
                        PrefsUtils.savePreference(BolusCalcFragment.this.activity, "CAR_FACTOR", ratioValue);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("CORR_FACTOR", sensValue);
                        map.put("CAR_FACTOR", ratioValue);
                        // The same two factors also go into the settings store, passed together in
                        // one map.
                        BolusCalcFragment.this.settingsRepo.writeSettings(map);
                        return;
                    } else {
                        // 顯示錯誤訊息
                        if (BolusCalcFragment.this.dialog == null) {
                            BolusCalcFragment.this.dialog = UiUtils.showConfirmDialog(BolusCalcFragment.this.getActivity(), BolusCalcFragment.this.getString(R.string.error), errorMsg, new DialogResultListener(BolusCalcFragment.this, false));
                        }
                        // Any earlier result is hidden, so an old dose is not left showing next to
                        // an error.
                        resultLayout.setVisibility(View.GONE);
                        return;
                    }
                case R.id.ib_back:
                    // Back leaves the calculator by popping the parent fragment manager's back
                    // stack.
                    BolusCalcFragment.this.getParentFragmentManager().popBackStack();
                    return;
                case R.id.ib_help:
                    new BolCalHelpFragment().show(BolusCalcFragment.this.getParentFragmentManager(), "FRAGMENT_HELP_DIALOG");
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * When an input loses focus, it is handed to UiUtils.handleSoftInput with mode 4.
     */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(final View v, final boolean hasFocus) {
            if (!hasFocus) {
                UiUtils.handleSoftInput(BolusCalcFragment.this.activity, v, 4);
            }
        }
    };

    /**
     * The IME back key clears field focus in the same way as a hidden keyboard.
     */
    public final AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public final void onImeBack(final AEditText ctrl, final String keyCode) {
            BolusCalcFragment.clearFocusedField(BolusCalcFragment.this);
        }
    };

    /**
     * Sets a bracketed unit label: mg/dL, replaced by mmol/L when unitMode is 2.
     */
    public final void setUnitLabel(TextView textView) {
        textView.setText("(" + BolusCalcFragment.this.getString(R.string.mg_dl) + ")");
        if (BolusCalcFragment.this.unitMode == 2) {
            textView.setText("(" + BolusCalcFragment.this.getString(R.string.mmol_l) + ")");
        }
    }

    /**
     * A null or empty value leaves the text untouched and shows the no-value string as a hint; any
     * other value replaces the text.
     */
    public final void setValueText(final TextView view, final String val) {
        if (TextUtils.isEmpty(val)) {
            String noValue = BolusCalcFragment.this.getString(R.string.no_value);
            final TextView textView = view;
            if (textView instanceof EditText) {
                ((EditText) textView).setHint(noValue);
            } else if (textView instanceof TextView) {
                textView.setHint(noValue);
            }
        } else {
            final TextView textView2 = view;
            if (textView2 instanceof EditText) {
                ((EditText) textView2).setText(val);
            } else if (textView2 instanceof TextView) {
                textView2.setText(val);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 載入布局
        final View rootView = inflater.inflate(R.layout.bolus_cal, container, false);
        // The host activity is cast to MainActivity and used as the context for preferences, units
        // and the soft keyboard.
        this.activity = (MainActivity) getActivity();
        DbHelper dbHelper = DbHelper.getInstance(this.activity);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // The stored preference is turned into a string and parsed, so only text equal to "true",
        // ignoring case, turns demo mode on.
        this.demoMode = Boolean.valueOf(PrefsUtils.getPreference(this.activity, "DEMO_MODE", Boolean.FALSE).toString());
        this.recordRepo = RecordRepository.getInstance(writableDatabase, this.demoMode);
        this.settingsRepo = SettingsStore.getInstance(writableDatabase, this.demoMode);
        // 綁定控件
        this.rootLayout = (KeyboardAwareRelativeLayout) rootView.findViewById(R.id.rl_root);
        this.backButton = (ImageButton) rootView.findViewById(R.id.ib_back);
        this.helpButton = (ImageButton) rootView.findViewById(R.id.ib_help);
        this.bgText = (TextView) rootView.findViewById(R.id.tv_bg);
        this.bgUnitText = (TextView) rootView.findViewById(R.id.tv_bg_unit);
        this.goalBgEdit = (AEditText) rootView.findViewById(R.id.et_goal_bg);
        this.goalBgUnitText = (TextView) rootView.findViewById(R.id.tv_goal_bg_unit);
        this.corrFactorEdit = (AEditText) rootView.findViewById(R.id.et_corr_factor);
        this.corrFactorUnitText = (TextView) rootView.findViewById(R.id.tv_corr_factor_unit);
        this.carFactorEdit = (AEditText) rootView.findViewById(R.id.et_car_factor);
        this.carIntakeEdit = (AEditText) rootView.findViewById(R.id.et_car_intake);
        this.resultLayout = (LinearLayout) rootView.findViewById(R.id.ll_result);
        this.resultText = (TextView) rootView.findViewById(R.id.tv_result);
        this.calcButton = (Button) rootView.findViewById(R.id.btn_cal);
        // 事件綁定
        this.rootLayout.setOnKeyboardStateChangedListener(this.keyboardListener);
        this.backButton.setOnClickListener(this.clickListener);
        this.helpButton.setOnClickListener(this.clickListener);
        this.goalBgEdit.setOnFocusChangeListener(this.focusListener);
        this.goalBgEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.corrFactorEdit.setOnFocusChangeListener(this.focusListener);
        this.corrFactorEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.carFactorEdit.setOnFocusChangeListener(this.focusListener);
        this.carFactorEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.carIntakeEdit.setOnFocusChangeListener(this.focusListener);
        this.carIntakeEdit.setOnEditTextImeBackListener(this.imeBackListener);
        this.calcButton.setOnClickListener(this.clickListener);

        // 初始化設定
        this.errorMessages = getResources().getStringArray(R.array.bol_err);
        // unitMode must be set before the unit labels and every later formatGlucose call, since
        // both depend on it.
        this.unitMode = UnitConverter.getGlucoseUnit(this.activity);
        this.setUnitLabel(this.bgUnitText);
        this.setUnitLabel(this.goalBgUnitText);
        this.setUnitLabel(this.corrFactorUnitText);

        // 查詢 m_type = 1 的量測記錄，依時間由新到舊
        RecordRepository repo = this.recordRepo;
        // Builds a parameterised query for type-1 medical_record rows that belong to the current
        // demo or real set.
        boolean demo = this.demoMode;
        String type = String.valueOf(1);
        RecordDao dao = (MedicalRecordTable) repo.dataSource;
        ArrayList<String> args = new ArrayList<>();
        String columns = RecordDao.joinColumns(MedicalRecordTable.getColumns());
        StringBuilder builder = new StringBuilder();
        builder.append(" SELECT " + columns);
        builder.append(" FROM medical_record WHERE 1 = 1  AND isdemo = ? ");
        args.add(demo ? "1" : "0");
        if (!TextUtils.isEmpty(type)) {
            builder.append(" AND m_type = ? ");
            args.add(type);
        }
        if (!TextUtils.isEmpty(null)) {
            builder.append(" AND m_datetime >= ? ");
            args.add(null);
        }
        if (!TextUtils.isEmpty(null)) {
            builder.append(" AND m_datetime <= ? ");
            args.add(null);
        }
        // Rows come newest first, with _id breaking ties between rows of the same time, so the
        // first row is the latest reading.
        Cursor cursor = dao.query(builder.append(" ORDER BY m_datetime DESC, _id DESC ").toString(), args);
        cursor.getCount();
        ArrayList<MedicalRecord> rawRecords = new ArrayList<>();
        while (cursor.moveToNext()) {
            MedicalRecord record = new MedicalRecord();
            // getColumnIndexOrThrow throws IllegalArgumentException if a named column is missing
            // from the result.
            record.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            record.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            record.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            record.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            record.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            record.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            record.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            record.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            record.value6 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
            record.value7 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
            record.setValue8((int) (double) cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            record.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            record.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            record.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            record.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            record.recStatus2 = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            record.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            record.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            record.extensionId = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            record.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            record.type1 = cursor.getInt(cursor.getColumnIndexOrThrow("type1"));
            record.type2 = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
            record.supportMeterSpecRange = cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"));
            record.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            rawRecords.add(record);
        }
        cursor.close();
        // Converts the rows into entries. The first entry, if there is one, is cast to BgRecord
        // and taken as the latest reading.
        ArrayList recordItems = RecordRepository.toEntries(rawRecords);
        BgRecord lastRecord = (BgRecord) (recordItems.size() > 0 ? (RecordItem) recordItems.get(0) : null);
        boolean isFirst = true;
        if (lastRecord != null) {
            // 判斷血糖記錄時間是否在120分鐘有效期內
            Calendar now = Calendar.getInstance();
            long diff = Math.abs(now.getTimeInMillis() - lastRecord.date.getTime());
            // A reading counts only if it is under 120 whole minutes from now in either direction.
            // At 119 minutes 59 seconds old it passes; at 120 minutes it does not.
            isFirst = diff / 60000L >= 120L;
        }
        // Without a usable reading, every field shows the no-value hint and errorMessages[3] is
        // shown.
        if (isFirst) {
            // 沒有有效血糖記錄，清空所有輸入欄位並顯示錯誤
            setValueText(this.bgText, null);
            setValueText(this.goalBgEdit, null);
            setValueText(this.corrFactorEdit, null);
            setValueText(this.carFactorEdit, null);
            setValueText(this.carIntakeEdit, null);
            String errorMsg = this.errorMessages[3];
            if (this.dialog == null) {
                // Passing true makes the dialog's dismissal click the back button, which pops this
                // screen off the back stack.
                this.dialog = UiUtils.showConfirmDialog(getActivity(), getString(R.string.error), errorMsg, new DialogResultListener(this, true));
            }
        } else {
            // 有有效血糖記錄，依據 mark/slot 設定目標範圍
            int goalBg;
            int corrFactor;
            int carFactor;
            int range1From;
            int range1To;

            // The reading's value4 ordinal picks a target pair from preferences. The low bound
            // goes to corrFactor and the high bound to both goalBg and carFactor, so these locals
            // hold range bounds, not the input factors.
            switch (lastRecord.value4.ordinal()) {
                case 0: // 一般
                    range1From = (int) PrefsUtils.getPreference(this.activity, "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT);
                    range1To = (int) PrefsUtils.getPreference(this.activity, "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT);
                    goalBg = range1To;
                    corrFactor = range1From;
                    carFactor = range1To;
                    break;
                case 1: // AC
                    range1From = (int) PrefsUtils.getPreference(this.activity, "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT);
                    range1To = (int) PrefsUtils.getPreference(this.activity, "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT);
                    goalBg = range1To;
                    corrFactor = range1From;
                    carFactor = range1To;
                    break;
                case 2: // PC
                    range1From = (int) PrefsUtils.getPreference(this.activity, "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT);
                    range1To = (int) PrefsUtils.getPreference(this.activity, "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT);
                    goalBg = range1To;
                    corrFactor = range1From;
                    carFactor = range1To;
                    break;
                // Any other ordinal leaves both bounds at 0, so any positive reading is colored as
                // high and the goal is prefilled from 0.
                default:
                    goalBg = 0;
                    corrFactor = 0;
                    carFactor = 0;
                    break;
            }
            // Colors the reading against the bounds, using the stored value truncated to int. With
            // bounds 70 and 130, a value of 150 is high, 65 is low and 130 is normal.
            int bgValue = (int) lastRecord.value1;
            int colorId;
            if (bgValue > carFactor) {
                colorId = R.color.statistics_high_text_color;
            } else if (bgValue < corrFactor) {
                colorId = R.color.statistics_low_text_color;
            } else {
                colorId = R.color.statistics_normal_text_color;
            }
            this.bgText.setTextColor(requireContext().getColor(colorId));


            // Index 0 holds the low bound and index 1 the high bound; only index 1 is read, as the
            // default goal.
            ArrayList<Integer> rangeList = new ArrayList<Integer>();
            rangeList.add(corrFactor);
            rangeList.add(goalBg);

            // 實際填入欄位
            String bgText = UnitConverter.formatGlucose(lastRecord.value1, this.unitMode);
            setValueText(this.bgText, bgText);
            double goalBgValue = rangeList.get(1).intValue();
            String goalBgText = String.valueOf(UnitConverter.formatGlucose(goalBgValue, this.unitMode));
            setValueText(this.goalBgEdit, goalBgText);

            // 修正因子與醣類係數可用preferences
            String robotFactorStr = PrefsUtils.getPreference(this.activity, "CORR_FACTOR", DefaultSettings.CORR_FACTOR_DEFAULT).toString();
            // Saved factors fall back to DefaultSettings values and are parsed the same way as the
            // inputs, with commas turned into points.
            float robotFactor = NumberUtils.parseFloatLocalized(robotFactorStr.replace(',', '.'));
            String carbsFactorStr = PrefsUtils.getPreference(this.activity, "CAR_FACTOR", DefaultSettings.CAR_FACTOR_DEFAULT).toString();
            float carbsFactor = NumberUtils.parseFloatLocalized(carbsFactorStr.replace(',', '.'));

            // A positive correction factor is truncated to int before it is formatted in the
            // display unit. Zero or less leaves the field on its hint.
            if (robotFactor > 0.0f) {
                String delCorr = String.valueOf(UnitConverter.formatGlucose((int) robotFactor, this.unitMode));
                setValueText(this.corrFactorEdit, delCorr);
            } else {
                setValueText(this.corrFactorEdit, null);
            }
            // The carb ratio is shown as Java float text, so a stored 10 appears as "10.0".
            setValueText(this.carFactorEdit, String.valueOf(carbsFactor));
            // Carb intake always starts empty, so each calculation needs a new entry.
            setValueText(this.carIntakeEdit, null);
        }
        return rootView;
    }

}
