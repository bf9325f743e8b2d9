/*
 * Reads and writes measurement rows of the medical_record table on an Android SQLite database
 * through the RecordDao base class. Every query builds its SQL by appending conditions to a WHERE
 * 1 = 1 clause, binds string parameters through query(), and always filters on isdemo, so demo and
 * real data stay apart. The getColumns list feeds the select lists, and three readers copy each
 * row's columns into MedicalRecord objects. queryMeterRecords instead joins a meter profile table
 * and returns positional Object arrays after folding some rows into others. Writes go through
 * insertRecord, and insertRecords runs a batch of those inside one transaction.
 */
package app.health.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import db.RecordDao;

import model.MedicalRecord;

import unit.UnitConverter;

import app.database.NumberUtils;

/**
 * The query, insert and joinColumns methods and the database field used below all come from
 * RecordDao.
 */
public final class MedicalRecordTable extends RecordDao {
    /**
     * A _type of 1 passes the setting table name to RecordDao, and any other value, 0 included,
     * passes medical_record; the SELECT statements below name medical_record in their own SQL text
     * either way.
     */
    public MedicalRecordTable(final SQLiteDatabase _database, int _type) {
        super(_database, ((_type == 1) ? "setting" : "medical_record"));
    }

    /**
     * Returns a new list of the 25 medical_record column names used for the select lists of
     * hasMatchingRecord, queryRecordsInRange, queryRecordsByType and findRecordById. Each call
     * builds a fresh list, so a caller can change it without affecting others.
     */
    static public ArrayList<String> getColumns() {
        ArrayList<String> colNames = new ArrayList<>();
        colNames.add("_id");
        colNames.add("m_type");
        colNames.add("m_datetime");
        colNames.add("value_1");
        colNames.add("value_2");
        colNames.add("value_3");
        colNames.add("value_4");
        colNames.add("value_5");
        colNames.add("value_6");
        colNames.add("value_7");
        colNames.add("value_8");
        colNames.add("measure_slot");
        colNames.add("meter_profile_id");
        colNames.add("raw_data");
        colNames.add("rec_status");
        colNames.add("rec_status2");
        colNames.add("data_sys_id");
        colNames.add("gid");
        colNames.add("pid");
        colNames.add("isdemo");
        colNames.add("extension_id");
        colNames.add("content");
        colNames.add("type1");
        colNames.add("type2");
        colNames.add("support_meter_specrange");

        return colNames;
    }

