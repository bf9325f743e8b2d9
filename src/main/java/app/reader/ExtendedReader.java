/*
 * PeriodicReader built either from a connection with fixed arguments 1 and 550, or directly from a
 * BleManager.
 */
package app.reader;

import app.bluetooth.BleManager;
import app.bluetooth.ConnectionBase;

public class ExtendedReader extends PeriodicReader {
    public ExtendedReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i, 1, 550);
    }

    public ExtendedReader(BleManager bleManager) {
        super(bleManager);
    }
}
