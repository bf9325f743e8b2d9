/*
 * Background teardown after a meter disconnect, started by ConnectionHandler. It closes the
 * waiting dialog, resets the MeasureController, stops any running MeasureTask, forgets the meter's
 * identity and last record, disconnects BLE, dismisses fragments and lets the screen sleep again.
 */
package app.belrorex;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import app.bluetooth.BleManager;
import meter.MeasureTask;

public final class DisconnectThread extends Thread {
    public final ConnectionHandler handler;

    public DisconnectThread(ConnectionHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public final void run() {
        ConnectionHandler outerHandler = handler;
        outerHandler.connection.dismissWaitingDialog();
        MeasureController connection = outerHandler.connection;

        connection.resetState();

        try {
            MeasureTask measurer = connection.measurer;
            if (measurer != null) {
                // Both flags are set so the measuring loop sees that it is stopped; any exception
                // here is ignored so the teardown continues.
                measurer.stopped = true;
                measurer.running = false;
            }
        } catch (Exception ignored) {
        }

        connection.serialNumber = "";
        connection.projectCode = "";
        MeasureController.lastRecord = null;

        BleManager bleManager = connection.bleManager;
        if (bleManager != null) {
            bleManager.disconnect();
        }

        connection.dismissFragments();

        // The window flag is changed through runOnUiThread because this method runs on the
        // background thread.
        KeepScreenOnTask task = new KeepScreenOnTask(connection, false);
        Activity activity = connection.activity;
        activity.runOnUiThread(task);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
