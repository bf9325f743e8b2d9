/*
 * Builds a landscape summary screen that shows average readings over several recent time windows
 * next to the target range of each measure. It has a glucose table split by TargetFilter and a
 * second, toggled panel for KT, CHOL, TG, UA, HB and LACTATE. All the work happens in
 * onCreateView: it binds views and applies the stored display mode. It then fills normalResults
 * and hmResults through six AnalysisFragment.addResults calls, writes the unit labels and range
 * limits, and last fills each average cell with bindRangeValue or bindHmRangeValue. Those two
 * methods depend on activity and both lists having been set first. Turning the device to portrait
 * dismisses the screen.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.ReadingStats;
import app.database.DbHelper;
import app.telehealth.TargetFilter;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import util.FlagUtils;
import measure.MeasureType;
import measure.StripType;
import unit.UnitConverter;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import model.AnalysisResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class HomeSummaryFragment extends BaseFragment {
    /**
     * Set in onCreateView and used afterwards by both bind methods for unit lookups, so it is null
     * until the view has been created.
     */
    public MainActivity activity;
    public final HmNextClickListener nextClickListener = new HmNextClickListener();
    public LinearLayout llTitleTg;
    public LinearLayout llTitleUa;
    public LinearLayout llTitleHb;
    public LinearLayout llTitleLac;
    public TextView tvRange11;
    public TextView tvRange12;
    public TextView tvRange13;
    public Button btnNext;
    public TextView tvRange11Hm;
    public TextView tvRange12Hm;
    public TextView tvRange13Hm;
    public TextView tvRange14Hm;
    public TextView tvRange15Hm;
    public TextView tvRange16Hm;
    public Button btnNextHm;
    public TextView tvRange21Hm;
    public TextView tvRange22Hm;
    public TextView tvRange23Hm;
    public TextView tvRange24Hm;
    public TextView tvRange25Hm;
    public TextView tvRange26Hm;
    public TextView tvRange31Hm;
    public TextView tvRange32Hm;
    public TextView tvRange33Hm;
    public TextView tvRange34Hm;
    public TextView tvRange35Hm;
    public TextView tvRange36Hm;
    public TextView tvRange41Hm;
    public TextView tvRange42Hm;
    public TextView tvRange43Hm;
    public TextView tvRange44Hm;
    public TextView tvRange45Hm;
    public TextView tvRange46Hm;
    public TextView tvRange51Hm;
    public TextView tvRange52Hm;
    public TextView tvRange53Hm;
    public TextView tvRange54Hm;
    public TextView tvRange55Hm;
    public TextView tvRange56Hm;

    public TextView tvTgUnit;
    public TextView tvLacUnit;
    public TextView tvHbUnit;
    public TextView tvUaUnit;
    public TextView tvKtUnit;
    public TextView tvCholUnit;
    public TextView tvTitleHm;

    public View layoutHm;
    public TextView tvRange21;
    public TextView tvRange22;
    public TextView tvRange23;
    public TextView tvRange31;
    public TextView tvRange32;
    public TextView tvRange33;
    public TextView tvRange41;
    public TextView tvRange42;
    public TextView tvRange43;
    public TextView tvRange51;
    public TextView tvRange52;
    public TextView tvRange53;
    public TextView tvUnit;
    /**
     * Raw list whose entries are cast to HashMap keyed by TargetFilter with AnalysisResult values.
     * bindRangeValue reads indexes 0 to 3, so it must hold at least four entries, or get throws
     * IndexOutOfBoundsException.
     */
    public ArrayList normalResults;
    /**
     * Holds maps keyed by MeasureType. bindHmRangeValue reads indexes 2 to 5, so it needs at least
     * six entries.
     */
    public ArrayList hmResults;
    /**
     * Base row index for both bind methods. Each table row below adds 0 to 3 to it.
     */
    public static final int FIRST_INDEX = 0;
    /**
     * Holds 7 until onCreateView reads the stored preference. Only the value 3 changes the layout
     * here.
     */
    public int displayMode = 7;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_land_bg, container, false);
        activity = (MainActivity) getActivity();
        // The stored preference is cast to Integer, so a value saved under this key as any other
        // type throws ClassCastException.
        displayMode = (Integer) PrefsUtils.getPreference(activity, "APP_DISPALY_PARAMS", 7);
        // 目标区间
        tvUnit = root.findViewById(R.id.tv_unit);
        tvKtUnit = root.findViewById(R.id.tv_kt_unit);
        tvTgUnit = root.findViewById(R.id.tv_tg_unit);
        tvLacUnit = root.findViewById(R.id.tv_lac_unit);
        btnNext = root.findViewById(R.id.btn_next);
        tvRange11 = root.findViewById(R.id.tv_range11);
        tvRange12 = root.findViewById(R.id.tv_range12);
        tvRange13 = root.findViewById(R.id.tv_range13);
        tvRange21 = root.findViewById(R.id.tv_range21);
        tvRange22 = root.findViewById(R.id.tv_range22);
        tvRange23 = root.findViewById(R.id.tv_range23);
        tvRange31 = root.findViewById(R.id.tv_range31);
        tvRange32 = root.findViewById(R.id.tv_range32);
        tvRange33 = root.findViewById(R.id.tv_range33);
        tvRange41 = root.findViewById(R.id.tv_range41);
        tvRange42 = root.findViewById(R.id.tv_range42);
        tvRange43 = root.findViewById(R.id.tv_range43);
        tvRange51 = root.findViewById(R.id.tv_range51);
        tvRange52 = root.findViewById(R.id.tv_range52);
        tvRange53 = root.findViewById(R.id.tv_range53);
        tvCholUnit = root.findViewById(R.id.tv_chol_unit);
        tvUaUnit = root.findViewById(R.id.tv_ua_unit);
        tvHbUnit = root.findViewById(R.id.tv_hb_unit);

        layoutHm = root.findViewById(R.id.layout_hm);
        btnNextHm = root.findViewById(R.id.btn_next_hm);
        tvRange11Hm = root.findViewById(R.id.tv_range11_hm);
        tvRange12Hm = root.findViewById(R.id.tv_range12_hm);
        tvRange13Hm = root.findViewById(R.id.tv_range13_hm);
        tvRange14Hm = root.findViewById(R.id.tv_range14_hm);
        tvRange15Hm = root.findViewById(R.id.tv_range15_hm);
        tvRange16Hm = root.findViewById(R.id.tv_range16_hm);
        tvRange21Hm = root.findViewById(R.id.tv_range21_hm);
        tvRange22Hm = root.findViewById(R.id.tv_range22_hm);
        tvRange23Hm = root.findViewById(R.id.tv_range23_hm);
        tvRange24Hm = root.findViewById(R.id.tv_range24_hm);
        tvRange25Hm = root.findViewById(R.id.tv_range25_hm);
        tvRange26Hm = root.findViewById(R.id.tv_range26_hm);
        tvRange31Hm = root.findViewById(R.id.tv_range31_hm);
        tvRange32Hm = root.findViewById(R.id.tv_range32_hm);
        tvRange33Hm = root.findViewById(R.id.tv_range33_hm);
        tvRange34Hm = root.findViewById(R.id.tv_range34_hm);
        tvRange35Hm = root.findViewById(R.id.tv_range35_hm);
        tvRange36Hm = root.findViewById(R.id.tv_range36_hm);
        tvRange41Hm = root.findViewById(R.id.tv_range41_hm);
        tvRange42Hm = root.findViewById(R.id.tv_range42_hm);
        tvRange43Hm = root.findViewById(R.id.tv_range43_hm);
        tvRange44Hm = root.findViewById(R.id.tv_range44_hm);
        tvRange45Hm = root.findViewById(R.id.tv_range45_hm);
        tvRange46Hm = root.findViewById(R.id.tv_range46_hm);
        tvRange51Hm = root.findViewById(R.id.tv_range51_hm);
        tvRange52Hm = root.findViewById(R.id.tv_range52_hm);
        tvRange53Hm = root.findViewById(R.id.tv_range53_hm);
        tvRange54Hm = root.findViewById(R.id.tv_range54_hm);
        tvRange55Hm = root.findViewById(R.id.tv_range55_hm);
        tvRange56Hm = root.findViewById(R.id.tv_range56_hm);

        llTitleTg = root.findViewById(R.id.ll_title_tg);
        llTitleUa = root.findViewById(R.id.ll_title_ua);
        llTitleHb = root.findViewById(R.id.ll_title_hb);
        llTitleLac = root.findViewById(R.id.ll_title_lac);
        tvTitleHm = root.findViewById(R.id.tv_title_hm);

        // display mode 3 hides the TG, UA, HB and lactate columns
        if (displayMode == 3) {
            llTitleTg.setVisibility(View.GONE);
            llTitleUa.setVisibility(View.GONE);
            llTitleHb.setVisibility(View.GONE);
            llTitleLac.setVisibility(View.GONE);
            tvRange14Hm.setVisibility(View.GONE);
            tvRange15Hm.setVisibility(View.GONE);
            tvRange16Hm.setVisibility(View.GONE);
            tvRange13Hm.setVisibility(View.GONE);
            tvRange24Hm.setVisibility(View.GONE);
            tvRange25Hm.setVisibility(View.GONE);
            tvRange26Hm.setVisibility(View.GONE);
            tvRange23Hm.setVisibility(View.GONE);
            tvRange33Hm.setVisibility(View.GONE);
            tvRange34Hm.setVisibility(View.GONE);
            tvRange35Hm.setVisibility(View.GONE);
            tvRange36Hm.setVisibility(View.GONE);
            tvRange43Hm.setVisibility(View.GONE);
            tvRange44Hm.setVisibility(View.GONE);
            tvRange45Hm.setVisibility(View.GONE);
            tvRange46Hm.setVisibility(View.GONE);
            tvRange53Hm.setVisibility(View.GONE);
            tvRange54Hm.setVisibility(View.GONE);
            tvRange55Hm.setVisibility(View.GONE);
            tvRange56Hm.setVisibility(View.GONE);

            // The HM panel title changes only in mode 3, together with the hidden columns above.
            tvTitleHm.setText(getString(R.string.home_title3));
        }

        // Both buttons share one listener instance, which tells them apart by view id.
        btnNext.setOnClickListener(nextClickListener);
        btnNextHm.setOnClickListener(nextClickListener);

        //获取分析数据结果
        if (normalResults == null) {
            // The lists outlive a recreated view, so they are cleared instead of reused as they
            // are. Stale entries left at the front would shift every index the bind methods read.
            normalResults = new ArrayList();
        } else {
            normalResults.clear();
        }
        if (hmResults == null) {
            hmResults = new ArrayList();
        } else {
            hmResults.clear();
        }
        // The preference is turned into a string and parsed, so only a value whose text is "true"
        // (in any case) turns demo mode on.
        boolean demoMode = Boolean.valueOf(PrefsUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString());
        // The statistics source is built on the writable database plus the demo flag and is passed
        // to every addResults call below.
        ReadingStats readingStats = ReadingStats.getInstance(DbHelper.getInstance(activity).getWritableDatabase(), demoMode);
        Calendar.getInstance();
        // Every window shares this one end time. Only the start date differs between the six
        // calls.
        Calendar currentDate = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        // Start of the shortest window. If now is the 20th, this start is the 14th, and dateCal2
        // below is the 7th.
        dateCal.add(Calendar.DAY_OF_MONTH, -6);
        // The calls run from the shortest window to the longest, and the bind methods address
        // results purely by position. Reordering or removing a call moves the data under every
        // cell.
        AnalysisFragment.addResults(activity, demoMode, readingStats, normalResults, hmResults, dateCal, currentDate);
        Calendar dateCal2 = Calendar.getInstance();
        dateCal2.add(Calendar.DAY_OF_MONTH, -13);
        AnalysisFragment.addResults(activity, demoMode, readingStats, normalResults, hmResults, dateCal2, currentDate);
        Calendar dateCal3 = Calendar.getInstance();
        // Calendar clamps the day when subtracting months. From March 31 this gives the last day
        // of February.
        dateCal3.add(Calendar.MONTH, -1);
        AnalysisFragment.addResults(activity, demoMode, readingStats, normalResults, hmResults, dateCal3, currentDate);
        Calendar dateCal4 = Calendar.getInstance();
        dateCal4.add(Calendar.MONTH, -2);
        AnalysisFragment.addResults(activity, demoMode, readingStats, normalResults, hmResults, dateCal4, currentDate);
        Calendar dateCal5 = Calendar.getInstance();
        dateCal5.add(Calendar.MONTH, -3);
        AnalysisFragment.addResults(activity, demoMode, readingStats, normalResults, hmResults, dateCal5, currentDate);
        Calendar dateCal6 = Calendar.getInstance();
        dateCal6.add(Calendar.MONTH, -6);
        AnalysisFragment.addResults(activity, demoMode, readingStats, normalResults, hmResults, dateCal6, currentDate);

        // The layout text gets wrapped in parentheses. This is safe on every onCreateView because
        // the views were just inflated fresh.
        tvKtUnit.setText("(" + tvKtUnit.getText() + ")");
        tvLacUnit.setText("(" + tvLacUnit.getText() + ")");

        //目标区间
        int unit = UnitConverter.getGlucoseUnit(activity);
        // A unit code of 1 selects mg/dL here. Any other value selects mmol/L. UA and HB below
        // switch between their own pairs of labels the same way.
        tvUnit.setText("(" + getString(unit == 1 ? R.string.mg_dl : R.string.mmol_l) + ")");
        int cholUnit = UnitConverter.getCholUnit(activity);
        tvCholUnit.setText("(" + getString(cholUnit == 1 ? R.string.mg_dl : R.string.mmol_l) + ")");
        int uaUnit = UnitConverter.getUaUnit(activity);
        tvUaUnit.setText("(" + getString(uaUnit == 1 ? R.string.mg_dl : R.string.umol_l) + ")");
        int hbUnit = UnitConverter.getHbUnit(activity);
        tvHbUnit.setText("(" + getString(hbUnit == 1 ? R.string.g_dl : R.string.mmol_l) + ")");
        int tgUnit = UnitConverter.getTgUnit(activity);
        tvTgUnit.setText("(" + getString(tgUnit == 1 ? R.string.mg_dl : R.string.mmol_l) + ")");

        // Index 0 is the lower limit and index 1 the upper one. Each element is parsed via
        // toString, so text that is not numeric throws NumberFormatException.
        ArrayList rangeValue = UnitConverter.getRangeLimits(activity, MeasureType.BG, StripType.General);
        activity.getResources();
        activity.getResources();
        tvRange11.setText(UnitConverter.formatGlucose(Double.valueOf(rangeValue.get(0).toString()).doubleValue(), unit) + " - " + UnitConverter.formatGlucose(Double.valueOf(rangeValue.get(1).toString()).doubleValue(), unit));
        ArrayList rangeValue2 = UnitConverter.getRangeLimits(activity, MeasureType.BG, StripType.AC);
        activity.getResources();
        activity.getResources();
        tvRange12.setText(UnitConverter.formatGlucose(Double.valueOf(rangeValue2.get(0).toString()).doubleValue(), unit) + " - " + UnitConverter.formatGlucose(Double.valueOf(rangeValue2.get(1).toString()).doubleValue(), unit));
        ArrayList rangeValue3 = UnitConverter.getRangeLimits(activity, MeasureType.BG, StripType.PC);
        activity.getResources();
        activity.getResources();
        tvRange13.setText(UnitConverter.formatGlucose(Double.valueOf(rangeValue3.get(0).toString()).doubleValue(), unit) + " - " + UnitConverter.formatGlucose(Double.valueOf(rangeValue3.get(1).toString()).doubleValue(), unit));

        // Row 2 reads normalResults index 0, row 3 index 1, and so on up to row 5, index 3. The
        // columns are General, AC and PC.
        bindRangeValue(tvRange21, unit, TargetFilter.Gen, FIRST_INDEX);
        bindRangeValue(tvRange22, unit, TargetFilter.AC, FIRST_INDEX);
        bindRangeValue(tvRange23, unit, TargetFilter.PC, FIRST_INDEX);

        bindRangeValue(tvRange31, unit, TargetFilter.Gen, FIRST_INDEX + 1);
        bindRangeValue(tvRange32, unit, TargetFilter.AC, FIRST_INDEX + 1);
        bindRangeValue(tvRange33, unit, TargetFilter.PC, FIRST_INDEX + 1);

        bindRangeValue(tvRange41, unit, TargetFilter.Gen, FIRST_INDEX + 2);
        bindRangeValue(tvRange42, unit, TargetFilter.AC, FIRST_INDEX + 2);
        bindRangeValue(tvRange43, unit, TargetFilter.PC, FIRST_INDEX + 2);

        bindRangeValue(tvRange51, unit, TargetFilter.Gen, FIRST_INDEX + 3);
        bindRangeValue(tvRange52, unit, TargetFilter.AC, FIRST_INDEX + 3);
        bindRangeValue(tvRange53, unit, TargetFilter.PC, FIRST_INDEX + 3);

        int cholUnit1 = UnitConverter.getCholUnit(activity);
        int uaUnit1 = UnitConverter.getUaUnit(activity);
        int tgUnit1 = UnitConverter.getTgUnit(activity);
        int hbUnit1 = UnitConverter.getHbUnit(activity);

        // Only the first limit is shown, as "<" followed by the value with one decimal, and no
        // unit conversion is applied.
        ArrayList rangeValueKt = UnitConverter.getRangeLimits(activity, MeasureType.KT, null);
        tvRange11Hm.setText("<" + NumberUtils.formatWithPattern(Double.valueOf(rangeValueKt.get(0).toString()).doubleValue(), "#0.0"));

        activity.getResources();
        // The UA limit is converted into the current UA unit before formatting, so the cell
        // matches the unit label set above.
        tvRange14Hm.setText("<" + UnitConverter.formatUricAcid(UnitConverter.convertUa(Double.valueOf(UnitConverter.getRangeLimits(activity, MeasureType.UA, null).get(0).toString()).doubleValue(), uaUnit1), uaUnit1));

        activity.getResources();
        tvRange12Hm.setText("<" + UnitConverter.formatCholesterol(UnitConverter.convertChol(Double.valueOf(UnitConverter.getRangeLimits(activity, MeasureType.CHOL, null).get(0).toString()).doubleValue(), cholUnit1), cholUnit1));

        ArrayList rangeValueLac = UnitConverter.getRangeLimits(activity, MeasureType.LACTATE, null);
        tvRange16Hm.setText("<" + NumberUtils.formatWithPattern(Double.valueOf(rangeValueLac.get(0).toString()).doubleValue(), "#0.0"));

        ArrayList rangeValueHb = UnitConverter.getRangeLimits(activity, MeasureType.HB, null);
        // HB limits are parsed as Float and converted by convertHbLimit, which takes the unit
        // first. Lower and upper go through the same path.
        double mmolHbA1cBottom2 = UnitConverter.convertHbLimit(hbUnit1, Float.valueOf(rangeValueHb.get(0).toString()));
        Object hbBottomText = UnitConverter.formatHemoglobin(mmolHbA1cBottom2, hbUnit1);
        double mmolHbA1cTop = UnitConverter.convertHbLimit(hbUnit1, Float.valueOf(rangeValueHb.get(1).toString()));
        // With lower text "a" and upper text "b", the cell reads "a -b".
        tvRange15Hm.setText(String.format("%s -%s", hbBottomText, UnitConverter.formatHemoglobin(mmolHbA1cTop, hbUnit1)));

        ArrayList rangeValueTg = UnitConverter.getRangeLimits(activity, MeasureType.TG, null);
        activity.getResources();
        activity.getResources();
        // Both TG limits go directly to formatTriglyceride with tgUnit1.
        tvRange13Hm.setText(String.format("%s -%s", UnitConverter.formatTriglyceride(Double.valueOf(rangeValueTg.get(0).toString()).doubleValue(), tgUnit1), UnitConverter.formatTriglyceride(Double.valueOf(rangeValueTg.get(1).toString()).doubleValue(), tgUnit1)));


        // Each HM row fills its six cells in the order KT, UA, CHOL, LACTATE, HB, TG.
        // bindHmRangeValue adds 2 to the index passed, so this row reads hmResults index 2.
        bindHmRangeValue(tvRange21Hm, MeasureType.KT, FIRST_INDEX);
        bindHmRangeValue(tvRange24Hm, MeasureType.UA, FIRST_INDEX);
        bindHmRangeValue(tvRange22Hm, MeasureType.CHOL, FIRST_INDEX);
        bindHmRangeValue(tvRange26Hm, MeasureType.LACTATE, FIRST_INDEX);
        bindHmRangeValue(tvRange25Hm, MeasureType.HB, FIRST_INDEX);
        bindHmRangeValue(tvRange23Hm, MeasureType.TG, FIRST_INDEX);

        bindHmRangeValue(tvRange31Hm, MeasureType.KT, FIRST_INDEX + 1);
        bindHmRangeValue(tvRange34Hm, MeasureType.UA, FIRST_INDEX + 1);
        bindHmRangeValue(tvRange32Hm, MeasureType.CHOL, FIRST_INDEX + 1);
        bindHmRangeValue(tvRange36Hm, MeasureType.LACTATE, FIRST_INDEX + 1);
        bindHmRangeValue(tvRange35Hm, MeasureType.HB, FIRST_INDEX + 1);
        bindHmRangeValue(tvRange33Hm, MeasureType.TG, FIRST_INDEX + 1);

        bindHmRangeValue(tvRange41Hm, MeasureType.KT, FIRST_INDEX + 2);
        bindHmRangeValue(tvRange44Hm, MeasureType.UA, FIRST_INDEX + 2);
        bindHmRangeValue(tvRange42Hm, MeasureType.CHOL, FIRST_INDEX + 2);
        bindHmRangeValue(tvRange46Hm, MeasureType.LACTATE, FIRST_INDEX + 2);
        bindHmRangeValue(tvRange45Hm, MeasureType.HB, FIRST_INDEX + 2);
        bindHmRangeValue(tvRange43Hm, MeasureType.TG, FIRST_INDEX + 2);

        bindHmRangeValue(tvRange51Hm, MeasureType.KT, FIRST_INDEX + 3);
        bindHmRangeValue(tvRange54Hm, MeasureType.UA, FIRST_INDEX + 3);
        bindHmRangeValue(tvRange52Hm, MeasureType.CHOL, FIRST_INDEX + 3);
        bindHmRangeValue(tvRange56Hm, MeasureType.LACTATE, FIRST_INDEX + 3);
        bindHmRangeValue(tvRange55Hm, MeasureType.HB, FIRST_INDEX + 3);
        bindHmRangeValue(tvRange53Hm, MeasureType.TG, FIRST_INDEX + 3);


        return root;
    }

    /**
     * Puts the glucose average for one filter and one window into a cell, or the no_value text
     * when no result exists.
     */
    public final void bindRangeValue(TextView tvRange, int unit, TargetFilter targetFilter, int i) {
        // The || stops after the first test, so the map is never asked for a key when the entry
        // itself is null.
        if (normalResults.get(i) == null || ((HashMap) normalResults.get(i)).get(targetFilter) == null) {
            tvRange.setText(R.string.no_value);
        } else {
            activity.getResources();
            tvRange.setText(UnitConverter.formatGlucose(((AnalysisResult) ((HashMap) normalResults.get(i)).get(targetFilter)).average, unit));
        }
    }

    /**
     * Puts one HM average into a cell and chooses the formatting by measure. Because it reads
     * hmResults at i + 2, callers pass 0 to 3 and not the list index.
     */
    public final void bindHmRangeValue(TextView tvRange, MeasureType measureType, int i) {
        // Example: tvRange31Hm passes i = 1, so the lookup reads hmResults index 3.
        if (hmResults.get(i + 2) != null && ((HashMap) hmResults.get(i + 2)).get(measureType) != null) {
            AnalysisResult analysisResult = (AnalysisResult) ((HashMap) hmResults.get(i + 2)).get(measureType);
            String value = "";
            switch (measureType) {
                case HB:
                    int hbUnit = UnitConverter.getHbUnit(activity);
                    double mmolHbA1c = analysisResult.average;
                    String an = "";
                    // The decimal mode for the current HB unit picks the pattern: mode 0 gives one
                    // decimal, mode 1 gives two. The average is formatted without any unit
                    // conversion.
                    switch (FlagUtils.getDecimalMode(hbUnit)) {
                        case 0:
                            an = "#0.0";
                            break;
                        case 1:
                            an = "#0.00";
                            break;
                    }
                    value = NumberUtils.formatWithPattern(mmolHbA1c, an);
                    break;
                case TG:
                    int tgUnit = UnitConverter.getTgUnit(activity);
                    activity.getResources();
                    // The TG average is converted into the current TG unit first and then
                    // formatted for that unit.
                    value = UnitConverter.formatTriglyceride(UnitConverter.convertTg(analysisResult.average, tgUnit), tgUnit);
                    break;
                case KT:
                case LACTATE:
                    // KT and LACTATE share a fixed one-decimal pattern and never consult a unit
                    // setting.
                    value = NumberUtils.formatWithPattern(analysisResult.average, "#0.0");
                    break;
                case UA:
                    int uaUnit = UnitConverter.getUaUnit(activity);
                    // UA and CHOL averages are formatted in the current unit as they are, with no
                    // conversion step.
                    value = UnitConverter.formatUricAcid(analysisResult.average, uaUnit);
                    break;
                case CHOL:
                    int cholUnit = UnitConverter.getCholUnit(activity);
                    value = UnitConverter.formatCholesterol(analysisResult.average, cholUnit);

                    break;
            }
            tvRange.setText(value);
        } else {
            tvRange.setText(R.string.no_value);
        }
    }

    /**
     * One instance serves both buttons. It works by changing the outer layoutHm, so it must only
     * fire after onCreateView has assigned that view.
     */
    public final class HmNextClickListener implements View.OnClickListener {
        private HmNextClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // btn_next shows the HM panel and btn_next_hm hides it again. Any other id is ignored.
            switch (v.getId()) {
                case R.id.btn_next:
                    layoutHm.setVisibility(View.VISIBLE);
                    return;
                case R.id.btn_next_hm:
                    layoutHm.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An orientation value of 1 is Configuration.ORIENTATION_PORTRAIT. The screen closes on
        // rotation to portrait, and state loss is allowed so that closing also works after state
        // has been saved.
        if (newConfig.orientation == 1) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelling off, the back key and outside touches do not close it. It leaves only
        // through an explicit dismiss such as the rotation above.
        setCancelable(false);
    }
}
