/*
 * Runnable that recomputes the APP_DISPALY_PARAMS preference from the pairing state each time it
 * runs, using the held activity as the preferences context for both reads and the write. It reads
 * the first paired meter name and the paired meter count, and overwrites any earlier stored value.
 */
package app.meter2;

import com.velveria.tdlink.hm2.MainActivity;

import app.database.PrefsUtils;

public final class DisplayParamsUpdater implements Runnable {
    public final MainActivity activity;

    public DisplayParamsUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        String meterName = (String) PrefsUtils.getPreference(activity, "BLE_PAIRED_METER_NAME_0", "");
        // No paired meter at all -> 3, otherwise 7
        PrefsUtils.savePreference(activity, "APP_DISPALY_PARAMS", Integer.valueOf(((Integer) PrefsUtils.getPreference(activity, "PAIRED_METER_COUNT", 0)).intValue() == 0 && meterName.equals("") ? 3 : 7));
    }
}
