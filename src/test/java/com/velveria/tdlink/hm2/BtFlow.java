package com.velveria.tdlink.hm2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;

import app.bluetooth.BluetoothConnection;
import app.database.DbHelper;
import app.database.PrefsUtils;

import host.Host;
import host.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.meter.BtMeter;

/*
 * Test helper of the Bluetooth jobs: a phone with Bluetooth and location on, the app started (its
 * resume poll has set up the monitor service's Bluetooth link), Android's part of starting the
 * ImportActivity the app asked for, and waiting while the services' threads run.
 */
public final class BtFlow {

    public static MainActivity start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = Host.startMainActivity();
        Services.bind(ImportMeterRecordService.class);
        await(() -> activity.monitorService != null && activity.monitorService.bluetoothConnection != null, 15000);
        shadowOf(app).clearNextStartedActivities(); // the permission requests of the first start
        return activity;
    }

    /** Android starts the ImportActivity the app asked for. */
    public static ActivityController<ImportActivity> startedImportScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ImportActivity.class, intent).setup();
    }

    /** The user picks the meter for an import (MainActivity.startImport); the meter serves the link the app opens. */
    public static ActivityController<ImportActivity> importFrom(MainActivity activity, BtMeter meter) throws InterruptedException {
        activity.startImport(meter.memory.address);
        ActivityController<ImportActivity> screen = startedImportScreen();
        BluetoothConnection link = BluetoothConnection.current;
        await(() -> link.connectedThread != null || broadcasts().contains("INTENT_RESPONSE_FAIL"), 20000);
        BluetoothConnection.ConnectedThread connected = link.connectedThread;
        if (connected != null) {
            meter.serve(connected.socket);
        }
        return screen;
    }

    /** Runs the main looper until the condition holds (the services work on their own threads). */
    public static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Host.idle();
    }

    /** The actions of the import broadcasts sent so far. */
    public static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction().replace("com.velveria.tdlink.hm2.", ""));
        }
        return actions;
    }

    public static String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
