package app.reader;

import app.bluetooth.ConnectionBase;
import format.DateFormatter;
import errors.ConnectionException;
import lab.DeviceStatus;
import lab.HistoryRecord;
import lab.Measurement;
import measure.ResultSource;
import common.IntPair;

import java.util.ArrayList;
import java.util.Date;

public final class DeviceInfoReader extends BaseReader {
    public DeviceInfoReader(ConnectionBase connectionBase, int i) {
        super(connectionBase, i, 50, 5000, 3);
    }

    @Override
    public final Measurement decode(int bodyLength, ResultSource source) {
        throw new ConnectionException("");
    }

    public final IntPair readSettings() {
        int[] cmd = DateFormatter.buildCommand(new int[]{81, 19, 0, 0, 0, 0, 163});
        ConnectionBase conn = connection;
        int[] data = conn.transform(cmd, cmd.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x13);
        DateFormatter.checkFields(fields, headers);
        int first = (data[3] << 8) + data[2];
        int second = (data[5] << 8) + data[4];
        return new IntPair(first, second);
    }

    public final DeviceStatus readStatus() {
        int[] buffer = DateFormatter.buildCommand(new int[]{81, 32, 0, 0, 0, 0, 163});
        ConnectionBase conn = connection;
        int[] data = conn.transform(buffer, buffer.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x20);
        DateFormatter.checkFields(fields, headers);
        int first = data[2];
        int second = data[3];
        int third = data[4];
        return new DeviceStatus(first, second, third);
    }

    public final IntPair readTimer() {
        int[] buffer = DateFormatter.buildCommand(new int[]{81, 18, 0, 0, 0, 0, 163});
        ConnectionBase conn = connection;
        int[] data = conn.transform(buffer, buffer.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x12);
        DateFormatter.checkFields(fields, headers);
        int first = (data[3] << 8) + data[2];
        int second = (data[5] << 8) + data[4];
        return new IntPair(first, second);
    }

    public final HistoryRecord readHistory(int index) {
        int[] buffer = DateFormatter.buildRequest((byte) 21, index);
        ConnectionBase conn = connection;
        int[] data = conn.transform(buffer, buffer.length);
        int[] buffer2 = DateFormatter.buildRequest((byte) 22, index);
        int[] data2 = conn.transform(buffer2, buffer2.length);
        int[] buffer3 = DateFormatter.buildRequest((byte) 23, index);
        int[] data3 = conn.transform(buffer3, buffer3.length);
        int[] buffer4 = DateFormatter.buildRequest((byte) 24, index);
        int[] data4 = conn.transform(buffer4, buffer4.length);
        int[] buffer5 = DateFormatter.buildRequest((byte) 25, index);
        int[] data5 = conn.transform(buffer5, buffer5.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        fields.add(data2);
        fields.add(data3);
        fields.add(data4);
        fields.add(data5);
        ArrayList headers = new ArrayList();
        headers.add(0x15);
        headers.add(0x16);
        headers.add(0x17);
        headers.add(0x18);
        headers.add(0x19);
        DateFormatter.checkFields(fields, headers);
        Date date = DateFormatter.parseDate(data);
        int block2Word = (data2[3] << 8) + data2[2];
        int block2ByteA = data2[4];
        int block2ByteB = data2[5];
        int block3WordA = (data3[3] << 8) + data3[2];
        int block3WordB = (data3[5] << 8) + data3[4];
        int block4WordA = (data4[3] << 8) + data4[2];
        int block4WordB = (data4[5] << 8) + data4[4];
        int block5ByteA = data5[2];
        int block5ByteB = data5[3];
        ArrayList record = new ArrayList();
        record.add(data);
        return new HistoryRecord(record, date, block2Word, block2ByteA, block2ByteB, block3WordA, block3WordB,
                block4WordA, block4WordB, block5ByteA, block5ByteB);
    }
}
