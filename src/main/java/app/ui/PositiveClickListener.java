/*
 * Handles "yes" for UploadServiceFragment. It saves the settings and then snapshots them, reports
 * the choice with its stored request id and data, and clears switchingTab.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class PositiveClickListener implements DialogInterface.OnClickListener {
	public final UploadServiceFragment owner;
	public final int which;
	public final Object data;

	public PositiveClickListener(UploadServiceFragment owner, int which, Object data) {
		this.owner = owner;
		this.which = which;
		this.data = data;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		UploadServiceFragment.saveSettings(owner);
		owner.snapshotSettings();
		owner.afterShowAlertDialog(which, R.string.yes, data);
        owner.switchingTab = false;
	}
}