    /**
     * Returns 1 if some row with the given demo flag, m_type and exact m_datetime holds value_1
     * equal to _value1 within 0.0001, value_2 and value_3 within 0.0001 of zero, and a zero raw
     * pattern; otherwise it returns 0. The loop stops at the first match, so the result is never
     * above 1.
     */
    public final int hasMatchingRecord(String _type, boolean _isDemo, double _value1, long _datetime) {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> colNames = getColumns();

        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        // WHERE 1 = 1 lets every later condition start with AND, whether or not any condition came
        // before it.
        sql += " FROM medical_record WHERE 1 = 1 ";

        sql += " AND isdemo = ? ";
        // Parameters are bound as strings in the order their ? marks are appended, so the boolean
        // becomes "1" or "0".
        params.add((_isDemo ? "1" : "0"));

        // Only for m_type "1" are rows whose value_4 is 3 left out; a null or empty _type skips
        // this check.
        if (!TextUtils.isEmpty(_type) && _type.equals(String.valueOf(1))) {
            sql += " AND value_4 != 3 ";
        }

        sql += " AND m_type = ? ";
        params.add(_type);

        sql += " AND m_datetime = ? ";
        // m_datetime must match exactly, bound as the decimal string of the long.
        params.add(String.valueOf(_datetime));

        sql += " ORDER BY m_datetime DESC ";

        Cursor cursor = query(sql, params);
        int recordCount = 0;
        while (cursor.moveToNext()) {
            double value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            double value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            double value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            String rawData = "";

            // For type "8", raw_data is read and, when it splits on "~" into exactly two parts,
            // only the part after the tilde is kept, so "a~0-0-0-0-0-0-0" leaves "0-0-0-0-0-0-0".
            // Other types keep the empty string.
            if (_type.equals("8")) {
                rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
                String[] rawArray = rawData.split("~");
                if (rawArray.length == 2)
                    rawData = rawArray[1];
            }

            // An empty raw value, which every type other than "8" has here, counts as the all-zero
            // pattern, so for those types only the three numeric values decide the match.
            if (TextUtils.isEmpty(rawData)) {
                rawData = "0-0-0-0-0-0-0";
            }
            // Every ".0" is removed, so "0.0-0.0-0.0-0.0-0.0-0.0-0.0" becomes "0-0-0-0-0-0-0" and
            // matches the pattern below.
            rawData = rawData.replace(".0", "");

            double compareValue = _value1;
            // For type "93", the stored value_1 and the argument both pass through
            // UnitConverter.convertLactate before comparing, so the tolerance applies to the
            // converted numbers.
            if (_type.equals("93")) {
                value1 = UnitConverter.convertLactate(value1);
                compareValue = UnitConverter.convertLactate(_value1);
            }

            // Each pair of bounds forms a window of plus or minus 0.0001. With _value1 at 5.0, a
            // stored 5.00005 matches and 5.0002 does not, and value_2 and value_3 must lie that
            // close to zero.
            if (compareValue <= (value1 + 0.0001) && compareValue >= (value1 - 0.0001) &&
                    0 <= (value2 + 0.0001) && 0 >= (value2 - 0.0001) &&
                    0 <= (value3 + 0.0001) && 0 >= (value3 - 0.0001) &&
                    rawData.equals("0-0-0-0-0-0-0")) {

                recordCount++;
                break;
            }
        }
        // The cursor is closed after the loop, also when break ends the loop early.
        cursor.close();
        return recordCount;
    }

    /**
     * Returns the rows for one demo flag, newest m_datetime first, optionally limited to one
     * m_type and to an inclusive range from _startDate to _endDate. A null or empty argument drops
     * its condition, so with all three empty every row for that flag comes back. Rows with value_4
     * of 3 are always left out.
     */
    public final ArrayList<model.MedicalRecord> queryRecordsInRange(String _type, String _startDate, String _endDate, boolean _isDemo) {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> colNames = MedicalRecordTable.getColumns();

        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        sql += " FROM ";
        sql += "medical_record WHERE 1 = 1 ";
        sql += " AND isdemo = ? ";
        params.add((_isDemo ? "1" : "0"));

        if (!TextUtils.isEmpty(_type)) {
            sql += " AND m_type = ? ";
            params.add(_type);
        }
        // The bounds are bound as strings and compared with m_datetime as given; a caller passing
        // only _startDate gets everything from that point on.
        if (!TextUtils.isEmpty(_startDate)) {
            sql += " AND m_datetime >= ? ";
            params.add(_startDate);
        }
        if (!TextUtils.isEmpty(_endDate)) {
            sql += " AND m_datetime <= ? ";
            params.add(_endDate);
        }

        sql += " AND value_4 != 3 ";
        sql += " ORDER BY m_datetime DESC ";

        Cursor cursor = query(sql, params);

        ArrayList<model.MedicalRecord> recordList = new ArrayList<>();

        // Each row becomes a new MedicalRecord filled column by column. getColumnIndexOrThrow
        // throws if a name is absent from the select list, so getColumns and this block must name
        // the same columns.
        while (cursor.moveToNext()) {
            model.MedicalRecord item = new model.MedicalRecord();

            item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            item.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            item.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            item.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            item.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            item.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            item.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            item.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            item.value6 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
            item.value7 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
            item.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            item.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            item.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            item.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            item.recStatus2 = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            item.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            item.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            item.extensionId = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            item.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            item.type1 = cursor.getInt(cursor.getColumnIndexOrThrow("type1"));
            item.type2 = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
            item.supportMeterSpecRange = cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"));

            item.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));

