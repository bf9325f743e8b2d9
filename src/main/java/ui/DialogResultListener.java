package ui;

import androidx.fragment.app.Fragment;

/**
 * Result callback of the measuring and input dialogs: onResult hands over a value chosen in the
 * dialog (source fragment, id of the view that closed it, values); onConfirm reports the dialog's
 * confirm button. Both default to doing nothing.
 */
public interface DialogResultListener {
    default void onResult(Fragment source, int viewId, Object... args) {
    }

    default void onConfirm() {
    }
}
