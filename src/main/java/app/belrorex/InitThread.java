package app.belrorex;

/**
 * Background thread that first dismisses the MeasureController's waiting dialog and then starts
 * the measurement.
 */
public final class InitThread extends Thread {
    public final MeasureController connection;

    public InitThread(MeasureController controller) {
        this.connection = controller;
    }

    @Override
    public final void run() {
        connection.dismissWaitingDialog();
        connection.startMeasure();
    }
}
