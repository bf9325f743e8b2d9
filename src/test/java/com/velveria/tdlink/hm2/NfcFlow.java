package com.velveria.tdlink.hm2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.ui.NfcSettingFragment;

import host.Host;
import host.Services;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.nfc.M24lrTag;

/*
 * Test helper of the NFC jobs: a phone with NFC and Bluetooth switched on, the user's way to the
 * two NFC screens of Settings, Android's part of the activity starts (a new ImportActivity, or
 * onNewIntent for the singleTop activity on top) and waiting while the import service's threads run.
 */
final class NfcFlow {

    /** The import service as Android binds it for the import screen. */
    static ImportMeterRecordService service;

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Host.startMainActivity();
        service = Services.bind(ImportMeterRecordService.class);
        return activity;
    }

    /** Settings, "NFC import": the import screen waits for the tag. */
    static ActivityController<ImportActivity> startNfcImport() throws InterruptedException {
        MainActivity main = start();
        main.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        main.findViewById(R.id.btn_nfc_import).performClick();
        ActivityController<ImportActivity> screen = startedImportScreen();
        await(() -> dispatchTo(screen.get()), 5000);
        return screen;
    }

    /** The tag touches the phone while the import screen waits. */
    static void tapToRead(M24lrTag tag, ImportActivity screen) throws Exception {
        tag.tap(screen);
        deliverToTop(screen);
    }

    static NfcSettingFragment openNfcSettings(MainActivity main) {
        main.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        main.findViewById(R.id.btn_nfc_setting).performClick();
        Host.idle();
        Fragment host = main.getSupportFragmentManager().findFragmentByTag("h2");
        return (NfcSettingFragment) host.getChildFragmentManager().findFragmentByTag("k1");
    }

    /** The tag touches the phone while the settings screen is up; Android starts the import screen MainActivity asks for. */
    static ActivityController<ImportActivity> tapToWrite(M24lrTag tag, MainActivity main) throws Exception {
        return Robolectric.buildActivity(ImportActivity.class, tapOnSettings(tag, main)).setup();
    }

    /** The same tap, up to the start of the import screen: the intent MainActivity starts it with. */
    static Intent tapOnSettings(M24lrTag tag, MainActivity main) throws Exception {
        tag.tap(main);
        deliverToTop(main);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Android starts the ImportActivity the app asked for. */
    static ActivityController<ImportActivity> startedImportScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ImportActivity.class, intent).setup();
    }

    /** Android hands the intent the dispatch started to the singleTop activity on top. */
    static void deliverToTop(android.app.Activity top) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(top, intent);
        Host.idle();
    }

    /** Runs the main looper until the condition holds (the service works on its own threads). */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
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

    static boolean dispatchTo(android.app.Activity activity) {
        return shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).getEnabledActivity() == activity;
    }

    static String rows(String sql) {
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
