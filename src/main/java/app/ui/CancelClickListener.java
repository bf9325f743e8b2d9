/*
 * Handles a profile dialog's negative button for a ProfileFragment. Type 0 only lifts the
 * fragment's suppressSave flag. Any other type backs up the current values, reloads the profile
 * for type 5, and then passes the type, R.string.no and the payload to navigateAfterSave.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final ProfileFragment fragment;
    public final int type;
    public final Object payload;

    // Cancel button: stay on the profile screen, keep the edits (type 0 = no navigation)
    public CancelClickListener(final ProfileFragment myHealthPersonalFragment) {
        this(myHealthPersonalFragment, 0, null);
    }

    public CancelClickListener(final ProfileFragment myHealthPersonalFragment, final int type, final Object payload) {
        this.fragment = myHealthPersonalFragment;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        // suppressSave is cleared on both paths; on the second path this happens after navigation.
        if (type == 0) {
            CancelClickListener.this.fragment.suppressSave = false;
            return;
        }
        CancelClickListener.this.fragment.backupValues();
        if (type == 5) {
            CancelClickListener.this.fragment.loadProfile();
        }
        CancelClickListener.this.fragment.navigateAfterSave(type, R.string.no, payload);
        CancelClickListener.this.fragment.suppressSave = false;
    }
}
