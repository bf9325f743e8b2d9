package app.ui;

import android.content.DialogInterface;

public final class DismissFlagListener implements DialogInterface.OnClickListener {
    public final ConfirmDialogFragment2 owner;

    public DismissFlagListener(ConfirmDialogFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.awaitingResult = false;
    }
}
