/*
 * Background thread that first dismisses the MeasureController's waiting dialog and then starts
 * its measurement.
 */
package app.belrorex;

public final class ConnectThread extends Thread {
    public final MeasureController connection;

    public ConnectThread(MeasureController controller) {
        this.connection = controller;
    }

    @Override
    public final void run() {
        connection.dismissWaitingDialog();
        connection.startMeasure();
    }
}
