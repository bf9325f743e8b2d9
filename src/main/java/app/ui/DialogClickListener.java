/*
 * Handles a dialog button press for a settings fragment: it clears the fragment's pending-changes
 * flag, calls navigateAfterSave with the stored type, the "no" string id and entryRef, and only
 * then clears tabSwitching.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object entryRef;
    public final NfcSettingFragment fragment;
    public final int type;

    public DialogClickListener(NfcSettingFragment nfcSettingFragment, int i, Object obj) {
        this.fragment = nfcSettingFragment;
        this.type = i;
        this.entryRef = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.hasPendingChanges = false;
        this.fragment.navigateAfterSave(this.type, R.string.no, this.entryRef);
        this.fragment.tabSwitching = false;
    }
}
