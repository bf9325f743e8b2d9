/*
 * Runs inserts, updates, deletes and raw queries on one table of an SQLiteDatabase, turning Java
 * maps and lists into the arguments SQLiteDatabase takes. insert, update and delete use the stored
 * table name. Value maps become ContentValues through toContentValues. Each where-map becomes a
 * clause of "key = ?" terms and a string array of its values. The database and table name are kept
 * as Object and cast back on every call.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * Base of the table classes: runs SQL on one table of the app database.
 * Maps are column name to value; where-maps are joined as "col1 = ? AND col2 = ?".
 */
public class RecordDao {

    /** the SQLiteDatabase (callers cast it) */
    public final Object database;
    /** the table name */
    public final Object tableName;

    public RecordDao(SQLiteDatabase database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /** Joins column names as "a, b, c". */
    public static String joinColumns(List<String> columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            // The separator goes before every name but the first, so ["a", "b"] gives "a, b" and
            // an empty list gives "".
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns.get(i));
        }
        return sb.toString();
    }

    /** Runs a SELECT; {@code args} fill the ? placeholders in order (may be null). */
    public Cursor query(String sql, List<?> args) {
        // A null list passes null to rawQuery, so the SQL must then have no placeholders.
        return db().rawQuery(sql, toArgs(args == null ? null : args.toArray()));
    }

    public long insert(Map<String, ?> values) {
        return db().insert((String) tableName, null, toContentValues(values));
    }

    public int update(Map<String, ?> values, Map<String, ?> where) {
        // whereClause and whereArgs both walk the same map, so the terms and values pair up in its
        // iteration order. A null or empty map gives null for both, which applies the update to
        // every row.
        return db().update((String) tableName, toContentValues(values), whereClause(where), whereArgs(where));
    }

    public int delete(Map<String, ?> where) {
        return db().delete((String) tableName, whereClause(where), whereArgs(where));
    }

    private SQLiteDatabase db() {
        return (SQLiteDatabase) database;
    }

    private static String[] toArgs(Object[] values) {
        if (values == null) {
            return null;
        }
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value becomes its toString() text; a null element stays null in the array.
            args[i] = values[i] == null ? null : values[i].toString();
        }
        return args;
    }

    private static String whereClause(Map<String, ?> where) {
        if (where == null || where.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : where.keySet()) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            // For example, a map of id to 3 and type to "A" gives "id = ? AND type = ?", with args
            // {"3", "A"} in the same order.
            sb.append(key).append(" = ?");
        }
        return sb.toString();
    }

    private static String[] whereArgs(Map<String, ?> where) {
        if (where == null || where.isEmpty()) {
            return null;
        }
        return toArgs(where.values().toArray());
    }

    private static ContentValues toContentValues(Map<String, ?> values) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Null becomes SQL NULL, and boxed numbers, booleans and byte arrays keep their type.
            // Any other object is stored as its toString() text.
            if (value == null) {
                cv.putNull(key);
            } else if (value instanceof Integer) {
                cv.put(key, (Integer) value);
            } else if (value instanceof Long) {
                cv.put(key, (Long) value);
            } else if (value instanceof Double) {
                cv.put(key, (Double) value);
            } else if (value instanceof Float) {
                cv.put(key, (Float) value);
            } else if (value instanceof Short) {
                cv.put(key, (Short) value);
            } else if (value instanceof Byte) {
                cv.put(key, (Byte) value);
            } else if (value instanceof Boolean) {
                cv.put(key, (Boolean) value);
            } else if (value instanceof byte[]) {
                cv.put(key, (byte[]) value);
            } else {
                cv.put(key, value.toString());
            }
        }
        return cv;
    }
}
