/*
 * Reader whose behavior is chosen by a variant number fixed at construction. The variant selects
 * the status command, the record parser and the reset command. Every record read first checks the
 * user against the meter mode. It then sends a record command and a record-data command for the
 * same index and user, and combines the two replies. Variants 1 and 2 decode temperature fields
 * locally for logging and return raw bytes with the measurement date; the others hand both replies
 * to a DateFormatter parser.
 */
package app.reader;

import android.util.Log;

import app.bluetooth.ConnectionBase;

import format.DateFormatter;

import util.FlagUtils;

import lab.LoggedSamples;
import lab.Measurement;
import lab.NamedMeasurement;

import measure.ResultSource;

import exceptions.LinkException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TemperatureConnection extends BaseReader {
    public final int variant;

    public TemperatureConnection(ConnectionBase connection, int mode, int maxRetryCount, int variant) {
        // Fixes a send delay of 50 and a read timeout of 5000 on the shared transport; only the
        // retry count comes from the caller.
        super(connection, mode, 50, 5000, maxRetryCount);
        this.variant = variant;
    }

    @Override
    public final NamedMeasurement readStatus() {
        // Variant 4 sends a status command built with argument 2 and returns null only when a
        // LinkException occurs; other exceptions propagate. All other variants use the inherited
        // version, which returns null on any exception.
        switch (this.variant) {
            case 4:
                NamedMeasurement status = null;
                try {
                    ConnectionBase connectionBase = this.transport;
                    int[] buildStatusCommand = DateFormatter.buildStatusCommand(2);
                    status = DateFormatter.parseStatus(connectionBase.transceive(buildStatusCommand, buildStatusCommand.length));
                } catch (LinkException e) {
                    // no status when the link fails
                }
                return status;
            default:
                return super.readStatus();
        }
    }

    @Override
    public final Measurement readRecord(int index, ResultSource user) {
        Measurement bloodPressureSummary;
        ConnectionBase connectionBase;
        List<int[]> pulseReading;
        List expectedCmds;
        switch (this.variant) {
            case 0:
                ensureSupported(user);
                int[] buildRecordCommand = DateFormatter.buildRecordCommand(index, user);
                connectionBase = this.transport;
                int[] rxCmd0 = connectionBase.transceive(buildRecordCommand, buildRecordCommand.length);
                int[] buildRecordDataCommand0 = DateFormatter.buildRecordDataCommand(index, user);
                // The trailing false is passed through to parseRecordPair; variant 4 makes the
                // same call.
                bloodPressureSummary = DateFormatter.parseRecordPair(user, rxCmd0, connectionBase.transceive(buildRecordDataCommand0, buildRecordDataCommand0.length), false);
                break;
            case 1:
                ensureSupported(user);
                int[] buildRecordCommand2 = DateFormatter.buildRecordCommand(index, user);
                connectionBase = this.transport;
                int[] rxCmd1 = connectionBase.transceive(buildRecordCommand2, buildRecordCommand2.length);
                int[] buildRecordDataCommand1 = DateFormatter.buildRecordDataCommand(index, user);
                int[] rxCmd2 = connectionBase.transceive(buildRecordDataCommand1, buildRecordDataCommand1.length);
                pulseReading = new ArrayList();
                pulseReading.add(rxCmd1);
                pulseReading.add(rxCmd2);

                List<Integer> expectedCmds2 = new ArrayList();
                expectedCmds2.add(Integer.valueOf(37));
                expectedCmds2.add(Integer.valueOf(38));
                // Both replies must verify against 37 and 38, in that order, before any byte is
                // decoded.
                DateFormatter.verifyResponses(pulseReading, expectedCmds2);

                Date measurementDate = DateFormatter.parseDate(rxCmd1);
                // The object type comes from bytes 4 and 5 of the first reply, and bit 6 of byte 5
                // is the transmitted flag.
                int measureObjectType2 = DateFormatter.parseObjectType(rxCmd1[4], rxCmd1[5]);
                int irConfigFlag = (rxCmd1[5] >> 6) & 1;
                // Values are 16-bit little-endian in tenths: bytes 2–3 of the second reply hold
                // the object temperature and bytes 4–5 the ambient. For example, 0x6F and 0x01
                // give 367 * 0.1 = 36.7.
                double objectTemperature2 = ((double) ((rxCmd2[3] << 8) + rxCmd2[2])) * 0.1d;
                int ambientTemperature2 = (rxCmd2[5] << 8) + rxCmd2[4];
                boolean isTransmitted2 = irConfigFlag == 1;

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService", "Measure Time : " + measurementDate);
                Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + FlagUtils.ordinal(measureObjectType2));
                Log.d("MeterCmdService", "The reading has been transmitted or not : " + isTransmitted2);
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemperature2);
                Log.d("MeterCmdService", "Ambient Temperature Value : " + (((double) ambientTemperature2) * 0.1d));
                // The decoded values are only logged; the result keeps both raw replies and the
                // date.
                bloodPressureSummary = new LoggedSamples(pulseReading, measurementDate);
                break;
            case 2:
                ensureSupported(user);
                int[] buildRecordCommand3 = DateFormatter.buildRecordCommand(index, user);
                connectionBase = this.transport;
                int[] rxCmd4 = connectionBase.transceive(buildRecordCommand3, buildRecordCommand3.length);
                int[] buildRecordDataCommand2 = DateFormatter.buildRecordDataCommand(index, user);
                int[] rxCmd2_2 = connectionBase.transceive(buildRecordDataCommand2, buildRecordDataCommand2.length);
                pulseReading = new ArrayList();
                pulseReading.add(rxCmd4);
                expectedCmds = new ArrayList();
                expectedCmds.add(Integer.valueOf(37));
                DateFormatter.verifyResponses(pulseReading, expectedCmds);

                pulseReading.add(rxCmd2_2);
                expectedCmds.add(Integer.valueOf(38));
                Date measurementDate2 = DateFormatter.parseDate(rxCmd4);
                int measureObjectType4 = DateFormatter.parseObjectType(rxCmd4[4], rxCmd4[5]);
                int irConfigFlag2 = (rxCmd4[5] >> 6) & 1;
                // Same byte layout as variant 1 but in hundredths, e.g. 0x6F and 0x0E give 3695 *
                // 0.01 = 36.95.
                double objectTemperature3 = ((double) ((rxCmd2_2[3] << 8) + rxCmd2_2[2])) * 0.01d;
                int ambientTemperature3 = (rxCmd2_2[5] << 8) + rxCmd2_2[4];
                boolean isTransmitted3 = irConfigFlag2 == 1;

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService", "Measure Time : " + measurementDate2);
                Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + FlagUtils.ordinal(measureObjectType4));
                Log.d("MeterCmdService", "The reading has been transmitted or not : " + isTransmitted3);
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemperature3);
                Log.d("MeterCmdService", "Ambient Temperature Value : " + (((double) ambientTemperature3) * 0.01d));

                // the stored record is only the measurement time as big-endian bytes
                byte[] timeBytes = ByteBuffer.allocate(8).putLong(measurementDate2.getTime()).array();
                // Java bytes are signed, so bytes of 0x80 or more become negative ints here, e.g.
                // 0xF0 becomes -16.
                int[] timeValues = new int[timeBytes.length];
                for (int i = 0; i < timeBytes.length; i++) {
                    timeValues[i] = timeBytes[i];
                }
                // The raw replies are dropped, so the time array is the only entry in the result.
                pulseReading.clear();
                pulseReading.add(timeValues);
                bloodPressureSummary = new LoggedSamples(pulseReading, measurementDate2);
                break;
            case 3:
                ensureSupported(user);
                int[] buildRecordCommand4 = DateFormatter.buildRecordCommand(index, user);
                connectionBase = this.transport;
                int[] rxCmd5 = connectionBase.transceive(buildRecordCommand4, buildRecordCommand4.length);
                int[] buildRecordDataCommand3 = DateFormatter.buildRecordDataCommand(index, user);
                // Variant 3 passes both replies to parseSummary without the user.
                bloodPressureSummary = DateFormatter.parseSummary(rxCmd5, connectionBase.transceive(buildRecordDataCommand3, buildRecordDataCommand3.length));
                break;
            case 4:
                ensureSupported(user);
                int[] buildRecordCommand5 = DateFormatter.buildRecordCommand(index, user);
                connectionBase = this.transport;
                int[] rxCmd6 = connectionBase.transceive(buildRecordCommand5, buildRecordCommand5.length);
                int[] buildRecordDataCommand = DateFormatter.buildRecordDataCommand(index, user);
                bloodPressureSummary = DateFormatter.parseRecordPair(user, rxCmd6, connectionBase.transceive(buildRecordDataCommand, buildRecordDataCommand.length), false);
                break;
            default:
                ensureSupported(user);
                int[] buildRecordCommand6 = DateFormatter.buildRecordCommand(index, user);
                connectionBase = this.transport;
                int[] rxCmd7 = connectionBase.transceive(buildRecordCommand6, buildRecordCommand6.length);
                int[] buildRecordDataCommand5 = DateFormatter.buildRecordDataCommand(index, user);
                // Any variant not listed, such as 5, uses parseRecordPairLegacy.
                bloodPressureSummary = DateFormatter.parseRecordPairLegacy(user, rxCmd7, connectionBase.transceive(buildRecordDataCommand5, buildRecordDataCommand5.length));
                break;
        }

        return bloodPressureSummary;
    }

    @Override
    public final void reset() {
        // Variant 5 sends its own reset frame and every other variant sends the inherited one;
        // neither reads a reply.
        switch (this.variant) {
            case 5:
                this.transport.send(DateFormatter.buildResetCommand());
                return;
            default:
                super.reset();
                return;
        }
    }
}
