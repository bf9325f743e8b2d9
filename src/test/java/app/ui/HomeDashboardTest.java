/*
 * Checks the Home tab panel against records inserted through RecordSeed. It covers which value,
 * unit and type label each analyte toggle shows, the ANALYSIS_TYPE preference each toggle saves,
 * and the high-glucose alarm and its popup. It also covers how APP_DISPALY_PARAMS and a stored
 * paired meter name change the number of rows in the record list.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    private static final long HOUR = 3600_000L;

    // The Home tab shows the newest reading, a type toggle switches the panel and saves
    // ANALYSIS_TYPE, a glucose of 240 or more shows the alarm icon and its popup
    @Test
    public void panelShowsLatestValuePerAnalyteAndTheHighGlucoseAlarm() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        // Cholesterol 220 three hours ago, a type 91 record of 135 two hours ago, and glucose 250
        // one hour ago; the glucose is the newest, so it fills the panel first.
        RecordSeed.insert(RecordSeed.record(95, 12, 220, now - 3 * HOUR),
                RecordSeed.record(91, 10, 135, now - 2 * HOUR),
                RecordSeed.record(1, 0, 250, now - HOUR));
        // Leaving the Home tab and coming back makes it load the rows inserted after start.
        RecordSeed.tab(activity, "TAB_DATA");
        RecordSeed.tab(activity, "TAB_HOME");

        assertEquals("250", text(activity, R.id.tv_value));
        assertEquals(activity.getString(R.string.mg_dl), text(activity, R.id.tv_unit));
        // 250 is above the 240 limit, so the alarm icon shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_glu_alarm).getVisibility());
        activity.findViewById(R.id.img_glu_alarm).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_popup).getVisibility());
        activity.findViewById(R.id.btn_glu_alarm_ok).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_popup).getVisibility());

        activity.findViewById(R.id.tb_chol).performClick();
        assertEquals(activity.getString(R.string.cholesterol), text(activity, R.id.tv_type));
        assertEquals("220", text(activity, R.id.tv_value));
        assertEquals(2, PrefsUtils.getPreference(activity, "ANALYSIS_TYPE", -1));
        activity.findViewById(R.id.tb_hb).performClick();
        // The stored 135 is shown as 13.5 on the hemoglobin toggle, in g/dL.
        assertEquals("13.5", text(activity, R.id.tv_value));
        assertEquals(activity.getString(R.string.g_dl), text(activity, R.id.tv_unit));
        assertEquals(5, PrefsUtils.getPreference(activity, "ANALYSIS_TYPE", -1));
        activity.findViewById(R.id.tb_kt).performClick();
        // No ketone record was inserted, so the panel shows the no-value text.
        assertEquals(activity.getString(R.string.no_value), text(activity, R.id.tv_value));
        Host.idle();
    }

    // APP_DISPALY_PARAMS 3 shows only glucose, ketone and cholesterol; once a meter is paired the
    // Home tab shows all seven analytes again
    @Test
    public void threeAnalyteModeUntilAMeterIsPaired() {
        MainActivity activity = RecordSeed.start();
        PrefsUtils.savePreference(activity, "APP_DISPALY_PARAMS", 3);
        RecordSeed.tab(activity, "TAB_DATA");
        RecordSeed.tab(activity, "TAB_HOME");
        // Lets the refresh that onResume posts run before the list is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);  // onResume's refresh
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("p0");
        // Three rows with three-analyte mode on and no paired meter; the hemoglobin toggle is
        // hidden, not gone.
        assertEquals(3, home.recordList.getAdapter().getCount());
        assertEquals(View.INVISIBLE, home.tbHemoglobin.getVisibility());

        PrefsUtils.savePreference(activity, "BLE_PAIRED_METER_NAME_0", "TD-4143");
        // Saving the name alone changes nothing until refreshRecords reads the preferences again.
        home.refreshRecords();
        assertEquals(7, home.recordList.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.tbHemoglobin.getVisibility());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
