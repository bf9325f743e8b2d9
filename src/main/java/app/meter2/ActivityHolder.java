/*
 * Immutable wrapper holding a single MainActivity reference so it can be passed around as one
 * object.
 */
package app.meter2;

import com.velveria.tdlink.hm2.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
