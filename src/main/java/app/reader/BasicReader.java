/*
 * Final TimedReader that forwards its connection and number unchanged.
 */
package app.reader;

import app.bluetooth.ConnectionBase;

public final class BasicReader extends TimedReader {
    public BasicReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i);
    }
}
