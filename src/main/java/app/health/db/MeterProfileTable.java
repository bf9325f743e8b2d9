/*
 * Wraps the meter profile table, demo or real as chosen by the constructor flag, and counts its
 * rows, optionally only those for one device_mac.
 */
package app.health.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import db.RecordDao;

public final class MeterProfileTable extends RecordDao {
    /**
     * isDemo is kept so countProfiles names the same table that was passed to RecordDao.
     */
    public final boolean isDemo;

    public MeterProfileTable(final SQLiteDatabase _database, boolean _isDemo) {
        super(_database, (_isDemo ? "demo_meter_profile" : "meter_profile"));

        isDemo = _isDemo;
    }

    /**
     * Counts rows with the given device_mac, or all rows when it is null or empty.
     */
    public final int countProfiles(String _deviceMac) {
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> colNames = new ArrayList<>();
        colNames.add(" COUNT(*) AS _count");
        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        sql += " FROM " + (isDemo ? "demo_meter_profile" : "meter_profile");
        sql += " WHERE 1 = 1 ";

        if (!TextUtils.isEmpty(_deviceMac)) {
            sql += " AND device_mac = ? ";
            params.add(_deviceMac);
        }

        Cursor cursor = query(sql, params);

        int count = 0;

        // COUNT(*) returns one row even for an empty table, so an empty table yields 0 from the
        // column rather than from the default.
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();

        return count;
    }
}
