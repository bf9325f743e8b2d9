/*
 * Dialog button listener that clears awaitingResult on its MeterManager when clicked, whichever
 * button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import app.belrorex.MeterManager;

public final class DismissFlagListener implements DialogInterface.OnClickListener {
    public final MeterManager owner;

    public DismissFlagListener(MeterManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.awaitingResult = false;
    }
}
