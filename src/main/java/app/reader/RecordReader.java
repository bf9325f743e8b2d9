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
    public final Measurement decode(int recordId, ResultSource source) {
        prepare(source);
        DateFormatter.selectRecord(recordId);
        int[] cmd = DateFormatter.buildCommand(new int[]{81, 119, 2, DateFormatter.highByte(recordId), DateFormatter.lowByte(recordId), 163});
        int[] data = connection.transform(cmd, 40);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x77);
        DateFormatter.checkFields(fields, headers);
        return DateFormatter.buildRecord(fields, data);
    }
}
