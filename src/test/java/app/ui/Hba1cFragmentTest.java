package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;

import host.Host;

import model.MedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/* The HbA1c estimate and its rules: after-meal readings over 140 mg/dL count at 85 %, readings outside
 * 20..600 are left out, IFCC unit = (% - 2.15) x 10.929; a lab value replaces the one of the same
 * day, an empty value deletes it, and a lab value older than the six periods gives no offset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nl")
public class Hba1cFragmentTest {

    private static final long DAY = 86_400_000L;

    static Hba1cFragment open(MainActivity activity, double value, int meal) {
        long now = System.currentTimeMillis();
        MedicalRecord[] days = new MedicalRecord[25];
        for (int i = 0; i < days.length; i++) {
            days[i] = AnalysisFragmentTest.bg(value, meal, now - i * DAY - 60_000L);
        }
        RecordSeed.insert(days);
        RecordSeed.insert(AnalysisFragmentTest.bg(650, meal, now - 120_000L));
        PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", 0);
        RecordSeed.tab(activity, "TAB_ANALYSIS");
        AnalysisFragment analysis = (AnalysisFragment) RecordSeed.child(activity, "i", "f");
        assertEquals(View.VISIBLE, analysis.hba1cButton.getVisibility());
        analysis.hba1cButton.performClick();
        Host.idle();
        AnalysisPagerFragment pager = (AnalysisPagerFragment) RecordSeed.child(activity, "i", "HBA1CPager");
        return (Hba1cFragment) ((AnalysisPagerFragment.AnalysisPagerAdapter) pager.viewPager.getAdapter()).pages.get(0);
    }

    // In Dutch the HbA1c button (BG only) opens the estimate from 25 days of glucose (avg
    // 154 mg/dL); a measured lab value is stored in table hba1c and calibrates the estimate
    // (HBA1C_OFFSET); reset deletes it again; the second page charts both
    @Test
    public void estimateFromGlucoseCalibratedByALabValue() {
        MainActivity activity = RecordSeed.start();
        Hba1cFragment hba1c = open(activity, 154, 0);
        // ((154 + 77.3) / 35.6 + (154 + 46.7) / 28.7) / 2 = 6.75, reliability 40 % for 25 readings
        assertEquals("154 6,7 40", hba1c.thisMonthBgText.getText() + " " + hba1c.thisMonthHba1cText.getText()
                + " " + hba1c.thisMonthReliabilityText.getText());

        enter(hba1c, null, "7,0");
        assertEquals("7,0", hba1c.thisMonthHba1cText.getText().toString());
        assertEquals(-0.255f, (Float) PrefsUtils.getPreference(activity, "HBA1C_OFFSET", 9f), 0.001f);
        assertEquals(1, RecordSeed.count("hba1c WHERE value = 7.0 AND isdemo = 0"));

        hba1c.resetButton.performClick();
        assertEquals(0, RecordSeed.count("hba1c"));
        assertEquals("6,7", hba1c.thisMonthHba1cText.getText().toString());
        assertEquals(0f, (Float) PrefsUtils.getPreference(activity, "HBA1C_OFFSET", 9f), 0f);

        AnalysisPagerFragment pager = (AnalysisPagerFragment) hba1c.getParentFragment();
        pager.viewPager.setCurrentItem(1);
        Host.idle();
        BgHba1cTrendFragment chart = (BgHba1cTrendFragment) ((AnalysisPagerFragment.AnalysisPagerAdapter) pager.viewPager.getAdapter()).pages.get(1);
        assertEquals(6.745f, chart.trendChart.hba1cValues.get(0), 0.001f);
        assertEquals(1, chart.trendChart.hba1cPoints.size());
    }

    @Test
    public void afterMealReadingsAreReducedAndIfccUnitIsShown() {
        MainActivity activity = RecordSeed.start();
        PrefsUtils.savePreference(activity, "HBA1C_UNIT", "1");
        Hba1cFragment hba1c = open(activity, 200, 2);
        // 200 x 0.85 = 170 mg/dL -> 7.25 % -> (7.25 - 2.15) x 10.929 = 56 mmol/mol
        assertEquals("170 56 40", hba1c.thisMonthBgText.getText() + " " + hba1c.thisMonthHba1cText.getText()
                + " " + hba1c.thisMonthReliabilityText.getText());
    }

    @Test
    public void labValuesOfADayAreReplacedOrDeletedAndOldOnesGiveNoOffset() {
        MainActivity activity = RecordSeed.start();
        Hba1cFragment hba1c = open(activity, 154, 0);
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -20);      // period index = days / 30 >= 6
        enter(hba1c, old, "6,0");
        assertEquals(0f, (Float) PrefsUtils.getPreference(activity, "HBA1C_OFFSET", 9f), 0f);
        assertEquals("6,7", hba1c.thisMonthHba1cText.getText().toString());

        enter(hba1c, null, "7,0");
        enter(hba1c, null, "7,5");
        assertEquals(2, RecordSeed.count("hba1c"));
        assertEquals(1, RecordSeed.count("hba1c WHERE value = 7.5"));
        assertEquals("7,5", hba1c.thisMonthHba1cText.getText().toString());
        enter(hba1c, null, "");
        assertEquals(0, RecordSeed.count("hba1c WHERE value = 7.5"));
        assertEquals(1, RecordSeed.count("hba1c"));
        assertEquals("6,7", hba1c.thisMonthHba1cText.getText().toString()); // only the old value is left

        enter(hba1c, null, "7.25"); // two decimals are within the limit
        assertEquals(1, RecordSeed.count("hba1c WHERE value = 7.25"));
    }

    @Test
    public void aLabValueOfAMonthWithoutReadingsGivesNoOffset() {
        MainActivity activity = RecordSeed.start();
        Hba1cFragment hba1c = open(activity, 154, 0);
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -40); // the 25 days of readings lie after it
        enter(hba1c, before, "7,0");
        assertEquals(0f, (Float) PrefsUtils.getPreference(activity, "HBA1C_OFFSET", 9f), 0f);
        assertEquals("6,7", hba1c.thisMonthHba1cText.getText().toString());
    }

    // the measured-value dialog: a date from the date picker (null: today), the value, Save
    private static void enter(Hba1cFragment hba1c, Calendar date, String value) {
        hba1c.inputButton.performClick();
        Host.idle();
        MeasureInputFragment input = hba1c.inputDialog;
        if (date != null) {
            input.dateView.performClick();
            input.datePickerDialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            input.datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        input.valueEdit.setText(value);
        input.saveButton.performClick();
        Host.idle();
    }
}