            recordList.add(item);
        }
        cursor.close();

        return recordList;
    }

    //get medical records history by type
    public final ArrayList<model.MedicalRecord> queryRecordsByType(String _type, boolean _isDemo) {

        // Uses the same filters as queryRecordsInRange without the date bounds. Records sharing an
        // m_datetime come out by _id, highest first.
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> colNames = MedicalRecordTable.getColumns();

        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        sql += " FROM ";
        sql += "medical_record WHERE 1 = 1 ";
        sql += " AND isdemo = ? ";
        params.add((_isDemo ? "1" : "0"));
        if (!TextUtils.isEmpty(_type)) {
            sql += " AND m_type = ? ";
            params.add(_type);
        }

        sql += " AND value_4 != 3 ";
        sql += " ORDER BY m_datetime DESC, _id DESC ";
        Cursor cursor = query(sql, params);

        ArrayList<model.MedicalRecord> recordList = new ArrayList<>();

        // This copy mirrors queryRecordsInRange field for field; keep it in step with that method
        // and with findRecordById when a column is added.
        while (cursor.moveToNext()) {
            model.MedicalRecord item = new model.MedicalRecord();

            item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            item.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            item.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            item.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            item.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            item.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            item.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            item.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            item.value6 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
            item.value7 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
            item.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            item.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            item.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            item.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            item.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            item.recStatus2 = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            item.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            item.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            item.extensionId = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            item.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            item.type1 = cursor.getInt(cursor.getColumnIndexOrThrow("type1"));
            item.type2 = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
            item.supportMeterSpecRange = cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"));

            item.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));

            recordList.add(item);
        }
        cursor.close();

        return recordList;
    }

    /**
     * Returns the record with the given _id and demo flag, or null when none matches. With a null
     * or empty _id the id condition is dropped, and the result is then the row with the latest
     * m_datetime among all rows for that flag.
     */
    public final model.MedicalRecord findRecordById(String _id, boolean _isDemo) {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> colNames = getColumns();

        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        sql += " FROM medical_record WHERE 1 = 1 ";

        sql += " AND isdemo = ? ";
        params.add((_isDemo ? "1" : "0"));

        if (!TextUtils.isEmpty(_id)) {
            sql += " AND _id = ? ";
            params.add(_id);
        }
        sql += " ORDER BY m_datetime DESC ";

        Cursor cursor = query(sql, params);

        model.MedicalRecord medicalRecord = null;

        // Checking getCount before moveToFirst means an empty result leaves medicalRecord null
        // instead of reading from an invalid position.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            medicalRecord = new model.MedicalRecord();

            medicalRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            medicalRecord.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            medicalRecord.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            medicalRecord.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            medicalRecord.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            medicalRecord.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            medicalRecord.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            medicalRecord.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            medicalRecord.value6 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
            medicalRecord.value7 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
            medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
            medicalRecord.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            medicalRecord.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            medicalRecord.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            medicalRecord.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            medicalRecord.recStatus2 = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
            medicalRecord.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
            cursor.getString(cursor.getColumnIndexOrThrow("gid"));
            cursor.getString(cursor.getColumnIndexOrThrow("pid"));
            medicalRecord.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            medicalRecord.extensionId = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
            medicalRecord.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            medicalRecord.type1 = cursor.getInt(cursor.getColumnIndexOrThrow("type1"));
            medicalRecord.type2 = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
            medicalRecord.supportMeterSpecRange = cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"));

            medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
        }
        cursor.close();

        return medicalRecord;
    }

    /**
     * Returns medical_record rows whose rec_status is 0 or 2, joined to the demo or real meter
     * profile table for device_type and device_id, newest _id first, as Object arrays. Type 90
     * rows are then folded into the type 1 row just before them.
     */
    public final ArrayList<Object[]> queryMeterRecords(boolean _isDemo) {

        ArrayList<String> params = new ArrayList<>();

        ArrayList<String> colNames = new ArrayList<>();
        colNames.add("medical_record._id");
        colNames.add("medical_record.m_type");
        colNames.add("medical_record.m_datetime");
        colNames.add("medical_record.value_1");
        colNames.add("medical_record.value_2");
        colNames.add("medical_record.value_3");
        colNames.add("medical_record.value_4");
        colNames.add("medical_record.value_5");
        colNames.add("medical_record.measure_slot");
        // The same flag picks demo_meter_profile or meter_profile here and in the JOIN, so the
        // qualified column names always match the joined table.
        colNames.add((_isDemo ? "demo_meter_profile" : "meter_profile") + ".device_type");
        colNames.add((_isDemo ? "demo_meter_profile" : "meter_profile") + ".device_id");
        colNames.add("medical_record.rec_status");
        colNames.add("medical_record.rec_status2");
        colNames.add("medical_record.data_sys_id");
        colNames.add("medical_record.gid");
        colNames.add("medical_record.pid");
        colNames.add("medical_record.extension_id");
        colNames.add("medical_record.content");
        colNames.add("medical_record.value_6");
        colNames.add("medical_record.value_7");
        colNames.add("medical_record.value_8");
        colNames.add("medical_record.type2");
        colNames.add("medical_record.support_meter_specrange");
        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        sql += " FROM ";
        sql += "medical_record";
        // The LEFT JOIN keeps records whose meter_profile_id has no profile row; their device_type
        // and device_id come back null.
        sql += " LEFT JOIN ";
        sql += (_isDemo ? "demo_meter_profile" : "meter_profile");
        sql += " ON medical_record.meter_profile_id = " + (_isDemo ? "demo_meter_profile" : "meter_profile") + "._id";
        sql += " WHERE 1 = 1 ";
        sql += " AND isdemo = ? ";
        params.add((_isDemo ? "1" : "0"));
        sql += " AND ( medical_record.rec_status";
        sql += " == 0 ";
        sql += " OR medical_record.rec_status";
        sql += " == 2 ";
        sql += " ) ";

        // Ordering by _id descending makes the row at index i-1 in the merge below the one with
        // the next higher _id.
        sql += " ORDER BY medical_record._id DESC ";
        Cursor cursor = query(sql, params);

        ArrayList<Object[]> dataArray = new ArrayList();

        while (cursor.moveToNext()) {
            // Slots are fixed and read later by index: 0 is _id, 1 is m_type, 3 is value_1, 7 is
            // value_5, 20 is value_8, and 22 starts as 0 and may receive the _id of a merged type
            // 90 row. Each array has 24 slots.
            Object[] row = new Object[]{
                    cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),
                    cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
                    cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")),
                    cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("gid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("pid")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("content")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value_8")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("type2")),
                    0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"))
            };

            dataArray.add(row);
        }
        cursor.close();

        // The merge walks the full row list, so index parity counts rows of every type, not just
        // types 1 and 90.
        ArrayList<Object[]> rowList = new ArrayList<>();
        for (int i = 0; i < dataArray.size(); ++i) {
            Object[] row = dataArray.get(i);
            int row_type = Integer.valueOf(row[1].toString());

            // A type 1 row always enters rowList with slot 7 reset to 0, which a following type 90
            // row may overwrite.
            if (row_type == 1) {
                row[7] = 0;
                rowList.add(row);
            } else if (row_type == 90) {
                // a type 90 row is not listed itself; at an odd index it fills in the type 1 row before it
                int prev_row_i = i - 1;
                // A type 90 row at index 0 has no row before it and is dropped.
                if (prev_row_i < 0) {
                    continue;
                }

                // value_1 is parsed through NumberUtils.parseFloatLocalized and truncated to int.
                // A row whose value is 65535 is dropped without touching the previous row.
                int row_8 = Float.valueOf(NumberUtils.parseFloatLocalized(row[3].toString())).intValue();
                if (row_8 == 65535) {
                    continue;
                }

                // For rows [type 1 (_id 11, value_8 5), type 90 (_id 10, value_1 42.0)], index 1
                // is odd and the previous row is type 1 with value_8 not -1, so that row gets slot
                // 7 = 42 and slot 22 = 10. At an even index the type 90 row is simply dropped.
                if ((i % 2) == 1) {
                    Object[] prev_row = dataArray.get(prev_row_i);
                    int prev_row_type = Integer.valueOf(prev_row[1].toString());
                    if (prev_row_type == 1) {
                        int prev_row_8 = Float.valueOf(NumberUtils.parseFloatLocalized(prev_row[20].toString())).intValue();
                        if (prev_row_8 != -1) {
                            prev_row[7] = Float.valueOf(NumberUtils.parseFloatLocalized(row[3].toString())).intValue();
                            prev_row[22] = Integer.valueOf(row[0].toString());
                            // A type 1 row is always appended, so prev_row is the last element of
                            // rowList; the set puts that same array back with its updated slots.
                            rowList.set(rowList.size() - 1, prev_row);
                        }
                    }
                }
            } else {
                // Rows of any type other than 1 and 90 pass through unchanged.
                rowList.add(row);
            }
        }

        return rowList;
    }

    /**
     * Copies every MedicalRecord field except id into a column-to-value map and hands it to
     * RecordDao.insert, so no _id value is supplied.
     */
    public final void insertRecord(MedicalRecord _medicalRecord) {
        HashMap<String, Object> columnValues = new HashMap();

        columnValues.put("m_type", _medicalRecord.type);
        columnValues.put("m_datetime", _medicalRecord.datetime);
        columnValues.put("value_1", _medicalRecord.value1);
        columnValues.put("value_2", _medicalRecord.value2);
        columnValues.put("value_3", _medicalRecord.value3);
        columnValues.put("value_4", _medicalRecord.value4);
        columnValues.put("value_5", _medicalRecord.value5);
        columnValues.put("value_6", _medicalRecord.value6);
        columnValues.put("value_7", _medicalRecord.value7);
        columnValues.put("value_8", _medicalRecord.value8);
        columnValues.put("measure_slot", _medicalRecord.measureSlot);
        columnValues.put("meter_profile_id", _medicalRecord.meterProfileId);
        columnValues.put("raw_data", _medicalRecord.rawData);
        columnValues.put("rec_status", _medicalRecord.recStatus);
        columnValues.put("rec_status2", _medicalRecord.recStatus2);
        columnValues.put("data_sys_id", _medicalRecord.dataSysId);
        // gid and pid are both filled from dataSysId, the same value as data_sys_id.
        columnValues.put("gid", _medicalRecord.dataSysId);
        columnValues.put("pid", _medicalRecord.dataSysId);
        columnValues.put("isdemo", _medicalRecord.isDemo);
        columnValues.put("extension_id", _medicalRecord.extensionId);
        columnValues.put("content", _medicalRecord.content);
        columnValues.put("type1", _medicalRecord.type1);
        columnValues.put("type2", _medicalRecord.type2);
        columnValues.put("support_meter_specrange" , _medicalRecord.supportMeterSpecRange);
        insert(columnValues);
    }

    /**
     * Inserts the whole list in one transaction. setTransactionSuccessful is reached only when
     * every insertRecord returns, and endTransaction in finally then commits, or rolls back all
     * inserts if any one threw. The database field is cast to reach the transaction calls.
     */
    public final void insertRecords(ArrayList<MedicalRecord> recordList) {
        final SQLiteDatabase db = (SQLiteDatabase) database;

        try {
            db.beginTransaction();
            for (MedicalRecord _medicalRecord : recordList) {
                insertRecord(_medicalRecord);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
