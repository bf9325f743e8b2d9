/*
 * Receives jack plug events from the AudioLink built by BelroRexController. A plug is ignored
 * while ConnectionHandler reports a connected meter; otherwise it locks portrait, clears the last
 * messages, asks for microphone permission and queues HardwareCheckTask one second later. An
 * unplug cancels that task, disarms the check timeout and fully stops the home screen's
 * MeterManager audio session.
 */
package app.belrorex;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import audio.AudioLink;
import app.ui.HomeFragment;
import app.database.UiUtils;

public final class PlugListener implements AudioLink.Listener {

    public final BelroRexController controller;

    public PlugListener(BelroRexController controller) {
        this.controller = controller;
    }

    @Override
    public final void onPlugged() {
        // Set before the deviceFound test, so the flag is true even when the plug is otherwise
        // ignored.
        BelroRexController.plugged = true;
        boolean deviceFound = MeasureController.deviceFound;

        if (!deviceFound) {
            MainActivity act = controller.activity;
            String message = "+++ onPlugged " + act.permissionStage;

            Log.e("onPlugged", message);

            HardwareCheckTask task = new HardwareCheckTask(this);
            // Stored so onUnplugged can cancel it if the jack is pulled within the one-second
            // delay.
            controller.timeoutTask = task;
            controller.handler.postDelayed(task, 1000L);

            controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            controller.lastMessage = "";
            controller.lastDetail = "";
            controller.hasError = false;

            act = controller.activity;
            // Uses request code 123; the result goes to the activity, not to this listener.
            act.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 123);
        }
    }

    @Override
    public final void onUnplugged() {
        Log.e("onUnPlugged ", "+++ onUnPlugged ");
        BelroRexController.plugged = false;
        // A check still waiting out its one-second delay is cancelled here.
        controller.handler.removeCallbacks(controller.timeoutTask);

        if (controller.monitor != null) {
            MainActivity act = controller.activity;
            HomeFragment home = act.getHomeFragment();

            Dialog existing = controller.dialog;
            // A dialog open at unplug is replaced by a hardware-not-found message whose
            // DialogResetCallback later restores sensor orientation; with no dialog open,
            // orientation is restored at once.
            if (existing != null) {
                existing.dismiss();
                controller.dialog = null;

                act = controller.activity;
                String title = act.getString(R.string.confirm);
                String msg   = act.getString(R.string.hardware_not_found);

                DialogResetCallback callback = new DialogResetCallback(this);
                Dialog dialog = UiUtils.showConfirmDialog(act, title, msg, callback);
                controller.dialog = dialog;
            } else {
                controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            // Clearing checkActive stops a pending 10-second check timeout from reporting, and
            // ready goes back to false for the next plug.
            controller.checkActive = false;
            controller.ready = false;

            if (home != null) {
                MeterManager mgr = home.meterManager;
                AudioLink link = mgr.audioLink;

                // The MeterManager teardown runs in order: clear busy, close both dialogs, reset,
                // and stop playback. If a worker thread exists, it then releases the AudioTrack
                // and interrupts the worker, and finally it releases the link.
                if (link != null) {
                    if (mgr.busy) mgr.busy = false;

                    DialogFragment progressDlg = mgr.progressDialog;
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        mgr.progressDialog = null;
                    }

                    progressDlg = mgr.resultDialog;
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        mgr.resultDialog = null;
                    }

                    mgr.reset();

                    link = mgr.audioLink;
                    link.stop();

                    link = mgr.audioLink;
                    link.playing = false;

                    Object thread = link.worker;
                    if (thread != null) {
                        AudioTrack track = link.track;
                        if (track != null) {
                            track.release();
                            link.track = null;
                        }

                        link.worker.interrupt();
                        link.worker = null;
                    }

                    link = mgr.audioLink;
                    link.release();
                }

                // Cleared whenever a HomeFragment exists, even when the manager had no audio link.
                MeterManager.current = null;
            }
        }
    }
}
