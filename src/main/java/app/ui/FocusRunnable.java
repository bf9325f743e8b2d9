package app.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted after "other" is chosen in the telehealth site wheel: focuses the now editable site
 * field and opens the keyboard on it so a custom address can be typed.
 */
public final class FocusRunnable implements Runnable {
    public final TelehealthSelectListener owner;

    public FocusRunnable(TelehealthSelectListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.fragment.telehealthButton.requestFocus();
        InputMethodManager imm = (InputMethodManager) owner.fragment.telehealthButton.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(owner.fragment.telehealthButton, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
