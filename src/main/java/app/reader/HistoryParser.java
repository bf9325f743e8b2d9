/*
 * Decodes a 2048-value memory dump instead of talking to the device: the constructor passes null
 * to PeriodicReader's one-argument constructor and parses the 64-value header. readRecord then
 * decodes one 8-value slot from the record area at offsets 64 to 2047. The write and read indexes
 * taken from the header decide which slot a record number maps to, so the constructor must receive
 * the full 2048-value dump before readRecord or readLatest run. Each slot yields a packed date,
 * two flag bits, a value, a code and two small fields, from which readRecord picks a Measurement
 * subclass.
 */
package app.reader;

import format.DateFormatter;
import lab.CholesterolMeasurement;
import lab.GlucoseMeasurement;
import lab.HematocritMeasurement;
import lab.HemoglobinMeasurement;
import lab.IndexedMeasurement;
import lab.KetoneMeasurement;
import lab.LactateMeasurement;
import lab.Measurement;
import lab.UricAcidMeasurement;
import measure.ResultSource;
import measure.StripType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class HistoryParser extends PeriodicReader {
    /**
     * Six values from bytes 24 to 29.
     */
    public ArrayList extraValues;
    /**
     * Even-offset bytes 16, 18, 20 and 22; secondValues holds the odd bytes 17 to 23 at matching
     * positions.
     */
    public ArrayList firstValues;
    // model code from bytes 57 and 56, e.g. 0x42 0x06 gives "4206"
    public String modelCode;
    /**
     * The dump array itself, held by reference; readRecord and readLatest index into it directly.
     */
    public int[] raw;
    /**
     * Little-endian word from bytes 60-61.
     */
    public int readIndex;
    /**
     * Little-endian word from bytes 58-59.
     */
    public int recordCount;
    public String serialNumber;
    public ArrayList secondValues;
    /**
     * Little-endian word from bytes 62-63; readLatest treats 0xFFFF as a wrap back to 0.
     */
    public int writeIndex;

    public HistoryParser(int[] bytes, int size) {
        super(null);
        // Any other size leaves raw and every other field null or zero.
        if (size == 2048) {
            raw = bytes;
            int byte2 = bytes[2];
            int byte4 = bytes[4];
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, bytes[5] + 2000);
            cal.set(Calendar.MONTH, bytes[6] - 1);
            cal.set(Calendar.DAY_OF_MONTH, bytes[7]);
            cal.set(Calendar.HOUR_OF_DAY, bytes[8]);
            cal.set(Calendar.MINUTE, bytes[9]);
            cal.set(Calendar.SECOND, 0);
            cal.getTimeInMillis();
            int byte11 = bytes[11];
            int byte10 = bytes[10];
            int byte12 = bytes[12];
            int byte13 = bytes[13];
            int byte15 = bytes[15];
            int byte14 = bytes[14];
            firstValues = new ArrayList();
            secondValues = new ArrayList();
            for (int i = 0; i < 4; i++) {
                // Pairs come from bytes 16 to 23: i = 0 reads 16 and 17, i = 3 reads 22 and 23.
                int idx = (i * 2) + 16;
                firstValues.add(Integer.valueOf(bytes[idx]));
                secondValues.add(Integer.valueOf(bytes[idx + 1]));
            }
            extraValues = new ArrayList();
            for (int i = 0; i < 6; i++) {
                extraValues.add(Integer.valueOf(bytes[i + 24]));
            }
            int byte47 = bytes[47];
            int byte46 = bytes[46];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                // Each of bytes 48 to 55 becomes at least two zero-padded decimal digits, so 7
                // gives "07" and eight bytes of 0-99 give a 16-character serial.
                sb.append(String.format(Locale.US, "%02d", Integer.valueOf(bytes[i + 48])));
            }
            serialNumber = sb.toString();
            int byte57 = bytes[57];
            int byte56 = bytes[56];
            modelCode = String.format(Locale.US, "%02X%02X", byte57, byte56);
            // Little-endian words: bytes 58-59 give the record count, 60-61 the read index and
            // 62-63 the write index; 0x2C then 0x01 gives 300.
            recordCount = (bytes[59] << 8) + bytes[58];
            readIndex = (bytes[61] << 8) + bytes[60];
            writeIndex = (bytes[63] << 8) + bytes[62];
        }
    }

    public final int getRecordCount() {
        return recordCount;
    }

    public final String getModelCode() {
        return modelCode;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Maps record number i onto an 8-value slot relative to the write index, decodes it, and
     * returns null when the slot is empty.
     */
    public final Measurement readRecord(int i) {
        // The slot counts as empty when every checked byte is 0xFF or lies outside the record area (bytes 64-2047)
        boolean empty;
        int offset = 0;
        while (true) {
            // The scan covers 16 values, the slot at writeIndex - i and the one after it:
            // writeIndex 5 and i 2 check positions 88 to 103. If i exceeds writeIndex, the first
            // position is already below 64 and the slot counts as empty at once.
            if (offset < 16) {
                int index = ((writeIndex - i) * 8) + 64 + offset;
                if (index >= 64 && index < 2048) {
                    if (raw[index] != 255) {
                        empty = false;
                        break;
                    }
                    offset++;
                    continue;
                }
            }
            empty = true;
            break;
        }
        Object obj = null;
        if (!empty) {
            ArrayList array = new ArrayList();
            // Always true here, because a non-empty scan needs its first position at 64 or above,
            // which rules out i greater than writeIndex.
            if (i <= writeIndex) {
                ArrayList internal = new ArrayList();
                int[] buf = new int[4];
                int[] bufb = new int[4];
                // With equal indexes the decoded slot is the one the scan checked.
                if (writeIndex == readIndex) {
                    int base = ((writeIndex - i) * 8) + 64;
                    System.arraycopy(raw, base, buf, 0, 4);
                    System.arraycopy(raw, base + 4, bufb, 0, 4);
                } else if (writeIndex > readIndex) {
                    // With write ahead of read, counting starts at readIndex and wraps: writeIndex
                    // 10, readIndex 4 and i 6 give i1 = -2, slot 11 - 2 = 9 and base 136. If
                    // writeIndex is below readIndex, neither branch runs and both buffers stay
                    // zero.
                    int i1 = readIndex - i;
                    if (i1 >= 0) {
                        int base = (i1 * 8) + 64;
                        System.arraycopy(raw, base, buf, 0, 4);
                        System.arraycopy(raw, base + 4, bufb, 0, 4);
                    } else {
                        int base = (((writeIndex + 1) + i1) * 8) + 64;
                        System.arraycopy(raw, base, buf, 0, 4);
                        System.arraycopy(raw, base + 4, bufb, 0, 4);
                    }
                }
                internal.add(buf);
                internal.add(bufb);
                // Packed date: year = (m1 >> 1) + 2000, month = ((m1 & 1) << 3) + (m0 >> 5), day =
                // m0 & 31, so m1 = 0x30 and m0 = 0x6F give 15 March 2024; Calendar months are
                // 0-based, hence the - 1.
                int m0 = buf[0];
                int m1 = buf[1];
                int mm = buf[2] & 63;
                int hh = buf[3] & 31;
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, (m1 >> 1) + 2000);
                calendar.set(Calendar.MONTH, ((m1 & 1) << 3) + (m0 >> 5) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, m0 & 31);
                calendar.set(Calendar.HOUR_OF_DAY, hh);
                calendar.set(Calendar.MINUTE, mm);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Bits 6 and 7 of the hour byte are two separate flags.
                boolean infect = (((buf[3] >> 6) & 1) == 1);
                boolean avg = (((buf[3] >> 7) & 1) == 1);
                // The value is a little-endian word from bufb[0..1]; the code has 10 bits, with
                // the low two bits of bufb[3] above bufb[2], so bufb[2] = 44 and bufb[3] = 0x41
                // give 300.
                int data = (bufb[1] << 8) + bufb[0];
                int code = ((bufb[3] & 3) << 8) + bufb[2];
                // From the same bufb[3], bits 6-7 become the kind entry and bits 2-5 the strip
                // code, so 0x41 gives kind 1 and code 0.
                int flags = bufb[3];
                // The positions in this list are read back by index below, so the add order must
                // match those get calls.
                array.add(internal);
                array.add(calendar);
                array.add(Boolean.valueOf(infect));
                array.add(Boolean.valueOf(avg));
                array.add(Integer.valueOf(data));
                array.add(Integer.valueOf(code));
                array.add(Integer.valueOf(flags >> 6));
                array.add(Integer.valueOf((flags & 60) >> 2));
            }
            obj = array;
        }
        if (obj == null) {
            return null;
        }
        List list = (List) obj;
        List samples = (List) list.get(0);
        Date date = ((Calendar) list.get(1)).getTime();
        Boolean.valueOf(list.get(2).toString()).booleanValue();
        // Position 3 holds bit 7 of the hour byte.
        boolean isMeasurement = Boolean.valueOf(list.get(3).toString());
        int a0 = Integer.valueOf(list.get(4).toString());
        int a1 = Integer.valueOf(list.get(5).toString());
        int kind = Integer.valueOf(list.get(6).toString());
        int a3 = Integer.valueOf(list.get(7).toString());
        // Kind 1, 2 and 3 select AC, PC and QC; any other kind, including 0, stays General.
        StripType stripType = StripType.General;
        if (kind == 1) {
            stripType = StripType.AC;
        } else if (kind == 2) {
            stripType = StripType.PC;
        } else if (kind == 3) {
            stripType = StripType.QC;
        }
        StripType type = DateFormatter.stripTypeOf(a3);
        // Dispatch is by ordinal, so reordering StripType's constants changes which class is
        // built. Ordinals 4 to 9 get their own classes, and all others fall to glucose, which
        // takes only the value and both strip types.
        switch (type.ordinal()) {
            case 4:
                return new HematocritMeasurement(samples, date, isMeasurement, a0, a1, stripType, 0);
            case 5:
                return new KetoneMeasurement(samples, date, isMeasurement, a0, a1, stripType, 0);
            case 6:
                return new HemoglobinMeasurement(samples, date, isMeasurement, a0, a1, stripType, 0);
            case 7:
                return new UricAcidMeasurement(samples, date, isMeasurement, a0, a1, stripType, 0);
            case 8:
                return new CholesterolMeasurement(samples, date, isMeasurement, a0, a1, stripType, 0);
            case 9:
                return new LactateMeasurement(samples, date, isMeasurement, a0, a1, stripType, 0);
            default:
                return new GlucoseMeasurement(samples, date, a0, stripType, type);
        }
    }

    /**
     * Builds an IndexedMeasurement from the header indexes alone, with the source fixed to
     * CurrentUser and each index advanced by one.
     */
    public final IndexedMeasurement readLatest() {
        ResultSource source = ResultSource.CurrentUser;
        // A write index of 0xFFFF resets both results to 0, and the read value is also tested
        // against writeIndex; write 9 and read 3 give 10 and 4.
        int newWrite = writeIndex == 0xFFFF ? 0 : writeIndex + 1;
        int newRead = writeIndex == 0xFFFF ? 0 : readIndex + 1;
        ArrayList list = new ArrayList();
        // Raw header bytes in the order write low, write high, read low, read high.
        int[] quad = new int[4];
        quad[0] = raw[62];
        quad[1] = raw[63];
        quad[2] = raw[60];
        quad[3] = raw[61];
        list.add(quad);
        return new IndexedMeasurement(list, source, newWrite, newRead);
    }
}
