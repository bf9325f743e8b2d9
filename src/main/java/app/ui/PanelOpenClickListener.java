/*
 * Click handler that finishes the import once. The OK button's tag changing from "0" to "1" makes
 * later clicks do nothing.
 */
package app.ui;

import android.view.View;

public final class PanelOpenClickListener implements View.OnClickListener {
	public final ImportRecordFragment owner;

	public PanelOpenClickListener(ImportRecordFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		if(owner.okButton.getTag().equals("0")) {
			owner.okButton.setTag("1");
			owner.callbacks.finishImport();
		}
	}
}
