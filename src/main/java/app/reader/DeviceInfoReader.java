/*
 * Reads device-level data over the transport inherited from BaseReader: two pairs of 16-bit
 * values, a three-value status, and a history record built from five separate requests. Each
 * method frames its request through DateFormatter and sends it with transceive. It then passes the
 * replies, with their expected header codes, to verifyResponses, and only after that decodes fixed
 * byte positions. readRecord throws ConnectionException unconditionally, so records are read only
 * through readHistory here.
 */
package app.reader;

import app.bluetooth.ConnectionBase;
import format.DateFormatter;
import exceptions.ConnectionException;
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
    public final Measurement readRecord(int bodyLength, ResultSource source) {
        throw new ConnectionException("");
    }

    public final IntPair readSettings() {
        // The command code 19 is the same value as the header 0x13 checked below; the whole framed
        // array is sent, its length given to transceive.
        int[] cmd = DateFormatter.frame(new int[]{81, 19, 0, 0, 0, 0, 163});
        ConnectionBase conn = transport;
        int[] data = conn.transceive(cmd, cmd.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        // Headers are listed in the same order as the replies in fields, one per reply.
        headers.add(0x13);
        DateFormatter.verifyResponses(fields, headers);
        // Bytes 2-3 and 4-5 are little-endian words: data[2] = 0x34 and data[3] = 0x12 give
        // 0x1234, or 4660.
        int first = (data[3] << 8) + data[2];
        int second = (data[5] << 8) + data[4];
        return new IntPair(first, second);
    }

    public final DeviceStatus readDeviceStatus() {
        int[] buffer = DateFormatter.frame(new int[]{81, 32, 0, 0, 0, 0, 163});
        ConnectionBase conn = transport;
        int[] data = conn.transceive(buffer, buffer.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x20);
        DateFormatter.verifyResponses(fields, headers);
        // Status bytes 2, 3 and 4 are taken as single values, in reply order.
        int first = data[2];
        int second = data[3];
        int third = data[4];
        return new DeviceStatus(first, second, third);
    }

    public final IntPair readTimer() {
        // Same layout as readSettings, but with command 18 and header 0x12.
        int[] buffer = DateFormatter.frame(new int[]{81, 18, 0, 0, 0, 0, 163});
        ConnectionBase conn = transport;
        int[] data = conn.transceive(buffer, buffer.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        ArrayList headers = new ArrayList();
        headers.add(0x12);
        DateFormatter.verifyResponses(fields, headers);
        int first = (data[3] << 8) + data[2];
        int second = (data[5] << 8) + data[4];
        return new IntPair(first, second);
    }

    public final HistoryRecord readHistory(int index) {
        // Five sequential round trips with codes 21 to 25 (0x15 to 0x19), all for the same index;
        // no reply is checked until all five have returned.
        int[] buffer = DateFormatter.buildRequest((byte) 21, index);
        ConnectionBase conn = transport;
        int[] data = conn.transceive(buffer, buffer.length);
        int[] buffer2 = DateFormatter.buildRequest((byte) 22, index);
        int[] data2 = conn.transceive(buffer2, buffer2.length);
        int[] buffer3 = DateFormatter.buildRequest((byte) 23, index);
        int[] data3 = conn.transceive(buffer3, buffer3.length);
        int[] buffer4 = DateFormatter.buildRequest((byte) 24, index);
        int[] data4 = conn.transceive(buffer4, buffer4.length);
        int[] buffer5 = DateFormatter.buildRequest((byte) 25, index);
        int[] data5 = conn.transceive(buffer5, buffer5.length);
        ArrayList fields = new ArrayList();
        fields.add(data);
        fields.add(data2);
        fields.add(data3);
        fields.add(data4);
        fields.add(data5);
        ArrayList headers = new ArrayList();
        // Headers 0x15 to 0x19 line up by position with data to data5, so both lists must keep the
        // same order.
        headers.add(0x15);
        headers.add(0x16);
        headers.add(0x17);
        headers.add(0x18);
        headers.add(0x19);
        DateFormatter.verifyResponses(fields, headers);
        // The date comes from the first reply alone; the other four supply the little-endian words
        // and single bytes below.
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
        // Only the first raw reply is kept as the record's sample list.
        ArrayList record = new ArrayList();
        record.add(data);
        return new HistoryRecord(record, date, block2Word, block2ByteA, block2ByteB, block3WordA, block3WordB,
                block4WordA, block4WordB, block5ByteA, block5ByteB);
    }
}
