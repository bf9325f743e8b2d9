package app.meter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.database.PrefsUtils;
import app.ui.AboutFragment;
import app.ui.NoDataFragment;
import app.ui.RecordListFragment;
import app.ui.RecordSeed;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import flags.RecordDatabase;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DemoDataLoaderTest {

    // The first tab generates demo rows of seven kinds (plus the HCT partners); About's
    // "reset" deletes the demo rows, demo meter profiles and hba1c rows; the next tab change
    // generates again and the Data tab refreshes from "no data" to the record list
    @Test
    public void firstTabGeneratesDemoDataAndAboutResetClearsIt() {
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "DEMO_MODE", Boolean.TRUE);
        MainActivity activity = RecordSeed.start();
        TreeSet<Integer> kinds = new TreeSet<>();
        try (Cursor c = RecordSeed.db().rawQuery("SELECT DISTINCT m_type FROM medical_record WHERE isdemo = 1", null)) {
            while (c.moveToNext()) {
                kinds.add(c.getInt(0));
            }
        }
        assertEquals("[1, 90, 91, 92, 93, 94, 95, 96]", kinds.toString());
        assertEquals(0, RecordSeed.count("medical_record WHERE isdemo = 0"));
        // Hb rows keep their own strip code, the HCT partners get 6
        assertEquals(0, RecordSeed.count("medical_record WHERE m_type = 91 AND type1 != 10"));

        new RecordDatabase(RecordSeed.db(), true, activity).registerDevice("00:11:22:AA:BB:CC", "4143", "TD4143");
        HashMap<String, Object> hba1c = new HashMap<>();
        hba1c.put("m_datetime", System.currentTimeMillis());
        hba1c.put("value", 6.5);
        hba1c.put("isdemo", 1);
        new app.health.db.TeleHealthUrlTable(RecordSeed.db(), 0).insert(hba1c);

        RecordSeed.tab(activity, "TAB_SETTING");
        activity.findViewById(R.id.btn_about).performClick();
        Host.idle();
        AboutFragment about = (AboutFragment) RecordSeed.child(activity, "h2", "AboutFragment");
        for (int i = 0; i < 3; i++) {
            about.aboutText.performClick();
        }
        about.resetButton.performClick();
        assertEquals(0, RecordSeed.count("medical_record WHERE isdemo = 1"));
        assertEquals(0, RecordSeed.count("demo_meter_profile"));
        assertEquals(0, RecordSeed.count("hba1c"));
        assertEquals(-1L, PrefsUtils.getPreference(activity, "DEMO_UPDATED_DATE", 0L));

        about.backButton.performClick();
        Host.idle();
        // the refresh message waits on the main looper until the generator has finished
        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NoDataFragment") instanceof NoDataFragment);
        RecordSeed.settle(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("x") instanceof RecordListFragment);
        assertTrue(RecordSeed.count("medical_record WHERE isdemo = 1") > 0);
    }

    // more tab changes on the same day add nothing; a day later only that day is added, and
    // from the second run on no glucose sample over 200 mg/dL
    @Test
    public void laterRunsAddOnlyTheMissingDays() {
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "DEMO_MODE", Boolean.TRUE);
        MainActivity activity = RecordSeed.start();
        int first = RecordSeed.count("medical_record WHERE isdemo = 1");
        for (String tab : new String[]{"TAB_DATA", "TAB_ANALYSIS", "TAB_HOME"}) {
            RecordSeed.tab(activity, tab);
            RecordSeed.settle(activity);
        }
        assertEquals(first, RecordSeed.count("medical_record WHERE isdemo = 1"));

        String lastId = String.valueOf(RecordSeed.count("medical_record"));
        PrefsUtils.savePreference(activity, "DEMO_UPDATED_DATE", System.currentTimeMillis() - 86_400_000L);
        RecordSeed.tab(activity, "TAB_DATA");
        RecordSeed.settle(activity);
        int added = RecordSeed.count("medical_record WHERE isdemo = 1 AND _id > ?", lastId);
        assertTrue(added > 0 && added < first / 10);
        assertEquals(0, RecordSeed.count("medical_record WHERE _id > ? AND m_type = 1 AND value_1 > 200", lastId));
    }
}
