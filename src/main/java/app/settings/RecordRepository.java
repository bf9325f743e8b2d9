/*
 * Holds one of several unrelated payloads picked by the constructor and tagged by kind: two
 * database tables (kind 0), a concurrent map with a reference queue (1), bounds with elements (3),
 * or a polynomial over a ModulusGF whose coefficients are stored highest degree first (4).
 * Database instances come from the getInstance singleton. They read medical_record rows into
 * MedicalRecord objects, and toEntry turns those into RecordItem subclasses chosen by record type.
 * Polynomial methods reduce coefficients modulo 929 and return new instances instead of changing
 * this one. Every method casts dataSource and payload to the types its kind implies, so calling it
 * on another kind throws ClassCastException.
 */
package app.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.health.db.MedicalRecordTable;
import app.health.db.TeleHealthUrlTable;
import com.google.zxing.pdf417.decoder.ec.ModulusGF;
import db.RecordDao;
import elements.Element;
import geometry.Bounds;
import measure.MeasureType;
import model.MedicalRecord;
import records.BgRecord;
import records.ChemRecord;
import records.RecordItem;
import records.SimpleEntry;
import records.TypedEntry;
import unit.UnitConverter;

public class RecordRepository {

    /**
     * Holds the first constructor argument, or an object the constructor builds. For kind 0 it is
     * the MedicalRecordTable that queries go through, and for kind 4 it is the ModulusGF that
     * every arithmetic result is checked against and shares.
     */
    public final Object dataSource;
    public static RecordRepository instance;
    /**
     * For kind 4 this is the coefficient array, highest degree first, with index 0 nonzero unless
     * the array is exactly {0}. isZero and getDegree depend on that shape.
     */
    public final Object payload;
    /**
     * Tag for which constructor ran (0, 1, 3 or 4). Only toString reads it; every other method
     * assumes the right kind without checking.
     */
    public final int kind;

    public RecordRepository() {
        this.kind = 1;
        this.dataSource = new ConcurrentHashMap<>(16, 0.75f, 10);
        this.payload = new ReferenceQueue<>();
    }

    public RecordRepository(Bounds bounds, Element[] elements) {
        this.kind = 3;
        this.dataSource = bounds;
        this.payload = elements;
    }

    public RecordRepository(SQLiteDatabase database) {
        this.kind = 0;
        this.dataSource = new MedicalRecordTable(database, 0);
        this.payload = new TeleHealthUrlTable(database, 1);
    }

