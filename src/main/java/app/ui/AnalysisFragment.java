/*
 * Shows statistics for stored readings: for one measurement type (glucose or one of six lab
 * values) and one of five time ranges it fills the high, normal and low percentages, the averages,
 * and the highest and lowest values, and colours the last two against target limits from
 * preferences. onCreateView binds the views and listeners. onResume queries glucose and lab
 * statistics for all five ranges into two index-aligned lists, restores the saved type and range,
 * and calls updateViews. A change in either radio group saves the choice, redraws through
 * updateViews and, while the trend panel is visible, reconfigures the chart through
 * applyChartState. A pending chart export makes onResume capture the chart as two bitmaps for
 * ExportFragment.
 */
package app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import model.AnalysisResult;
import app.database.DbHelper;
import app.database.ExportUtils;
import app.database.LocaleUtils;
import app.database.NumberUtils;
import app.database.PrefsUtils;
import app.database.UiUtils;
import app.settings.ReadingStats;
import app.telehealth.DefaultSettings;
import app.telehealth.TargetFilter;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.AnalysisTrendChartView;
import com.velveria.tdlink.hm2.view.HScrollView;
import com.velveria.tdlink.hm2.view.TrendChartYAxisView;
import format.DateFormatter;
import measure.MeasureType;
import ui.ScrollViewListener;
import unit.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Keeps all screen state in public fields. dayResults and typeResults are filled in onResume
 * before updateViews reads them, because updateViews indexes both lists by analysisDay with no
 * bounds check.
 */
