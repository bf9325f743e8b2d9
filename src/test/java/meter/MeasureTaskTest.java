/*
 * Drives a whole TD-4143 measurement session over a stub USB cable, one test per rule that the
 * meter and the app enforce. Each test plugs the cable in through Td4143Session.start and acts on
 * the stub meter with a strip, sample, code card or error. It then polls with waitFor, which
 * sleeps and idles the main looper, until the app's controller, dialogs or database reach the
 * expected state. The USB shadows in the Config let the app's connection exchange bytes with the
 * stub meter as soon as they are sent. Each test ends by pulling the cable and waiting until the
 * measure task has stopped, so no session thread outlives its test.
 */
package meter;

import static meter.Td4143Session.dialogText;
import static meter.Td4143Session.records;
import static meter.Td4143Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.belrorex.MeasureController;
import app.ui.HomeFragment;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.UsbHost;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.meter.Td4143Meter;
import stub.meter.UsbMeterCable;

/* Rules of the TD-4143 session: strip lot and expiry, meter errors, hematocrit limit, code card, QC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHost.class, UsbHost.Connection.class, UsbHost.Request.class})
public class MeasureTaskTest {

    /** A meter whose serial asks for the strip-lot check (fifth digit not 1). */
    private static Td4143Meter lotCheckingMeter() {
        Td4143Meter meter = new Td4143Meter();
        // The fifth digit here is 2.
        meter.serial = "4143200000000001";
        return meter;
    }

    @Test
    public void labStripIsConfirmedThenSavedByItsTestType() throws Exception {
        Td4143Meter meter = lotCheckingMeter();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 10);
        // The expiry is ten days ahead, as year, month and day; Calendar counts months from 0,
        // hence the +1 (month index 0 becomes 1).
        meter.expiry = new int[]{soon.get(Calendar.YEAR), soon.get(Calendar.MONTH) + 1, soon.get(Calendar.DAY_OF_MONTH)};
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        MeasureController controller = activity.meterConnection;
        meter.insertStrip(125, 55);
        // The strip check is finished and the measurer is waiting, but on the user, not yet on the
        // meter.
        waitFor(() -> controller.lastCheckResult != null && controller.measurer.waiting);
        assertTrue(controller.codeCardFragment.tvExpiredInfo.getText().toString().startsWith("The test strips will expire in"));
        // Until the expiry notice is confirmed, the app has not sent the result poll.
        assertFalse(meter.receivedCommand(0x42));
        controller.codeCardFragment.okButton.performClick();
        waitFor(() -> meter.receivedCommand(0x42));
        meter.applySample(52, 7 << 2, 65535, 0);
        // The saved row has m_type 92, and the home screen labels the shown result with the ketone
        // string.
        waitFor(() -> records("m_type = 92") == 1);
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("p0");
        assertEquals(activity.getString(R.string.ketone), home.typeText.getText().toString());
        meter.removeStrip();
        Td4143Session.end(activity, cable);
    }

    @Test
    public void expiredStripStopsTheMeasurement() throws Exception {
        Td4143Meter meter = lotCheckingMeter();
        meter.expiry = new int[]{2020, 1, 31};
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        meter.insertStrip(125, 55);
        // An expired lot shows Err. 53 as soon as the strip is read.
        waitFor(() -> dialogText(activity.meterConnection.errorDialog) != null);
        assertEquals("Err. 53 The test strips have expired.", dialogText(activity.meterConnection.errorDialog));
        // waitFor serves here as a two-second pause that keeps the main looper running, so any
        // late command would have been sent by the checks that follow.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(meter.receivedCommand(0x2F));
        assertFalse(meter.receivedCommand(0x42));
        // The measurement never reaches the strip-type choice.
        assertNull(activity.meterConnection.stripTypeFragment);
        Td4143Session.end(activity, cable);
    }

    @Test
    public void meterErrorDuringTheTestShowsItsText() throws Exception {
        Td4143Meter meter = new Td4143Meter();
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        meter.insertStrip(830, 0);
        waitFor(() -> meter.receivedCommand(0x42));
        // The meter reports error 45 while the result poll is open; the app shows it as text and
        // stores nothing.
        meter.fail(45);
        waitFor(() -> dialogText(activity.meterConnection.errorDialog) != null);
        assertEquals("Err. 45 Measurement failed. Please repeat with a new strip.", dialogText(activity.meterConnection.errorDialog));
        // The condition "1 = 1" makes records count every non-demo row.
        assertEquals(0, records("1 = 1"));
        Td4143Session.end(activity, cable);
    }

    @Test
    public void hematocritAbove75RejectsTheResult() throws Exception {
        Td4143Meter meter = new Td4143Meter();
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        meter.insertStrip(830, 0);
        waitFor(() -> meter.receivedCommand(0x42));
        meter.applySample(120, 0x40, 80, 0);
        waitFor(() -> dialogText(activity.meterConnection.errorDialog) != null);
        // A rejected result leaves no row behind, unlike a result that is only not stored.
        assertEquals("Err. 51 Hematocrit out of range; the result was rejected.", dialogText(activity.meterConnection.errorDialog));
        assertEquals(0, records("1 = 1"));
        meter.removeStrip();
        Td4143Session.end(activity, cable);
    }

    @Test
    public void codeCardIsReadAndTheAppReturnsHomeWhenItIsOut() throws Exception {
        Td4143Meter meter = new Td4143Meter();
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        MeasureController controller = activity.meterConnection;
        meter.insertCodeCard(3, 125);
        String read = activity.getString(R.string.codecard_measure_finish_info);
        // The fragment and its view appear asynchronously, so every link is null-checked until the
        // card-read text is shown.
        waitFor(() -> controller.codeCardFragment != null && controller.codeCardFragment.tvDesc != null
                && read.equals(controller.codeCardFragment.tvDesc.getText().toString()));
        // The card's code number, 125, is shown unchanged.
        assertEquals("125", controller.codeCardFragment.tvCodeNo.getText().toString());
        meter.removeCodeCard();
        // Removing the card drops the fragment and returns to the home tab without a record.
        waitFor(() -> controller.codeCardFragment == null);
        assertEquals("TAB_HOME", activity.tabHost.getCurrentTabTag());
        assertEquals(0, records("1 = 1"));
        Td4143Session.end(activity, cable);
    }

    @Test
    public void qcResultIsShownButNotStored() throws Exception {
        Td4143Meter meter = new Td4143Meter();
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        MeasureController controller = activity.meterConnection;
        meter.insertStrip(830, 0);
        // Waits until the strip-type fragment has built its QC button, so the click lands before
        // the sample is applied.
        waitFor(() -> meter.receivedCommand(0x42) && controller.stripTypeFragment != null
                && controller.stripTypeFragment.qcButton != null);
        controller.stripTypeFragment.qcButton.performClick();
        meter.applySample(110, 0xC0, 42, 105);
        waitFor(() -> MeasureController.lastRecord != null);
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("p0");
        // The QC value 105 reaches MeasureController.lastRecord and the home screen, yet no row is
        // written.
        assertEquals("105", home.valueText.getText().toString());
        assertEquals(0, records("1 = 1"));
        meter.removeStrip();
        Td4143Session.end(activity, cable);
    }
}
