package app.ui;

import android.content.DialogInterface;

// "No" of the meter list's save prompt: closes the meter list without saving the edits.
public final class SaveChangesNoListener implements DialogInterface.OnClickListener {
    public final MeterPreferenceDialog dialog;

    public SaveChangesNoListener(MeterPreferenceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.dialog.dismiss();
    }
}
