/*
 * Reader whose record and range commands depend on a variant fixed at construction. Most variants
 * send a record command and a record-data command for the same index and user and parse both
 * replies. Variant 1 prepares storage and reads a single storage record. Variant 2 decodes blood
 * pressure fields for logging and returns the raw replies with the measurement date.
 */
package app.reader;

import android.util.Log;

import app.bluetooth.ConnectionBase;

import format.DateFormatter;

import util.FlagUtils;

import lab.IndexedMeasurement;
import lab.Measurement;
import lab.PlainSamples;

import measure.ResultSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ShortReader extends BaseReader {
    public final int variant;

    public ShortReader(ConnectionBase transport, int mode, int variant) {
        // Always sets a send delay of 50, a read timeout of 5000 and 3 retries on the shared
        // transport.
        super(transport, mode, 50, 5000, 3);
        this.variant = variant;
    }

    @Override
    public final IndexedMeasurement readRecordRange(ResultSource user) {
        int[] cmd3;
        ConnectionBase connectionBase3;
        switch (this.variant) {

            case 3:
                cmd3 = DateFormatter.buildIndexCommand(user);

                connectionBase3 = this.transport;
                return DateFormatter.parseIndexed(user, connectionBase3.transceive(cmd3, cmd3.length), false);
            default:
                return super.readRecordRange(user);
        }
    }


    @Override
    public Measurement readRecord(int index, ResultSource user) {
        int[] cmd1;
        ConnectionBase connectionBase1;
        Measurement reading = null;
        switch (this.variant) {
            case 0:
                ensureSupported(user);
                cmd1 = DateFormatter.buildRecordCommand(index, user);
                connectionBase1 = this.transport;
                int[] rxCmd0 = connectionBase1.transceive(cmd1, cmd1.length);
                int[] dataCmd0 = DateFormatter.buildRecordDataCommand(index, user);
                // Variant 0 parses the pair with parseSimpleRecord, which takes no flag argument.
                reading = DateFormatter.parseSimpleRecord(user, rxCmd0, connectionBase1.transceive(dataCmd0, dataCmd0.length));
                break;
            case 1:
                ensureSupported(user);
                // prepareStorage runs before the storage frame is sent. The frame carries the
                // index as high and low bytes, and the reply is read with an expected length of
                // 34.
                DateFormatter.prepareStorage(index);
                int[] rxCmd = this.transport.transceive(DateFormatter.frame(new int[]{81, 113, 2, DateFormatter.highByte(index), DateFormatter.lowByte(index), 163}), 34);
                Log.e("aaa111", "15:getStorageDataRecord");
                Log.e("aaa111", "16:" + Arrays.toString(rxCmd));
                List<int[]> cmdList = new ArrayList();
                cmdList.add(rxCmd);
                List<Integer> expectedCmds = new ArrayList();
                expectedCmds.add(Integer.valueOf(113));
                Log.e("aaa111", "17:verifyRxCmd before");
                // The reply must verify as 113 before parseStorageRecord reads it.
                DateFormatter.verifyResponses(cmdList, expectedCmds);
                Log.e("aaa111", "17:verifyRxCmd after");
                reading = DateFormatter.parseStorageRecord(cmdList, rxCmd);
                break;
            case 2:
                boolean averaged = true;
                ensureSupported(user);
                int[] buildRecordCommand = DateFormatter.buildRecordCommand(index, user);
                connectionBase1 = this.transport;
                int[] rxCmd1 = connectionBase1.transceive(buildRecordCommand, buildRecordCommand.length);
                int[] buildRecordDataCommand = DateFormatter.buildRecordDataCommand(index, user);
                int[] rxCmd2 = connectionBase1.transceive(buildRecordDataCommand, buildRecordDataCommand.length);
                List<int[]> rxCmdArray = new ArrayList();
                rxCmdArray.add(rxCmd1);
                rxCmdArray.add(rxCmd2);
                List<Integer> expectedCmds3 = new ArrayList();
                expectedCmds3.add(Integer.valueOf(37));
                expectedCmds3.add(Integer.valueOf(38));
                // Both replies must verify as 37 and 38, in that order.
                DateFormatter.verifyResponses(rxCmdArray, expectedCmds3);
                Date measurementDate = DateFormatter.parseDate(rxCmd1);
                // IHB is byte 4 shifted right by 6, and bit 7 of byte 5 marks an averaged reading.
                // For example, byte 4 = 0x80 gives ihb 2, and byte 5 = 0x80 keeps averaged true.
                int ihb = rxCmd1[4] >> 6;
                if ((rxCmd1[5] >> 7) != 1) {
                    averaged = false;
                }
                // Bytes 2 to 5 of the second reply are the systolic, MAP, diastolic and pulse
                // values, each a single unscaled byte.
                int systolicValue = rxCmd2[2];
                int mapValue = rxCmd2[3];
                int diastolicValue = rxCmd2[4];
                int pulseValue = rxCmd2[5];
                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService", "Measure Time : " + measurementDate);
                Log.d("MeterCmdService", "IHB : " + ihb);
                Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + averaged);
                Log.d("MeterCmdService", "Systolic Value : " + systolicValue);
                Log.d("MeterCmdService", "MAP Value : " + mapValue);
                Log.d("MeterCmdService", "Diastolic Value : " + diastolicValue);
                Log.d("MeterCmdService", "Pulse Value : " + pulseValue);
                // Nonzero IHB values move up by one before the lookup, so 1 reads entry 2 and 0
                // reads entry 0.
                if (ihb > 0) {
                    ihb++;
                }
                int ihbType = FlagUtils.lookup(5)[ihb];
                // The result keeps both raw replies and the date; the decoded values are only
                // logged.
                reading = new PlainSamples(rxCmdArray, measurementDate);
                break;
            default:
                ensureSupported(user);
                int[] buildRecordCommand3 = DateFormatter.buildRecordCommand(index, user);
                ConnectionBase connectionBase3 = this.transport;
                int[] rxCmd3 = connectionBase3.transceive(buildRecordCommand3, buildRecordCommand3.length);
                int[] dataCmd3 = DateFormatter.buildRecordDataCommand(index, user);
                // Unlisted variants call parseRecordPair with the flag set to true.
                reading = DateFormatter.parseRecordPair(user, rxCmd3, connectionBase3.transceive(dataCmd3, dataCmd3.length), true);
                break;
        }
        return reading;

    }
}
