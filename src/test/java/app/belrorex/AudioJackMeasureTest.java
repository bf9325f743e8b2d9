/*
 * Runs a measurement on the audio-jack meter from plug-in to the saved record, using the AudioJack
 * steps and await polling. The happy path plugs in, waits for the process fragment, inserts the
 * strip, waits for the strip-type fragment, applies a sample and waits for
 * MeterManager.lastRecord. The other tests check that a meter that becomes ready while Home is
 * away is measured once Home returns, and that an error closes the session and saves nothing.
 * measuredRows reads the non-demo rows straight from the database, so the tests check what was
 * stored.
 */
package app.belrorex;

import static app.belrorex.AudioJack.await;
import static app.belrorex.AudioJack.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;

import com.velveria.tdlink.hm2.MainActivity;

import app.database.DbHelper;

import host.Host;
import host.PcmAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.audio.AudioMeter;

/* A measurement on the audio-jack meter, from the plugged meter to the saved record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class AudioJackMeasureTest {
    private final AudioMeter meter = new AudioMeter(830);
    private MainActivity activity;

    @After
    public void unplug() {
        meter.unplug(activity);
        Host.idle();
    }

    @Test
    public void theMetersResultIsSavedAndShownOnHome() throws Exception {
        activity = Host.startMainActivity();
        AudioJack.plugIn(activity, meter);
        await(() -> shown(activity, "FRAGMENT_PROCESS"));
        meter.insertStrip();
        await(() -> shown(activity, "FRAGMENT_STRIP_TYPE"));
        meter.applySample(123);
        await(() -> MeterManager.lastRecord != null);

        // Exactly one non-demo row with m_type 1 and value 123 gives "1/123"; a second save would
        // add ";1/123".
        assertEquals("1/123", measuredRows());
        assertFalse(shown(activity, "FRAGMENT_STRIP_TYPE") || shown(activity, "FRAGMENT_PROCESS"));
        // After the save the app switches to the Home tab and shows the value there.
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());
        assertEquals("123", activity.getHomeFragment().valueText.getText().toString());

        // back on Home later, no new session starts by itself
        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        // Each tab switch is followed by idle so its handlers run before the check.
        Host.idle();
        activity.tabHost.setCurrentTabByTag("TAB_HOME");
        Host.idle();
        // Coming back to Home after the session must not open the process fragment again.
        assertFalse(shown(activity, "FRAGMENT_PROCESS"));
    }

    @Test
    public void aMeterReadyWhileHomeIsAwayIsMeasuredOnceHomeIsBack() throws Exception {
        activity = Host.startMainActivity();
        AudioJack.plugIn(activity, meter);
        // Leaves Home before the check finishes, so the meter becomes ready while Home is away.
        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        await(() -> activity.dataCoordinator.ready);
        // Ready while Home is away does not start the process fragment.
        assertFalse(shown(activity, "FRAGMENT_PROCESS"));

        activity.tabHost.setCurrentTabByTag("TAB_HOME");
        // Returning to Home starts the pending session.
        await(() -> shown(activity, "FRAGMENT_PROCESS"));
    }

    @Test
    public void aMeterErrorEndsTheSessionWithItsText() throws Exception {
        activity = Host.startMainActivity();
        // The strip goes in before the plug, so the check leads straight to the strip-type
        // fragment.
        meter.insertStrip();
        AudioJack.plugIn(activity, meter);
        await(() -> shown(activity, "FRAGMENT_STRIP_TYPE"));
        meter.applySample(123);
        // Pulling the strip after the sample makes the meter report an error instead of a result.
        meter.pullStrip();
        await(() -> MeterManager.current.dialog != null);

        // The meter's error text is the dialog message as given.
        assertEquals("Test aborted", shadowOf((AlertDialog) MeterManager.current.dialog).getMessage().toString());
        assertFalse(MeterManager.current.started || shown(activity, "FRAGMENT_STRIP_TYPE"));
        // No record is kept, and measuredRows returns "" because no non-demo row exists.
        assertNull(MeterManager.lastRecord);
        assertEquals("", measuredRows());
    }

    // the measured (not demo) records: m_type/value_1
    private String measuredRows() {
        // Joins rows as m_type/value_1 with ";" between them, e.g. (1,123),(1,98) gives
        // "1/123;1/98", and no rows gives "".
        StringBuilder rows = new StringBuilder();
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor c = DbHelper.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT m_type, value_1 FROM medical_record WHERE isdemo = 0", null)) {
            while (c.moveToNext()) {
                rows.append(rows.length() > 0 ? ";" : "").append(c.getInt(0)).append('/').append(c.getInt(1));
            }
        }
        return rows.toString();
    }
}
