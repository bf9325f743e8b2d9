/*
 * Closes a BolusCalcFragment error dialog and clears the fragment's dialog field so the next error
 * can show. When built with clickOnDismiss true, it then clicks the back button to leave the
 * screen.
 */
package app.ui;

import android.app.Dialog;

import ui.DialogCallback;

public final class DialogResultListener implements DialogCallback {
    public final BolusCalcFragment fragment;
    public final boolean clickOnDismiss;

    public DialogResultListener(final BolusCalcFragment rawHomeList, final boolean clickOnDismiss) {
        this.fragment = rawHomeList;
        this.clickOnDismiss = clickOnDismiss;
    }

    @Override
    public final void onDialogDismiss(final Dialog dialog) {
        // A null dialog is ignored and the field is left as it was.
        if (dialog != null) {
            dialog.dismiss();
            DialogResultListener.this.fragment.dialog = null;
            if (clickOnDismiss) {
                DialogResultListener.this.fragment.backButton.performClick();
            }
        }
    }
}
