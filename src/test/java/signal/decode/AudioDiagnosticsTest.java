/*
 * Runs the audio-jack link against a stub meter through shadowed AudioRecord and AudioTrack, sends
 * one corrupted frame, then starts AudioTest on the app's live session and reads the statistics
 * dialog it shows.
 */
package signal.decode;

import static app.belrorex.AudioJack.await;
import static app.belrorex.AudioJack.shown;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.belrorex.AudioJack;
import app.belrorex.MeterManager;
import app.belrorex.NoOpListener;

import com.velveria.tdlink.hm2.MainActivity;

import host.Host;
import host.PcmAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.audio.AudioMeter;

/*
 * The audio diagnostics dialog. Nothing in the app creates AudioTest; it is started through its
 * own entry point, bound as the app would bind it: to the running measurement and its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class AudioDiagnosticsTest {
    /**
     * The stub meter reports strip code 830 when a strip goes in.
     */
    private final AudioMeter meter = new AudioMeter(830);
    private MainActivity activity;

    @After
    public void unplug() {
        // The AudioTrack data listener is static, so unplugging removes it before the next test.
        meter.unplug(activity);
        Host.idle();
    }

    @Test
    public void after20SecondsTheLinkStatisticsAreShown() throws Exception {
        activity = Host.startMainActivity();
        AudioJack.plugIn(activity, meter);
        await(() -> shown(activity, "FRAGMENT_PROCESS"));
        // The strip's frame gets a bad checksum; the wait below sees it counted once under key 1,
        // which later shows as err=01.
        meter.corruptNextFrame();
        meter.insertStrip();
        await(() -> activity.dataCoordinator.monitor.getCounts().get(1) == 1);

        AudioTest test = new AudioTest(new NoOpListener());
        test.session = activity.dataCoordinator.monitor.processor;
        test.target = new MeterManager.DiagnosticsBinding(MeterManager.current);
        test.startSession();
        AudioJack.later(20);

        AlertDialog dialog = (AlertDialog) MeterManager.current.dialog;
        String text = shadowOf(dialog).getMessage().toString();
        // Volume and noise vary with the line, so only err and miss are fixed.
        assertTrue(text, text.matches("volume=\\d+, err=01, miss=00, noise=\\d+"));
        assertTrue(shadowOf(dialog).isCancelable());
    }
}
