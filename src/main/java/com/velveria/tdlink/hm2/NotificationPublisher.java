package com.velveria.tdlink.hm2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import p.c_2;
import p.f_2;

public class NotificationPublisher extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
        long scheduledMillis = intent.getLongExtra("NOTIFICATION_SCHEDULED_MILLIS", 0);
        String messageTitle = intent.getStringExtra("NOTIFICATION_TITLE");
        String messageValue = intent.getStringExtra("NOTIFICATION_MESSAGE");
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

            ArrayList<Intent> intents = new ArrayList<Intent>();
            ComponentName componentName = new ComponentName(context, MainActivity.class);

            int pos = intents.size();
            try {
                Intent parentIntent = c_2.a(context, componentName);
                while (parentIntent != null) {
                    intents.add(pos, parentIntent);
                    parentIntent = c_2.a(context, parentIntent.getComponent());
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                throw new IllegalArgumentException(e);
            }
            intents.add(activityIntent);

            int flags = Build.VERSION.SDK_INT >= 31 ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;

            if (intents.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }


            Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
            intentArray[0] = new Intent(intentArray[0]);
            intentArray[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, intentArray, flags, null);

            f_2 builder = new f_2(context);
            Notification notification = builder.q;
            notification.icon = R.drawable.ic_notification_launcher;
            builder.d();
            PendingIntent notificationPendingIntent = pendingIntent;
            builder.f = notificationPendingIntent;
            CharSequence contentTitle = messageTitle;
            builder.d = f_2.c(contentTitle);
            CharSequence contentText = messageValue;
            builder.e = f_2.c(contentText);
            int defaults = (notification.defaults &= ~Notification.DEFAULT_ALL) | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            notification.defaults = defaults;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(scheduledMillis);

            notification.when = calendar.getTimeInMillis();

            Notification toNotifyNotification = builder.a();

            notificationManager.notify(notificationId, toNotifyNotification);
        }
    }
}
