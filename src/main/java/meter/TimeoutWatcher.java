/*
 * Waits five seconds on its own thread for runSession to set connected, then clears that flag
 * whether it was set or not.
 */
package meter;

public final class TimeoutWatcher implements Runnable {
    public final MeasureTask owner;

    public TimeoutWatcher(MeasureTask owner) {
        this.owner = owner;
    }

    // Reports error 992 when no connection was made within five seconds.
    public final void run() {
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MeasureTask owner = this.owner;
        // An interrupted sleep is only printed, so this check can come early.
        boolean b = owner.connected;
        if(!b) {
            owner.sendError(992);
            owner.timedOut = true;
        }

        owner.connected = false;
    }
}
