/*
 * Runs when a meter connection takes too long. If a connect thread exists, it closes any open
 * dialog and, unless the manager has already finished, shows the connection-timeout message in a
 * new dialog that it stores back on the manager.
 */
package app.belrorex;

import android.app.Dialog;

import com.velveria.tdlink.hm2.R;

public final class ConnectTimeoutTask implements Runnable {
    public final MeterManager controller;

    public ConnectTimeoutTask(MeterManager controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Object thread = controller.connectThread;
        if (thread != null) {
            Dialog dialog = controller.dialog;
            if (dialog != null) {
                dialog.dismiss();
                controller.dialog = null;
            }

            boolean done = controller.finished;
            // When finished is already true, the old dialog is still closed but no timeout message
            // appears.
            if (!done) {
                String message = controller.activity.getString(R.string.upload_message_connection_timeout);
                Dialog newDialog = controller.showMessage(message, false);
                controller.dialog = newDialog;
            }
        }
    }
}
