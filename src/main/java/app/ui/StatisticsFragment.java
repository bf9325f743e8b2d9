/*
 * Shows glucose statistics for a chosen period and target category: counts of low, normal and high
 * readings, the average in the user's unit, and a pie chart rendered into a bitmap. Data goes from
 * the repository through loadData into dayStatsByCategory, and updateViews reads the entry for the
 * current category. Loading waits for the first layout pass that gives the chart a width; that
 * pass then checks the overview button, whose listener syncs the parent pager and posts a switch
 * to seven days. Changing the period reloads data, while changing the category only redraws from
 * the map already loaded.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.hm2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class StatisticsFragment extends androidx.fragment.app.Fragment {
    public ImageButton backButton;
    public RelativeLayout rootLayout;
    /**
     * Owned by this fragment: a redraw, the zero-total path and onDestroyView each recycle the
     * previous bitmap before dropping it, so at most one chart bitmap is held.
     */
    public Bitmap chartBitmap;
    public ImageView chartImage;
    public ImageView chartMask;
    /**
     * Width of chartImage in pixels. It stays 0 until a layout pass sees a positive width, and
     * while it is 0 the scale listener skips loading and drawing.
     */
    public int chartSize;
    /**
     * Per-category results for the current period, replaced on every loadData call. It is null
     * before the first load, and then updateViews shows placeholders.
     */
    public HashMap<app.telehealth.TargetFilter, model.AnalysisResult> dayStatsByCategory;
    public app.telehealth.TargetFilter category;
    public TextView countText;
    public TextView lowText;
    public TextView normalText;
    public TextView highText;
    public TextView avgText;
    public TextView avgUnitText;
    /**
     * 1 for mg/dL and 2 for mmol/L. It is recomputed on each updateViews call and passed to the
     * average formatter.
     */
    public int unitMode;
    public RadioGroup scaleGroup;
    /**
     * Going by which group each button clears, All and Gen sit in the top group and AC and PC in
     * the bottom one.
     */
    public RadioGroup topSlotGroup;
    public RadioGroup bottomSlotGroup;
    public RadioButton allButton;
    public RadioButton genButton;
    public RadioButton acButton;
    public RadioButton pcButton;
    public app.telehealth.PeriodOption period;
    public app.settings.ReadingStats repository;
    /**
     * Pops the back stack of the manager that holds the parent fragment, so the whole parent
     * screen closes and not only this page.
     */
    public final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            StatisticsFragment.this.getParentFragment().getParentFragmentManager().popBackStack();
        }
    };
    /**
     * Runs once. After the first layout that gives chartImage a positive width, it records that
     * width, loads and draws, then unregisters itself; passes where the width is still 0 do
     * nothing.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            if (StatisticsFragment.this.chartImage != null && StatisticsFragment.this.chartImage.getWidth() > 0) {
                StatisticsFragment.this.chartSize = StatisticsFragment.this.chartImage.getWidth();
                StatisticsFragment.loadData(StatisticsFragment.this);
                StatisticsFragment.updateViews(StatisticsFragment.this);
                StatisticsFragment.this.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(StatisticsFragment.this.layoutListener);
                // Checking the overview button fires scaleChangeListener, which syncs the pager
                // and the history page and then posts a switch to seven days, so the screen ends
                // on the seven-day view.
                StatisticsFragment.this.scaleGroup.check(R.id.overview);
            }
        }
    };
    public final RadioGroup.OnCheckedChangeListener scaleChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup radioGroup, int i) {
            // The overview button is not a period of its own: it refreshes the shared pager
            // controller, moves it to position 1, aligns the history fragment's scale group and
            // then hands off to seven days.
            if (i == R.id.overview) {
                BgAnalysisPagerFragment bgAnalysisPager = (BgAnalysisPagerFragment) StatisticsFragment.this.getParentFragment();
                if (PagerFragment.sharedController != null) {
                    PagerFragment.sharedController.refresh();
                    PagerFragment.sharedController.setPosition(1);
                }
                // The history group is checked again only when its first button is not already
                // checked, so a group that already matches is left alone.
                if (bgAnalysisPager.historyFragment != null && !((RadioButton) bgAnalysisPager.historyFragment.scaleGroup.getChildAt(0)).isChecked()) {
                    bgAnalysisPager.historyFragment.scaleGroup.check(R.id.overview);
                }
                // Posting delays the switch to seven days until this callback has returned, so the
                // group is not checked again from inside its own listener; the seven-day event
                // then sets the period and reloads.
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        StatisticsFragment.this.scaleGroup.check(R.id.seven_days);
                    }
                });
            } else {
                if (i == R.id.seven_days) {
                    app.telehealth.PeriodOption periodOption = app.telehealth.PeriodOption.Seven;
                    StatisticsFragment.this.period = periodOption;
                } else if (i == R.id.fourteenn_days) {
                    app.telehealth.PeriodOption periodOption2 = app.telehealth.PeriodOption.Foruteen;
                    StatisticsFragment.this.period = periodOption2;
                } else if (i == R.id.thirty_days) {
                    app.telehealth.PeriodOption periodOption3 = app.telehealth.PeriodOption.Thirdty;
                    StatisticsFragment.this.period = periodOption3;
                }
                // the chart size is only known after the first layout pass
                if (StatisticsFragment.this.chartSize == 0) {
                    return;
                }
                // A period change needs a new query, unlike a category change, because the map
                // holds results for only one date range.
                StatisticsFragment.loadData(StatisticsFragment.this);
                StatisticsFragment.updateViews(StatisticsFragment.this);
            }
            // Recolors every button in the group: the selected one gets -1, which is opaque white
            // as an ARGB int, and the rest get gray. The early return above skips this step before
            // the first layout.
            int childCount = radioGroup.getChildCount();
            for (int i2 = 0; i2 < childCount; i2++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i2);
                int textColor = Color.GRAY;
                if (radioButton.getId() == i) {
                    textColor = -1;
                }
                radioButton.setTextColor(textColor);
            }
        }
    };
    /**
     * Fires for the button being unchecked as well as the one being checked, including a button
     * unchecked by clearCheck on the other group; those calls fall through and restore the default
     * text color.
     */
    public final CompoundButton.OnCheckedChangeListener targetChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            int id = compoundButton.getId();
            // the two slot groups work as one selection: a change in one clears the other
            if (id != R.id.ac && id != R.id.pc) {
                switch (id) {
                    case R.id.all:
                    case R.id.gen:
                        StatisticsFragment.this.bottomSlotGroup.clearCheck();
                        break;
                }
            } else {
                StatisticsFragment.this.topSlotGroup.clearCheck();
            }
            // A category change only redraws: updateViews takes the new category's entry from the
            // map loaded for the current period, with no new query.
            if (isChecked) {
                switch (id) {
                    case R.id.ac:
                        StatisticsFragment.this.category = app.telehealth.TargetFilter.AC;
                        break;
                    case R.id.all:
                        StatisticsFragment.this.category = app.telehealth.TargetFilter.All;
                        break;
                    case R.id.gen:
                        StatisticsFragment.this.category = app.telehealth.TargetFilter.Gen;
                        break;
                    case R.id.pc:
                        StatisticsFragment.this.category = app.telehealth.TargetFilter.PC;
                        break;
                }
                compoundButton.setTextColor(Color.WHITE);
                StatisticsFragment.updateViews(StatisticsFragment.this);
                return;
            }
            compoundButton.setTextColor(StatisticsFragment.this.requireContext().getColor(R.color.statistics_radio_group_text_color));
        }
    };

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Demo mode is read from preferences and given to the shared ReadingStats instance along
        // with the writable database; the period stays seven days and the category stays All until
        // a button changes them.
        boolean demoMode = prefs.PreferenceHelper.getBoolean(getActivity(), "DEMO_MODE", Boolean.FALSE);
        this.repository = app.settings.ReadingStats.getInstance(app.database.DbHelper.getInstance(getActivity()).getWritableDatabase(), demoMode);
        this.period = app.telehealth.PeriodOption.Seven;
        this.category = app.telehealth.TargetFilter.All;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.bg_statistics, viewGroup, false);
        this.backButton = (ImageButton) inflate.findViewById(R.id.btn_back);
        this.rootLayout = (RelativeLayout) inflate.findViewById(R.id.root);
        this.scaleGroup = (RadioGroup) inflate.findViewById(R.id.scale_days);
        this.topSlotGroup = (RadioGroup) inflate.findViewById(R.id.rg_top_slot);
        this.bottomSlotGroup = (RadioGroup) inflate.findViewById(R.id.rg_bottom_slot);
        this.allButton = (RadioButton) inflate.findViewById(R.id.all);
        this.genButton = (RadioButton) inflate.findViewById(R.id.gen);
        this.acButton = (RadioButton) inflate.findViewById(R.id.ac);
        this.pcButton = (RadioButton) inflate.findViewById(R.id.pc);
        this.countText = (TextView) inflate.findViewById(R.id.count);
        this.lowText = (TextView) inflate.findViewById(R.id.low);
        this.normalText = (TextView) inflate.findViewById(R.id.normal);
        this.highText = (TextView) inflate.findViewById(R.id.high);
        this.avgText = (TextView) inflate.findViewById(R.id.avg);
        this.avgUnitText = (TextView) inflate.findViewById(R.id.avg_unit);
        this.chartImage = (ImageView) inflate.findViewById(R.id.img_total_goal_background_down);
        this.chartMask = (ImageView) inflate.findViewById(R.id.img_total_goal_pie_chart_mask);
        this.backButton.setOnClickListener(this.backClickListener);
        // Registering here lets the first layout pass start the initial load once chartImage has a
        // size.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.scaleGroup.setOnCheckedChangeListener(this.scaleChangeListener);
        this.allButton.setOnCheckedChangeListener(this.targetChangeListener);
        this.genButton.setOnCheckedChangeListener(this.targetChangeListener);
        this.acButton.setOnCheckedChangeListener(this.targetChangeListener);
        this.pcButton.setOnCheckedChangeListener(this.targetChangeListener);
        return inflate;
    }

    /**
     * Frees the chart bitmap when the view is destroyed; updateViews creates a new one the next
     * time it draws a chart.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.chartBitmap != null) {
            this.chartBitmap.recycle();
            this.chartBitmap = null;
        }
    }

    /**
     * Builds a date range that ends at the current date and stores the repository's per-category
     * results for that range; the demo-mode flag is read again on each call.
     */
    public static void loadData(StatisticsFragment statisticsFragment) {
        Date endDate = format.DateFormatter.getCurrentDate();
        Calendar instance = Calendar.getInstance();
        instance.setTime(endDate);
        // move back so that the range covers the selected number of days including the end date
        switch (statisticsFragment.period) {
            case Foruteen:
                instance.add(Calendar.DAY_OF_MONTH, -13);
                break;
            case Seven:
                // For a seven-day period ending on the 10th, going back 6 days gives the 4th, and
                // the 4th through the 10th is seven days; going back 13 and 29 days works the same
                // way.
                instance.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case Thirdty:
                instance.add(Calendar.DAY_OF_MONTH, -29);
                break;
        }
        Date time = instance.getTime();
        if (statisticsFragment.dayStatsByCategory == null) {
            statisticsFragment.dayStatsByCategory = new HashMap<>();
        } else {
            statisticsFragment.dayStatsByCategory.clear();
        }
        statisticsFragment.dayStatsByCategory = statisticsFragment.repository.getGlucoseStats(time, endDate, statisticsFragment.getActivity(), prefs.PreferenceHelper.getBoolean(statisticsFragment.getActivity(), "DEMO_MODE", Boolean.FALSE));
    }

    /**
     * Fills the summary views and the chart for the current category from dayStatsByCategory. It
     * falls back to placeholder text, a static image and a visible mask when no map is loaded or
     * the category's total count is zero.
     */
    public static void updateViews(StatisticsFragment statisticsFragment) {
        model.AnalysisResult analysisResult;
        statisticsFragment.unitMode = 1;
        statisticsFragment.avgUnitText.setText(statisticsFragment.getString(R.string.mg_dl));
        // The unit is mmol/L only when a GLUCOSE_UNIT preference exists and its value as text is
        // not "0"; a missing preference or "0" keeps mg/dL. For example, a stored 1 gives unitMode
        // 2.
        if (app.database.PrefsUtils.hasPreference(statisticsFragment.getActivity(), "GLUCOSE_UNIT") && !"0".equals(String.valueOf(app.database.PrefsUtils.getPreference(statisticsFragment.getActivity(), "GLUCOSE_UNIT", "")))) {
            statisticsFragment.unitMode = 2;
            statisticsFragment.avgUnitText.setText(statisticsFragment.getString(R.string.mmol_l));
        }
        if (statisticsFragment.dayStatsByCategory != null) {
            switch (statisticsFragment.category) {
                case All:
                    analysisResult = statisticsFragment.dayStatsByCategory.get(app.telehealth.TargetFilter.All);
                    break;
                case Gen:
                    analysisResult = statisticsFragment.dayStatsByCategory.get(app.telehealth.TargetFilter.Gen);
                    break;
                case AC:
                    analysisResult = statisticsFragment.dayStatsByCategory.get(app.telehealth.TargetFilter.AC);
                    break;
                case PC:
                    analysisResult = statisticsFragment.dayStatsByCategory.get(app.telehealth.TargetFilter.PC);
                    break;
                default:
                    analysisResult = null;
                    break;
            }
            // A zero total means no readings fell in the range, so the empty-state branch below
            // runs instead of the chart.
            if (analysisResult.totalCount != 0.0d) {
                statisticsFragment.countText.setText(app.database.NumberUtils.formatWithPattern(analysisResult.totalCount, "###"));
                statisticsFragment.lowText.setText(app.database.NumberUtils.formatWithPattern(analysisResult.lowCount, "###"));
                statisticsFragment.normalText.setText(app.database.NumberUtils.formatWithPattern(analysisResult.normalCount, "###"));
                statisticsFragment.highText.setText(app.database.NumberUtils.formatWithPattern(analysisResult.highCount, "###"));
                statisticsFragment.avgText.setText(unit.UnitConverter.formatGlucose(analysisResult.average, statisticsFragment.unitMode));
                ArrayList<app.meter.PieEntry> entries = new ArrayList<>(0);
                // Builds exactly three slices in the fixed order normal, low, high, each with its
                // matching statistics color.
                for (int i = 0; i < 3; i++) {
                    app.meter.PieEntry pieEntry = new app.meter.PieEntry();
                    if (i != 0) {
                        if (i != 1) {
                            if (i == 2) {
                                pieEntry.value = analysisResult.highCount;
                                pieEntry.color = statisticsFragment.requireContext().getColor(R.color.statistics_high_text_color);
                            }
                        } else {
                            pieEntry.value = analysisResult.lowCount;
                            pieEntry.color = statisticsFragment.requireContext().getColor(R.color.statistics_low_text_color);
                        }
                    } else {
                        pieEntry.value = analysisResult.normalCount;
                        pieEntry.color = statisticsFragment.requireContext().getColor(R.color.statistics_normal_text_color);
                    }
                    entries.add(pieEntry);
                }
                int size = statisticsFragment.chartSize;
                // The previous chart bitmap is recycled before a new one is made, so repeated
                // redraws do not keep old bitmaps.
                if (statisticsFragment.chartBitmap != null) {
                    statisticsFragment.chartBitmap.recycle();
                    statisticsFragment.chartBitmap = null;
                }
                androidx.fragment.app.FragmentActivity activity = statisticsFragment.getActivity();
                double total = analysisResult.totalCount;
                int transparent = activity.getResources().getColor(android.R.color.transparent);
                // The bitmap is 12 pixels wider and taller than the chart bounds, which sit at the
                // top-left; with chartSize 300 the bitmap is 312 by 312 and the pie spans 0 to 300
                // on each axis.
                int bitmapSize = size + 12;
                Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
                // render the pie chart off-screen into the bitmap
                app.meter.PieChartView pieChartView = new app.meter.PieChartView(activity);
                pieChartView.setLayoutParams(new FrameLayout.LayoutParams(bitmapSize, bitmapSize));
                pieChartView.bounds = new RectF(0, 0, size, size);
                pieChartView.setSkinParams(transparent);
                pieChartView.slices = entries;
                pieChartView.total = total;
                pieChartView.setState(1);
                pieChartView.setDrawPercentText(true);
                pieChartView.setDrawShadow(true);
                pieChartView.invalidate();
                // Drawing onto a Canvas backed by the bitmap renders the view without adding it to
                // any layout; the bitmap then replaces the ImageView's content.
                pieChartView.draw(new Canvas(bitmap));
                statisticsFragment.chartBitmap = bitmap;
                statisticsFragment.chartImage.setImageBitmap(statisticsFragment.chartBitmap);
                // The mask is hidden while a real chart is shown, and both empty-state branches
                // make it visible again.
                statisticsFragment.chartMask.setVisibility(View.INVISIBLE);
                return;
            }
            // Reached when the selected category's total is zero: every field shows the no-value
            // string, and the old chart bitmap is recycled before the static image replaces it.
            statisticsFragment.countText.setText(R.string.no_value);
            statisticsFragment.lowText.setText(R.string.no_value);
            statisticsFragment.normalText.setText(R.string.no_value);
            statisticsFragment.highText.setText(R.string.no_value);
            statisticsFragment.avgText.setText(R.string.no_value);
            if (statisticsFragment.chartBitmap != null) {
                statisticsFragment.chartBitmap.recycle();
                statisticsFragment.chartBitmap = null;
            }
            statisticsFragment.chartImage.setImageResource(R.drawable.bg_sys_block3);
            statisticsFragment.chartMask.setVisibility(View.VISIBLE);
            return;
        }
        // Reached when no data has been loaded yet; the fields and the chart get the same empty
        // state as for a zero total.
        statisticsFragment.countText.setText(R.string.no_value);
        statisticsFragment.lowText.setText(R.string.no_value);
        statisticsFragment.normalText.setText(R.string.no_value);
        statisticsFragment.highText.setText(R.string.no_value);
        statisticsFragment.avgText.setText(R.string.no_value);
        statisticsFragment.chartImage.setImageResource(R.drawable.bg_sys_block3);
        statisticsFragment.chartMask.setVisibility(View.VISIBLE);
    }
}
