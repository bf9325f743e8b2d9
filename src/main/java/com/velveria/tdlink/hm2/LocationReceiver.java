/*
 * When the set of location providers changes, sets MainActivity.connectionState to 1 if GPS or
 * network location is enabled and to 0 otherwise. The result is logged under the MainActivity tag.
 */
package com.velveria.tdlink.hm2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public final class LocationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action leaves connectionState untouched.
        if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            int status = 0;
            // Both providers must be off for status to stay at 0.
            if (gpsEnabled || networkEnabled) {
                Log.e("MainActivity", "Location on");
                status = 1;
            } else {
                Log.e("MainActivity", "Location off");
            }
            MainActivity.connectionState = status;
        }
    }
}
