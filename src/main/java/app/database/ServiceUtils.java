package app.database;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velveria.tdlink.hm2.MonitorMeterConnectionService;

import java.util.List;

/**
 * Helper methods to start the {@link MonitorMeterConnectionService}
 */
public final class ServiceUtils {

    /**
     * Looks if the {@link MonitorMeterConnectionService} is already running.
     *
     * @param context Required to access system resources. In this case the {@link ActivityManager}.
     *
     * @return True if the service is running, false otherwise.
     */
    public static boolean isServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (context.getPackageName().equals(service.service.getPackageName()) && MonitorMeterConnectionService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the {@link MonitorMeterConnectionService} if it's not already running.
     *
     * @param context Required to start the service and access the {@link ActivityManager}
     */
    public static void startMonitorService(Context context) {

        if (!isServiceRunning(context)) {
            Log.d("ServiceUtils", "Starting Service: " + "MonitorMeterConnectionService");
            context.startService(new Intent(context, MonitorMeterConnectionService.class));
        }
        else {
            Log.i("ServiceUtils", "Service: MonitorMeterConnectionService already running !!!!!");
        }
    }
}
