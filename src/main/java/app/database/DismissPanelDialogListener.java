/*
 * Button click handler holding a callback and a dialog fixed at construction; each click passes
 * that dialog to onDialogDismiss and is ignored when the callback is null, leaving any closing to
 * the callback.
 */
package app.database;

import android.app.Dialog;
import android.view.View;

import ui.DialogCallback;

public final class DismissPanelDialogListener implements View.OnClickListener {
    public final DialogCallback callback;
    public final Dialog dialog;

    public DismissPanelDialogListener(DialogCallback dialogCallback, Dialog dialog) {
        this.callback = dialogCallback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        DialogCallback dialogCallback = this.callback;
        if (dialogCallback != null) {
            dialogCallback.onDialogDismiss(this.dialog);
        }
    }
}
