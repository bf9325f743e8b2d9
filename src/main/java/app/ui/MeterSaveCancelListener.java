/*
 * Button handler of the meter preference dialog; it keeps the dialog but changes no state, so a
 * click has only the dialog's own effect.
 */
package app.ui;

import android.content.DialogInterface;

public final class MeterSaveCancelListener implements DialogInterface.OnClickListener {
    public final MeterPreferenceDialog dialog;

    public MeterSaveCancelListener(MeterPreferenceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing to do besides closing the dialog.
    }
}
