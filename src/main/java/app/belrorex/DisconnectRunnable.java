package app.belrorex;

public final class DisconnectRunnable implements Runnable {
    public final MeterCallback source;

    public DisconnectRunnable(MeterCallback source) {
        this.source = source;
    }

    @Override
    public final void run() {
        PlugListener listener = source.manager.activity.dataCoordinator.plugListener;
        listener.onUnplugged();
    }
}
