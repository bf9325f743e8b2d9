/*
 * Dialog button handler of the NFC settings screen that drops its pending work, so the
 * health-target screen is not opened on return and no tab switch counts as under way.
 */
package app.ui;

import android.content.DialogInterface;

// 点击时清除 NFC 设置页的两个状态标记
public final class NfcSettingCancelListener implements DialogInterface.OnClickListener {
    public final NfcSettingFragment dialogFragment;

    public NfcSettingCancelListener(NfcSettingFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialogFragment.openHealthTargetOnReturn = false;
        dialogFragment.tabSwitching = false;
    }
}
