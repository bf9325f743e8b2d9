/*
 * Drives Settings › About in a running MainActivity. openAbout confirms the help dialog, opens the
 * settings tab and clicks About, and aboutView finds the About fragment nested under the settings
 * fragment tagged h2. The first test checks the stored installation UUID, the mail chooser
 * carrying the log file, and that clicked switches reach the preferences after back is confirmed.
 * The second test opens the service tools with three taps, adds a record by hand and resets the
 * serial number.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.database.DbHelper;
import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* Settings › About — switches saved on leaving, the installation UUID, the log sent by mail, hidden service functions. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutSavesItsSwitchesShowsTheUuidAndMailsTheLog() throws Exception {
        MainActivity activity = openAbout();
        View about = aboutView(activity);
        // Read from the library's own preferences file; the empty default would fail the pattern
        // below.
        String uuid = app.getSharedPreferences("com.velveria.pclinklibrary", 0).getString("TDLink_HM_UUID", "");
        // Sixteen digits, the first one non-zero.
        assertTrue(uuid.matches("[1-9][0-9]{15}")); // the installation id the uploads send as GatewayID
        assertEquals("UUID : " + uuid, ((TextView) about.findViewById(R.id.tv_uuid)).getText().toString());

        shadowOf(activity).clearNextStartedActivities();
        about.findViewById(R.id.tv_contact_info2).performClick();
        // The helper returns the chooser intent; the mail intent sits inside it as EXTRA_INTENT.
        Intent chooser = ExportFragmentTest.awaitStartedActivity(activity);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log goes out as a content URI of the app's file provider, not as a file path.
        assertEquals("content://com.velveria.tdlink.hm2.fileprovider/documents/ProCheckLog.txt", files.get(0).toString());

        about.findViewById(R.id.sw_demo).performClick();
        about.findViewById(R.id.swTurnOffNotify).performClick();
        // The upload switch only becomes visible after three taps on the About text.
        tapAboutThreeTimes(about);
        about.findViewById(R.id.sw_upload_switch).performClick();
        about.findViewById(R.id.btn_back).performClick();
        // Back asks for confirmation, and the switch values checked below are saved only after the
        // positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(Boolean.TRUE, PrefsUtils.getPreference(app, "DEMO_MODE", false));
        // Turning notifications off is stored as INSERT_STRIP_TIP 1.
        assertEquals(1, PrefsUtils.getPreference(app, "INSERT_STRIP_TIP", 0));
        assertEquals("1", PrefsUtils.getPreference(app, "UPLOAD_SWITCH", "0"));
        // With UPLOAD_SWITCH "1", the activity shows its upload button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_upload).getVisibility()); // the telehealth settings appear
    }

    @Test
    public void threeTapsOnTheAboutTextOpenTheServiceFunctions() {
        MainActivity activity = openAbout();
        View about = aboutView(activity);
        // Hidden as INVISIBLE before the taps, not GONE.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.rl_uplaod_function).getVisibility());
        tapAboutThreeTimes(about);
        assertEquals(View.VISIBLE, about.findViewById(R.id.button_layout).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.rl_uplaod_function).getVisibility());

        ((EditText) about.findViewById(R.id.et_value)).setText("13.5");
        about.findViewById(R.id.btn_add).performClick(); // a hemoglobin value, first entry of the type list
        try (Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT m_type, value_1, type1 FROM medical_record WHERE isdemo = 0", null)) {
            assertTrue(c.moveToFirst());
            // A hemoglobin record is stored as m_type 91 with type1 10.
            assertEquals("91 13.5 10", c.getInt(0) + " " + c.getDouble(1) + " " + c.getInt(2));
        }

        PrefsUtils.savePreference(app, "SERIAL_NO", "1234567890ABCDEF");
        about.findViewById(R.id.reset).performClick();
        // The default "x" shows that reset writes an empty serial rather than removing the key;
        // DEMO_UPDATED_DATE becomes -1.
        assertEquals("", PrefsUtils.getPreference(app, "SERIAL_NO", "x"));
        assertEquals(-1L, PrefsUtils.getPreference(app, "DEMO_UPDATED_DATE", 0L));
    }

    /**
     * Each idle lets the pending tab switch and fragment transactions run before the next click.
     */
    private MainActivity openAbout() {
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_about).performClick();
        Host.idle();
        return activity;
    }

    private static View aboutView(MainActivity activity) {
        // requireView throws if the About fragment has not created its view yet.
        return activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager()
                .findFragmentByTag("AboutFragment").requireView();
    }

    private static void tapAboutThreeTimes(View about) {
        for (int i = 0; i < 3; i++) {
            about.findViewById(R.id.about).performClick();
        }
    }
}
