/*
 * Runs a live TD-4143 measurement over the USB cable and checks everything the app writes from it.
 * The session starts through Td4143Session, the strip goes in, waitFor holds until command 0x42 is
 * received, and then a sample is applied. The test checks the glucose row and its m_type 90
 * partner, the meter_profile row, the serial and project preferences, the Home text and the import
 * log line, then removes the strip and ends the session.
 */
package app.belrorex;

import static meter.Td4143Session.records;
import static meter.Td4143Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.ui.HomeFragment;

import com.velveria.tdlink.hm2.MainActivity;

import host.Host;
import host.UsbHost;

import java.nio.file.Files;

import meter.Td4143Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.meter.Td4143Meter;
import stub.meter.UsbMeterCable;

/* A live TD-4143 measurement over the USB cable, started by MainActivity's resume poll. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHost.class, UsbHost.Connection.class, UsbHost.Request.class})
public class Td4143MeasureTest {

    @Test
    public void glucoseWithHematocritIsSavedAndShownOnHome() throws Exception {
        Td4143Meter meter = new Td4143Meter();
        UsbMeterCable cable = new UsbMeterCable(meter, true);
        MainActivity activity = Td4143Session.start(cable);
        meter.insertStrip(830, 0);
        // The sample is applied only after the meter has received 0x42.
        waitFor(() -> meter.receivedCommand(0x42));
        meter.applySample(120, 0x40, 42, 0);
        // Waits for the glucose row, then idles so the Home fragment's update runs before the
        // checks.
        waitFor(() -> records("m_type = 1") == 1);
        Host.idle();

        assertEquals(1, records("m_type = 1 AND value_1 = 120"));
        // The 42 passed with the sample is saved as its own m_type 90 row.
        assertEquals(1, records("m_type = 90 AND value_1 = 42"));
        try (Cursor c = DbHelper.getInstance(activity).getReadableDatabase().rawQuery(
                "SELECT * FROM meter_profile WHERE device_mac = '4143100000000001' AND device_type = '4143'", null)) {
            // A count of exactly 1 means the profile for this serial was saved once.
            assertEquals(1, c.getCount());
        }
        assertEquals("4143100000000001", PrefsUtils.getPreference(activity, "SERIAL_NO", ""));
        assertEquals("4143", PrefsUtils.getPreference(activity, "PROJ_CODE", ""));
        assertNotNull(meter.clock);
        // Home is found under the fragment tag "p0".
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("p0");
        assertEquals("Glucose 120", home.typeText.getText() + " " + home.valueText.getText());
        assertTrue(new String(Files.readAllBytes(ProCheckLogger.getLogFile().toPath())).contains("Import 1 record"));
        meter.removeStrip();
        // Removes the strip and ends the session so the cable and activity are closed before the
        // next test.
        Td4143Session.end(activity, cable);
    }
}
