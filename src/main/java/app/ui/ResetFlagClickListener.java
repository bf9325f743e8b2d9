/*
 * Dialog button handler that only clears the owner's switchingTab flag, without saving or
 * snapshotting.
 */
package app.ui;

import android.content.DialogInterface;

public final class ResetFlagClickListener implements DialogInterface.OnClickListener {
	public final UploadServiceFragment owner;

	public ResetFlagClickListener(UploadServiceFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
        owner.switchingTab = false;
	}
}
