/*
 * Reads one stored record by id: it prepares DateFormatter's storage for that id and sends a
 * single framed request carrying the id. It then verifies the 0x77 reply header and lets
 * parseStorageRecord decode the reply.
 */
package app.reader;

import app.bluetooth.ConnectionBase;
import format.DateFormatter;
import lab.Measurement;
import measure.ResultSource;

import java.util.ArrayList;

public final class RecordReader extends ShortReader {
    public RecordReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i, 1);
    }

    @Override
    public final Measurement readRecord(int recordId, ResultSource source) {
        ensureSupported(source);
        DateFormatter.prepareStorage(recordId);
        // The id enters the frame through highByte then lowByte; transceive gets 40 as its second
        // argument, not the command length.
        int[] cmd = DateFormatter.frame(new int[]{81, 119, 2, DateFormatter.highByte(recordId), DateFormatter.lowByte(recordId), 163});
        int[] data = transport.transceive(cmd, 40);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x77);
        DateFormatter.verifyResponses(fields, headers);
        return DateFormatter.parseStorageRecord(fields, data);
    }
}
