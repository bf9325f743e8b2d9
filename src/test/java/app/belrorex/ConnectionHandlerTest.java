/*
 * Checks how the TD-4143 USB link handles a missing meter and a pulled cable. The first test
 * presses the measure button with no cable and expects the hardware-not-found dialog. The second
 * starts a session over UsbMeterCable, pulls the cable mid-test, checks the disconnect is logged
 * and the session cleared, then plugs back in with the strip removed. Waits are in real time,
 * since the link work runs on other threads and waitFor polls for the result.
 */
package app.belrorex;

import static meter.Td4143Session.dialogText;
import static meter.Td4143Session.records;
import static meter.Td4143Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;
import host.UsbHost;

import java.nio.file.Files;

import meter.Td4143Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.meter.Td4143Meter;
import stub.meter.UsbMeterCable;

/* The TD-4143 link coming and going: the measure button without a meter, the cable pulled mid-test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHost.class, UsbHost.Connection.class, UsbHost.Request.class})
public class ConnectionHandlerTest {

    @Test
    public void measureButtonWithoutAMeterSaysNoMeterWasFound() throws Exception {
        MainActivity activity = Host.startMainActivity();
        // Gives work started with the activity 300 ms of real time, then runs what it posted to
        // the looper.
        Thread.sleep(300);
        Host.idle();
        activity.findViewById(R.id.ib_measure).performClick();
        // deviceFound is static, so it shows the app-wide state after the click.
        assertFalse(MeasureController.deviceFound);
        assertEquals(activity.getString(R.string.hardware_not_found), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void cablePulledMidTestEndsTheSessionAndTheCableBackStartsAFreshOne() throws Exception {
        Td4143Meter meter = new Td4143Meter();
        UsbMeterCable cable = new UsbMeterCable(meter, false);
        MainActivity activity = Td4143Session.start(cable);
        MeasureController controller = activity.meterConnection;
        meter.insertStrip(830, 0);
        // Waits until the meter has received command 0x42, so the cable is pulled during the test
        // rather than before it.
        waitFor(() -> meter.receivedCommand(0x42));
        cable.pullOut();
        // The session counts as ended once deviceFound is false and the strip-type fragment is
        // gone.
        waitFor(() -> !MeasureController.deviceFound && controller.stripTypeFragment == null);
        assertTrue(new String(Files.readAllBytes(ProCheckLogger.getLogFile().toPath())).contains("TD-4143 Disconnect ok"));

        meter.removeStrip();
        Thread.sleep(3500); // the user plugs the cable back in a little later
        // Clears the meter's received list so that received.get(0) below is the first command
        // after the replug.
        meter.clearReceived();
        cable.plugIn();
        waitFor(() -> controller.insertStripView != null);
        long end = System.currentTimeMillis() + 3500;
        // Waits another 3.5 s of real time so a late 0x42 would have arrived before the check.
        waitFor(() -> System.currentTimeMillis() > end);
        // The fresh session opens with command 0x31, and with the strip out it must not reach
        // 0x42.
        assertEquals(0x31, (int) meter.received.get(0));
        assertFalse(meter.receivedCommand(0x42));
        // The condition "1 = 1" matches every row, so this counts all records and expects none.
        assertEquals(0, records("1 = 1"));
        Td4143Session.end(activity, cable);
    }
}
