/*
 * Checks the landscape summary of the Home tab. Rotating to landscape adds the HomeSummaryFragment
 * tagged q0, which shows the target ranges and period averages computed from records inserted
 * through RecordSeed. Rotating back to portrait removes it. rotate passes the new configuration
 * straight to the activity, as Android does for an activity that handles its own orientation
 * changes.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.view.View;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeSummaryTest {

    private static final long DAY = 86_400_000L;

    // Turning the phone on the Home tab shows the target ranges and the period averages;
    // turning it back dismisses the summary
    @Test
    public void landscapeOnHomeShowsRangesAndAveragesUntilPortrait() {
        MainActivity activity = RecordSeed.start();
        long now = System.currentTimeMillis();
        // Glucose 100 and 120 within hours and 300 at ten days; cholesterol 230 a day ago and 190
        // at twenty days. This lets each period include a different set of records.
        RecordSeed.insert(RecordSeed.record(1, 0, 100, now - 3600_000L), RecordSeed.record(1, 0, 120, now - 7200_000L),
                RecordSeed.record(1, 0, 300, now - 10 * DAY), RecordSeed.record(95, 12, 190, now - 20 * DAY),
                RecordSeed.record(95, 12, 230, now - DAY));
        rotate(activity, "+land");

        HomeSummaryFragment summary = (HomeSummaryFragment) activity.getSupportFragmentManager().findFragmentByTag("q0");
        assertEquals("70 - 100", summary.tvRange11.getText().toString());
        assertEquals("70 - 140", summary.tvRange13.getText().toString());
        // Only the two recent readings fall in 7 days: (100 + 120) / 2 = 110.
        assertEquals("110", summary.tvRange21.getText().toString());      // 7 days, general
        assertEquals("173", summary.tvRange31.getText().toString());      // 14 days: (100+120+300)/3
        assertEquals("<200", summary.tvRange12Hm.getText().toString());
        // Both cholesterol records fall in the month: (190 + 230) / 2 = 210.
        assertEquals("210", summary.tvRange22Hm.getText().toString());    // 1 month cholesterol
        summary.btnNext.performClick();
        // btnNext switches the summary to its second layout.
        assertEquals(View.VISIBLE, summary.layoutHm.getVisibility());

        rotate(activity, "+port");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("q0"));
    }

    // what Android does for an activity that handles orientation changes itself (configChanges)
    private static void rotate(MainActivity activity, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The configuration is copied after setQualifiers has changed the resources, so the
        // activity sees the new orientation.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        Host.idle();
    }
}
