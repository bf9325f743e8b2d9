package ui;

import android.app.Dialog;

/**
 * Told when a dialog button closes the dialog.
 */
public interface DialogCallback {

    void onDialogDismiss(Dialog dialog);
}
