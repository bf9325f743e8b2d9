/*
 * Result listener for the telehealth wheel button that holds a reference to the
 * UploadServiceFragment it serves.
 */
package app.ui;

import com.velveria.tdlink.hm2.widget.actionsheet.TeleHealthWheelButton;

public final class TelehealthSelectListener implements TeleHealthWheelButton.OnResultListener {
    public final UploadServiceFragment fragment;

    public TelehealthSelectListener(UploadServiceFragment container) {
        this.fragment = container;
    }
}
