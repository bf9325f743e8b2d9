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
    public final IndexedMeasurement readSpecial(ResultSource source) {
        int[] buffer = DateFormatter.readLimits(source);
        ConnectionBase conn = connection;
        return DateFormatter.buildIndexed(source, conn.transform(buffer, buffer.length), true);
    }
}
