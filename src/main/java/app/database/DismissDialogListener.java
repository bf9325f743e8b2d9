/*
 * Click handler that hands its dialog to the callback's onDialogDismiss; with a null callback a
 * click does nothing, and the listener never dismisses the dialog itself.
 */
package app.database;

import android.app.Dialog;
import android.view.View;

import ui.DialogCallback;

public final class DismissDialogListener implements View.OnClickListener {

    public final DialogCallback callback;
    public final Dialog dialog;

    public DismissDialogListener(DialogCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (null != callback) {
            callback.onDialogDismiss(dialog);
        }
    }
}
