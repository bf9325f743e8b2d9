/*
 * Click handler that finishes the owning import once. The back button's tag changing from "0" to
 * "1" makes later clicks do nothing.
 */
package app.ui;

import android.view.View;

public final class ExtraPanelClickListener implements View.OnClickListener {
	public final ImportRecordFragment owner;

	public ExtraPanelClickListener(ImportRecordFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		if(owner.backButton.getTag().equals("0")) {
			owner.backButton.setTag("1");
			owner.callbacks.finishImport();
		}
	}
}
