/*
 * Negative-button handler for an AboutFragment dialog. It sets the demo, notification and upload
 * switches back to the owner's stored flags, reports the request with R.string.no and clears the
 * owner's dialog-showing flag.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class CancelSaveClickListener implements DialogInterface.OnClickListener {
    public final AboutFragment owner;
    public final int requestCode;
    public final Object extra;

    public CancelSaveClickListener(AboutFragment owner, int requestCode, Object extra) {
        this.owner = owner;
        this.requestCode = requestCode;
        this.extra = extra;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.demoSwitch.setChecked(owner.demoMode);
        owner.notifySwitch.setChecked(owner.insertStripTip);
        owner.uploadSwitch.setChecked(owner.uploadEnabled);
        // requestCode and extra pass through unchanged, so the owner can match the answer to its
        // request.
        owner.handleResult(requestCode, R.string.no, extra);
        owner.dialogShowing = false;
    }
}
