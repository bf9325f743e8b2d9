/*
 * Sends the reminder broadcast straight to NotificationPublisher and checks both branches chosen
 * by MainActivity.resumed. When it is false, a notification is posted with the intent's id, title,
 * message and time. When it is true, MainActivity is started instead and nothing is posted. Each
 * test starts from Host.freshProcess and runs the looper with Host.idle, so the receiver has run
 * before the checks.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Nothing in the app sends the reminder broadcast; the receiver is reached by its own broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    @Test
    public void aReminderInTheBackgroundIsPostedAsANotification() {
        Host.freshProcess();
        // resumed is a static flag, so each test sets it before sending.
        MainActivity.resumed = false;
        Application app = RuntimeEnvironment.getApplication();
        NotificationPublisher.createChannel(app);
        app.sendBroadcast(reminder(app, 42, 1700000000000L));
        Host.idle();

        // The notification is looked up by the NOTIFICATION_ID extra, 42. Its when field must be
        // the NOTIFICATION_SCHEDULED_MILLIS extra.
        Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(42);
        assertEquals("Measure", shadowOf(n).getContentTitle().toString());
        assertEquals("Before lunch", shadowOf(n).getContentText().toString());
        assertEquals(1700000000000L, n.when);
        assertEquals(NotificationPublisher.CHANNEL_ID, n.getChannelId());
    }

    @Test
    public void aReminderWhileTheAppIsInFrontBringsTheMainScreen() {
        Host.freshProcess();
        MainActivity.resumed = true;
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(reminder(app, 43, 0L));
        Host.idle();

        // The started MainActivity must carry START_BY_MESSAGE_NOTIFY, and the notification
        // manager must hold no notification.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("START_BY_MESSAGE_NOTIFY", false));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size());
    }

    /**
     * Builds an explicit intent for the receiver with the four extras the tests check: id,
     * scheduled time, title and message.
     */
    private static Intent reminder(Application app, int id, long when) {
        return new Intent(app, NotificationPublisher.class).putExtra("NOTIFICATION_ID", id)
                .putExtra("NOTIFICATION_SCHEDULED_MILLIS", when).putExtra("NOTIFICATION_TITLE", "Measure")
                .putExtra("NOTIFICATION_MESSAGE", "Before lunch");
    }
}
