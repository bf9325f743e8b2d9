/*
 * Reader for meters that store each reading as one record or as a pair of records. The layout is
 * detected on first use and kept in protocol. readRecordRange probes the newest record to set
 * protocol and halves the reported count in paired mode. readRecord turns a logical index into a
 * record index and, in paired mode, merges the hematocrit record into the reading. readRange reads
 * a scaled pair of limits for a measure type.
 */
package app.reader;

import app.bluetooth.BleManager;
import app.bluetooth.ConnectionBase;

import format.DateFormatter;

import lab.HematocritMeasurement;
import lab.HemoglobinMeasurement;
import lab.IndexedMeasurement;
import lab.Measurement;

import measure.MeasureType;
import measure.ResultSource;
import measure.StripType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeriodicReader extends BaseReader {
    // -1 until detected, 1 for single records, 2 when each reading spans two records
    public int protocol = -1;

    public PeriodicReader(ConnectionBase connectionBase, int mode, int sendDelay, int readTimeout) {
        // The retry count is fixed at 3.
        super(connectionBase, mode, sendDelay, readTimeout, 3);
    }

    public PeriodicReader(BleManager bleManager) {
        super(bleManager);
    }

    /**
     * Hook run before every range query; it does nothing here.
     */
    public void prepare() {
    }

    /**
     * Sends a query with offset in the fourth slot and requires the reply to verify as 47. It
     * returns reply bytes 4 and 5 multiplied by scale, e.g. bytes 7 and 18 with scale 10 give [70,
     * 180].
     */
    public final List readScaledPair(int offset, int scale) {
        int[] payload = DateFormatter.frame(new int[]{81, 47, 162, offset, 0, 0, 163});
        ConnectionBase connectionBase = this.transport;
        int[] rxCmd = connectionBase.transceive(payload, payload.length);
        List<int[]> responses = new ArrayList();
        responses.add(rxCmd);
        List<Integer> expected = new ArrayList();
        expected.add(Integer.valueOf(47));
        DateFormatter.verifyResponses(responses, expected);
        return Arrays.asList(new Integer[]{rxCmd[4] * scale, rxCmd[5] * scale});
    }

    public List<Integer> readRange(MeasureType measureType) {
        int offset;
        int scale = 10;
        // Switches on the enum ordinal, so reordering MeasureType constants changes which offset
        // is queried. Unmapped types return [0, 0] without sending anything.
        switch (measureType.ordinal()) {
            case 0:
                offset = 0;
                break;
            case 12:
                offset = 6;
                break;
            case 13:
                offset = 4;
                scale = 1;
                break;
            case 14:
                offset = 1;
                scale = 1;
                break;
            case 15:
                offset = 5;
                scale = 1;
                break;
            case 16:
                offset = 2;
                scale = 1;
                break;
            case 17:
                offset = 3;
                break;
            case 18:
                offset = 8;
                break;
            default:
                offset = -1;
                scale = 1;
                break;
        }
        return offset == -1 ? Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(0)}) : readScaledPair(offset, scale);
    }

    @Override
    public Measurement readRecord(int i, ResultSource user) {
        Measurement reading;
        // The first read runs detection through readRecordRange, which sets protocol as a side
        // effect. If the meter reports no records, protocol stays -1 and indexes are still
        // doubled.
        if (this.protocol == -1) {
            readRecordRange(user);
        }
        int adjustedIndex = i;
        if (this.protocol != 1) {
            // In paired mode, logical index 3 becomes record 6.
            adjustedIndex = i * 2;
        }

        reading = readRecordAt(adjustedIndex, user);
        if (this.protocol == 2) {
            // A hematocrit record at the even position sets its own conversionFactor from
            // estimateHematocrit of its value and switches its unit to HB.
            if (reading instanceof HematocritMeasurement) {
                HematocritMeasurement hct = (HematocritMeasurement) reading;
                hct.conversionFactor = HematocritMeasurement.estimateHematocrit((int) hct.value);
                hct.unit = StripType.HB;
            } else {
                // the paired record following this one carries its hematocrit
                Measurement hctReading = readRecordAt(adjustedIndex + 1, user);
                // The partner is applied only when it is a HematocritMeasurement with the same
                // date, and the reading is not a HemoglobinMeasurement. The partner's strip
                // becomes the unit and its value the conversion factor.
                if ((hctReading instanceof HematocritMeasurement) && !(reading instanceof HemoglobinMeasurement)) {
                    HematocritMeasurement hct = (HematocritMeasurement) hctReading;
                    if (hct.date.equals(reading.getDate())) {
                        reading.unit = hct.displayUnit;
                        int i2 = (int) hct.value;
                        reading.conversionFactor = i2;
                        if (i2 != 65535) {
                            HematocritMeasurement.estimateHematocrit(i2);
                        }
                    }
                }
            }
        }
        return reading;
    }

    @Override
    public IndexedMeasurement readRecordRange(ResultSource source) {
        // prepare runs before the index query, so subclasses can send setup commands first.
        prepare();
        IndexedMeasurement range = super.readRecordRange(source);
        int index = range.index;
        // An empty store returns the range untouched and leaves protocol undetected.
        if (index == 0) {
            return range;
        }
        if (this.protocol == -1) {
            // Detection reads the last stored record. A HematocritMeasurement of type QC means
            // paired storage (2); anything else means single records (1).
            Measurement reading = readRecordAt(index - 1, source);
            this.protocol = 1;
            if ((reading instanceof HematocritMeasurement) && ((HematocritMeasurement) reading).measureUnit == StripType.QC) {
                this.protocol = 2;
            }
        }
        if (this.protocol != 1) {
            // Example: 10 stored records in paired mode are reported as 5 readings, with 4 as the
            // second index.
            index /= 2;
        }
        int i = index;
        return new IndexedMeasurement(range.data, (ResultSource) range.source, i, i - 1);
    }

    /**
     * Checks the user, sends the record and record-data commands for recordIndex exactly as given,
     * and parses both replies with parseRecordWithFlag.
     */
    public Measurement readRecordAt(int recordIndex, ResultSource user) {
        ensureSupported(user);
        int[] recordCommand = DateFormatter.buildRecordCommand(recordIndex, user);
        ConnectionBase transport = this.transport;
        int[] rxCmdA = transport.transceive(recordCommand, recordCommand.length);
        int[] recordDataCommand = DateFormatter.buildRecordDataCommand(recordIndex, user);
        return DateFormatter.parseRecordWithFlag(user, rxCmdA, transport.transceive(recordDataCommand, recordDataCommand.length), false);
    }

}
