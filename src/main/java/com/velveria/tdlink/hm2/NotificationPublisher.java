/*
 * Handles a reminder broadcast. When the main activity is resumed, it is brought forward without a
 * notification; otherwise a notification is posted that reopens it through a back stack. Intent
 * extras supply the id, title, text and scheduled time. The id also serves as the pending-intent
 * request code, so reminders with different ids keep separate tap targets.
 */
package com.velveria.tdlink.hm2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;

/**
 * Posts a scheduled reminder (or brings the main screen up when it is in front); also owns the
 * app's one notification channel, which the import and upload notifications use as well.
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static final String CHANNEL_ID = "tdlink";

    /** Creates the app's notification channel; creating it again changes nothing. */
    public static void createChannel(Context context) {
        // Uses default importance and takes its visible name from the app_name string resource.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.app_name)).build());
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Missing extras fall back to id 0 and time 0, so such a notification shows the epoch as
        // its time; the title and text may be null.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
        long scheduledMillis = intent.getLongExtra("NOTIFICATION_SCHEDULED_MILLIS", 0);
        String messageTitle = intent.getStringExtra("NOTIFICATION_TITLE");
        String messageValue = intent.getStringExtra("NOTIFICATION_MESSAGE");
        // When the activity is resumed, no notification is built and the reminder title and text
        // are not shown.
        boolean BGRunning = MainActivity.resumed;

        if (BGRunning) {
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activityIntent.putExtra("START_BY_MESSAGE_NOTIFY", true);
            context.startActivity(activityIntent);
        } else {
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.putExtra("START_BY_MESSAGE_NOTIFY", true);
            activityIntent.putExtra("NOTIFICATION_ID", notificationId);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added.
            // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same
            // request code already exists.
            int flags = Build.VERSION.SDK_INT >= 31 ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;

            // Back stack made of the parent activities declared in the manifest, then the main screen
            PendingIntent pendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(activityIntent).getPendingIntent(notificationId, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification_launcher);
            // Auto-cancel removes the notification once it is tapped.
            builder.setAutoCancel(true);
            PendingIntent notificationPendingIntent = pendingIntent;
            builder.setContentIntent(notificationPendingIntent);
            CharSequence contentTitle = messageTitle;
            builder.setContentTitle(contentTitle);
            CharSequence contentText = messageValue;
            builder.setContentText(contentText);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            // The Calendar round trip returns the same millis, so the shown time equals the
            // scheduled time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(scheduledMillis);

            builder.setWhen(calendar.getTimeInMillis());

            Notification toNotifyNotification = builder.build();

            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notificationId, toNotifyNotification);
        }
    }
}
