/*
 * Runs on the UI thread once the audio meter has answered the hardware check. It marks the
 * controller ready, which keeps the 10-second check timeout from reporting failure. It then starts
 * the home screen's MeterManager right away, or leaves checking set when no HomeFragment exists
 * yet.
 */
package app.belrorex;

import app.ui.HomeFragment;

public final class PluggedTask implements Runnable {
    public final HardwareCheckTask.CheckSource source;
    public final boolean active = true;

    public PluggedTask(HardwareCheckTask.CheckSource source) {
        this.source = source;
    }

    @Override
    public final void run() {
        boolean enabled = this.active;
        if (enabled) {
            PlugListener listener = this.source.task.listener;
            BelroRexController controller = listener.controller;
            controller.ready = enabled;
            BelroRexController.checking = true;
            HomeFragment home = controller.activity.getHomeFragment();
            if (home != null) {
                // started here: Home must not start another session when its view is next created
                BelroRexController.checking = false;
                home.meterManager.start();
            } else {
                BelroRexController.checking = true;
            }
        } else {
            BelroRexController.plugged = false;
        }
    }
}
