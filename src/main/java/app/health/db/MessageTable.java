/*
 * Binds RecordDao to the message table and adds no methods of its own.
 */
package app.health.db;

import android.database.sqlite.SQLiteDatabase;

import db.RecordDao;

public final class MessageTable extends RecordDao {
    public MessageTable(final SQLiteDatabase _database) {
        super(_database, "message");
    }
}
