/*
 * Checks what the first start of MainActivity puts into the database and preferences. The first
 * test opens the database through DbHelper and checks version 13, the seeded url and message rows,
 * and that there are no non-demo records. It also checks that the PC_TARGET_HIGH setting matches
 * its preference, along with other defaults. The second test runs with the en-rCA locale, where
 * the glucose, cholesterol and triglyceride units are all 1 and the triglyceride target is
 * converted.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DbHelper;
import app.database.PrefsUtils;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsBootstrapTest {

    @Test
    public void firstStartCreatesTheSeededDatabaseAndCopiesSettingsToPreferences() {
        Host.startMainActivity();
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        assertEquals(13, db.getVersion());
        assertEquals(16, count(db, "tele_health_system_url"));
        assertEquals(25, count(db, "message"));
        assertEquals(0, count(db, "medical_record WHERE isdemo = 0"));
        // PC_TARGET_HIGH is 140 both in the setting table's conf_int_value and in preferences, so
        // the copy keeps the value.
        try (Cursor c = db.rawQuery("SELECT conf_int_value FROM setting WHERE conf_name = ?", new String[]{"PC_TARGET_HIGH"})) {
            c.moveToFirst();
            assertEquals(140, c.getInt(0));
        }
        assertEquals(140, PrefsUtils.getPreference(app, "PC_TARGET_HIGH", 0));
        assertEquals(170, PrefsUtils.getPreference(app, "HEIGHT", 0));
        // Unit preferences are strings: under the default locale UA_UNIT is 1 and GLUCOSE_UNIT is
        // 0.
        assertEquals("1", PrefsUtils.getPreference(app, "UA_UNIT", ""));
        assertEquals("0", PrefsUtils.getPreference(app, "GLUCOSE_UNIT", ""));
        assertEquals(7.0f, (Float) PrefsUtils.getPreference(app, "HBA1C_HIGH", 0f), 0.001f);
    }

    @Test
    @Config(qualifiers = "en-rCA")
    public void canadaForcesTheMolarUnitsAndConvertsTheTriglycerideTargets() {
        Host.startMainActivity();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("1", PrefsUtils.getPreference(app, "GLUCOSE_UNIT", ""));
        assertEquals("1", PrefsUtils.getPreference(app, "CHOL_UNIT", ""));
        assertEquals("1", PrefsUtils.getPreference(app, "TG_UNIT", ""));
        // The triglyceride high target is 150 divided by 88.574, about 1.693.
        assertEquals(150 / 88.574f, (Float) PrefsUtils.getPreference(app, "TG_HIGH", 0f), 0.001f);
        // The forced glucose unit is also in the setting table's conf_str_value, not only in
        // preferences.
        try (Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT conf_str_value FROM setting WHERE conf_name = ?", new String[]{"GLUCOSE_UNIT"})) {
            c.moveToFirst();
            assertEquals("1", c.getString(0));
        }
    }

    private static int count(SQLiteDatabase db, String table) {
        // table is appended to the query as text, so a caller may pass a WHERE clause, as the
        // medical_record count does.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
