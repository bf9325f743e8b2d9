package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/*
 * After onResume the poll task starts the Bluetooth watchdog; while the adapter is off it asks
 * the user to turn Bluetooth on, and once it is on the monitor service listens again.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothWatchdogTest {

    @Test
    public void bluetoothOffIsPromptedAndTheMonitorListensOnceItIsOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Host.startMainActivity();
        ShadowActivity.IntentForResult prompt = awaitStarted(activity);
        assertEquals(1, prompt.requestCode);
        assertEquals(0, activity.monitorService.bluetoothConnection.getState());

        shadowOf(adapter).setEnabled(true); // the user says yes
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(1, activity.monitorService.bluetoothConnection.getState()); // listening
        MainActivity.resumed = false; // ends the watchdog
    }

    @Test
    public void refusingTheEnablePromptStopsAsking() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Host.startMainActivity();
        ShadowActivity.IntentForResult prompt = awaitStarted(activity);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertTrue(activity.bluetoothDisabled);
        Thread.sleep(2500); // two more watchdog rounds
        Host.idle();
        assertNull(enablePrompt(activity));
        assertFalse(adapter.isEnabled());
        MainActivity.resumed = false;
    }

    // the poll timer and the watchdog run on their own threads: wait for the prompt in real time
    private static ShadowActivity.IntentForResult awaitStarted(MainActivity activity) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            Host.idle();
            started = enablePrompt(activity);
        }
        assertTrue(started != null);
        return started;
    }

    private static ShadowActivity.IntentForResult enablePrompt(MainActivity activity) {
        for (ShadowActivity.IntentForResult s; (s = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(s.intent.getAction())) {
                return s;
            }
        }
        return null;
    }
}
