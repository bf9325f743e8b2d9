/*
 * Creates, seeds and migrates the app's SQLite database through SQLiteOpenHelper, with getInstance
 * sharing one helper through a static field. onCreate runs the table definitions, then fills the
 * setting, URL and message tables, each only while it is empty, so it can run again without
 * duplicating rows. onUpgrade applies every numbered migration above the old version in ascending
 * order and then calls onCreate, relying on that empty-table check. normalizeTelehealthUrl, run in
 * the version 7 migration, rewrites the saved telehealth address to use the scheme of the matching
 * entry in the site list.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.tdlink.hm2.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.telehealth.DatabaseSchema;
import app.ui.QuestionFragment;

public final class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "URIGHT_HM.db";
    private static final int DATABASE_VERSION = 13;
    /**
     * Shared helper created lazily by getInstance; the first caller's context is kept for the
     * helper's whole life.
     */
    public static DbHelper instance = null;
    public final Context context;

    public DbHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls still build only one helper; contexts passed in
     * later calls are ignored.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (null == instance) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        try {
            // Only the first eight CREATE_TABLE_STATEMENTS are run, with blank ones skipped, and
            // seeding comes after them because each init method queries its table first.
            for (int i = 0; i < 8; i++) {
                String s = DatabaseSchema.CREATE_TABLE_STATEMENTS[i];
                if (!TextUtils.isEmpty(s.trim())) {
                    db.execSQL(s);
                }
            }

            initSettingTable(db);
            initUrlTable(db);
            initMessageTable(db);
            // Runs on every create, and through onUpgrade on every upgrade too.
            QuestionFragment.deleteQuestionCache();

        } catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns at once if the table holds any row; otherwise it runs the semicolon-separated
     * default settings one piece at a time, since execSQL takes a single statement, and skips
     * blank pieces such as the one after a trailing semicolon.
     */
    public static void initSettingTable(SQLiteDatabase db) {
        Cursor cursor = db.query("setting", new String[]{BaseColumns._ID},
                null, null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return;
        }

        for (String s : DatabaseSchema.INSERT_DEFAULT_SETTINGS.split(";")) {
            if (!"".equals(s.trim())) {
                db.execSQL(s);
            }
        }
    }

    /**
     * Inserts one row per site from the SITE_NAMES, SITE_URLS, SITE_ENCRYPTED and ENCRYPTION_KEYS
     * entries at the same index, so the other three must be at least as long as SITE_NAMES;
     * insertOrThrow aborts the seeding on the first failed row.
     */
    public static void initUrlTable(SQLiteDatabase db) {
        Cursor cursor = db.query("tele_health_system_url",
                new String[]{BaseColumns._ID}, null, null, null, null,
                null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return;
        }
        for (int i = 0, len = DatabaseSchema.SITE_NAMES.length; i < len; i++) {
            ContentValues values = new ContentValues();
            values.put("site_name", DatabaseSchema.SITE_NAMES[i]);
            values.put("url", DatabaseSchema.SITE_URLS[i]);
            values.put("encryption", DatabaseSchema.SITE_ENCRYPTED[i]);
            values.put("encryption_key", DatabaseSchema.ENCRYPTION_KEYS.get(i));
            db.insertOrThrow("tele_health_system_url", null, values);
        }
    }

    /**
     * Seeds the messages once; the third argument is the delay in minutes before a message is due,
     * or -1 for none, and the fourth is its logic code, so msg_standard_4 falls due 7 days, or
     * 10080 minutes, after seeding.
     */
    public final void initMessageTable(SQLiteDatabase db) {
        Cursor cursor = db.query("message", new String[]{BaseColumns._ID},
                null, null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return;
        }
        insertMessage(db, R.string.msg_standard_1, 0, 0);
        insertMessage(db, R.string.msg_standard_2, 1, 0);
        insertMessage(db, R.string.msg_standard_3, -1, 1);
        insertMessage(db, R.string.msg_standard_4, TimeUnit.DAYS.toMinutes(7), 3);
        insertMessage(db, R.string.msg_standard_5, TimeUnit.DAYS.toMinutes(1), 0);
        insertMessage(db, R.string.msg_standard_6, TimeUnit.DAYS.toMinutes(7), 3);
        insertMessage(db, R.string.msg_standard_7, TimeUnit.DAYS.toMinutes(2), 0);
        insertMessage(db, R.string.msg_standard_8, TimeUnit.DAYS.toMinutes(5), 0);
        insertMessage(db, R.string.msg_standard_9, TimeUnit.DAYS.toMinutes(14), 0);
        insertMessage(db, R.string.msg_statistic_1, -1, 5);
        insertMessage(db, R.string.msg_statistic_2, -1, 6);
        insertMessage(db, R.string.msg_statistic_1, -1, 7);
        insertMessage(db, R.string.msg_statistic_3, -1, 8);
        insertMessage(db, R.string.msg_statistic_4, -1, 9);
        insertMessage(db, R.string.msg_statistic_5, -1, 10);
        insertMessage(db, R.string.msg_statistic_6, -1, 11);
        insertMessage(db, R.string.msg_statistic_7, -1, 12);
        insertMessage(db, R.string.msg_statistic_8, -1, 13);
        insertMessage(db, R.string.msg_statistic_9, -1, 14);
        insertMessage(db, R.string.msg_statistic_10, -1, 15);
        insertMessage(db, R.string.msg_statistic_11, -1, 16);
        insertMessage(db, R.string.msg_statistic_12, -1, 17);
        insertMessage(db, R.string.msg_statistic_9, -1, 18);
        insertMessage(db, R.string.msg_statistic_13, -1, 19);
        insertMessage(db, R.string.msg_statistic_14, -1, 20);

    }

    /**
     * The delay becomes an absolute time in m_datetime: -1 is stored unchanged and any other value
     * is added to the current time, so 1440 minutes gives now plus 86,400,000 ms. New rows start
     * with shown and viewed at 0.
     */
    public final void insertMessage(SQLiteDatabase db, int stringId, long delay_minute, int logic) {
        ContentValues values = new ContentValues();
        values.put("value", context.getString(stringId));
        values.put("logic", logic);
        values.put("shown", 0);
        values.put("viewed", 0);
        Long datetime = delay_minute;
        if (datetime != -1) {
            final long now = System.currentTimeMillis();
            datetime = now + TimeUnit.MINUTES.toMillis(delay_minute);
        }
        values.put("m_datetime", datetime);

        String page = null;
        String url = "";
        if (!TextUtils.isEmpty(page)) {
            int resId = R.drawable.faq_icons_tutorial;
            values.put("res_id", resId);

            Resources resources = this.context.getResources();
            Locale locale = resources.getConfiguration().locale;
            String language = Locale.US.getLanguage();
            if (locale != null) {
                if (locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                    language = Locale.TAIWAN.toString();
                } else {
                    language = locale.getLanguage();
                }
            }
            String[] sites = new String[]{
                    String.format("file:////storage/emulated/0/.ifora_hm/%1$s/knowledge/o004.html", language),
                    String.format("file:////storage/emulated/0/.ifora_hm/%1$s/knowledge/o004.html", Locale.US.getLanguage())
            };
            for (String s : sites) {
                File file = new File(s.replace("file:///", ""));
                if (file.exists()) {
                    url = s;
                    break;
                }
            }
        } else {
            values.put("res_id", 0);
        }
        values.put("url", url);
        db.insertOrThrow("message", null, values);
    }

    /**
     * The checks are not else-if, so every step above oldVersion runs in order: going from 4 to 13
     * runs the steps for versions 5 through 13. newVersion is not consulted.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            if (oldVersion < 2) {
                String sql = "INSERT INTO setting ("
                        + " conf_name, conf_value_type, conf_str_value"
                        + ")" + "  VALUES" + "(" + "'CHOL_UNIT', 1, '0'" + ");";
                db.execSQL(sql);
            }
            if (oldVersion < 3) {
                String sql;
                sql = " INSERT INTO setting (" + " conf_name, conf_value_type, conf_str_value"
                        + ")" + "  VALUES" + "(" + "  'SHEALTH_SW', 1, '0'" + ");";
                db.execSQL(sql);
                sql = " INSERT INTO setting (" + " conf_name, conf_value_type, conf_str_value"
                        + ")" + "  VALUES" + "(" + "  'SHEALTH_AUTO_SW', 1, '0'" + ");";
                db.execSQL(sql);

                // medical record
                sql = " ALTER TABLE medical_record ADD" + " gid TEXT;";
                db.execSQL(sql);
                sql = " ALTER TABLE medical_record ADD" + " pid TEXT;";
                db.execSQL(sql);
                sql = " ALTER TABLE medical_record ADD"
                        + " rec_status2 INTEGER NOT NULL DEFAULT 0;";
                db.execSQL(sql);
            }
            // Versions 5, 6, 7 and 12 each wipe and reseed the URL table; the delete is needed
            // because initUrlTable returns early on a table that has rows.
            if (oldVersion < 5) {
                db.delete("tele_health_system_url", null, null);
                initUrlTable(db);
            }
            if (oldVersion < 6) {
                db.delete("tele_health_system_url", null, null);
                initUrlTable(db);

                for (String s : DatabaseSchema.CLOCK_SETTING_INSERTS) {
                    String sql = s;
                    db.execSQL(sql);
                }
            }
            if (oldVersion < 7) {
                db.delete("tele_health_system_url", null, null);
                initUrlTable(db);
                normalizeTelehealthUrl();
            }
            if (oldVersion < 8) {
                String sql = " INSERT INTO setting (" + " conf_name, conf_value_type, conf_str_value"
                        + ")" + "  VALUES" + "(" + "'UA_UNIT', 1, '1'" + ");";
                db.execSQL(sql);
            }

            if (oldVersion < 9) {
                String sql;

                sql = DatabaseSchema.CORR_FACTOR_INSERT;
                db.execSQL(sql);
                sql = DatabaseSchema.CAR_FACTOR_INSERT;
                db.execSQL(sql);
            }
            if (oldVersion < 10) {
                String sql;

                sql = DatabaseSchema.KT_LOW_INSERT;
                db.execSQL(sql);

                sql = DatabaseSchema.KT_HIGH_UPDATE;
                db.execSQL(sql);

            }


            if (oldVersion < 11) {
                for (String sql : DatabaseSchema.MEMORY_SYNC_INSERTS) {
                    db.execSQL(sql);
                }
            }
            if (oldVersion < 12) {
                db.delete("tele_health_system_url", null, null);
                initUrlTable(db);
            }
            if (oldVersion < 13) {
                String sql = " ALTER TABLE medical_record ADD"
                        + " support_meter_specrange INTEGER NOT NULL DEFAULT 0;";
                db.execSQL(sql);
            }


            // Calling onCreate last seeds any table that is still empty, while tables with rows
            // keep them.
            onCreate(db);
        } catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            throw e;
        }

    }

    public final void normalizeTelehealthUrl() {
        //先將原本的 url 前面的 "https://" 或 "http://"拿掉
        String oldURL = (String) PrefsUtils.getPreference(context, "TELEHEALTH_URL", "");
        if (oldURL.contains("https://"))
            oldURL = oldURL.replace("https://", "");
        else if (oldURL.contains("http://"))
            oldURL = oldURL.replace("http://", "");

        for (int i = 0; i < DatabaseSchema.SITE_URLS.length; i++) {
            String newURL = "";
            newURL = DatabaseSchema.SITE_URLS[i];
            if (newURL.contains("https://"))
                newURL = newURL.replace("https://", "");
            else if (newURL.contains("http://"))
                newURL = newURL.replace("http://", "");

            //若新舊URL相同
            if (oldURL.equals(newURL))
                PrefsUtils.savePreference(context, "TELEHEALTH_URL", DatabaseSchema.SITE_URLS[i]);
        }
        oldURL = (String) PrefsUtils.getPreference(context, "TELEHEALTH_URL", "");

    }

}
