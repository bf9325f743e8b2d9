/*
 * Dialog callback that only dismisses the dialog it is given and leaves every stored dialog
 * reference untouched.
 */
package app.belrorex;

import android.app.Dialog;

import ui.DialogCallback;

public final class DismissOnlyCallback implements DialogCallback {
    @Override
    public final void onDialogDismiss(Dialog dialog) {
        dialog.dismiss();
    }
}
