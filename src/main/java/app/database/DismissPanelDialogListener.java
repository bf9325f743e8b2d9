package app.database;

import android.app.Dialog;
import android.view.View;

import app.ui.ManualEntryListener;
import ui.DialogCallback;

public final class DismissPanelDialogListener implements View.OnClickListener {
    public final DialogCallback callback;
    public final Dialog dialog;

    public DismissPanelDialogListener(ManualEntryListener dialogCallback, Dialog dialog) {
        this.callback = dialogCallback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        DialogCallback dialogCallback = this.callback;
        if (dialogCallback != null) {
            dialogCallback.onDialogClick(this.dialog);
        }
    }
}
