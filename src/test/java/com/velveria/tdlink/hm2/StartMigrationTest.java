package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.database.PrefsUtils;

import host.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/* J9 telehealth URL migration and J8 intro-video fetch, both run by MainActivity.onStart. */
@RunWith(RobolectricTestRunner.class)
public class StartMigrationTest {

    @Test
    public void startRewritesTheOldDemoUrlAndOutlivesTheFailedIntroVideoFetch() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.savePreference(app, "TELEHEALTH_URL", "http://203.0.113.23/demo/DeliverData/GatewayAPI.aspx");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch runs when its task is posted
        MainActivity activity = Host.startMainActivity();
        assertEquals("https://oauth.vendor.example/demo/DeliverData/GatewayAPI.aspx",
                PrefsUtils.getPreference(app, "TELEHEALTH_URL", ""));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // onStart's delayed fetch
        // video-links.example does not resolve: the fetch fails and stores nothing, the app goes on
        assertFalse(PrefsUtils.hasPreference(app, "INTRO_VIDEO_URL"));
        assertFalse(activity.isFinishing());
    }
}
