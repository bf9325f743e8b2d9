/*
 * Checks the hidden manual-entry tool of Settings › About by using the fragment's widgets directly
 * and reading each result message from the newest dialog.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutManualRecordTest {

    // Three taps on the About text show the service tools; "Add" stores a hemoglobin or a
    // lactate record of the current mode; a bad or empty value stores nothing and says why
    @Test
    public void hiddenAddStoresHemoglobinAndLactateRecords() {
        MainActivity activity = RecordSeed.start();
        RecordSeed.tab(activity, "TAB_SETTING");
        activity.findViewById(R.id.btn_about).performClick();
        Host.idle();
        AboutFragment about = (AboutFragment) RecordSeed.child(activity, "h2", "AboutFragment");
        for (int i = 0; i < 3; i++) {
            about.aboutText.performClick();
        }
        assertEquals(View.VISIBLE, about.buttonLayout.getVisibility());

        // Spinner position 0 stores hemoglobin (91, type1 10) and position 1 stores lactate (93,
        // type1 13).
        add(about, 0, "14.2");
        assertEquals(activity.getString(R.string.add_succ), lastMessage());
        add(about, 1, "3.5");
        // "3,x" is rejected with the format message and the empty value with the fill-field
        // message, so only 14.2 and 3.5 are stored and the count is 2.
        add(about, 1, "3,x");
        assertEquals(activity.getString(R.string.in_format), lastMessage());
        add(about, 0, "");
        assertEquals(activity.getString(R.string.callwebservice_fill_field_error), lastMessage());

        try (Cursor c = RecordSeed.db().rawQuery("SELECT m_type, type1, value_1, isdemo FROM medical_record"
                + " WHERE isdemo = 0 ORDER BY _id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The value is cast to float so that 14.2 prints as "14.2".
            assertEquals("91 10 14.2 0", c.getInt(0) + " " + c.getInt(1) + " " + (float) c.getDouble(2) + " " + c.getInt(3));
            c.moveToNext();
            assertEquals("93 13 3.5 0", c.getInt(0) + " " + c.getInt(1) + " " + (float) c.getDouble(2) + " " + c.getInt(3));
        }
    }

    /**
     * Idles after the click so that the result dialog exists before lastMessage reads it.
     */
    private static void add(AboutFragment about, int type, String value) {
        about.typeSpinner.setSelection(type);
        about.valueEdit.setText(value);
        about.addButton.performClick();
        Host.idle();
    }

    /**
     * Assumes the newest dialog has a tv_content text view.
     */
    private static String lastMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
    }
}
