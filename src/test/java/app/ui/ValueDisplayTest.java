/*
 * Checks what the home panel and the data list show for each analyte. It first sets every unit
 * preference to its second unit, then tests HI/LO against the app's limits or against the meter's
 * own flag. Each test seeds records one minute apart through RecordSeed, switches tabs and reads
 * tv_value.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import model.MedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Values shown. Stored units (mg/dL; Hb g/dL x 10) in the second units: glucose mmol/L
 * "#0.0", cholesterol and triglyceride mmol/L "#0.00", uric acid umol/L "###", Hb mmol/L "#0.00";
 * ketone and lactate always mmol/L. HI/LO: without the meter's own range
 * (support_meter_specrange 0) a value outside the app's limits (glucose 20..600, Hb 6.8..24.0
 * g/dL) shows HI/LO; with it, value_8 decides (2 high, 3 low, anything else the number). */
@RunWith(RobolectricTestRunner.class)
public class ValueDisplayTest {

    /**
     * One minute in milliseconds; records are spaced by it so their newest-first order in the list
     * is fixed.
     */
    private static final long MIN = 60_000L;

    /**
     * Starts the app, sets the five unit preferences that have a second unit, and inserts one
     * record per analyte, with glucose newest and ketone oldest.
     */
    private static MainActivity startWithMolarUnitsAndOneOfEach() {
        MainActivity activity = RecordSeed.start();
        for (String unit : new String[]{"GLUCOSE_UNIT", "CHOL_UNIT", "TG_UNIT", "UA_UNIT", "HB_UNIT"}) {
            // "1" selects the second unit, so glucose stored as 180 is expected as 10.0 mmol/L.
            PrefsUtils.savePreference(activity, unit, "1");
        }
        long now = System.currentTimeMillis();
        // Stored values that convert to round results: cholesterol 193.325 gives 5.00,
        // triglyceride 177.148 gives 2.00, uric acid 5.0 gives 297, and Hb 150 (15.0 g/dL) gives
        // 9.31.
        RecordSeed.insert(RecordSeed.record(92, 7, 20.82, now - 7 * MIN), RecordSeed.record(93, 13, 27.024, now - 6 * MIN),
                RecordSeed.record(94, 11, 5.0, now - 5 * MIN), RecordSeed.record(95, 12, 193.325, now - 4 * MIN),
                RecordSeed.record(96, 14, 177.148, now - 3 * MIN), RecordSeed.record(91, 10, 150, now - 2 * MIN),
                RecordSeed.record(1, 0, 180, now - MIN));
        return activity;
    }

    @Test
    public void homePanelShowsEachAnalyteInItsSecondUnit() {
        MainActivity activity = startWithMolarUnitsAndOneOfEach();
        // The panel is read only after this round trip through the data tab, which happens after
        // the records were inserted.
        RecordSeed.tab(activity, "TAB_DATA");
        RecordSeed.tab(activity, "TAB_HOME");
        String[] expected = {"10.0 mmol/L", "2.0 mmol/L", "5.00 mmol/L", "2.00 mmol/L", "297 \u00b5mol/L", "9.31 mmol/L", "3.0 mmol/L"};
        int[] toggles = {R.id.tb_glu, R.id.tb_kt, R.id.tb_chol, R.id.tb_tg, R.id.tb_ua, R.id.tb_hb, R.id.tb_lac};
        for (int i = 0; i < toggles.length; i++) {
            // Each click selects one analyte on the panel, and value and unit are read together,
            // so the toggle order must match the expected order.
            activity.findViewById(toggles[i]).performClick();
            assertEquals(expected[i], text(activity, R.id.tv_value) + " " + text(activity, R.id.tv_unit));
        }
    }

    @Test
    public void dataListShowsEachAnalyteInItsSecondUnit() {
        MainActivity activity = startWithMolarUnitsAndOneOfEach();
        RecordSeed.tab(activity, "TAB_DATA");
        RecordListFragment list = (RecordListFragment) activity.getSupportFragmentManager().findFragmentByTag("x");
        for (int i = 0; i < list.typeLayout.getChildCount(); i++) {
            ((ToggleButton) list.typeLayout.getChildAt(i)).setChecked(true);
        }
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            shown.append(RecordListFragmentTest.row(list, i, R.id.tv_value)).append(' ');
        }
        // newest first: glucose, Hb, TG, cholesterol, uric acid, lactate, ketone
        assertEquals("10.0 9.31 2.00 5.00 297 3.0 2.0 ", shown.toString());
    }

    /**
     * A record that carries the meter's own range, so value8 rather than the app's limits decides
     * HI/LO.
     */
    static MedicalRecord flagged(int mType, int type1, double value, long time, int value8) {
        MedicalRecord record = RecordSeed.record(mType, type1, value, time);
        record.supportMeterSpecRange = 1;
        record.value8 = value8;
        return record;
    }

    @Test
    public void listShowsHiLoByAppLimitsOrByTheMetersFlag() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        // Newest first: flagged Hb 250 with 1 shows 25.0, and unflagged Hb 250 is above 24.0 g/dL,
        // so HI. Glucose 40 flagged 3 is LO, and 650 flagged 1 stays a number although above 600.
        // Glucose 300 flagged 2 is HI, unflagged 10 is below 20 so LO, and unflagged 700 is HI.
        RecordSeed.insert(RecordSeed.record(1, 0, 700, now - 8 * MIN), RecordSeed.record(1, 0, 10, now - 7 * MIN),
                flagged(1, 0, 300, now - 6 * MIN, 2), flagged(1, 0, 650, now - 5 * MIN, 1),
                flagged(1, 0, 40, now - 4 * MIN, 3), RecordSeed.record(91, 10, 250, now - 3 * MIN),
                flagged(91, 10, 250, now - 2 * MIN, 1));
        RecordSeed.tab(activity, "TAB_DATA");
        RecordListFragment list = (RecordListFragment) activity.getSupportFragmentManager().findFragmentByTag("x");
        ((ToggleButton) list.typeLayout.getChildAt(0)).setChecked(true);
        list.hemoglobinToggle.setChecked(true);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            shown.append(RecordListFragmentTest.row(list, i, R.id.tv_value)).append(' ');
        }
        String hi = activity.getString(R.string.record_high);
        String lo = activity.getString(R.string.record_low);
        assertEquals("25.0 " + hi + " " + lo + " 650 " + hi + " " + lo + " " + hi + " ", shown.toString());
    }

    @Test
    public void homePanelFollowsTheMetersFlag() {
        MainActivity activity = RecordSeed.start();
        // Glucose 35 lies inside 20..600, so only value8 3 can make the panel show the low text.
        RecordSeed.insert(flagged(1, 0, 35, System.currentTimeMillis() - MIN, 3));
        RecordSeed.tab(activity, "TAB_DATA");
        RecordSeed.tab(activity, "TAB_HOME");
        assertEquals(activity.getString(R.string.record_low), ((TextView) activity.findViewById(R.id.tv_value)).getText().toString());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
