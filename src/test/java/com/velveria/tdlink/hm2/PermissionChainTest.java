/*
 * Walks MainActivity's runtime-permission chain on a fresh process. startWithoutPermissions starts
 * the activity with nothing granted, expectRequest checks the last request's code and permissions,
 * and PermissionScreen.answer grants or refuses it. Granting location leads to Bluetooth scan and
 * connect, then camera, then audio, after which permissionStage is 2. Refusing location finishes
 * the activity. Without a Bluetooth adapter a dialog appears, and its button ends the app.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import host.Host;
import host.PermissionScreen;
import host.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/* MainActivity.onStart asks for the runtime permissions one group after another; refusals end the app. */
@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest {

    @Test
    public void eachGrantedGroupLeadsToTheNextRequest() {
        MainActivity activity = startWithoutPermissions();
        expectRequest(activity, 1, Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionScreen.answer(activity, true);
        expectRequest(activity, 125, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PermissionScreen.answer(activity, true);
        // After the Bluetooth grant, the static bluetoothPermissionDenied flag must be false.
        assertFalse(MainActivity.bluetoothPermissionDenied);
        expectRequest(activity, 2, Manifest.permission.CAMERA);
        PermissionScreen.answer(activity, true);
        expectRequest(activity, 123, Manifest.permission.RECORD_AUDIO);
        PermissionScreen.answer(activity, true);
        // permissionStage 2, with the activity still running, marks the end of the chain.
        assertEquals(2, activity.permissionStage);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusingLocationFinishesTheApp() {
        MainActivity activity = startWithoutPermissions();
        expectRequest(activity, 1, Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionScreen.answer(activity, false);
        // A refused location request ends the app; no later request is checked.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutABluetoothAdapterTheUnsupportedDialogEndsTheApp() {
        // The adapter is reported missing before the activity starts, so the dialog tagged
        // FRAGMENT_ALERT_DIALOG is already there when it is looked up.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Host.startMainActivity();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG");
        assertTrue(dialog instanceof MainActivity.BluetoothUnsupportedDialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(activity.getString(R.string.android_device_not_support_bluetooth),
                shadowOf(alert).getMessage().toString());
        // The positive button finishes the activity once the looper has run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds MainActivity through Robolectric rather than Host.startMainActivity, after a fresh
     * process and with MonitorMeterConnectionService bound. It then runs the looper so the first
     * request is made.
     */
    private static MainActivity startWithoutPermissions() {
        Host.freshProcess();
        Services.bind(MonitorMeterConnectionService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    private static void expectRequest(MainActivity activity, int code, String... permissions) {
        // getLastRequestedPermission holds only the latest request, so each check must come before
        // the answer that brings on the next one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }
}
