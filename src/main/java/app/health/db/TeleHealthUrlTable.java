/*
 * Gives RecordDao one of three tables picked by a type code. It also loads the tele-health system
 * site list as LocaleEntry objects holding a name and a url, in cursor order.
 */
package app.health.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import db.RecordDao;

import model.LocaleEntry;

public final class TeleHealthUrlTable extends RecordDao {
    /**
     * Type 1 selects medical_record_note, 2 selects tele_health_system_url, and any other value
     * selects hba1c. loadSystemUrls names tele_health_system_url in its SQL whatever type was
     * given.
     */
    public TeleHealthUrlTable(SQLiteDatabase _database, int _type) {
        super(_database, (_type == 1 ? "medical_record_note" : (_type == 2 ? "tele_health_system_url" : "hba1c")));
    }

    /**
     * @return the stored tele-health system sites
     */
    public final ArrayList<LocaleEntry> loadSystemUrls() {
        ArrayList<String> colNames = new ArrayList<>();
        colNames.add("_id");
        colNames.add("site_name");
        colNames.add("url");
        colNames.add("encryption");
        colNames.add("encryption_key");
        String strColNames = RecordDao.joinColumns(colNames);

        String sql = " SELECT " + strColNames;
        sql += " FROM tele_health_system_url WHERE 1 = 1 ";
        // No conditions are added, so every row is returned, and query receives null instead of a
        // parameter list.
        Cursor cursor = query(sql, null);

        ArrayList<LocaleEntry> urlList = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each entry takes site_name as its name and the url as read, or as replaced below.
            LocaleEntry locale = new LocaleEntry();

            int index_id = cursor.getColumnIndexOrThrow("_id");
            int id = cursor.getInt(index_id);
            locale.name = cursor.getString(cursor.getColumnIndexOrThrow("site_name"));
            // The match below is by substring, so any stored url containing that path, whatever
            // comes before or after it, is replaced as a whole.
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));

            // the old demo gateway address is replaced by the current one
            if (url.contains("203.0.113.23/demo/DeliverData/GatewayAPI.aspx")) {
                url = "https://oauth.meter-gateway.example/demo/DeliverData/GatewayAPI.aspx";
            }

            locale.url = url;

            int encryption = cursor.getInt((cursor.getColumnIndexOrThrow("encryption")));
            byte[] encryptionKey = cursor.getBlob((cursor.getColumnIndexOrThrow("encryption_key")));

            urlList.add(locale);
        }
        cursor.close();

        return urlList;
    }
}
