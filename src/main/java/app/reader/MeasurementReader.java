/*
 * Reads one stored record through two request-reply exchanges, built by DateFormatter's record and
 * record-data commands and sent over the inherited transport. It then decodes the reply pair in
 * one of five ways, chosen by the variant fixed at construction. Variants 0 and 1 decode bytes
 * here and return the raw replies, while 2 and 3 hand the pair to parseSummary or parseRecordPair.
 * Any other value takes the legacy parser without the ensureSupported check. Variant 4 also
 * changes reset and variant 3 changes readRecordRange; every other variant uses BaseReader's
 * versions of those.
 */
package app.reader;

import android.util.Log;

import app.bluetooth.ConnectionBase;
import format.DateFormatter;
import util.FlagUtils;
import lab.DatedSamples;
import lab.IndexedMeasurement;
import lab.Measurement;
import lab.PlainSamples;
import measure.MeasureType;
import measure.ResultSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class MeasurementReader extends BaseReader {
    /**
     * Selects the branch in readRecord, reset and readRecordRange; being final, one instance keeps
     * one decoding path.
     */
    public final int variant;

    /**
     * responsePrefix goes to BaseReader as its last argument; 50 and 5000 are fixed here.
     */
    public MeasurementReader(ConnectionBase connectionBase, int i, int responsePrefix, int variant) {
        super(connectionBase, i, 50, 5000, responsePrefix);
        this.variant = variant;
    }

    @Override
    public final Measurement readRecord(int bodyLength, ResultSource source) {
        switch (variant) {
            case 0: {
                // Each listed variant checks the source first; the default branch does not.
                ensureSupported(source);
                ConnectionBase conn = transport;
                int[] primary = DateFormatter.buildRecordCommand(bodyLength, source);
                int[] primaryTransformed = conn.transceive(primary, primary.length);
                int[] secondary = DateFormatter.buildRecordDataCommand(bodyLength, source);
                int[] secondaryTransformed = conn.transceive(secondary, secondary.length);
                // Both replies are verified together against 0x25 and 0x26, in request order,
                // before any byte is decoded.
                ArrayList<int[]> fields = new ArrayList<>();
                fields.add(primaryTransformed);
                fields.add(secondaryTransformed);
                ArrayList<Integer> headers = new ArrayList<>();
                headers.add(0x25);
                headers.add(0x26);
                DateFormatter.verifyResponses(fields, headers);
                Date timestamp = DateFormatter.parseDate(primaryTransformed);
                // ihb is byte 4 shifted right by 6. Flags byte 5 holds the user in bits 5-6 and
                // the average flag in bit 7, so 0xA0 gives user 1 and average true.
                int ihb = primaryTransformed[4] >> 6;
                int flags = primaryTransformed[5];
                int userIndex = (flags >> 5) & 3;
                boolean isAverage = (flags >> 7) == 1;
                // Reply bytes 2 to 5 are read as systolic, MAP, diastolic and pulse, one byte
                // each.
                int systolic = secondaryTransformed[2];
                int map = secondaryTransformed[3];
                int diastolic = secondaryTransformed[4];
                int pulse = secondaryTransformed[5];
                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + source);
                Log.d("MeterCmdService", "Measure Time : " + timestamp);
                Log.d("MeterCmdService", "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( \u00b120%) , 3:Atrail Fibrillation (AF)) : " + ihb);
                Log.d("MeterCmdService", "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : " + source);
                Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverage);
                Log.d("MeterCmdService", "Systolic Value : " + systolic);
                Log.d("MeterCmdService", "MAP Value : " + map);
                Log.d("MeterCmdService", "Diastolic Value : " + diastolic);
                Log.d("MeterCmdService", "Pulse Value : " + pulse);
                int index = ihb > 0 ? ihb + 1 : ihb;
                int volts = FlagUtils.lookup(5)[index];
                ResultSource resultSource = ResultSource.values()[userIndex + 1];
                // The result carries both raw replies; the decoded values reach only the log.
                return new PlainSamples(fields, timestamp, 0);
            }
            case 1: {
                ensureSupported(source);
                ConnectionBase conn = transport;
                int[] primary = DateFormatter.buildRecordCommand(bodyLength, source);
                int[] primaryTransformed = conn.transceive(primary, primary.length);
                int[] secondary = DateFormatter.buildRecordDataCommand(bodyLength, source);
                int[] secondaryTransformed = conn.transceive(secondary, secondary.length);
                ArrayList<int[]> fields = new ArrayList<>();
                fields.add(primaryTransformed);
                // Only the first reply is verified; the second reply and its 0x26 header are
                // appended after verifyResponses returns.
                ArrayList<Integer> headersA = new ArrayList<>();
                headersA.add(0x25);
                DateFormatter.verifyResponses(fields, headersA);
                fields.add(secondaryTransformed);
                headersA.add(0x26);
                Date timestamp = DateFormatter.parseDate(primaryTransformed);
                // Little-endian words from bytes 2-3 and 4-5 of the second reply: 0x6E then 0x01
                // gives 366.
                int temperature = (secondaryTransformed[3] * 256) + secondaryTransformed[2];
                int totalTime = (secondaryTransformed[5] * 256) + secondaryTransformed[4];
                Log.d("MeterCmdService", "Object Temperature Value : " + temperature);
                Log.d("MeterCmdService", "totalTime Value : " + totalTime);
                // The timestamp becomes eight big-endian bytes, and each is copied as a signed
                // byte, so values above 0x7F turn negative in out.
                byte[] bytes = ByteBuffer.allocate(8).putLong(timestamp.getTime()).array();
                int[] out = new int[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    byte b = bytes[i];
                    out[i] = b;
                }
                // fields is rebuilt so the result holds the encoded time first and the second
                // reply second.
                fields.clear();
                fields.add(out);
                fields.add(secondaryTransformed);
                return new DatedSamples(timestamp, fields);
            }
            case 2: {
                ensureSupported(source);
                // No header check in this variant; parseSummary receives both raw replies.
                int[] primary = DateFormatter.buildRecordCommand(bodyLength, source);
                int[] primaryTransformed = transport.transceive(primary, primary.length);
                int[] secondary = DateFormatter.buildRecordDataCommand(bodyLength, source);
                int[] secondaryTransformed = transport.transceive(secondary, secondary.length);
                return DateFormatter.parseSummary(primaryTransformed, secondaryTransformed);
            }
            case 3: {
                ensureSupported(source);
                int[] primary = DateFormatter.buildRecordCommand(bodyLength, source);
                int[] primaryTransformed = transport.transceive(primary, primary.length);
                int[] secondary = DateFormatter.buildRecordDataCommand(bodyLength, source);
                int[] secondaryTransformed = transport.transceive(secondary, secondary.length);
                MeasureType type = MeasureType.BG;
                // Bit 7 of byte 4 in the first reply marks a BP record; anything else is read as
                // BG through parseRecordPair with its flag set to true.
                if ((primaryTransformed[4] >> 7) == 1) {
                    type = MeasureType.BP;
                }
                if (type == MeasureType.BP) {
                    return DateFormatter.parseSummary(primaryTransformed, secondaryTransformed);
                }
                return DateFormatter.parseRecordPair(source, primaryTransformed, secondaryTransformed, true);
            }
            default:
                // Covers variant 4 and every other unlisted value; no ensureSupported call comes
                // before the requests.
                int[] primary = DateFormatter.buildRecordCommand(bodyLength, source);
                int[] primaryTransformed = transport.transceive(primary, primary.length);
                int[] secondary = DateFormatter.buildRecordDataCommand(bodyLength, source);
                int[] secondaryTransformed = transport.transceive(secondary, secondary.length);
                return DateFormatter.parseRecordPairLegacy(source, primaryTransformed, secondaryTransformed);
        }
    }

    @Override
    public final void reset() {
        switch (variant) {
            case 4:
                // Variant 4 sends a reset command with send and reads no reply; all others defer
                // to BaseReader.
                int[] command = DateFormatter.buildResetCommand();
                transport.send(command);
                return;
            default:
                super.reset();
                return;
        }
    }

    @Override
    public final IndexedMeasurement readRecordRange(ResultSource source) {
        switch (variant) {
            case 3: {
                // Variant 3 sends the index command and parses with false as the last argument,
                // where SnapshotReader passes true.
                int[] cmd = DateFormatter.buildIndexCommand(source);
                ConnectionBase conn = transport;
                return DateFormatter.parseIndexed(source, conn.transceive(cmd, cmd.length), false);
            }
            default:
                return super.readRecordRange(source);
        }
    }
}
