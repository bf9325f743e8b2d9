package app.settings;

import static org.junit.Assert.assertEquals;

import app.database.PrefsUtils;
import app.ui.AnalysisFragment;
import app.ui.RecordSeed;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import model.MedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Counting rules of the Analysis shares: out-of-range readings (HI/LO by the app's limits, or
 * flagged by the meter) and QC readings (value_4 = 3) are not counted; each reading is judged
 * against the target of its meal tag; triglyceride targets kept in mmol/L are compared with the
 * stored mg/dL. */
@RunWith(RobolectricTestRunner.class)
public class ReadingStatsTest {

    private static final long MIN = 60_000L;

    static MedicalRecord bg(double value, int meal, int specRange, int value8, long time) {
        MedicalRecord record = RecordSeed.record(1, 0, value, time);
        record.value4 = meal;
        record.supportMeterSpecRange = specRange;
        record.value8 = value8;
        return record;
    }

    static AnalysisFragment analysis(MainActivity activity, int type) {
        PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", type);
        RecordSeed.tab(activity, "TAB_ANALYSIS");
        return (AnalysisFragment) RecordSeed.child(activity, "i", "f");
    }

    static String shares(AnalysisFragment a) {
        return a.highValueText.getText() + " " + a.normalValueText.getText() + " " + a.lowValueText.getText();
    }

    @Test
    public void outOfRangeAndQcGlucoseIsNotCountedAndEachMealHasItsTarget() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        RecordSeed.insert(bg(700, 0, 0, 0, now - 9 * MIN), bg(10, 0, 0, 0, now - 8 * MIN), bg(300, 0, 1, 2, now - 7 * MIN),
                bg(90, 3, 0, 0, now - 6 * MIN),                       // QC solution
                bg(650, 1, 1, 1, now - 5 * MIN),                      // the meter says in range: high for AC
                bg(130, 2, 0, 0, now - 4 * MIN),                      // normal after a meal (70..140)
                bg(130, 1, 0, 0, now - 3 * MIN),                      // high before a meal (70..100)
                bg(65, 0, 0, 0, now - 2 * MIN));                      // low
        AnalysisFragment a = analysis(activity, 0);
        assertEquals("50.0 25.0 25.0", shares(a));
        assertEquals("65 650", a.lowValueDisplay.getText() + " " + a.highValueDisplay.getText());
    }

    @Test
    public void triglycerideTargetsInMmolAreComparedWithStoredMgDl() {
        MainActivity activity = RecordSeed.start();
        PrefsUtils.savePreference(activity, "TG_UNIT", "1");
        PrefsUtils.savePreference(activity, "TG_LOW", 0.79f);
        PrefsUtils.savePreference(activity, "TG_HIGH", 1.69f);
        long now = System.currentTimeMillis();
        RecordSeed.insert(RecordSeed.record(96, 14, 160, now - 3 * MIN), RecordSeed.record(96, 14, 100, now - 2 * MIN),
                RecordSeed.record(96, 14, 60, now - MIN));           // under 70 mg/dL: LO, not counted
        AnalysisFragment a = analysis(activity, 3);
        assertEquals("50.0 50.0 " + activity.getString(R.string.no_value), shares(a));
        assertEquals("1.13 1.81", a.lowValueDisplay.getText() + " " + a.highValueDisplay.getText());
        assertEquals(activity.getString(R.string.mmol_l), a.highValueUnitText.getText().toString());
    }
}
