/*
 * Yes-button handler for the AboutFragment save dialog. It writes the three toggles to preferences
 * and copies them into the fragment's mirror fields, so hasUnsavedChanges turns false. It then
 * continues the pending navigation through handleResult and clears dialogShowing.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

import app.database.PrefsUtils;

public final class SaveChangesClickListener implements DialogInterface.OnClickListener {
    public final AboutFragment owner;
    public final int which;
    public final Object target;

    public SaveChangesClickListener(AboutFragment owner, int which, Object target) {
        this.owner = owner;
        this.which = which;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PrefsUtils.savePreference(owner.getActivity(), "DEMO_MODE", owner.demoSwitch.isChecked());
        // The strip-tip value is inverted: a checked notify switch stores 0 and an unchecked one
        // stores 1, matching how onCreateView reads it.
        PrefsUtils.savePreference(owner.getActivity(), "INSERT_STRIP_TIP", !owner.notifySwitch.isChecked() ? 1 : 0);
        PrefsUtils.savePreference(owner.getActivity(), "UPLOAD_SWITCH", owner.uploadSwitch.isChecked() ? "1" : "0");
        String uploadOn = (String) PrefsUtils.getPreference(owner.getActivity(), "UPLOAD_SWITCH", "0");
        // Switching upload off also forces AUTO_UPLOAD to false; switching it on leaves
        // AUTO_UPLOAD unchanged.
        if (!owner.uploadSwitch.isChecked()) {
            PrefsUtils.savePreference(owner.getActivity(), "AUTO_UPLOAD", Boolean.FALSE);
        }
        owner.demoMode = owner.demoSwitch.isChecked();
        owner.insertStripTip = owner.notifySwitch.isChecked();
        owner.uploadEnabled = owner.uploadSwitch.isChecked();
        // Passing R.string.yes keeps handleResult out of its cancel branch, so the requested tab
        // or back step goes ahead.
        owner.handleResult(which, R.string.yes, target);
        owner.dialogShowing = false;
    }
}
