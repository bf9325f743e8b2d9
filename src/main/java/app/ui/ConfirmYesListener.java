/*
 * Positive-button handler for an NfcSettingFragment confirmation dialog. It saves the fragment's
 * changes, then passes the stored request code and data to navigateAfterSave with R.string.yes as
 * the answer, and finally clears tabSwitching.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class ConfirmYesListener implements DialogInterface.OnClickListener
{
    public final NfcSettingFragment owner;
    public final int requestCode;
    public final Object data;

    public ConfirmYesListener(NfcSettingFragment owner, int requestCode, Object data)
    {
        this.owner = owner;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        NfcSettingFragment _this = owner;
        _this.saveChanges();
        final Object v = this.data;
        _this.navigateAfterSave(requestCode, R.string.yes, v);
        // Cleared last, so the flag is still set while saving and navigation run.
        _this.tabSwitching = false;
    }
}
