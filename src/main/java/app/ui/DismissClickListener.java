package app.ui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final QuestionFragment owner;

    // A plain close button (no owner): clicking only closes the dialog.
    public DismissClickListener() {
        this.owner = null;
    }

    public DismissClickListener(QuestionFragment owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (owner != null) {
            owner.suppressTabChange = false;
        }
    }
}
