/*
 * Dismiss callback for the hardware-not-found dialog shown by PlugListener.onUnplugged. It closes
 * the dialog and clears the controller's dialog slot, so a new check can show its own dialog, then
 * returns orientation to sensor.
 */
package app.belrorex;

import android.app.Dialog;
import android.content.pm.ActivityInfo;

import ui.DialogCallback;

public final class DialogResetCallback implements DialogCallback {
    public final PlugListener listener;

    public DialogResetCallback(PlugListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onDialogDismiss(Dialog dialog) {
        dialog.dismiss();

        BelroRexController controller = this.listener.controller;
        controller.dialog = null;

        controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
