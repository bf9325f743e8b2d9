/*
 * Opens the bolus calculator from the Analysis tab with one seeded glucose reading and checks the
 * dose the calculator gives, the clamping of that dose, the mmol/L conversion, the saved factors
 * and the error cases. open() needs the reading's age and unit, and dose() fills the three factor
 * fields and returns the result text.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BolusCalcFragmentTest {

    static BolusCalcFragment open(double bg, int meal, long ageMillis) {
        // Glucose unit "0" is mg/dL.
        return open(bg, meal, ageMillis, "0");
    }

    static BolusCalcFragment open(double bg, int meal, long ageMillis, String glucoseUnit) {
        MainActivity activity = RecordSeed.start();
        PrefsUtils.savePreference(activity, "GLUCOSE_UNIT", glucoseUnit);
        RecordSeed.insert(AnalysisFragmentTest.bg(bg, meal, System.currentTimeMillis() - ageMillis));
        PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", 0);
        RecordSeed.tab(activity, "TAB_ANALYSIS");
        AnalysisFragment analysis = (AnalysisFragment) RecordSeed.child(activity, "i", "f");
        // The button is invisible, yet performClick still opens the calculator.
        assertEquals(View.INVISIBLE, analysis.bolusButton.getVisibility());   // clicked programmatically
        analysis.bolusButton.performClick();
        Host.idle();
        // The calculator is a child of the i fragment, tagged BolCalFragment.
        return (BolusCalcFragment) RecordSeed.child(activity, "i", "BolCalFragment");
    }

    static String dose(BolusCalcFragment bolus, String corr, String ratio, String carbs) {
        bolus.corrFactorEdit.setText(corr);
        bolus.carFactorEdit.setText(ratio);
        bolus.carIntakeEdit.setText(carbs);
        bolus.calcButton.performClick();
        return bolus.resultText.getText().toString();
    }

    // The calculator takes the newest glucose (250 before a meal, goal = AC high 100):
    // (250 - 100) / 50 + 60 / 10 = 9.0 units; the factors are saved; help opens its dialog
    @Test
    public void doseFromLatestGlucoseAndSavedFactors() {
        BolusCalcFragment bolus = open(250, 1, 30 * 60_000L);
        assertEquals("250 100", bolus.bgText.getText() + " " + bolus.goalBgEdit.getText());
        assertEquals("9.0", dose(bolus, "50", "10", "60"));
        // The correction factor goes to the preferences, while the carb factor goes to the setting
        // table's conf_ft_value.
        assertEquals(50f, (Float) PrefsUtils.getPreference(bolus.getActivity(), "CORR_FACTOR", 0f), 0f);
        try (Cursor c = RecordSeed.db().rawQuery("SELECT conf_ft_value FROM setting WHERE conf_name = ?", new String[]{"CAR_FACTOR"})) {
            c.moveToFirst();
            assertEquals(10f, c.getFloat(0), 0f);
        }

        bolus.helpButton.performClick();
        Host.idle();
        assertTrue(bolus.getParentFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") instanceof BolCalHelpFragment);
    }

    @Test
    public void doseIsClampedBetweenZeroAndThirtyFive() {
        BolusCalcFragment bolus = open(70, 1, 10 * 60_000L);
        // (70 - 100) / 50 = -0.6 and 2 / 10 = 0.2, which gives -0.4 and is raised to 0.0.
        assertEquals("0.0", dose(bolus, "50", "10", "2"));        // -0.6 + 0.2
        // 300 / 2 = 150, so -0.6 + 150 = 149.4, which is capped at 35.0.
        assertEquals("35.0", dose(bolus, "50", "2", "300"));      // -0.6 + 150
    }

    @Test
    public void molarUnitIsConvertedAndTheFactorStoredInMgDl() {
        BolusCalcFragment bolus = open(250, 1, 10 * 60_000L, "1");
        // 250 and 100 mg/dL are shown as 13.9 and 5.6 mmol/L.
        assertEquals("13.9 5.6", bolus.bgText.getText() + " " + bolus.goalBgEdit.getText());
        // about (250 - 100.8) / 50.3 + 60 / 10 = 8.97
        assertEquals("9.0", dose(bolus, "2.8", "10", "60"));
        // 2.8f is just under 2.8, so 2.8f × 180 is just under 504, rounds down to 503, and is
        // stored as 50.3.
        assertEquals(50.3f, (Float) PrefsUtils.getPreference(bolus.getActivity(), "CORR_FACTOR", 0f), 0.001f);  // floor(2.8f x 180) / 10
    }

    @Test
    public void staleGlucoseOrAFactorOutOfRangeGivesAnErrorAndNoDose() {
        // A reading 121 minutes old is refused, while the 10 and 30 minute readings in the other
        // tests are used.
        BolusCalcFragment stale = open(250, 1, 121 * 60_000L);
        String[] errors = stale.getResources().getStringArray(com.velveria.tdlink.hm2.R.array.bol_err);
        assertEquals(errors[3], message(stale));
        assertEquals("", stale.bgText.getText().toString());

        stale.dialog.dismiss();
        // Cleared so that message() reads the next dialog and not the stale one.
        stale.dialog = null;
        stale.goalBgEdit.setText("100");
        // With no usable reading, goal and glucose are filled in by hand so that only the factor
        // check can fail.
        stale.bgText.setText("250");
        dose(stale, "3", "10", "60");                              // correction factor under 6 mg/dL
        assertEquals(errors[1], message(stale));
        // No dose is shown when a factor is refused.
        assertEquals(View.GONE, stale.resultLayout.getVisibility());
    }

    private static String message(BolusCalcFragment bolus) {
        return ((android.widget.TextView) bolus.dialog.findViewById(com.velveria.tdlink.hm2.R.id.tv_content)).getText().toString();
    }
}
