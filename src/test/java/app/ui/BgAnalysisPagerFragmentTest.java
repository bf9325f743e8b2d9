/*
 * Opens the glucose statistics pager with a long press on the Analysis trend button and reads its
 * two child fragments directly: statistics for the selected period, then the averages and the
 * trend chart. The readings span 7 and 14 days, so changing the period changes the counts.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BgAnalysisPagerFragmentTest {

    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    // A long press on the trend button with glucose selected opens the glucose
    // pager (also with a ketone reading among the glucose ones): counts, average and pie of the
    // period, then the AC/PC/general averages and the trend
    @Test
    public void longPressOnTrendOpensGlucoseStatisticsAndTrend() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        RecordSeed.insert(AnalysisFragmentTest.bg(90, 1, now - 3 * HOUR), AnalysisFragmentTest.bg(200, 2, now - 2 * HOUR),
                RecordSeed.record(92, 7, 8.0, now - 90 * 60_000L),
                AnalysisFragmentTest.bg(50, 0, now - HOUR), AnalysisFragmentTest.bg(120, 0, now - 10 * DAY));
        app.database.PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", 0);
        RecordSeed.tab(activity, "TAB_ANALYSIS");
        AnalysisFragment analysis = (AnalysisFragment) RecordSeed.child(activity, "i", "f");
        analysis.trendButton.performLongClick();
        Host.idle();

        BgAnalysisPagerFragment pager = (BgAnalysisPagerFragment) RecordSeed.child(activity, "i", "BGAnalysisPager");
        StatisticsFragment statistics = pager.glucoseFragment;
        // Within 7 days the three glucose readings are 50 low, 90 normal and 200 high; the type 92
        // reading is not counted.
        assertEquals("3 1 1 1", statistics.countText.getText() + " " + statistics.lowText.getText() + " "
                + statistics.normalText.getText() + " " + statistics.highText.getText());
        // (90 + 200 + 50) / 3 = 113.3, shown as 113.
        assertEquals("113", statistics.avgText.getText().toString());
        assertNotNull(statistics.chartBitmap);
        statistics.scaleGroup.check(R.id.fourteenn_days);
        // Fourteen days take in the 120 from ten days ago.
        assertEquals("4", statistics.countText.getText().toString());
        statistics.acButton.setChecked(true);
        // AC only leaves the single 90 reading.
        assertEquals("1 90", statistics.countText.getText() + " " + statistics.avgText.getText());

        TrendFragment trend = pager.historyFragment;
        assertEquals("90 200 50", trend.ac7Text.getText() + " " + trend.pc7Text.getText() + " " + trend.gen7Text.getText());
        // General over 14 days is (50 + 120) / 2 = 85.
        assertEquals("85", trend.gen14Text.getText().toString());
        trend.scaleGroup.check(R.id.seven_days);
        Host.idle();
        assertEquals(View.VISIBLE, trend.chartScroll.getVisibility());
        assertEquals(4, trend.trendChart.allPoints.size());

        trend.backButton.performClick();
        Host.idle();
        // Back removes the pager fragment from the manager.
        assertNull(RecordSeed.child(activity, "i", "BGAnalysisPager"));
    }
}
