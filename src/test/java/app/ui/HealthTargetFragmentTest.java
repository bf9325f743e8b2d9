/*
 * Tests the health-target screen reached from the Settings tab. The unit radio buttons convert the
 * triglyceride and hemoglobin target fields in place, the wheels set the before-meal glucose
 * range, and Back asks whether to save. A save writes both shared preferences and rows of the
 * setting table, which row and count read back by conf_name. open starts the activity and keeps it
 * in the activity field, which reopen and the stack calls reuse, so reopen only works after open.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.fragment.app.FragmentManager;

import app.database.DbHelper;
import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.wheel.WheelView;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* Health targets and units: the unit switch rewrites TG/Hb targets. */
@RunWith(RobolectricTestRunner.class)
public class HealthTargetFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; reopen and the assertions on the fragment stack use it.
     */
    private MainActivity activity;

    @Test
    public void unitsAndTargetsAreSavedToPreferencesAndSettingRows() {
        HealthTargetFragment screen = open();
        click(screen, R.id.rb_bg_unit2);
        click(screen, R.id.rb_tg_unit2);
        click(screen, R.id.rb_hb_unit2);
        // Switching to the second units divides the mg/dL triglyceride by 88.574 (150 / 88.574 =
        // 1.6935, shown as 1.69) and multiplies the hemoglobin by 0.6206 (18 × 0.6206 = 11.1708,
        // shown as 11.17).
        assertEquals("1.69", screen.tgHighInput.getText().toString()); // 150 mg/dL
        assertEquals("11.17", screen.hbHighInput.getText().toString()); // 18 g/dL
        screen.ktHighInput.setText("0.8");
        // Answers the save prompt with Save.
        leave(screen, DialogInterface.BUTTON_POSITIVE);

        assertEquals("1", PrefsUtils.getPreference(app, "GLUCOSE_UNIT", ""));
        assertEquals("1", PrefsUtils.getPreference(app, "TG_UNIT", ""));
        // The preference holds the unrounded converted value, not the two-decimal text of the
        // field.
        assertEquals(150 / 88.574f, (Float) PrefsUtils.getPreference(app, "TG_HIGH", 0f), 1e-4f);
        assertEquals(18 * 0.6206f, (Float) PrefsUtils.getPreference(app, "HB_HIGH", 0f), 1e-4f);
        assertEquals(0.8f, (Float) PrefsUtils.getPreference(app, "KT_LOW", 0f), 1e-4f);
        assertEquals("1", row("TG_UNIT", "conf_str_value")); // rows that were never seeded
        assertEquals("1", row("HB_UNIT", "conf_str_value"));
        assertEquals(150 / 88.574f, Float.parseFloat(row("TG_HIGH", "conf_ft_value")), 1e-4f);
        assertEquals("1", row("GLUCOSE_UNIT", "conf_str_value"));
        // After a save the settings fragment is shown again.
        assertTrue(stack(activity).findFragmentByTag("SettingFragment").isVisible());
    }

    @Test
    public void aSecondSaveUpdatesTheInsertedRowsAndConvertsBack() {
        HealthTargetFragment screen = open();
        click(screen, R.id.rb_tg_unit2);
        leave(screen, DialogInterface.BUTTON_POSITIVE);
        // The reopened screen reads the saved TG_UNIT, so the field shows the mmol/L value again.
        screen = reopen();
        assertEquals("1.69", screen.tgHighInput.getText().toString());
        click(screen, R.id.rb_tg_unit1);
        // Converting back gives 1.6935 × 88.574 ≈ 150, printed without decimals.
        assertEquals("150", screen.tgHighInput.getText().toString());
        leave(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", row("TG_UNIT", "conf_str_value"));
        // One row only: the second save updated the row the first save inserted instead of adding
        // another.
        assertEquals(1, count("TG_UNIT"));
        assertEquals(150f, (Float) PrefsUtils.getPreference(app, "TG_HIGH", 0f), 1e-3f);
    }

    @Test
    public void aTriglycerideRoundTripDoesNotHideLaterEdits() {
        PrefsUtils.savePreference(app, "TG_LOW", 55f); // mg/dL → mmol/L → mg/dL gives 54.999996
        HealthTargetFragment screen = open();
        click(screen, R.id.rb_tg_unit2);
        click(screen, R.id.rb_tg_unit1); // same targets up to round-off
        assertEquals("55", screen.tgLowInput.getText().toString());
        // The default is 200, as the check after leaving shows; 210 is a real edit that must
        // trigger the prompt.
        screen.cholHighInput.setText("210");
        screen.backButton.performClick();
        Host.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog(); // CHOL_HIGH is still compared
        assertTrue(prompt != null && prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "No": leave without saving
        Host.idle();
        assertEquals(200f, (Float) PrefsUtils.getPreference(app, "CHOL_HIGH", 0f), 1e-3f);

        // Second round: only the unit round trip, with no real edit.
        screen = reopen();
        click(screen, R.id.rb_tg_unit2);
        click(screen, R.id.rb_tg_unit1);
        ShadowAlertDialog.reset();
        screen.backButton.performClick(); // nothing changed: no prompt
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The screen is gone from the stack without any dialog being shown.
        assertNull(stack(activity).findFragmentByTag("HealthTargetFragment"));
    }

    // a tap on the low wheel past the current high moves the high above it, as a scroll does
    @Test
    public void aTapOnTheLowWheelPastTheHighSavesLowBelowHigh() {
        HealthTargetFragment screen = open();
        // Each round opens the wheel with a click and then taps the row two below the current one
        // on the low wheel, 10 per row.
        for (int i = 0; i < 2; i++) { // 70 → 90, then 90 → 110 past the high 100
            screen.acLowWheel.performClick();
            Host.idle();
            UploadServiceFragmentTest.tap(screen.acLowWheel.minWheel, 2);
            Host.idle();
        }
        leave(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(110, PrefsUtils.getPreference(app, "AC_TARGET_LOW", 0));
        // The high is pushed to one step above the new low: 110 + 10 = 120.
        assertEquals(120, PrefsUtils.getPreference(app, "AC_TARGET_HIGH", 0));
        assertEquals("110 120", row("AC_TARGET_LOW", "conf_int_value") + " " + row("AC_TARGET_HIGH", "conf_int_value"));
    }

    @Test
    public void aScrolledLowIsSavedWhenTheUnchangedHighIsTapped() {
        HealthTargetFragment screen = open();
        screen.acLowWheel.performClick();
        Host.idle();
        WheelView low = screen.acLowWheel.minWheel;
        // startScrolling, setCurrentItem and finishScrolling imitate a drag that ends on a new
        // row, a path separate from the tap in the test above.
        low.startScrolling(); // a scroll that ends two rows down: 70 → 90
        low.setCurrentItem(low.getCurrentItem() + 2);
        low.finishScrolling();
        // A tap at offset 0 confirms the current high, and the scrolled low must survive it.
        UploadServiceFragmentTest.tap(screen.acLowWheel.maxWheel, 0); // the high stays 100
        Host.idle();
        leave(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(90, PrefsUtils.getPreference(app, "AC_TARGET_LOW", 0));
        assertEquals(100, PrefsUtils.getPreference(app, "AC_TARGET_HIGH", 0));
    }

    private HealthTargetFragment open() {
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        activity = Host.startMainActivity();
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_target).performClick();
        Host.idle();
        // Null if the target screen did not open.
        return (HealthTargetFragment) stack(activity).findFragmentByTag("HealthTargetFragment");
    }

    private HealthTargetFragment reopen() {
        activity.findViewById(R.id.btn_target).performClick();
        Host.idle();
        return (HealthTargetFragment) stack(activity).findFragmentByTag("HealthTargetFragment");
    }

    private static FragmentManager stack(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager();
    }

    private static void click(HealthTargetFragment screen, int id) {
        screen.requireView().findViewById(id).performClick();
        Host.idle();
    }

    // Back button, then the given answer of the save prompt
    private static void leave(HealthTargetFragment screen, int answer) {
        screen.backButton.performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        Host.idle();
    }

    private String row(String name, String column) {
        try (Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM setting WHERE conf_name = ?", new String[]{name})) {
            // Null when no setting row with that name exists; otherwise the column value as text.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(String name) {
        try (Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM setting WHERE conf_name = ?", new String[]{name})) {
            c.moveToFirst();
            // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
            return c.getInt(0);
        }
    }
}
