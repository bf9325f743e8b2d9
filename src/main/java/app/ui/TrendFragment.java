/*
 * Shows glucose trends in two ways: a horizontally scrolling TrendChartView with a separate y-axis
 * view, and an overview table of averages for 7, 14 and 30 days under the AC, PC and Gen filters.
 * onCreateView looks up the views and wires the listeners, so it must run before onStart uses
 * them. onStart sets the unit label, posts a ScrollToEndTask and fills all nine table cells
 * through bindValue, one ReadingStats query each. The scale radio group switches between table and
 * chart and rescales the chart. pendingScrollX is shared with ScrollToEndTask: while it is not -1,
 * onScrollChanged leaves the scroll position alone.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.DbHelper;
import app.database.PrefsUtils;
import prefs.PreferenceHelper;
import app.settings.ReadingStats;
import model.AnalysisResult;
import app.telehealth.PeriodOption;
import app.telehealth.TargetFilter;
import format.DateFormatter;
import ui.ScrollViewListener;
import unit.UnitConverter;

import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.view.HScrollView;
import com.velveria.tdlink.hm2.view.TrendChartView;
import com.velveria.tdlink.hm2.view.TrendChartYAxisView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class TrendFragment extends Fragment implements ScrollViewListener {
   public RelativeLayout overviewLayout;
   public TextView ac7Text;
   public TextView pc7Text;
   public TextView gen7Text;
   public TextView ac14Text;
   public TextView pc14Text;
   public TextView gen14Text;
   public TextView ac30Text;
   public TextView pc30Text;
   public TextView gen30Text;
   public ImageButton backButton;
   public HScrollView chartScroll;
   public TrendChartView trendChart;
   public TrendChartYAxisView yAxisView;
   public RadioGroup scaleGroup;
   public TextView unitText;
   /**
    * -1 when no programmatic scroll is running; ScrollToEndTask sets it when it scrolls and resets
    * it to -1 after 500 ms.
    */
   public int pendingScrollX;
   /**
    * Pops the back stack of the parent fragment's manager, so this fragment has to be hosted
    * inside a parent fragment.
    */
   public final View.OnClickListener backClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
         TrendFragment.this.getParentFragment().getParentFragmentManager().popBackStack();
      }
   };
   public final RadioGroup.OnCheckedChangeListener scaleChangeListener = new RadioGroup.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId) {
         // Overview mode hides chart and axis with INVISIBLE, so they keep their layout space,
         // while chart mode removes the table with GONE.
         if (checkedId == R.id.overview) {
            TrendFragment.this.chartScroll.setVisibility(View.INVISIBLE);
            TrendFragment.this.yAxisView.setVisibility(View.INVISIBLE);
            TrendFragment.this.overviewLayout.setVisibility(View.VISIBLE);
         } else {
            TrendFragment.this.chartScroll.setVisibility(View.VISIBLE);
            TrendFragment.this.yAxisView.setVisibility(View.VISIBLE);
            TrendFragment.this.overviewLayout.setVisibility(View.GONE);
            // A checked id matching none of the three day buttons leaves the chart's scale
            // unchanged.
            if (checkedId == R.id.seven_days) {
               TrendFragment.this.trendChart.setScaleDay(PeriodOption.Seven);
            } else if (checkedId == R.id.fourteenn_days) {
               TrendFragment.this.trendChart.setScaleDay(PeriodOption.Foruteen);
            } else if (checkedId == R.id.thirty_days) {
               TrendFragment.this.trendChart.setScaleDay(PeriodOption.Thirdty);
            }

            TrendChartView chart = TrendFragment.this.trendChart;
            // Sets the chart width to its padding plus its suggested minimum width after the scale
            // change and keeps its current height; the scroll task is posted so it runs after this
            // layout change.
            chart.setLayoutParams(new FrameLayout.LayoutParams(chart.getPaddingLeft() + chart.getPaddingRight() + chart.getSuggestedMinimumWidth(), chart.getHeight()));
            TrendFragment.this.chartScroll.post(new ScrollToEndTask(TrendFragment.this));
         }

         // Recolours every child, which must be a RadioButton for the cast: -1 and -7829368 are
         // the ARGB values of Color.WHITE for the checked button and Color.GRAY for the rest.
         for(int i = 0; i < group.getChildCount(); ++i) {
            RadioButton button = (RadioButton)group.getChildAt(i);
            int buttonId = button.getId();
            int color;
            if (buttonId == checkedId) {
               color = -1;
            } else {
               color = -7829368;
            }

            button.setTextColor(color);
         }

      }
   };

   @Override
   public final void onStart() {
      super.onStart();
      // This first unit value only picks the label: 2 shows mmol/L and any other value keeps
      // mg/dL.
      int unit = UnitConverter.getGlucoseUnit(this.getActivity());
      this.unitText.setText(R.string.mg_dl);
      if (unit == 2) {
         this.unitText.setText(R.string.mmol_l);
      }

      // Cleared before the task is posted; the task sets it again when it runs.
      this.pendingScrollX = -1;
      // The axis view is drawn separately from the scrolling chart, so it takes its labels from
      // the chart here.
      this.yAxisView.setYLabels(this.trendChart.getYLabels());
      this.chartScroll.post(new ScrollToEndTask(this));
      // The unit for the table values is recomputed from the GLUCOSE_UNIT preference: a stored
      // value other than "0" gives 2, a missing value or "0" gives 1.
      if(PrefsUtils.hasPreference(this.getActivity(), "GLUCOSE_UNIT") && ! "0".equals(String.valueOf(PrefsUtils.getPreference(this.getActivity(), "GLUCOSE_UNIT", "")))) {
         unit = 2;
      } else {
         unit = 1;
      }

      // Demo mode defaults to false and is passed both to ReadingStats and to every stats query.
      boolean demoMood = PreferenceHelper.getBoolean(this.getActivity(), "DEMO_MODE", Boolean.valueOf(false));
      ReadingStats readingStats = ReadingStats.getInstance(DbHelper.getInstance(this.getActivity()).getWritableDatabase(), demoMood);

      // Nine calls, one per period and filter cell; each call runs its own stats query over its
      // own date range.
      bindValue(demoMood,unit, PeriodOption.Seven, this.ac7Text, TargetFilter.AC, readingStats);
      bindValue(demoMood,unit, PeriodOption.Seven, this.pc7Text, TargetFilter.PC, readingStats);
      bindValue(demoMood,unit, PeriodOption.Seven, this.gen7Text, TargetFilter.Gen, readingStats);
      bindValue(demoMood,unit, PeriodOption.Foruteen, this.ac14Text, TargetFilter.AC, readingStats);
      bindValue(demoMood,unit, PeriodOption.Foruteen, this.pc14Text, TargetFilter.PC, readingStats);
      bindValue(demoMood,unit, PeriodOption.Foruteen, this.gen14Text, TargetFilter.Gen, readingStats);
      bindValue(demoMood,unit, PeriodOption.Thirdty, this.ac30Text, TargetFilter.AC, readingStats);
      bindValue(demoMood,unit, PeriodOption.Thirdty, this.pc30Text, TargetFilter.PC, readingStats);
      bindValue(demoMood,unit, PeriodOption.Thirdty, this.gen30Text, TargetFilter.Gen, readingStats);

   }

   /**
    * Fills view with the average for filter over the period ending at the current date. Period
    * ordinals 0, 1 and 2 move the start back 6, 13 and 29 days, so the span counts the end day:
    * ending on the 30th, ordinal 0 starts on the 24th. Any other ordinal leaves the start equal to
    * the end.
    */
   public final void bindValue(boolean demoMode, int unit, PeriodOption period, TextView view, TargetFilter filter, ReadingStats stats) {
      Date endDate = DateFormatter.getCurrentDate();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(endDate);
      int ordinal = period.ordinal();
      if (ordinal != 0) {
         if (ordinal != 1) {
            if (ordinal == 2) {
               calendar.add(Calendar.DAY_OF_MONTH, -29);
            }
         } else {
            calendar.add(Calendar.DAY_OF_MONTH, -13);
         }
      } else {
         calendar.add(Calendar.DAY_OF_MONTH, -6);
      }

      HashMap statsMap = stats.getGlucoseStats(calendar.getTime(), endDate, this.getActivity(),demoMode);
      // A null map, or a result whose totalCount is 0, falls through to the no_value text instead
      // of showing a zero average.
      if (statsMap != null) {
         AnalysisResult result = (AnalysisResult)statsMap.get(filter);
         if (result.totalCount != 0.0D) {
            double average = result.average;
            // The average is formatted in the unit chosen from the preference in onStart.
            view.setText(UnitConverter.formatGlucose(average, unit));
            return;
         }
      }

      view.setText(R.string.no_value);
   }

   /**
    * Runs on every scroll of the HScrollView and returns at once when the fragment is detached.
    * With no programmatic scroll pending, a scroll left of the chart's getMinimizedDatePos is
    * smoothed back to it, e.g. limit 300 and scrollX 120 scroll to 300; a limit of -1 turns the
    * check off.
    */
   @Override
   public final void onScrollChanged(int scrollX) {
      if (this.getActivity() == null) {
         return;
      }

      if (this.pendingScrollX == -1) {
         TrendChartView chart = this.trendChart;
         if (chart != null) {
            int minimizedDatePos = chart.getMinimizedDatePos();
            if (minimizedDatePos != -1 && scrollX < minimizedDatePos) {
               this.chartScroll.smoothScrollTo(minimizedDatePos, 0);
            }
         }
      }

   }

   /**
    * Looks up every view field that the listeners and onStart use, then registers the back, scale
    * and scroll listeners; the layout must contain each of these ids.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.bg_trend, container, false);
      this.overviewLayout = (RelativeLayout) view.findViewById(R.id.rl_overview);
      this.ac7Text = (TextView) view.findViewById(R.id.tv_7days_ac);
      this.pc7Text = (TextView) view.findViewById(R.id.tv_7days_pc);
      this.gen7Text = (TextView) view.findViewById(R.id.tv_7days_gen);
      this.ac14Text = (TextView) view.findViewById(R.id.tv_14days_ac);
      this.pc14Text = (TextView) view.findViewById(R.id.tv_14days_pc);
      this.gen14Text = (TextView) view.findViewById(R.id.tv_14days_gen);
      this.ac30Text = (TextView) view.findViewById(R.id.tv_30days_ac);
      this.pc30Text = (TextView) view.findViewById(R.id.tv_30days_pc);
      this.gen30Text = (TextView) view.findViewById(R.id.tv_30days_gen);
      this.backButton = (ImageButton) view.findViewById(R.id.btn_back);
      this.chartScroll = (HScrollView) view.findViewById(R.id.trend_chart_horizontal_scorll_view);
      this.trendChart = (TrendChartView) view.findViewById(R.id.trend_chart_view);
      this.yAxisView = (TrendChartYAxisView) view.findViewById(R.id.trend_chart_y_axix_view);
      this.scaleGroup = (RadioGroup) view.findViewById(R.id.scale_days);
      this.unitText = (TextView) view.findViewById(R.id.tv_unit);

      this.backButton.setOnClickListener(this.backClickListener);
      this.scaleGroup.setOnCheckedChangeListener(this.scaleChangeListener);
      this.chartScroll.setScrollViewListener(this);
      return view;
   }
}
