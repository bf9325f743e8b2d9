package util;

import android.app.Activity;

/**
 * Checks on an activity before work is handed to it.
 */
public final class ActivityChecks {

    /** True when the activity is gone or going: null, finishing or destroyed. */
    public static boolean isClosed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
