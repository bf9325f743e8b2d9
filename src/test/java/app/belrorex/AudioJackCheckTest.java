/*
 * Drives the audio-jack meter through plug-in, the hardware check and unplugging on a started
 * MainActivity. Each test checks the controller's dialog and ready flag, MeterManager.current, and
 * which fragment tags are shown. AudioJack.plugIn grants the microphone and moves the clock 1 s so
 * the check begins, and AudioJack.await then polls until the app reaches the next state. The third
 * test shows that unplugging clears ready, plugged and MeterManager.current, which is why every
 * test ends by unplugging.
 */
package app.belrorex;

import static app.belrorex.AudioJack.await;
import static app.belrorex.AudioJack.shown;
import static app.belrorex.AudioJack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;
import host.PcmAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.audio.AudioMeter;

/* The headset-plug broadcast starts the hardware check of the audio-jack meter; unplugging resets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class AudioJackCheckTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own meter, but the static
     * state it touches in the app carries over.
     */
    private final AudioMeter meter = new AudioMeter(830);
    private MainActivity activity;

    @After
    public void unplug() {
        meter.unplug(activity);
        // Runs the looper so the unplug is handled before the next test starts.
        Host.idle();
    }

    @Test
    public void aPluggedMeterPassesTheCheckAndMeasuringStarts() throws Exception {
        activity = Host.startMainActivity();
        BelroRexController controller = activity.dataCoordinator;
        AudioJack.plugIn(activity, meter);
        // Only 1 s has passed since the plug, so the check dialog is still up with the
        // check_hardware text.
        assertEquals(activity.getString(R.string.check_hardware), text(controller.dialog));

        // await tries up to 1500 times with 10 ms sleeps, so it waits up to 15 s of real time
        // before its assert fails.
        await(() -> shown(activity, "FRAGMENT_PROCESS"));
        // Once the process fragment is shown, the controller must be ready and its dialog cleared.
        assertTrue(controller.ready);
        assertNull(controller.dialog);
        TextView progress = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS").getView().findViewById(R.id.tv_desc);
        assertEquals(activity.getString(R.string.import_process_connecting_meter), progress.getText().toString());
    }

    @Test
    public void aGarbledAnswerIsNotTakenAndTheCheckEndsInHardwareNotFound() throws Exception {
        activity = Host.startMainActivity();
        BelroRexController controller = activity.dataCoordinator;
        // Garbles the first answer frame, so the check gets no valid reply.
        meter.corruptNextFrame();
        AudioJack.plugIn(activity, meter);
        // Waits for the monitor's count at key 1 to reach 1 before the clock moves on.
        await(() -> controller.monitor.getCounts().get(1) == 1);

        // Moves the main looper 10 s forward so the check ends without a valid answer.
        AudioJack.later(10);
        assertEquals(activity.getString(R.string.hardware_not_found),
                ((TextView) controller.dialog.findViewById(R.id.tv_title)).getText().toString());
        // The actual text is the failure message, so a mismatch shows what the dialog said.
        assertTrue(text(controller.dialog), text(controller.dialog).matches("volume=\\d+, err=01, miss=00, noise=\\d+"));
        assertFalse(controller.ready);
        assertNull(MeterManager.current);
    }

    @Test
    public void unplugMidSessionResetsAndTheNextPlugIsCheckedAgain() throws Exception {
        activity = Host.startMainActivity();
        BelroRexController controller = activity.dataCoordinator;
        // The strip goes in before the plug, so a passed check leads straight to the strip-type
        // fragment.
        meter.insertStrip();
        AudioJack.plugIn(activity, meter);
        await(() -> shown(activity, "FRAGMENT_STRIP_TYPE"));

        meter.unplug(activity);
        Host.idle();
        assertFalse(shown(activity, "FRAGMENT_STRIP_TYPE"));
        // A single assertFalse covers both flags; it fails if either one is still set.
        assertFalse(controller.ready || BelroRexController.plugged);
        assertNull(MeterManager.current);

        AudioJack.plugIn(activity, meter);
        // The second plug shows the check dialog again, so the check is not skipped on a replug.
        assertEquals(activity.getString(R.string.check_hardware), text(controller.dialog));
        await(() -> shown(activity, "FRAGMENT_STRIP_TYPE"));
    }
}
