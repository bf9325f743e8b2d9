/*
 * PeriodicReader with fixed arguments 50 and 5000 whose readRecordRange sends DateFormatter's
 * index command for the source and parses the reply with parseIndexed, passing true as its last
 * argument.
 */
package app.reader;

import app.bluetooth.ConnectionBase;
import format.DateFormatter;
import lab.IndexedMeasurement;
import measure.ResultSource;

public final class SnapshotReader extends PeriodicReader {
    public SnapshotReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i, 50, 5000);
    }

    @Override
    public final IndexedMeasurement readRecordRange(ResultSource source) {
        int[] buffer = DateFormatter.buildIndexCommand(source);
        ConnectionBase conn = transport;
        return DateFormatter.parseIndexed(source, conn.transceive(buffer, buffer.length), true);
    }
}
