/*
 * Saves the paired meter slots edited in a meter dialog when its button is pressed. Each slot's
 * name and address go to preferences and into one map for the dialog's meter store, after which
 * the dialog snapshots its meters and closes.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.database.PrefsUtils;

import java.util.HashMap;

public final class MeterSaveClickListener implements DialogInterface.OnClickListener {
    public final MeterPreferenceDialog dialog;
    public final int mode;
    public final Object extra;

    public MeterSaveClickListener(MeterPreferenceDialog dialog) {
        this.dialog = dialog;
        this.mode = 1;
        this.extra = null;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MeterPreferenceDialog meterPreferenceDialog = this.dialog;
        HashMap<String, String> hashMap = new HashMap<>();
        // The loop runs once per entry in pairedNames and looks each slot up by its full
        // preference key, so both maps must be keyed by those strings.
        for (int slot = 0; slot < meterPreferenceDialog.pairedNames.size(); slot++) {
            StringBuilder nameBuilder = new StringBuilder("BLE_PAIRED_METER_NAME_");
            nameBuilder.append(slot);
            String nameKey = nameBuilder.toString();
            StringBuilder addressBuilder = new StringBuilder("BLE_PAIRED_METER_ADDR_");
            addressBuilder.append(slot);
            String addressKey = addressBuilder.toString();
            String name = (String) meterPreferenceDialog.pairedNames.get(nameKey);
            String address = (String) meterPreferenceDialog.pairedAddresses.get(addressKey);
            if (!TextUtils.isEmpty(name)) {
                // pairedCount ends as one more than the last slot with a name. For example, names
                // in slots 0 and 2 give 3.
                meterPreferenceDialog.pairedCount = slot + 1;
            }
            // Each slot is written even when its name or address is empty.
            PrefsUtils.savePreference(meterPreferenceDialog.requireActivity(), nameKey, name);
            PrefsUtils.savePreference(meterPreferenceDialog.requireActivity(), addressKey, address);
            hashMap.put(nameKey, name);
            hashMap.put(addressKey, address);
        }
        meterPreferenceDialog.meterStore.writeSettings(hashMap);
        meterPreferenceDialog.snapshotPairedMeters();
        meterPreferenceDialog.snapshotPairedMeters();
        // With the constructor's mode of 1, remaining is 0 and the dialog is dismissed.
        int current = this.mode;
        if (current != 0) {
            int remaining = current - 1;
            if (remaining == 0) {
                this.dialog.dismiss();
            }
        } else {
            throw null;
        }
    }
}
