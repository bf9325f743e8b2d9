/*
 * Dismiss callback for a measurement error dialog. After closing the dialog and clearing
 * errorDialog, a failed value of true lets the waiting MeasureTask go on by clearing its waiting
 * flag. A value of false sends the controller back to the main screen with the General strip type
 * and the argument 2.
 */
package app.belrorex;

import android.app.Dialog;

import measure.StripType;
import meter.MeasureTask;
import ui.DialogCallback;

public final class RetryDialogCallback implements DialogCallback {
    public final MeasureController connection;
    public final boolean failed;

    public RetryDialogCallback(MeasureController connection, boolean failed, int maybe) {
        this.connection = connection;
        this.failed = failed;
    }

    @Override
    public final void onDialogDismiss(Dialog dialog) {
        dialog.dismiss();
        MeasureController ctrl = connection;
        Object errorDialog = ctrl.errorDialog;

        if (errorDialog != null) {
            ctrl.errorDialog = null;
        }

        if (failed) {
            MeasureController conn2 = connection;
            MeasureTask measurer = conn2.measurer;
            // This path needs measurer to be non-null.
            measurer.waiting = false;
        } else {
            MeasureController conn3 = connection;
            StripType genStripType = StripType.General;
            conn3.returnToMain(genStripType, 2);
        }
    }
}
