/*
 * When its dialog button is pressed, it resets only the upload switch to the owner's stored flag
 * and clears the dialog-showing flag.
 */
package app.ui;

import android.content.DialogInterface;

public final class CheckboxRestoreListener implements DialogInterface.OnClickListener {
    public final AboutFragment fragment;

    public CheckboxRestoreListener(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.uploadSwitch.setChecked(fragment.uploadEnabled);
        fragment.dialogShowing = false;
    }
}
