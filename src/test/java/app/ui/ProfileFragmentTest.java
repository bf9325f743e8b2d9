/*
 * Drives the profile screen through the real main activity and checks where its saved values end
 * up. Each test opens Settings › Profile with open(), changes the controls (gender, the date
 * picker dialog, the height ruler), then leaves with save(), which confirms the save prompt. The
 * first test reads back the preferences, the setting table rows and the BMI written into a weight
 * record inserted beforehand. The second checks that a height picked in imperial mode is stored in
 * centimetres that convert back to the picked feet and inches.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;

import app.database.DbHelper;
import app.database.NumberUtils;
import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* Profile: gender, birthday, height ruler, BMI of the weight records; the imperial snap. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Application context for the preference reads and the database helpers below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedProfileGoesToPreferencesSettingsAndTheWeightRecordsBmi() {
        ProfileFragment screen = open();
        // The weight row is inserted before the save so the save has a record whose value_3 it
        // fills; bmi() reads that column back by the returned row id.
        long weightRow = insertWeight(70.0);
        screen.requireView().findViewById(R.id.female).performClick();
        screen.birthdayText.performClick();
        // Runs the pending work so the date picker fragment is attached before it is looked up by
        // its tag.
        Host.idle();
        DialogFragment picker = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG");
        DatePickerDialog date = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months are zero-based, so 4 is May; the BIRTHDAY_MONTH assertion below
        // expects the same 4, so the month is stored exactly as the dialog gives it.
        date.updateDate(1980, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // heightToScrollX turns a height in centimetres into the ruler's scroll offset; the flag
        // is true here and false in the imperial test.
        dragRulerTo(screen, screen.heightToScrollX(180, true));
        assertEquals("180 " + screen.getString(R.string.cm), screen.heightText.getText().toString());
        save(screen);

        assertEquals("1", PrefsUtils.getPreference(app, "GENDER_TYPE", ""));
        assertEquals(1980, PrefsUtils.getPreference(app, "BIRTHDAY_YEAR", 0));
        assertEquals(4, PrefsUtils.getPreference(app, "BIRTHDAY_MONTH", 0));
        assertEquals(17, PrefsUtils.getPreference(app, "BIRTHDAY_DAY", 0));
        assertEquals(180, PrefsUtils.getPreference(app, "HEIGHT", 0));
        // The setting table keeps the gender in its string column and the height in its integer
        // column; setting() reads both with getString, so the height comes back as "180".
        assertEquals("1", setting("GENDER_TYPE", "conf_str_value"));
        assertEquals("180", setting("HEIGHT", "conf_int_value"));
        // 70 / (1.80 × 1.80) = 70 / 3.24 = 21.604…, so the 1e-9 tolerance only passes if the
        // stored BMI is rounded to one decimal.
        assertEquals(21.6, bmi(weightRow), 1e-9); // 70 kg / 1.80 m²
    }

    @Test
    public void anImperialHeightIsStoredAsACentimetreValueShowingTheSameFeetAndInches() {
        ProfileFragment screen = open();
        screen.requireView().findViewById(R.id.imperial).performClick();
        Host.idle();
        // 5 ft 7 in is 67 in = 170.18 cm, and 171 cm = 67.3 in, so the stored centimetre value has
        // to convert back to 67 inches.
        dragRulerTo(screen, screen.heightToScrollX(171, false)); // the 5 ft 7 in mark
        save(screen);
        HashMap<String, Integer> shown = NumberUtils.cmToFeetInches((Integer) PrefsUtils.getPreference(app, "HEIGHT", 0));
        assertEquals(Integer.valueOf(5), shown.get("FT"));
        assertEquals(Integer.valueOf(7), shown.get("IN")); // not truncated to 5 ft 6 in
        // Switching the screen to imperial also leaves WEIGHT_UNIT at "1" after the save.
        assertEquals("1", PrefsUtils.getPreference(app, "WEIGHT_UNIT", ""));
    }

    private ProfileFragment open() {
        // Marks the first-run help as confirmed so the help dialog does not open on top of the
        // settings screen.
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_profile).performClick();
        Host.idle();
        // The profile screen lives in the child fragment manager of the fragment tagged "h2", not
        // in the activity's own manager.
        return (ProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("h2")
                .getChildFragmentManager().findFragmentByTag("ProfileFragment");
    }

    // the user drags the ruler and lifts the finger; the ruler settles after its scrolling stops
    private static void dragRulerTo(ProfileFragment screen, int x) {
        screen.heightPickerScrollView.scrollTo(x, 0);
        // The ACTION_UP tells the ruler that the finger is lifted, which is what starts its
        // settling.
        screen.heightPickerScrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the main looper a simulated second lets the ruler's delayed settling run
        // before the label or the save is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void save(ProfileFragment screen) {
        // The back button raises a save prompt, and its positive button performs the save.
        screen.backButton.performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private long insertWeight(double kg) {
        ContentValues v = new ContentValues();
        // m_type 8 is the record type this file inserts as a weight reading, with the kilograms in
        // value_1.
        v.put("m_type", 8);
        v.put("m_datetime", System.currentTimeMillis());
        v.put("value_1", kg);
        v.put("type1", 0);
        v.put("type2", 0);
        v.put("meter_profile_id", 0);
        v.put("isdemo", 0);
        // insert returns the new row id (or -1 if it fails), which bmi() uses as the _id to read
        // back.
        return db().insert("medical_record", null, v);
    }

    private double bmi(long id) {
        try (Cursor c = db().rawQuery("SELECT value_3 FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)})) {
            // If no row matched, the getDouble call below would fail and so would the test.
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    private String setting(String name, String column) {
        // The column name is concatenated because query placeholders bind only values and not
        // identifiers; callers pass fixed column names.
        try (Cursor c = db().rawQuery("SELECT " + column + " FROM setting WHERE conf_name = ?", new String[]{name})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private SQLiteDatabase db() {
        // Opens the database through the same DbHelper the app uses, so the test sees what the
        // screens wrote.
        return DbHelper.getInstance(app).getWritableDatabase();
    }
}
