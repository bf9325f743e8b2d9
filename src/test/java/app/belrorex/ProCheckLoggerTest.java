/*
 * Checks that link events reach the ProCheckLog.txt file in the app's Documents folder. It sends
 * an ACL connect and then a disconnect broadcast for one device, idling after each so the receiver
 * handles them in order. It then checks there is one "App UUID" header at the start and a
 * timestamped Connection line before a Disconnect line.
 */
package app.belrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The monitor service logs Bluetooth link events to Documents/ProCheckLog.txt. */
@RunWith(RobolectricTestRunner.class)
public class ProCheckLoggerTest {

    @Test
    public void linkEventsAreLoggedInOrderUnderOneHeader() throws Exception {
        Host.startMainActivity();
        Application app = RuntimeEnvironment.getApplication();
        // The adapter builds a device object from the address, so no pairing is needed.
        BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        Host.idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        Host.idle();

        File log = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "ProCheckLog.txt");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("App UUID : "));
        // split with limit -1 keeps trailing empty parts, so one header gives two parts and the
        // count is 2 - 1 = 1.
        assertEquals(1, text.split("App UUID", -1).length - 1);
        // A timestamp, then one or more spaces, then the event; group 1 captures which event it
        // is.
        Matcher m = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d +Bluetooth (Connection|Disconnect) ok").matcher(text);
        assertTrue(text, m.find());
        assertEquals("Connection", m.group(1));
        // A second find continues after the first match, so the two asserts also check the order.
        assertTrue(text, m.find());
        assertEquals("Disconnect", m.group(1));
    }
}
