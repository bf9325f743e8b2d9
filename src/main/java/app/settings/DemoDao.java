package app.settings;

import android.database.sqlite.SQLiteDatabase;

import app.health.db.TeleHealthUrlTable;

/**
 * Holds the DAO of the hba1c table (lab HbA1c values of the HbA1c screens).
 */
public final class DemoDao {

    public static DemoDao instance;
    public final TeleHealthUrlTable table;

    public DemoDao(SQLiteDatabase database) {
        this.table = new TeleHealthUrlTable(database, 0);
    }
}
