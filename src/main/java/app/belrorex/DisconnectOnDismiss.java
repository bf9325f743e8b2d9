/*
 * Dismiss callback for a MeterManager dialog. It closes the dialog, clears the manager's dialog
 * field, then runs the shared PlugListener.onUnplugged teardown as if the jack had been pulled,
 * and finally restores sensor orientation.
 */
package app.belrorex;

import android.app.Dialog;
import android.content.pm.ActivityInfo;

import com.velveria.tdlink.hm2.MainActivity;

import ui.DialogCallback;

public final class DisconnectOnDismiss implements DialogCallback {
    public final MeterManager controller;

    public DisconnectOnDismiss(MeterManager controller) {
        this.controller = controller;
    }

    @Override
    public final void onDialogDismiss(Dialog dialog) {
        dialog.dismiss();

        Dialog current = controller.dialog;
        if (current != null) {
            controller.dialog = null;
        }

        MainActivity act = controller.activity;
        PlugListener plugListener = act.dataCoordinator.plugListener;
        // Reached through the activity's BelroRexController, so dataCoordinator must be non-null
        // here.
        plugListener.onUnplugged();

        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
