/*
 * Stores app settings as typed rows in a SQLite "setting" table and exposes several table helpers
 * built over the same database. readSettings loads every row, keeps the requested names and
 * returns each value as a Java object chosen by a type code. writeSettings maps Java values to
 * those codes and upserts them in one transaction. getInstance creates one shared instance lazily,
 * so every caller gets the helpers bound to the first database passed in.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import app.health.db.MedicalRecordTable;
import app.health.db.MeterProfileTable;
import app.health.db.TeleHealthUrlTable;
import app.telehealth.DatabaseSchema;
import db.RecordDao;
import model.LocaleEntry;
import model.SettingRow;

public final class SettingsStore {
    public static SettingsStore instance;
    public final MeterProfileTable flagDao;
    public final TeleHealthUrlTable cacheDao;
    public final DemoDao localeDao;
    public final MedicalRecordTable settingsDao;
    public final MedicalRecordTable valueDao;
    
    public SettingsStore(SQLiteDatabase database, boolean roomDatabase) {
        // settingsDao and valueDao are both MedicalRecordTable over the same database, differing
        // only in the second constructor argument; readSettings and writeSettings use only
        // settingsDao.
        this.settingsDao = new MedicalRecordTable(database, 1);
        this.cacheDao = new TeleHealthUrlTable(database, 2);
        this.valueDao = new MedicalRecordTable(database, 0);
        this.flagDao = new MeterProfileTable(database, roomDatabase);
        this.localeDao = new DemoDao(database);
    }
    
    /**
     * The arguments matter only on the first call: later calls return the existing instance even
     * if they pass a different database or flag. Being synchronized stops two threads from each
     * building an instance.
     */
    public static synchronized SettingsStore getInstance(SQLiteDatabase database, boolean roomDatabase) {
        if (instance == null) {
            instance = new SettingsStore(database, roomDatabase);
        }
        return instance;
    }
    
    // Keeps only the entries whose name matches the last configured site name.
    public final ArrayList filterByLocale(Context context) {
        ArrayList urls = this.cacheDao.loadSystemUrls();
        Locale userLocale = context.getResources().getConfiguration().locale;
        Iterator iterator = urls.iterator();
        while (iterator.hasNext()) {
            LocaleEntry entry = (LocaleEntry) iterator.next();
            // Both sides are lowercased with Locale.US, so case is ignored whatever the device
            // locale is. Non-matching entries are removed through the iterator, which avoids a
            // ConcurrentModificationException while looping.
            if (!DatabaseSchema.SITE_NAMES[DatabaseSchema.SITE_NAMES.length - 1].toLowerCase(Locale.US).equals(entry.name.toLowerCase(Locale.US))) {
                iterator.remove();
            }
        }
        return urls;
    }
    
    // Value types: 0 = int, 1 = string, 2 = float, 3 = bytes; -1 uses each row's stored type.
    public final HashMap readSettings(int queryType, ArrayList keys) {
        MedicalRecordTable dbHelper = this.settingsDao;
        ArrayList arrayList = new ArrayList();
        arrayList.add("conf_name");
        arrayList.add("conf_value_type");
        arrayList.add("conf_byte_value");
        arrayList.add("conf_ft_value");
        arrayList.add("conf_int_value");
        arrayList.add("conf_str_value");
        // "WHERE 1 = 1" selects every row; filtering by the requested keys happens in memory
        // below, so the work grows with the table size, not with the number of keys.
        String query = " SELECT " + RecordDao.joinColumns(arrayList) + " FROM setting WHERE 1 = 1 ";
        Cursor cursor = dbHelper.query(query, null);
        ArrayList results = new ArrayList();
        while (cursor.moveToNext()) {
            SettingRow row = new SettingRow();
            row.name = cursor.getString(cursor.getColumnIndexOrThrow("conf_name"));
            row.valueType = cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type"));
            row.byteValue = cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value"));
            row.intValue = cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value"));
            row.floatValue = cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value"));
            row.strValue = cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value"));
            results.add(row);
        }
        cursor.close();
        HashMap resultMap = new HashMap();
        Iterator iterator = results.iterator();
        while (iterator.hasNext()) {
            SettingRow row = (SettingRow) iterator.next();
            // Names with no row in the table never appear in the map, so callers must handle
            // missing keys; a name stored twice keeps the later row's value.
            if (!keys.contains(row.name)) continue;
            int type = queryType;
            if (type == -1) {
                type = row.valueType;
            }
            // If the type is none of 0–3, the value stays this placeholder Object rather than
            // null.
            Object value = new Object();
            switch (type) {
                case 0: {
                    // With queryType -1, a setting written from Boolean true reads back as Integer
                    // 1, because writeSettings stores booleans as ints.
                    value = row.intValue;
                    break;
                }
                case 1: {
                    value = row.strValue;
                    break;
                }
                case 2: {
                    value = Float.valueOf(row.floatValue);
                    break;
                }
                case 3: {
                    value = row.byteValue;
                    break;
                }
            }
            resultMap.put(row.name, value);
        }
        return resultMap;
    }
    
    public final void writeSettings(HashMap map) {
        ArrayList dbRows = new ArrayList();
        for (String key : (Set<String>) map.keySet()) {
            Object value = map.get(key);
            SettingRow row = new SettingRow();
            row.name = key;
            // Booleans are stored as int 1 or 0 under type 0, so the original Boolean type is not
            // kept.
            if (value instanceof Boolean) {
                row.valueType = 0;
                row.intValue = ((Boolean) value).booleanValue() ? 1 : 0;
            } else if (value instanceof Integer) {
                row.valueType = 0;
                row.intValue = (Integer) value;
            } else if (value instanceof String) {
                row.valueType = 1;
                row.strValue = (String) value;
            } else if (value instanceof Float) {
                row.valueType = 2;
                row.floatValue = ((Float) value).floatValue();
            } else if (value instanceof byte[]) {
                row.valueType = 3;
                row.byteValue = (byte[]) value;
            } else if (value instanceof Long) {
                row.valueType = 0;
                row.intValue = ((Long) value).intValue();
            } else if (value instanceof Double) {
                row.valueType = 2;
                row.floatValue = ((Double) value).floatValue();
            }
            dbRows.add(row);
        }
        MedicalRecordTable dbHelper = this.settingsDao;
        Object db = dbHelper.database;
        // All rows share one transaction: either every upsert commits, or, if any step throws,
        // endTransaction in the finally block rolls them all back.
        try {
            ((SQLiteDatabase) db).beginTransaction();
            Iterator iterator = dbRows.iterator();
            while (iterator.hasNext()) {
                SettingRow row = (SettingRow) iterator.next();
                HashMap updates = new HashMap();
                // Only the column for the row's type is written, so the other value columns of an
                // existing row keep their old contents.
                switch (row.valueType) {
                    case 0: {
                        updates.put("conf_int_value", row.intValue);
                        break;
                    }
                    case 1: {
                        updates.put("conf_str_value", row.strValue);
                        break;
                    }
                    case 2: {
                        updates.put("conf_ft_value", Float.valueOf(row.floatValue));
                        break;
                    }
                    case 3: {
                        updates.put("conf_byte_value", row.byteValue);
                        break;
                    }
                }
                HashMap conditions = new HashMap();
                conditions.put("conf_name", row.name);
                // update returns the number of rows it changed. Zero means no row has this name
                // yet, so the name and type are added to the same map and inserted as a new row.
                if (dbHelper.update(updates, conditions) == 0) {
                    // a setting without a seeded row (e.g. TG_UNIT, HB_UNIT) gets its row now
                    updates.put("conf_name", row.name);
                    updates.put("conf_value_type", row.valueType);
                    dbHelper.insert(updates);
                }
            }
            ((SQLiteDatabase) db).setTransactionSuccessful();
        } finally {
            ((SQLiteDatabase) db).endTransaction();
        }
    }
}
