/*
 * Non-final PeriodicReader that fixes the third and fourth constructor arguments at 50 and 5000.
 */
package app.reader;

import app.bluetooth.ConnectionBase;

public class TimedReader extends PeriodicReader {
    public TimedReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i, 50, 5000);
    }
}
