/*
 * Dismiss callback for the hardware-check timeout dialog. It closes the controller's stored dialog
 * rather than the one passed in, and clears the field so a later check can open a new dialog.
 */
package app.belrorex;

import android.app.Dialog;

import ui.DialogCallback;

public final class DismissCallback implements DialogCallback {
    public final BelroRexController controller;

    public DismissCallback(BelroRexController controller) {
        this.controller = controller;
    }

    @Override
    public final void onDialogDismiss(Dialog dialog) {
        controller.dialog.dismiss();
        controller.dialog = null;
    }
}
