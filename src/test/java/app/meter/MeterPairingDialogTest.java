/*
 * Checks that the import button finds the single bonded Bluetooth meter and opens ImportActivity
 * for it. The bonded set holds exactly one meter, so no choice is asked of the user. The test
 * opens the Setting tab, presses import, waits up to 3 s for a started activity, and reads the
 * target class, the MAC address and the listen-mode extra from the Intent.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.velveria.tdlink.hm2.BtFlow;
import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.meter.BtMeter;
import stub.meter.MemoryMeter;

@RunWith(RobolectricTestRunner.class)
public class MeterPairingDialogTest {

    @Test
    public void theOneBondedMeterIsPickedAndItsImportScreenStarts() throws Exception {
        BtMeter meter = new BtMeter(new MemoryMeter("TD-4277", "00:11:22:AA:BB:CC", 0x4277, "0000000100000002"));
        // Exactly one bonded device, so the meter can be picked without asking the user.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(meter.device));
        MainActivity activity = BtFlow.start();
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        // Waits up to 1000 ms for the import button to appear on the Setting tab.
        BtFlow.await(() -> activity.findViewById(R.id.btn_import) != null, 1000);

        activity.findViewById(R.id.btn_import).performClick();
        // Peeks without removing, so the Intent is still there for getNextStartedActivity below.
        BtFlow.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:AA:BB:CC", started.getStringExtra("METER_MAC_ADDRESS"));
        // The default is true, so this passes only if the extra was set to false explicitly.
        assertFalse(started.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));
    }
}
