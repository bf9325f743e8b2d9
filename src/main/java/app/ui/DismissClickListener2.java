package app.ui;

import android.content.DialogInterface;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    public final MeterPreferenceDialog dialog;

    public DismissClickListener2(MeterPreferenceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing to do besides closing the dialog.
    }
}
