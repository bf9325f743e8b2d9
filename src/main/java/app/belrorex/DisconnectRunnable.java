/*
 * Runnable that triggers the same teardown as a jack removal, by calling onUnplugged on the
 * activity's shared PlugListener.
 */
package app.belrorex;

public final class DisconnectRunnable implements Runnable {
    public final MeterManager source;

    public DisconnectRunnable(MeterManager source) {
        this.source = source;
    }

    @Override
    public final void run() {
        PlugListener listener = source.activity.dataCoordinator.plugListener;
        listener.onUnplugged();
    }
}
