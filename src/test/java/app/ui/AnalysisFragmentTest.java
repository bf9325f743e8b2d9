/*
 * Seeds readings through RecordSeed, stores ANALYSIS_TYPE before the Analysis tab opens, and reads
 * the AnalysisFragment (tag f under i) fields directly. bg() builds a glucose reading whose meal
 * tag is in value4, and the other pager and bolus tests reuse it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import model.MedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisFragmentTest {

    private static final long HOUR = 3600_000L;

    /**
     * The averages below show meal tag 1 counted as AC, 2 as PC and 0 as general.
     */
    static MedicalRecord bg(double value, int meal, long time) {
        MedicalRecord record = RecordSeed.record(1, 0, value, time);
        record.value4 = meal;
        return record;
    }

    // The Analysis tab shows the shares above/in/below target, the AC/PC/general averages
    // and the extremes of the last 7 days; the trend button opens the inline chart, the close
    // button hides it; another type is saved as ANALYSIS_TYPE
    @Test
    public void overviewShowsSharesAveragesExtremesAndInlineChart() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        RecordSeed.insert(bg(90, 1, now - 5 * HOUR), bg(130, 1, now - 4 * HOUR), bg(60, 2, now - 3 * HOUR),
                bg(100, 0, now - 2 * HOUR), RecordSeed.record(95, 12, 250, now - HOUR));
        PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", 0);
        RecordSeed.tab(activity, "TAB_ANALYSIS");
        AnalysisFragment analysis = (AnalysisFragment) RecordSeed.child(activity, "i", "f");

        // 90 AC is normal, 130 AC is high, 60 PC is low and 100 general is normal. That makes 1/4
        // high, 2/4 normal and 1/4 low, shown as 25.0, 50.0 and 25.0.
        assertEquals("25.0 50.0 25.0", analysis.highValueText.getText() + " " + analysis.normalValueText.getText()
                + " " + analysis.lowValueText.getText());
        // AC average (90 + 130) / 2 = 110; PC and general each have one reading.
        assertEquals("110 60 100", analysis.acValueText.getText() + " " + analysis.pcValueText.getText()
                + " " + analysis.genValueText.getText());
        assertEquals("60 130", analysis.lowValueDisplay.getText() + " " + analysis.highValueDisplay.getText());

        analysis.trendButton.performClick();
        Host.idle();
        assertEquals(View.VISIBLE, analysis.trendLayout.getVisibility());
        // Only the four glucose readings go into the chart.
        assertEquals(4, analysis.trendChartView.getRecords().size());
        assertEquals("225", analysis.yAxisView.yLabels[0]);
        analysis.closeButton.performClick();
        assertEquals(View.GONE, analysis.trendLayout.getVisibility());

        analysis.typeGroup.check(R.id.rb_type_chol);
        // Checking the cholesterol button saves type 2 and recomputes everything from the single
        // 250 reading: all of it is high, and it is both the lowest and the highest value.
        assertEquals(2, PrefsUtils.getPreference(activity, "ANALYSIS_TYPE", -1));
        assertEquals("100.0", analysis.highValueText.getText().toString());
        assertEquals("250 250", analysis.lowValueDisplay.getText() + " " + analysis.highValueDisplay.getText());
        assertTrue(analysis.acLayout.getVisibility() == View.GONE);
    }

    // hemoglobin extremes against HB_LOW/HB_HIGH (13..18 g/dL): the highest in the red
    // high-value block, the lowest in the yellow low-value block
    @Test
    public void hemoglobinExtremesGetTheirBlocks() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        // The stored 200 and 120 are shown as 20.0 and 12.0.
        RecordSeed.insert(RecordSeed.record(91, 10, 200, now - 2 * HOUR), RecordSeed.record(91, 10, 120, now - HOUR));
        // ANALYSIS_TYPE 5 selects hemoglobin.
        PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", 5);
        RecordSeed.tab(activity, "TAB_ANALYSIS");
        AnalysisFragment analysis = (AnalysisFragment) RecordSeed.child(activity, "i", "f");
        assertEquals("12.0 20.0", analysis.lowValueDisplay.getText() + " " + analysis.highValueDisplay.getText());
        assertEquals(R.drawable.analysis_block03_1_red,
                org.robolectric.Shadows.shadowOf(analysis.highValueLayout.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.analysis_block03_2_yellow,
                org.robolectric.Shadows.shadowOf(analysis.lowValueLayout.getBackground()).getCreatedFromResId());
    }
}
