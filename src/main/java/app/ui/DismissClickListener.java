package app.ui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final QuestionFragment owner;

    public DismissClickListener(QuestionFragment owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.suppressTabChange = false;
    }
}