public final class AnalysisFragment extends Fragment {
    public static final int INITIAL_VALUE = 0;
    public ImageButton closeButton;
    /**
     * Holds one HashMap per time range, keyed by TargetFilter with one AnalysisResult per key;
     * updateViews reads the All, AC, PC and Gen keys. Index 0 to 4 follows the fetch order in
     * onResume: 7 days, 14 days, one month, three months, then everything since 1970.
     */
    public ArrayList dayResults;
    /**
     * Holds the selected range, 0 to 4, which is the checked button's child index in dayGroup and
     * is saved as ANALYSIS_DAY. Index 4 is the range starting in 1970, and the scroll listener
     * does no clamping for it.
     */
    public int analysisDay;
    /**
     * Read once in onCreateView from the DEMO_MODE preference and passed to ReadingStats on every
     * statistics query.
     */
    public boolean demoMode;
    public HScrollView scrollView;
    public Button hba1cButton;
    public Button bolusButton;
    public TextView trendTypeText;
    public TextView trendUnitText;
    public RelativeLayout highValueLayout;
    public LinearLayout trendLayout;
    public RadioButton tgRadio;
    /**
     * Holds the selected measurement: 0 glucose, 1 ketone, 2 cholesterol, 3 triglyceride, 4 uric
     * acid, 5 hemoglobin, 6 lactate. The type radio buttons map to these codes, and the value is
     * saved as ANALYSIS_TYPE.
     */
    public int analysisType;
    public Button trendButton;
    /**
     * Set to -1 by applyChartState; the scroll listener pulls the chart back to its earliest date
     * only while this is -1.
     */
    public int scrollState;
    public RadioGroup typeGroup;
    public TextView lowValueUnitText;
    public TextView lowValueDisplay;
    public RadioButton lactateRadio;
    /**
     * Parallel to dayResults, with the same index for each range, but each HashMap is keyed by
     * MeasureType for the six lab measurements.
     */
    public ArrayList typeResults;
    public RadioGroup dayGroup;
    public TextView normalValueText;
    public TextView genUnitText;
    public TextView acUnitText;
    public LinearLayout acLayout;
    public ImageView typeIcon;
    public RadioButton hbRadio;
    public RelativeLayout rootLayout;
    public TrendChartYAxisView yAxisView;
    public LinearLayout trendAcLayout;
    public RelativeLayout lowValueLayout;
    public LinearLayout pcLayout;
    public TextView lowValueText;
    public RadioButton uaRadio;
    public AnalysisTrendChartView trendChartView;
    public TextView genValueText;
    public TextView pcUnitText;
    public LinearLayout trendPcLayout;
    public TextView highValueText;
    /**
     * Source of every statistics query, created in onCreateView on the writable database together
     * with the demo flag.
     */
    public ReadingStats repository;
    public TextView highValueUnitText;
    public TextView pcValueText;
    public TextView acValueText;
    public TextView typeLabel;
    public TextView highValueDisplay;
    public MainActivity mainActivity;
    /**
     * One listener serves both dayGroup and typeGroup and tells them apart by group id. It saves
     * the new choice, then refreshes the numbers and the chart. A selection equal to the current
     * field returns early, so checking the restored buttons in onResume writes no preference and
     * causes no extra redraw.
     */
    public final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
            // Acts only on the button that became checked; the id is looked up inside the group
            // that fired.
            if (((RadioButton) group.findViewById(checkedId)).isChecked()) {
                int groupId = group.getId();
                AnalysisFragment fragment = AnalysisFragment.this;
                // A group other than rg_day or rg_type is ignored.
                if (groupId != R.id.rg_day) {
                    if (groupId != R.id.rg_type) {
                        return;
                    }
                    int type;
                    // rb_type_glu has no case of its own and falls to the default, so glucose, and
                    // any other id, maps to type 0.
                    switch (checkedId) {
                        case R.id.rb_type_chol:
                            type = 2;
                            break;
                        case R.id.rb_type_hb:
                            type = 5;
                            break;
                        case R.id.rb_type_ket:
                            type = 1;
                            break;
                        case R.id.rb_type_lac:
                            type = 6;
                            break;
                        case R.id.rb_type_tg:
                            type = 3;
                            break;
                        case R.id.rb_type_ua:
                            type = 4;
                            break;
                        default:
                            type = 0;
                            break;
                    }
                    if (fragment.analysisType == type) {
                        return;
                    }
                    fragment.analysisType = type;
                    PrefsUtils.savePreference(fragment.mainActivity, "ANALYSIS_TYPE", type);
                } else {
                    // The range is the button's position among the group's children, so the child
                    // order in the layout must match the order of the five fetches in onResume.
                    int index = group.indexOfChild(group.findViewById(checkedId));
                    if (fragment.analysisDay == index) {
                        return;
                    }
                    fragment.analysisDay = index;
                    PrefsUtils.savePreference(fragment.mainActivity, "ANALYSIS_DAY", index);
                }
                // updateViews runs whether or not the chart changes, so the text follows the new
                // choice even when the trend panel is hidden and applyChartState does nothing.
                fragment.updateViews();
                AnalysisFragment.applyChartState(fragment);
            }
        }
    };
    /**
     * Shared handler for clicks on the trend, HbA1c, close and bolus buttons, and for a long click
     * on the trend button.
     */
    public final AnalysisClickListener fragmentClickListener = new AnalysisClickListener(this);
    /**
     * Listens to the horizontal chart scroll. It returns when getActivity is null, which happens
     * once the fragment is detached.
     */
    public final ScrollViewListener scrollListener = new ScrollViewListener() {
        @Override
        public final void onScrollChanged(int scrollX) {
            AnalysisFragment fragment = AnalysisFragment.this;
            if (fragment.getActivity() == null) {
                return;
            }
            // Range index 4, the whole history, is exempt from the clamp.
            if (fragment.analysisDay == 4) {
                return;
            }
            // keeps the chart from being scrolled before its earliest date
            if (fragment.scrollState == -1) {
                AnalysisTrendChartView chartView = fragment.trendChartView;
                if (chartView != null) {
                    int minimizedDatePos = chartView.getMinimizedDatePos();
                    // getMinimizedDatePos returns -1 when there is no limit. Otherwise a scroll to
                    // x = 120 with a limit of 300 is smoothly pushed back to 300.
                    if (minimizedDatePos != -1 && scrollX < minimizedDatePos) {
                        fragment.scrollView.smoothScrollTo(minimizedDatePos, 0);
                    }
                }
            }
        }
    };

    /**
     * Reconfigures the trend chart for the current range and type, but only while trendLayout is
     * visible; a caller that opens the panel must make it visible first, as onResume does for an
     * export. Each call resets scrollState to -1, which turns the scroll clamp back on.
     */
    public static void applyChartState(AnalysisFragment fragment) {
        if (fragment.trendLayout.getVisibility() == View.VISIBLE) {
            fragment.scrollState = -1;
            // Scale and type are set on the chart before getYLabels is called, and the axis view
            // gets those labels along with the same type.
            fragment.trendChartView.setScaleDay(fragment.analysisDay);
            fragment.trendChartView.setType(fragment.analysisType);
            fragment.trendChartView.requestLayout();
            fragment.yAxisView.setType(fragment.analysisType);
            fragment.yAxisView.setYLabels(fragment.trendChartView.getYLabels());
            fragment.yAxisView.requestLayout();
            // ScrollRunnable is posted to the scroll view's queue, so it runs after this method
            // returns rather than inside it.
            fragment.scrollView.post(new ScrollRunnable(fragment));
        }
    }

    /**
     * Queries one range and appends exactly one entry to each list: glucose stats to dayResults
     * and lab stats to typeResults, which keeps the two lists index-aligned. The window runs from
     * the start of calendar's day to the end of calendar2's day, so a start six days back covers
     * today plus six full earlier days.
     */
    public static void addResults(MainActivity activity, boolean demoMode, ReadingStats readingStats, List dayResults, List typeResults, Calendar calendar, Calendar calendar2) {
        dayResults.add(readingStats.getGlucoseStats(DateFormatter.startOfDay(calendar.getTime()), DateFormatter.endOfDay(calendar2.getTime()), activity, demoMode));
        typeResults.add(readingStats.getLabStats(DateFormatter.startOfDay(calendar.getTime()), DateFormatter.endOfDay(calendar2.getTime()), activity, demoMode));
    }

    @Override
    public final void onResume() {
        // Rebuilds all five ranges on every resume. Existing lists are cleared and reused, so the
        // order of the addResults calls below sets the index of each range.
        super.onResume();
        ArrayList list = this.dayResults;
        if (list == null) {
            this.dayResults = new ArrayList();
        } else {
            list.clear();
        }
        ArrayList list2 = this.typeResults;
        if (list2 == null) {
            this.typeResults = new ArrayList();
        } else {
            list2.clear();
        }

        // fetch stats for last 7 days
        Calendar calendarToday = Calendar.getInstance();
        // Stays at the current time and is the shared end of all five ranges.
        Calendar calendar = Calendar.getInstance();
        DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime());
        // Going back 6 days and counting today gives 7 calendar days once startOfDay and endOfDay
        // are applied; the 14-day range uses -13 the same way.
        calendarToday.add(Calendar.DAY_OF_MONTH, -6);
        addResults(this.mainActivity, this.demoMode, this.repository, this.dayResults, this.typeResults, calendarToday, calendar);

        // fetch stats for last 14 days
        Calendar calendar2 = Calendar.getInstance();
        calendar2.add(Calendar.DAY_OF_MONTH, -13);
        addResults(this.mainActivity, this.demoMode, this.repository, this.dayResults, this.typeResults, calendar2, calendar);

        // fetch stats for last 1 month
        Calendar calendar3 = Calendar.getInstance();
        // Month ranges step back with Calendar.MONTH, so their length follows the calendar rather
        // than a fixed number of days.
        calendar3.add(Calendar.MONTH, -1);
        addResults(this.mainActivity, this.demoMode, this.repository, this.dayResults, this.typeResults, calendar3, calendar);

        // fetch stats for last 3 months
        Calendar calendar4 = Calendar.getInstance();
        calendar4.add(Calendar.MONTH, -3);
        addResults(this.mainActivity, this.demoMode, this.repository, this.dayResults, this.typeResults, calendar4, calendar);

        // fetch stats for all the time
        Calendar calendar5 = Calendar.getInstance();
        // The year is set to 1970 on top of the current date, which moves the start to early 1970,
        // so the fifth range takes in every reading dated after it.
        calendar5.set(Calendar.YEAR, 1970);
        calendar5.set(Calendar.MONTH, 1);
        calendar5.set(Calendar.DAY_OF_MONTH, 1);
        calendar5.getTime();
        addResults(this.mainActivity, this.demoMode, this.repository, this.dayResults, this.typeResults, calendar5, calendar);

        DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime());
        // Saved selections are read back through toString and Integer.valueOf, with 0 (glucose,
        // first range) as the default. They are assigned to the fields before the radio buttons
        // are checked, so if the change listener fires it finds the same value and returns.
        this.analysisType = Integer.valueOf(PrefsUtils.getPreference(this.mainActivity, "ANALYSIS_TYPE", Integer.valueOf(0)).toString()).intValue();
        this.analysisDay = Integer.valueOf(PrefsUtils.getPreference(this.mainActivity, "ANALYSIS_DAY", Integer.valueOf(0)).toString()).intValue();
        RadioGroup radioGroup = this.dayGroup;
        // The range button is found by child position, the reverse of the listener's indexOfChild
        // lookup.
        radioGroup.check(radioGroup.getChildAt(this.analysisDay).getId());
        this.typeGroup.check(this.typeGroup.getChildAt(UiUtils.sanitizeChoice(this.analysisType)).getId());
        // Called directly because checking buttons whose value matches the fields does not refresh
        // the screen.
        updateViews();
        // a pending chart export captures the trend chart and goes back to the export screen
        if (ExportFragment.chartPending) {
            // The trend panel is made visible first; otherwise applyChartState would leave the
            // chart untouched.
            this.trendLayout.setVisibility(View.VISIBLE);
            applyChartState(this);
            // After 1000 ms, later than the ScrollRunnable posted by applyChartState, the parents
            // of the axis view and of the chart are captured separately into ExportFragment's two
            // bitmaps, and then the settings tab is selected. Both parents must be RelativeLayouts
            // for the casts to hold.
            this.scrollView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ExportFragment.chartBitmap1 = ExportUtils.captureLayout((RelativeLayout) AnalysisFragment.this.yAxisView.getParent());
                    ExportFragment.chartBitmap2 = ExportUtils.captureLayout((RelativeLayout) AnalysisFragment.this.trendChartView.getParent());
                    AnalysisFragment.this.mainActivity.tabHost.setCurrentTabByTag("TAB_SETTING");
                }
            }, 1000L);
        }
        if (AppFlags.updatePending) {
            // When AppFlags.updatePending is set, TabSwitchRunnable runs 500 ms later on a Handler
            // bound to the calling thread's looper.
            new Handler().postDelayed(new TabSwitchRunnable(this), 500);
        }
    }

    /**
     * Recomputes every number, unit, title and colour from the cached results for analysisType and
     * analysisDay; it reads preferences but makes no database query. It works in three stages:
     * pick the values and percentages, pick the unit, limits, title and icon for the type, then
     * colour the highest and lowest blocks and write everything to the views.
     */
    public final void updateViews() {
        // Each text starts as no_value and is replaced only when a positive value is found, so a
        // zero in the results means no data.
        String highValue = getString(R.string.no_value);
        String lowValue = getString(R.string.no_value);
        String averageValue = getString(R.string.no_value);

        // Unit code 1 keeps mg/dL for glucose, cholesterol, triglyceride and uric acid and selects
        // g/dL for hemoglobin, as the unit switch below shows. Other codes select mmol/L, or
        // µmol/L for uric acid.
        int glucoseUnit = UnitConverter.getGlucoseUnit(this.mainActivity);
        int cholesterolUnit = UnitConverter.getCholUnit(this.mainActivity);
        int uricAcidUnit = UnitConverter.getUaUnit(this.mainActivity);
        int triglycerideUnit = UnitConverter.getTgUnit(this.mainActivity);
        int hemoglobinUnit = UnitConverter.getHbUnit(this.mainActivity);
        TargetFilter acFilter = TargetFilter.AC;
        TargetFilter genFilter = TargetFilter.Gen;
        TargetFilter pcFilter = TargetFilter.PC;
        AnalysisResult analysisResult = null;
        float highPercent;
        float normalPercent;
        float lowPercent;
        float acAverage;
        float pcAverage;
        // Glucose reads dayResults and lab types read typeResults. A null entry for the selected
        // range leaves every figure at zero through the last else.
        if (this.analysisType == 0 && this.dayResults.get(this.analysisDay) != null) {
            // Percentages come from the All filter, while the averages come from the AC, PC and
            // Gen filters separately.
            analysisResult = (AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(TargetFilter.All);
            // share of readings above, within and below target
            double total = analysisResult.totalCount;
            if (total > 0.0d) {
                // Example: 20 readings of which 5 are high give 5 / 20 = 0.25, times 100 = 25.0.
                highPercent = total == 0.0d ? 0.0f : (float) (analysisResult.highCount / total) * 100.0f;
                normalPercent = total == 0.0d ? 0.0f : (float) (analysisResult.normalCount / total) * 100.0f;
                lowPercent = total == 0.0d ? 0.0f : (float) (analysisResult.lowCount / total) * 100.0f;
            } else {
                lowPercent = 0.0f;
                highPercent = 0.0f;
                normalPercent = 0.0f;
            }
            // These two averages feed the AC and PC rows at the end of this method, where a zero
            // shows no_value.
            acAverage = (float) ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(acFilter)).average;
            pcAverage = (float) ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).average;
            // The general average is formatted only when it is positive. The glucose highest and
            // lowest texts are filled later, in the unit switch.
            if (((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).average > 0.0d) {
                double genAverage = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).average;
                getResources();
                averageValue = UnitConverter.formatGlucose(genAverage, glucoseUnit);
            }
        } else if (this.analysisType != 0 && this.typeResults.get(this.analysisDay) != null) {
            switch (this.analysisType) {
                case 1:
                    analysisResult = (AnalysisResult) ((HashMap) this.typeResults.get(this.analysisDay)).get(MeasureType.KT);
                    break;
                case 2:
                    analysisResult = (AnalysisResult) ((HashMap) this.typeResults.get(this.analysisDay)).get(MeasureType.CHOL);
                    break;
                case 3:
                    analysisResult = (AnalysisResult) ((HashMap) this.typeResults.get(this.analysisDay)).get(MeasureType.TG);
                    break;
                case 4:
                    analysisResult = (AnalysisResult) ((HashMap) this.typeResults.get(this.analysisDay)).get(MeasureType.UA);
                    break;
                case 5:
                    analysisResult = (AnalysisResult) ((HashMap) this.typeResults.get(this.analysisDay)).get(MeasureType.HB);
                    break;
                case 6:
                    analysisResult = (AnalysisResult) ((HashMap) this.typeResults.get(this.analysisDay)).get(MeasureType.LACTATE);
                    break;
                default:
                    break;
            }
            // Lab values are formatted with the helper for their measurement. Ketone and lactate
            // have no unit choice and use the one-decimal pattern "#0.0".
            double average = analysisResult.average;
            if (average > 0.0d) {
                int type = this.analysisType;
                if (type == 2) {
                    averageValue = UnitConverter.formatCholesterol(average, cholesterolUnit);
                } else if (type == 5) {
                    getResources();
                    double average2 = analysisResult.average;
                    getResources();
                    averageValue = UnitConverter.formatHemoglobin(average2, hemoglobinUnit);
                } else if (type == 4) {
                    averageValue = UnitConverter.formatUricAcid(average, uricAcidUnit);
                } else if (type == 3) {
                    getResources();
                    // Triglyceride goes through convertTg with the unit before formatting.
                    // Cholesterol, uric acid and hemoglobin pass the stored value and the unit
                    // straight to their formatter.
                    averageValue = UnitConverter.formatTriglyceride(UnitConverter.convertTg(average, triglycerideUnit), triglycerideUnit);
                } else {
                    averageValue = NumberUtils.formatWithPattern(average, "#0.0");
                }
            }
            // Highest and lowest follow the same per-type formatting as the average; a
            // non-positive value keeps no_value.
            double highest = analysisResult.max;
            if (highest > 0.0d) {
                int type = this.analysisType;
                if (type == 2) {
                    highValue = UnitConverter.formatCholesterol(highest, cholesterolUnit);
                } else if (type == 4) {
                    highValue = UnitConverter.formatUricAcid(highest, uricAcidUnit);
                } else if (type == 3) {
                    getResources();
                    highValue = UnitConverter.formatTriglyceride(UnitConverter.convertTg(highest, triglycerideUnit), triglycerideUnit);
                } else if (type == 5) {
                    getResources();
                    highValue = UnitConverter.formatHemoglobin(highest, hemoglobinUnit);
                } else {
                    highValue = NumberUtils.formatWithPattern(highest, "#0.0");
                }
            }
            double lowest = analysisResult.min;
            if (lowest > 0.0d) {
                int type = this.analysisType;
                if (type == 2) {
                    lowValue = UnitConverter.formatCholesterol(lowest, cholesterolUnit);
                } else if (type == 4) {
                    lowValue = UnitConverter.formatUricAcid(lowest, uricAcidUnit);
                } else if (type == 3) {
                    getResources();
                    lowValue = UnitConverter.formatTriglyceride(UnitConverter.convertTg(lowest, triglycerideUnit), triglycerideUnit);
                } else if (type == 5) {
                    getResources();
                    lowValue = UnitConverter.formatHemoglobin(lowest, hemoglobinUnit);
                } else {
                    lowValue = NumberUtils.formatWithPattern(lowest, type == 2 ? "###" : "#0.0");
                }
            }
            // For lab types each percentage is the count divided by totalCount, times 100, or 0
            // when there are no readings. The AC and PC averages are zeroed because those rows
            // apply only to glucose.
            double total = analysisResult.totalCount;
            if (total == 0.0d) {
                highPercent = 0.0f;
            } else {
                highPercent = (float) (analysisResult.highCount / total) * 100.0f;
            }
            if (total == 0.0d) {
                normalPercent = 0.0f;
            } else {
                normalPercent = (float) (analysisResult.normalCount / total) * 100.0f;
            }
            if (total == 0.0d) {
                lowPercent = 0.0f;
            } else {
                lowPercent = (float) (analysisResult.lowCount / total) * 100.0f;
            }
            acAverage = 0.0f;
            pcAverage = 0.0f;
        } else {
            highPercent = 0.0f;
            normalPercent = 0.0f;
            acAverage = 0.0f;
            lowPercent = 0.0f;
            pcAverage = 0.0f;
        }

        // Defaults are the mg/dL unit and yellow blocks. Only triglyceride and hemoglobin can keep
        // a yellow block, when a value is under the low limit; other lab types always end red or
        // transparent.
        int unitRes = R.string.mg_dl;
        int highBlock = R.drawable.analysis_block03_1_yellow;
        int lowBlock = R.drawable.analysis_block03_2_yellow;
        float highLimit;
        float lowLimit;
        int titleRes;
        int iconRes;
        // These are set only in the glucose case. For every lab type they stay 0, so wherever the
        // colouring below falls back to them, the block becomes transparent.
        int glucoseLowBlock = 0;
        int glucoseHighBlock = 0;
        switch (this.analysisType) {
            case 0:
                if (glucoseUnit != 1) {
                    unitRes = R.string.mmol_l;
                }
                if (this.dayResults.get(this.analysisDay) != null) {
                    // Glucose targets are read as Integer preferences and lab limits as Float,
                    // matching the casts.
                    int acLow = (Integer) PrefsUtils.getPreference(getActivity(), "AC_TARGET_LOW", DefaultSettings.AC_TARGET_LOW_DEFAULT);
                    int acHigh = (Integer) PrefsUtils.getPreference(getActivity(), "AC_TARGET_HIGH", DefaultSettings.AC_TARGET_HIGH_DEFAULT);
                    // lowest and highest glucose over AC, PC and general readings
                    double lowestGlucose = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(acFilter)).min;
                    double highestGlucose = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(acFilter)).max;
                    // A zero means no readings for that filter, so zeros are skipped when
                    // combining: the first non-zero minimum is taken and later ones can only lower
                    // it. Example: AC min 0, PC min 90 and Gen min 70 give 70; the highest is
                    // combined the same way with max.
                    if (lowestGlucose == 0.0d) {
                        lowestGlucose = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).min;
                    } else if (((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).min > 0.0d) {
                        lowestGlucose = Math.min(lowestGlucose, ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).min);
                    }
                    if (highestGlucose == 0.0d) {
                        highestGlucose = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).max;
                    } else if (((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).max > 0.0d) {
                        highestGlucose = Math.max(highestGlucose, ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(pcFilter)).max);
                    }
                    if (lowestGlucose == 0.0d) {
                        lowestGlucose = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).min;
                    } else if (((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).min > 0.0d) {
                        lowestGlucose = Math.min(lowestGlucose, ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).min);
                    }
                    if (highestGlucose == 0.0d) {
                        highestGlucose = ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).max;
                    } else if (((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).max > 0.0d) {
                        highestGlucose = Math.max(highestGlucose, ((AnalysisResult) ((HashMap) this.dayResults.get(this.analysisDay)).get(genFilter)).max);
                    }
                    int lowestShown;
                    // The combined values are first judged against the AC targets: below acLow is
                    // yellow, above acHigh is red, in range has no colour. The cast to int
                    // truncates for display, so 72.8 is shown as 72.
                    if (lowestGlucose > 0.0d) {
                        lowestShown = (int) lowestGlucose;
                        if (lowestGlucose < acLow) {
                            glucoseLowBlock = R.drawable.analysis_block03_2_yellow;
                        } else if (lowestGlucose > acHigh) {
                            glucoseLowBlock = R.drawable.analysis_block03_2_red;
                        } else {
                            glucoseLowBlock = 0;
                        }
                    } else {
                        lowestShown = 0;
                        glucoseLowBlock = 0;
                    }
                    int highestShown;
                    if (highestGlucose > 0.0d) {
                        highestShown = (int) highestGlucose;
                        if (highestGlucose < acLow) {
                            glucoseHighBlock = R.drawable.analysis_block03_1_yellow;
                        } else if (highestGlucose > acHigh) {
                            glucoseHighBlock = R.drawable.analysis_block03_1_red;
                        } else {
                            glucoseHighBlock = 0;
                        }
                    } else {
                        glucoseHighBlock = 0;
                        highestShown = 0;
                    }
                    // PC and then Gen targets are applied to the same combined values, but they
                    // can only set yellow or red, never clear a colour. So Gen's verdict wins if
                    // Gen finds the value out of range, then PC's, then AC's. Example: with AC at
                    // 70–130 and PC and Gen at 60–180, a lowest of 65 turns yellow under AC and
                    // stays yellow.
                    int pcLow = (Integer) PrefsUtils.getPreference(getActivity(), "PC_TARGET_LOW", DefaultSettings.PC_TARGET_LOW_DEFAULT);
                    int pcHigh = (Integer) PrefsUtils.getPreference(getActivity(), "PC_TARGET_HIGH", DefaultSettings.PC_TARGET_HIGH_DEFAULT);
                    if (lowestGlucose > 0.0d) {
                        if (lowestShown == 0 || lowestGlucose < lowestShown) {
                            lowestShown = (int) lowestGlucose;
                        }
                        if (lowestGlucose < pcLow) {
                            glucoseLowBlock = R.drawable.analysis_block03_2_yellow;
                        } else if (lowestGlucose > pcHigh) {
                            glucoseLowBlock = R.drawable.analysis_block03_2_red;
                        }
                    }
                    if (highestGlucose > 0.0d) {
                        if (highestShown == 0 || highestGlucose > highestShown) {
                            highestShown = (int) highestGlucose;
                        }
                        if (highestGlucose < pcLow) {
                            glucoseHighBlock = R.drawable.analysis_block03_1_yellow;
                        } else if (highestGlucose > pcHigh) {
                            glucoseHighBlock = R.drawable.analysis_block03_1_red;
                        }
                    }
                    int genLow = (Integer) PrefsUtils.getPreference(getActivity(), "GEN_TARGET_LOW", DefaultSettings.GEN_TARGET_LOW_DEFAULT);
                    int genHigh = (Integer) PrefsUtils.getPreference(getActivity(), "GEN_TARGET_HIGH", DefaultSettings.GEN_TARGET_HIGH_DEFAULT);
                    if (lowestGlucose > 0.0d) {
                        if (lowestShown == 0 || lowestGlucose < lowestShown) {
                            lowestShown = (int) lowestGlucose;
                        }
                        if (lowestGlucose < genLow) {
                            glucoseLowBlock = R.drawable.analysis_block03_2_yellow;
                        } else if (lowestGlucose > genHigh) {
                            glucoseLowBlock = R.drawable.analysis_block03_2_red;
                        }
                    }
                    if (highestGlucose > 0.0d) {
                        if (highestShown == 0 || highestGlucose > highestShown) {
                            highestShown = (int) highestGlucose;
                        }
                        if (highestGlucose < genLow) {
                            glucoseHighBlock = R.drawable.analysis_block03_1_yellow;
                        } else if (highestGlucose > genHigh) {
                            glucoseHighBlock = R.drawable.analysis_block03_1_red;
                        }
                    }
                    // The truncated whole values are formatted in the user's glucose unit and
                    // replace no_value.
                    if (lowestShown > 0) {
                        getResources();
                        lowValue = UnitConverter.formatGlucose(lowestShown, glucoseUnit);
                    }
                    if (highestShown > 0) {
                        getResources();
                        highValue = UnitConverter.formatGlucose(highestShown, glucoseUnit);
                    }
                }
                // Glucose leaves both limits at 0, because its colours were already decided above.
                highLimit = 0.0f;
                lowLimit = 0.0f;
                titleRes = R.string.glucose;
                iconRes = R.drawable.analysis_button001_unselected;
                break;
            case 1:
                // Ketone limits are used as stored, with no conversion, and ketone is always shown
                // in mmol/L.
                lowLimit = (Float) PrefsUtils.getPreference(getActivity(), "KT_LOW", DefaultSettings.KT_LOW_DEFAULT);
                highLimit = (Float) PrefsUtils.getPreference(getActivity(), "KT_HIGH", DefaultSettings.KT_HIGH_DEFAULT);
                titleRes = R.string.ketone2;
                iconRes = R.drawable.analysis_button002_unselected;
                unitRes = R.string.mmol_l;
                break;
            case 2:
                if (cholesterolUnit != 1) {
                    unitRes = R.string.mmol_l;
                }
                // Cholesterol, uric acid and lactate have only an upper limit, and lowLimit is 0
                // for them. For cholesterol and uric acid the limit is converted with the selected
                // unit.
                highLimit = (float) UnitConverter.convertChol(((Float) PrefsUtils.getPreference(getActivity(), "CHOL_HIGH", DefaultSettings.CHOL_HIGH_DEFAULT)).floatValue(), cholesterolUnit);
                titleRes = R.string.cholesterol;
                iconRes = R.drawable.analysis_button006_unselected;
                lowLimit = 0.0f;
                break;
            case 3: {
                if (triglycerideUnit != 1) {
                    unitRes = R.string.mmol_l;
                }
                float tgHigh = (Float) PrefsUtils.getPreference(getActivity(), "TG_HIGH", DefaultSettings.TG_HIGH_DEFAULT);
                float tgLow = (Float) PrefsUtils.getPreference(getActivity(), "TG_LOW", DefaultSettings.TG_LOW_DEFAULT);
                // The triglyceride unit code is reduced to 1 or 2 before it reaches
                // convertTgLimit.
                highLimit = UnitConverter.convertTgLimit(triglycerideUnit == 1 ? 1 : 2, tgHigh);
                lowLimit = UnitConverter.convertTgLimit(triglycerideUnit == 1 ? 1 : 2, tgLow);
                titleRes = R.string.tg_long;
                iconRes = R.drawable.analysis_button008a_unselected;
                break;
            }
            case 4:
                if (uricAcidUnit != 1) {
                    unitRes = R.string.umol_l;
                }
                highLimit = (float) UnitConverter.convertUa(((Float) PrefsUtils.getPreference(getActivity(), "UA_HIGH", DefaultSettings.UA_HIGH_DEFAULT)).floatValue(), uricAcidUnit);
                titleRes = R.string.uricacid;
                iconRes = R.drawable.analysis_button005_unselected;
                lowLimit = 0.0f;
                break;
            case 5: {
                unitRes = R.string.mmol_l;
                if (hemoglobinUnit == 1) {
                    unitRes = R.string.g_dl;
                }
                float hbLow = (Float) PrefsUtils.getPreference(getActivity(), "HB_LOW", DefaultSettings.HB_LOW_DEFAULT);
                float hbHigh = (Float) PrefsUtils.getPreference(getActivity(), "HB_HIGH", DefaultSettings.HB_HIGH_DEFAULT);
                lowLimit = UnitConverter.convertHbLimit(hemoglobinUnit, hbLow);
                highLimit = UnitConverter.convertHbLimit(hemoglobinUnit, hbHigh);
                titleRes = R.string.hemoglobin;
                iconRes = R.drawable.analysis_button003_unselected;
                break;
            }
            case 6:
                highLimit = (Float) PrefsUtils.getPreference(getActivity(), "LACTATE_HIGH", DefaultSettings.LACTATE_HIGH_DEFAULT);
                titleRes = R.string.lactate;
                iconRes = R.drawable.analysis_button004_unselected;
                lowLimit = 0.0f;
                unitRes = R.string.mmol_l;
                break;
            // An unknown type zeroes the title and unit, so the setText guards further down leave
            // those views unchanged.
            default:
                highLimit = 0.0f;
                lowLimit = 0.0f;
                titleRes = 0;
                iconRes = 0;
                unitRes = 0;
                break;
        }

        // colour the highest and lowest value against the limits of the selected type
        int type = this.analysisType;
        // Lab colouring runs only when a result exists. Glucose, or a missing result, takes the
        // blocks computed in the glucose case.
        if (type != 0 && analysisResult != null) {
            double highest = analysisResult.max;
            if (highest > 0.0d) {
                // Ketone turns red as soon as the highest value exceeds the KT_LOW limit;
                // otherwise its block is transparent.
                if (type == 1) {
                    if (!(highest > lowLimit)) {
                        highBlock = glucoseHighBlock;
                    } else {
                        highBlock = R.drawable.analysis_block03_1_red;
                    }
                } else if (type == 3) {
                    // Triglyceride is converted to mmol/L when the unit is not 1. It is then red
                    // above highLimit, transparent between the limits, and keeps the yellow
                    // default below lowLimit.
                    float converted = (float) (triglycerideUnit != 1 ? UnitConverter.triglycerideToMmol(highest) : highest);
                    if (converted > highLimit) {
                        highBlock = R.drawable.analysis_block03_1_red;
                    } else if (!(converted < lowLimit)) {
                        highBlock = glucoseHighBlock;
                    }
                } else if (type == 5) {
                    getResources();
                    // Hemoglobin is compared after a round trip through formatHemoglobin and
                    // parseLocaleDouble, so the decision uses the value as displayed: red above
                    // highLimit, yellow below lowLimit, otherwise transparent.
                    float rounded = (float) (double) NumberUtils.parseLocaleDouble(UnitConverter.formatHemoglobin(highest, hemoglobinUnit));
                    highBlock = rounded > highLimit ? R.drawable.analysis_block03_1_red
                            : rounded < lowLimit ? R.drawable.analysis_block03_1_yellow : glucoseHighBlock;
                } else {
                    // Cholesterol, uric acid and lactate turn red above highLimit; otherwise the
                    // block is transparent, since their lowLimit is 0.
                    if (highest > highLimit) {
                        highBlock = R.drawable.analysis_block03_1_red;
                    } else if (!(highest < lowLimit)) {
                        highBlock = glucoseHighBlock;
                    }
                }
            } else {
                // A non-positive highest means no value, so the block gets no colour.
                highBlock = glucoseHighBlock;
            }
            double lowest = analysisResult.min;
            if (lowest > 0.0d) {
                int type2 = this.analysisType;
                // The lowest value follows the same per-type rules, using the low-block drawables.
                if (type2 == 1) {
                    if (!(lowest > lowLimit)) {
                        lowBlock = glucoseLowBlock;
                    } else {
                        lowBlock = R.drawable.analysis_block03_2_red;
                    }
                } else if (type2 == 3) {
                    float converted = (float) (triglycerideUnit != 1 ? UnitConverter.triglycerideToMmol(lowest) : lowest);
                    if (converted > highLimit) {
                        lowBlock = R.drawable.analysis_block03_2_red;
                    } else if (!(converted < lowLimit)) {
                        lowBlock = glucoseLowBlock;
                    }
                } else if (type2 == 5) {
                    getResources();
                    float rounded = (float) (double) NumberUtils.parseLocaleDouble(UnitConverter.formatHemoglobin(lowest, hemoglobinUnit));
                    if (!(rounded < lowLimit)) {
                        lowBlock = glucoseLowBlock;
                    }
                    if (rounded > highLimit) {
                        lowBlock = R.drawable.analysis_block03_2_red;
                    }
                } else {
                    if (lowest > highLimit) {
                        lowBlock = R.drawable.analysis_block03_2_red;
                    } else if (!(lowest < lowLimit)) {
                        lowBlock = glucoseLowBlock;
                    }
                }
            } else {
                lowBlock = glucoseLowBlock;
            }
        } else {
            highBlock = glucoseHighBlock;
            lowBlock = glucoseLowBlock;
        }

        // The AC and PC rows, and their trend rows, are shown only for glucose.
        this.acLayout.setVisibility(this.analysisType == 0 ? View.VISIBLE : View.GONE);
        this.pcLayout.setVisibility(this.analysisType == 0 ? View.VISIBLE : View.GONE);
        // Both buttons start invisible. Only HbA1c can reappear, for glucose when
        // LocaleUtils.isDutch is true; the bolus button stays invisible in every branch.
        this.hba1cButton.setVisibility(View.INVISIBLE);
        this.bolusButton.setVisibility(View.INVISIBLE);
        if (this.analysisType == 0) {
            this.hba1cButton.setVisibility(LocaleUtils.isDutch(getActivity()) ? View.VISIBLE : View.INVISIBLE);
        } else {
            this.bolusButton.setVisibility(View.INVISIBLE);
            this.hba1cButton.setVisibility(View.INVISIBLE);
        }
        this.trendAcLayout.setVisibility(this.analysisType == 0 ? View.VISIBLE : View.GONE);
        this.trendPcLayout.setVisibility(this.analysisType == 0 ? View.VISIBLE : View.GONE);
        // A percentage of exactly 0 shows no_value instead of "0.0". Otherwise one decimal is
        // shown, so 25f becomes "25.0".
        this.highValueText.setText(highPercent == 0.0f ? getString(R.string.no_value) : NumberUtils.formatWithPattern(highPercent, "#0.0"));
        this.normalValueText.setText(normalPercent == 0.0f ? getString(R.string.no_value) : NumberUtils.formatWithPattern(normalPercent, "#0.0"));
        this.lowValueText.setText(lowPercent == 0.0f ? getString(R.string.no_value) : NumberUtils.formatWithPattern(lowPercent, "#0.0"));
        String acText;
        // acAverage and pcAverage are 0 for lab types, so these rows read no_value while they are
        // hidden.
        if (acAverage == 0.0f) {
            acText = getString(R.string.no_value);
        } else {
            getResources();
            acText = UnitConverter.formatGlucose(acAverage, glucoseUnit);
        }
        this.acValueText.setText(acText);
        String pcText;
        if (pcAverage == 0.0f) {
            pcText = getString(R.string.no_value);
        } else {
            getResources();
            pcText = UnitConverter.formatGlucose(pcAverage, glucoseUnit);
        }
        this.pcValueText.setText(pcText);
        this.genValueText.setText(averageValue);
        this.lowValueDisplay.setText(lowValue);
        this.highValueDisplay.setText(highValue);
        // Title and unit are written only when the type switch set them.
        if (titleRes != 0) {
            this.typeLabel.setText(titleRes);
            this.typeIcon.setImageResource(iconRes);
            this.trendTypeText.setText(titleRes);
        }
        if (unitRes != 0) {
            this.acUnitText.setText(unitRes);
            this.pcUnitText.setText(unitRes);
            this.genUnitText.setText(unitRes);
            this.highValueUnitText.setText(unitRes);
            this.lowValueUnitText.setText(unitRes);
            this.trendUnitText.setText(unitRes);
        }
        // A zero drawable sets a transparent background, so a colour from the previous selection
        // does not linger.
        if (highBlock != 0) {
            this.highValueLayout.setBackgroundResource(highBlock);
        } else {
            this.highValueLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        if (lowBlock != 0) {
            this.lowValueLayout.setBackgroundResource(lowBlock);
        } else {
            this.lowValueLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets mainActivity, demoMode and repository, which onResume and updateViews depend on;
        // the fragment lifecycle calls onCreateView before onResume.
        View view = inflater.inflate(R.layout.analysis, container, false);
        this.mainActivity = (MainActivity) this.getActivity();
        // The demo flag is read before ReadingStats.getInstance because the same flag is passed to
        // it.
        this.demoMode = Boolean.valueOf(PrefsUtils.getPreference(this.mainActivity, "DEMO_MODE", false).toString()).booleanValue();
        this.repository = ReadingStats.getInstance(DbHelper.getInstance(this.mainActivity).getWritableDatabase(), this.demoMode);
        this.rootLayout = (RelativeLayout) view.findViewById(R.id.root);
        this.typeGroup = (RadioGroup) view.findViewById(R.id.rg_type);
        this.dayGroup = (RadioGroup) view.findViewById(R.id.rg_day);
        this.typeIcon = (ImageView) view.findViewById(R.id.iv_type);
        this.typeLabel = (TextView) view.findViewById(R.id.tv_type);
        this.highValueText = (TextView) view.findViewById(R.id.tv_high);
        this.normalValueText = (TextView) view.findViewById(R.id.tv_normal);
        this.lowValueText = (TextView) view.findViewById(R.id.tv_low);
        this.acLayout = (LinearLayout) view.findViewById(R.id.ll_ac);
        this.pcLayout = (LinearLayout) view.findViewById(R.id.ll_pc);
        LinearLayout genLayout = (LinearLayout) view.findViewById(R.id.ll_gen);
        this.acValueText = (TextView) view.findViewById(R.id.tv_ac);
        this.acUnitText = (TextView) view.findViewById(R.id.tv_ac_unit);
        this.pcValueText = (TextView) view.findViewById(R.id.tv_pc);
        this.pcUnitText = (TextView) view.findViewById(R.id.tv_pc_unit);
        this.genValueText = (TextView) view.findViewById(R.id.tv_gen);
        this.genUnitText = (TextView) view.findViewById(R.id.tv_gen_unit);
        this.highValueLayout = (RelativeLayout) view.findViewById(R.id.rl_high_value);
        this.lowValueLayout = (RelativeLayout) view.findViewById(R.id.rl_low_value);
        this.highValueDisplay = (TextView) view.findViewById(R.id.tv_high_value);
        this.highValueUnitText = (TextView) view.findViewById(R.id.tv_high_value_unit);
        this.lowValueDisplay = (TextView) view.findViewById(R.id.tv_low_value);
        this.lowValueUnitText = (TextView) view.findViewById(R.id.tv_low_value_unit);
        this.trendButton = (Button) view.findViewById(R.id.btn_trend);
        this.hba1cButton = (Button) view.findViewById(R.id.btn_hba1c);
        this.bolusButton = (Button) view.findViewById(R.id.btn_bolus_calculator);
        this.trendLayout = (LinearLayout) view.findViewById(R.id.rl_trend);
        this.trendUnitText = (TextView) view.findViewById(R.id.tv_trend_unit);
        this.trendTypeText = (TextView) view.findViewById(R.id.tv_trend_type);
        this.closeButton = (ImageButton) view.findViewById(R.id.ib_close);
        this.trendAcLayout = (LinearLayout) view.findViewById(R.id.ll_trend_ac);
        this.trendPcLayout = (LinearLayout) view.findViewById(R.id.ll_trend_pc);
        this.yAxisView = (TrendChartYAxisView) view.findViewById(R.id.tcyav_bg);
        this.scrollView = (HScrollView) view.findViewById(R.id.hsv_bg);
        this.trendChartView = (AnalysisTrendChartView) view.findViewById(R.id.tcv_bg);
        RadioButton glucoseRadio = (RadioButton) view.findViewById(R.id.rb_type_glu);
        RadioButton ketoneRadio = (RadioButton) view.findViewById(R.id.rb_type_ket);
        this.hbRadio = (RadioButton) view.findViewById(R.id.rb_type_hb);
        this.lactateRadio = (RadioButton) view.findViewById(R.id.rb_type_lac);
        this.uaRadio = (RadioButton) view.findViewById(R.id.rb_type_ua);
        RadioButton cholesterolRadio = (RadioButton) view.findViewById(R.id.rb_type_chol);
        this.tgRadio = (RadioButton) view.findViewById(R.id.rb_type_tg);
        // Both groups share one listener, which tells them apart by group id.
        this.typeGroup.setOnCheckedChangeListener(this.checkedChangeListener);
        this.dayGroup.setOnCheckedChangeListener(this.checkedChangeListener);
        this.trendButton.setOnClickListener(this.fragmentClickListener);
        this.trendButton.setOnLongClickListener(this.fragmentClickListener);
        this.hba1cButton.setOnClickListener(this.fragmentClickListener);
        this.closeButton.setOnClickListener(this.fragmentClickListener);
        this.scrollView.setScrollViewListener(this.scrollListener);
        this.bolusButton.setOnClickListener(this.fragmentClickListener);
        // When the country of the first configured locale equals Taiwan's, the lactate and
        // triglyceride buttons are disabled but stay visible.
        if (this.getResources().getConfiguration().getLocales().get(0).getCountry().equals(Locale.TAIWAN.getCountry())) {
            this.lactateRadio.setEnabled(false);
            this.tgRadio.setEnabled(false);
        }

        // APP_DISPALY_PARAMS defaults to 7. The value 3 hides the hemoglobin, lactate, uric acid
        // and triglyceride buttons, leaving glucose, ketone and cholesterol among the type buttons
        // bound here.
        if ((Integer) PrefsUtils.getPreference(this.getActivity(), "APP_DISPALY_PARAMS", 7) == 3) {
            hbRadio.setVisibility(View.GONE);
            this.lactateRadio.setVisibility(View.GONE);
            this.uaRadio.setVisibility(View.GONE);
            this.tgRadio.setVisibility(View.GONE);
        }

        return view;
    }
}
