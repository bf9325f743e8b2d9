package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import host.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * With location off MainActivity asks Play services' settings client; on this host the check
 * fails (ApiException, status 17, no Play services), so no resolution screen is started.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    @Test
    public void locationOffAsksTheSettingsClientAndFollowsTheProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        MainActivity.connectionState = 0;
        MainActivity activity = Host.startMainActivity();
        assertEquals(3, MainActivity.connectionState);

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3)); // StartupRunnable and onStart's check
        for (int i = 0; i < 20; i++) { // the client answers on its own thread
            Thread.sleep(50);
            Host.idle();
        }
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(activity.isFinishing());
        assertEquals(3, MainActivity.connectionState);

        shadowOf(lm).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Host.idle();
        assertEquals(1, MainActivity.connectionState);
    }
}
