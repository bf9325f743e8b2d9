/*
 * Opens the meter search dialog for MeterPreferenceDialog on the first run and, on every run,
 * sends it the owner's current discovered devices. The dialog is kept in pendingFragment so later
 * runs reuse it; it cannot be cancelled, and its selections go to the owner.
 */
package app.ui;

import app.meter.SearchMeterDialog;

public final class SearchMeterRunnable implements Runnable {
    public final MeterPreferenceDialog owner;

    public SearchMeterRunnable(MeterPreferenceDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MeterPreferenceDialog dialog = owner;
        if (null == dialog.pendingFragment) {
            dialog.getContext();
            SearchMeterDialog fragment = new SearchMeterDialog();
            dialog.pendingFragment = fragment;
            fragment.setCancelable(false);
            fragment.selectionHandler = dialog;
            fragment.show(dialog.getParentFragmentManager(), "SearchMeterDialog");
        }
        dialog.pendingFragment.updateDevices(dialog.discoveredDevices);
    }
}
