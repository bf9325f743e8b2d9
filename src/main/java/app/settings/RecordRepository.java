/*
 * Holds one of several unrelated payloads picked by the constructor and tagged by kind: two
 * database tables (kind 0), a concurrent map with a reference queue (1), bounds with elements (3),
 * or a polynomial over a ModulusGF whose coefficients are stored highest degree first (4).
 * Database instances come from the getInstance singleton. They read medical_record rows into
 * MedicalRecord objects, and toEntry turns those into RecordItem subclasses chosen by record type.
 * Polynomial methods reduce coefficients modulo 929 and return new instances instead of changing
 * this one. Every method casts dataSource and payload to the types its kind implies, so calling it
 * on another kind throws ClassCastException. The constructors and methods of kinds 3 and 4 were
 * moved unchanged into RecordRepositoryResidue, which stays out of the build.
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
import db.RecordDao;
import measure.MeasureType;
import model.MedicalRecord;
import record.BgRecord;
import record.ChemRecord;
import record.RecordItem;
import record.SimpleEntry;
import record.TypedEntry;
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

    public RecordRepository(SQLiteDatabase database) {
        this.kind = 0;
        this.dataSource = new MedicalRecordTable(database, 0);
        this.payload = new TeleHealthUrlTable(database, 1);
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
                recordItem.date = new Date(medicalRecord.datetime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else if (i == 7) {
                recordItem = new TypedEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.datetime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else if (i == 8) {
                recordItem = new TypedEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.datetime);
                recordItem.recStatus = medicalRecord.recStatus;
                recordItem.content = medicalRecord.content;
                return recordItem;
            } else if (i == 60 || i == 61) {
                recordItem = new SimpleEntry();
                recordItem.id = medicalRecord.id;
                recordItem.date = new Date(medicalRecord.datetime);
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
            recordItem.date = new Date(medicalRecord.datetime);
            recordItem.recStatus = medicalRecord.recStatus;
            recordItem.content = medicalRecord.content;
            bgRecord2.value1 = medicalRecord.value1;
            // value4 is truncated to an int before conversion, so a stored 5.9 is converted as 5.
            bgRecord2.value4 = UnitConverter.toTag((int) medicalRecord.value4);
            bgRecord2.measureType = UnitConverter.convertType(medicalRecord.type);
            bgRecord2.type1 = UnitConverter.toTag(medicalRecord.type1);
            recordItem.supportMeterSpecRange = medicalRecord.supportMeterSpecRange;
            bgRecord2.value8 = medicalRecord.value8;
        } else {
            // Reached only for types 90 to 96. It copies value6 and value7 in addition to the
            // shared fields and gives value8 the int read just before.
            chemRecord = new ChemRecord();
            recordItem = chemRecord;
            recordItem.id = medicalRecord.id;
            recordItem.date = new Date(medicalRecord.datetime);
            recordItem.recStatus = medicalRecord.recStatus;
            recordItem.content = medicalRecord.content;
            chemRecord.value1 = medicalRecord.value1;
            chemRecord.measureType = UnitConverter.convertType(medicalRecord.type);
            chemRecord.type1 = UnitConverter.toTag(medicalRecord.type1);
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
            medicalRecord.datetime = debugQuery.getLong(debugQuery.getColumnIndexOrThrow("m_datetime"));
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
            // value_8 is read again, and setValue8 gets the same getInt result as above.
            medicalRecord.setValue8(debugQuery.getInt(debugQuery.getColumnIndexOrThrow("value_8")));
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

}