    /**
     * Throws on an empty array, so every polynomial has at least one coefficient and index 0
     * always exists for isZero and evaluate.
     */
    public RecordRepository(ModulusGF modulusGF, int[] coefficients) {
        this.kind = 4;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.dataSource = modulusGF;
        int length = coefficients.length;
        // Strip leading zero coefficients, keeping a single zero for the zero polynomial
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero;
            // Scans to the first nonzero coefficient. For example {0,0,3,5} stops at index 2 and
            // keeps {3,5}, meaning 3x+5, while {0,0,0} runs to the end and becomes {0}.
            for (firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; firstNonZero++) {
            }
            if (firstNonZero == length) {
                this.payload = new int[]{0};
            } else {
                int newLength = length - firstNonZero;
                int[] trimmed = new int[newLength];
                System.arraycopy(coefficients, firstNonZero, trimmed, 0, newLength);
                this.payload = trimmed;
            }
        } else {
            // With no leading zero the caller's array is kept by reference, so changing it later
            // changes this polynomial.
            this.payload = coefficients;
        }
    }

    /**
     * Only record types 1, 2, 7, 8, 60, 61 and 90 to 96 produce an entry, and any other type
     * returns null. Types 2, 60 and 61 become a SimpleEntry and types 7 and 8 become a TypedEntry,
     * each with only id, date, status and content copied.
     */
    public static RecordItem toEntry(MedicalRecord medicalRecord) {
        ChemRecord chemRecord;
        RecordItem recordItem;
        BgRecord bgRecord2;
        int i = medicalRecord.type;
        if (i != 1) {
            if (i == 2) {
                recordItem = new SimpleEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.dateTime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else if (i == 7) {
                recordItem = new TypedEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.dateTime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else if (i == 8) {
                recordItem = new TypedEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.dateTime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else if (i == 60 || i == 61) {
                recordItem = new SimpleEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.dateTime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else {
                // Types 90 to 96 fall through to the shared code below and take the ChemRecord
                // branch, because i is not 1.
                switch (i) {
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 96:
                        break;
                    default:
                        return null;
                }
            }
        }
        if (i == 1) {
            BgRecord bgRecord3 = new BgRecord();
            bgRecord2 = bgRecord3;
            recordItem = bgRecord3;
            recordItem.id = medicalRecord.id;
            recordItem.date = new Date(medicalRecord.dateTime);
            recordItem.recStatus = medicalRecord.recStatus;
            recordItem.content = medicalRecord.content;
            bgRecord2.value1 = medicalRecord.value1;
            // value4 is truncated to an int before conversion, so a stored 5.9 is converted as 5.
            bgRecord2.value4 = UnitConverter.convert((int) medicalRecord.value4);
            bgRecord2.measureType = UnitConverter.convertType(medicalRecord.type);
            bgRecord2.type1 = UnitConverter.convert(medicalRecord.type1);
            recordItem.supportMeterSpecRange = medicalRecord.supportMeterSpecRange;
            bgRecord2.value8 = medicalRecord.value8;
        } else {
            // Reached only for types 90 to 96. It copies value6 and value7 in addition to the
            // shared fields and gives value8 the int read just before.
            chemRecord = new ChemRecord();
            recordItem = chemRecord;
            recordItem.id = medicalRecord.id;
            recordItem.date = new Date(medicalRecord.dateTime);
            recordItem.recStatus = medicalRecord.recStatus;
            recordItem.content = medicalRecord.content;
            chemRecord.value1 = medicalRecord.value1;
            chemRecord.measureType = UnitConverter.convertType(medicalRecord.type);
            chemRecord.type1 = UnitConverter.convert(medicalRecord.type1);
            chemRecord.value6 = medicalRecord.value6;
            chemRecord.value7 = medicalRecord.value7;
            int i2 = medicalRecord.value8;
            recordItem.supportMeterSpecRange = medicalRecord.supportMeterSpecRange;
            chemRecord.value8 = i2;
        }
        return recordItem;
    }

    /**
     * Maps each record through toEntry in order. Records of unhandled types add null elements
     * instead of being skipped, so the result keeps the input's size and positions.
     */
    public static ArrayList toEntries(ArrayList<MedicalRecord> list) {
        ArrayList<RecordItem> arrayList = new ArrayList<>();
        Iterator<MedicalRecord> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(toEntry(it.next()));
        }
        return arrayList;
    }

    /**
     * Builds the instance from the database passed on the first call only. Later calls return that
     * same instance whatever database or forRead value they pass. The method lock and the inner
     * block both lock the class object.
     */
    public static synchronized RecordRepository getInstance(SQLiteDatabase sQLiteDatabase, boolean forRead) {
        RecordRepository recordDataSource;
        synchronized (RecordRepository.class) {
            if (instance == null) {
                instance = new RecordRepository(sQLiteDatabase);
            }
            recordDataSource = instance;
        }
        return recordDataSource;
    }

    public final RecordItem findEntry(int i, boolean withInsulin) {
        // The id is passed as a string. A missing row gives null, and so does a row whose type
        // toEntry does not handle.
        MedicalRecord medicalRecord = ((MedicalRecordTable) this.dataSource).findRecordById(String.valueOf(i), withInsulin);
        if (medicalRecord == null) {
            return null;
        }
        return toEntry(medicalRecord);
    }

    /**
     * Returns the newest record of the given measure type whose isdemo column is 1 when
     * hasMealType is true and 0 otherwise, or null when no row matches.
     */
    public final RecordItem queryRecords(MeasureType measureType, boolean hasMealType) {
        String valueOf = String.valueOf(measureType.code);
        StringBuilder sb;
        ArrayList<String> arrayList = new ArrayList<>();
        String str2 = RecordDao.joinColumns(MedicalRecordTable.getColumns());
        sb = new StringBuilder();
        sb.append(" SELECT " + str2);
        sb.append(" FROM medical_record WHERE 1 = 1 ");
        // Placeholders are added to the SQL and their values to arrayList in the same order, and
        // the query depends on that order to bind each value to the right condition.
        sb.append(" AND isdemo = ? ");
        arrayList.add(hasMealType ? "1" : "0");
        if (!TextUtils.isEmpty(valueOf)) {
            sb.append(" AND m_type = ? ");
            arrayList.add(valueOf);
        }
        if (!TextUtils.isEmpty(null)) {
            sb.append(" AND m_datetime >= ? ");
            arrayList.add(null);
        }
        if (!TextUtils.isEmpty(null)) {
            sb.append(" AND m_datetime <= ? ");
            arrayList.add(null);
        }
        // Newest first, so entry 0 below is the most recent matching record.
        sb.append(" ORDER BY m_datetime DESC ");
        Cursor debugQuery = ((MedicalRecordTable) this.dataSource).query(sb.toString(), arrayList);
        debugQuery.getCount();
        ArrayList<MedicalRecord> arrayList2 = new ArrayList<>();
        while (debugQuery.moveToNext()) {
            MedicalRecord medicalRecord = new MedicalRecord();
            // getColumnIndexOrThrow throws IllegalArgumentException if the selected columns lack
            // any of these names, so this list must match MedicalRecordTable.getColumns.
            medicalRecord.id = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("_id"));
            medicalRecord.type = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("m_type"));
            medicalRecord.dateTime = debugQuery.getLong(debugQuery.getColumnIndexOrThrow("m_datetime"));
            medicalRecord.value1 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_1"));
            medicalRecord.value2 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_2"));
            medicalRecord.value3 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_3"));
            medicalRecord.value4 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_4"));
            medicalRecord.value5 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_5"));
            medicalRecord.value6 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_6"));
            medicalRecord.value7 = debugQuery.getDouble(debugQuery.getColumnIndexOrThrow("value_7"));
            medicalRecord.setValue8((int) debugQuery.getInt(debugQuery.getColumnIndexOrThrow("value_8")));
            medicalRecord.measureSlot = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("measure_slot"));
            medicalRecord.meterProfileId = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("meter_profile_id"));
            medicalRecord.rawData = debugQuery.getString(debugQuery.getColumnIndexOrThrow("raw_data"));
            medicalRecord.recStatus = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("rec_status"));
            medicalRecord.recStatus2 = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("rec_status2"));
            medicalRecord.dataSysId = debugQuery.getString(debugQuery.getColumnIndexOrThrow("data_sys_id"));
            debugQuery.getString(debugQuery.getColumnIndexOrThrow("gid"));
            debugQuery.getString(debugQuery.getColumnIndexOrThrow("pid"));
            medicalRecord.isDemo = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("isdemo"));
            medicalRecord.extensionId = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("extension_id"));
            medicalRecord.content = debugQuery.getString(debugQuery.getColumnIndexOrThrow("content"));
            medicalRecord.type1 = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("type1"));
            medicalRecord.type2 = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("type2"));
            medicalRecord.supportMeterSpecRange = debugQuery.getInt(debugQuery.getColumnIndexOrThrow("support_meter_specrange"));
            // value_8 is read again as a string and parsed, and setValue8 gets that parsed value
            // instead of the getInt result from above.
            medicalRecord.setValue8(Integer.valueOf(debugQuery.getString(debugQuery.getColumnIndexOrThrow("value_8"))));
            arrayList2.add(medicalRecord);
        }
        // The cursor is closed only on this path, so an exception while reading rows leaves it
        // open.
        debugQuery.close();
        ArrayList<RecordItem> entries = toEntries(arrayList2);
        if (entries.size() > 0) {
            // The first entry can be null when the newest row's type has no mapping, even if later
            // rows would map.
            return (RecordItem) entries.get(0);
        }
        return null;
    }

    /**
     * Both polynomials must share an equal ModulusGF. If either is zero the other is returned as
     * is, without copying.
     */
    public final RecordRepository add(RecordRepository modulusPoly) {
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        if (!ModulusGF.equals((ModulusGF) modulusPoly.dataSource)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (isZero()) {
            return modulusPoly;
        } else {
            if (modulusPoly.isZero()) {
                return this;
            }
            int[] ai1 = (int[]) this.payload;
            int[] ai = (int[]) modulusPoly.payload;
            // After the swap ai1 is the longer array. Its extra leading coefficients are copied
            // unchanged, and the shorter one is added into the low-degree end.
            if (ai1.length <= ai.length) {
                int[] temp = ai;
                ai = ai1;
                ai1 = temp;
            }
            int[] ai2 = new int[ai1.length];
            int lengthDiff = ai1.length - ai.length;
            System.arraycopy(ai1, 0, ai2, 0, lengthDiff);
            for (int i = lengthDiff; i < ai1.length; i++) {
                // Example: {1,2,3} plus {4,5} gives lengthDiff 1, so the result is {1, 6, 8}. Each
                // sum is reduced modulo 929, and if leading terms cancel, the constructor trims
                // the zeros.
                ai2[i] = (ai[i - lengthDiff] + ai1[i]) % 929;
            }
            return new RecordRepository(ModulusGF, ai2);
        }
    }

    public final boolean isZero() {
        // Correct only because the constructor strips leading zeros, which leaves {0} as the only
        // array starting with 0.
        return ((int[]) this.payload)[0] == 0;
    }

    public final RecordRepository subtract(RecordRepository modulusPoly) {
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        if (!ModulusGF.equals((ModulusGF) modulusPoly.dataSource)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (modulusPoly.isZero()) {
            return this;
        } else {
            // Subtraction is done by adding the additive inverse from negate.
            return add(modulusPoly.negate());
        }
    }

    public final RecordRepository negate() {
        Object obj = this.payload;
        int[] iArr = new int[((int[]) obj).length];
        for (int i = 0; i < iArr.length; i++) {
            // Maps each c to (929 - c) mod 929, so 0 stays 0 and 5 becomes 924. This assumes
            // coefficients lie in 0 to 928.
            iArr[i] = (929 - ((int[]) obj)[i]) % 929;
        }
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        return new RecordRepository(ModulusGF, iArr);
    }

    public final RecordRepository multiply(RecordRepository modulusPoly) {
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        if (!ModulusGF.equals((ModulusGF) modulusPoly.dataSource)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (isZero() || modulusPoly.isZero()) {
            // Returns ModulusGF.c when either operand is zero.
            return ModulusGF.c;
        } else {
            int[] ai = (int[]) this.payload;
            int i = ai.length;
            int[] ai1 = (int[]) modulusPoly.payload;
            int i1 = ai1.length;
            // The product of lengths m and n has m + n - 1 coefficients. Each result slot
            // accumulates ModulusGF.b of a coefficient pair whose indices sum to it, reduced
            // modulo 929.
            int[] ai2 = new int[((i + i1) - 1)];
            for (int i2 = 0; i2 < i; i2++) {
                int i3 = ai[i2];
                for (int i4 = 0; i4 < i1; i4++) {
                    ai2[i2 + i4] = (ModulusGF.b(i3, ai1[i4]) + ai2[i2 + i4]) % 929;
                }
            }
            return new RecordRepository(ModulusGF, ai2);
        }
    }

    public final int getDegree() {
        return ((int[]) this.payload).length - 1;
    }

    public final RecordRepository scale(int val) {
        int[] ai;
        int i;
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        // A zero factor returns ModulusGF.c and a factor of 1 returns this instance. Any other
        // value builds a new array of ModulusGF.b(coefficient, val) results, with no trimming
        // beyond what the constructor does.
        if (val == 0) {
            return ModulusGF.c;
        }
        if (val == 1) {
            return this;
        }
        ai = (int[]) this.payload;
        i = ai.length;
        int[] ai1 = new int[i];
        for (int j = 0; j < i; j++) {
            ai1[j] = ModulusGF.b(ai[j], val);
        }
        return new RecordRepository(ModulusGF, ai1);
    }

    /**
     * Degree counts from the constant term, which is stored last. For {3,5}, degree 0 gives 5 and
     * degree 1 gives 3. A degree above getDegree gives a negative index and throws.
     */
    public final int getCoefficient(int degree) {
        int[] iArr = (int[]) this.payload;
        return iArr[iArr.length - 1 - degree];
    }

    /**
     * Has two shortcuts: at 0 it returns the constant term, and at 1 it returns the sum of all
     * coefficients modulo 929. For {3,5} at 1 that is 8.
     */
    public final int evaluate(int a) {
        int i = 1;
        if (a == 0) {
            return getCoefficient(0);
        }
        int length = ((int[]) this.payload).length;
        if (a == 1) {
            int sum = 0;
            int value = 0;
            int[] iArr2 = (int[]) this.payload;
            int length2 = iArr2.length;
            while (value < length2) {
                sum = (sum + iArr2[value]) % 929;
                value++;
            }
            return sum;
        }
        ModulusGF ModulusGF = (ModulusGF) this.dataSource;
        int first = ((int[]) this.payload)[0];
        // Horner-style fold from the highest coefficient down: at each step the running value goes
        // through ModulusGF.b with a, the next coefficient is added, and the result is reduced
        // modulo 929.
        while (i < length) {
            first = (ModulusGF.b(a, first) + ((int[]) this.payload)[i]) % 929;
            i++;
        }
        return first;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder;
        // Only polynomials get a custom form. Other kinds fall back to Object.toString.
        switch (this.kind) {
            case 4:
                stringBuilder = new StringBuilder(getDegree() * 8);
                for (int degree = getDegree(); degree >= 0; degree--) {
                    int coefficient = getCoefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            stringBuilder.append(" - ");
                            coefficient = -coefficient;
                        } else if (stringBuilder.length() > 0) {
                            stringBuilder.append(" + ");
                        }
                        // Writes terms from highest degree down, skipping zero coefficients and
                        // omitting a coefficient of 1 unless the term is constant. {1,0,5} prints
                        // as "x^2 + 5".
                        if (degree == 0 || coefficient != 1) {
                            stringBuilder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                stringBuilder.append('x');
                            } else {
                                stringBuilder.append("x^");
                                stringBuilder.append(degree);
                            }
                        }
                    }
                }
                return stringBuilder.toString();
            default:
                break;
        }
        return super.toString();
    }

}
