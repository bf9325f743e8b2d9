package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.health.db.MedicalRecordTable;

import com.velveria.tdlink.hm2.MainActivity;

import host.Host;

import model.MedicalRecord;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/* Test helper of the data screens: starts the app, waits for the demo generator it starts on the
 * first tab, writes records through the app's own writer (MedicalRecordTable.insertRecords, as the
 * manual entry does) and reads the database. */
public final class RecordSeed {

    // the first-run meter setup is done: Settings opens its menu
    public static MainActivity start() {
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        settle(activity);
        return activity;
    }

    // lets the demo generator the tab change started finish, then runs the main looper
    public static void settle(MainActivity activity) {
        Thread generator = activity.tabNavigator.demoDataLoader.generatorThread;
        try {
            if (generator != null) {
                generator.join(20000);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.idle();
    }

    public static void tab(MainActivity activity, String tag) {
        activity.tabHost.setCurrentTabByTag(tag);
        Host.idle();
    }

    // a user record (isdemo 0) as the manual entry builds it
    public static MedicalRecord record(int mType, int type1, double value, long time) {
        MedicalRecord record = new MedicalRecord();
        record.type = mType;
        record.type1 = type1;
        record.type2 = 1;
        record.datetime = time;
        record.value1 = value;
        record.extensionId = 1;
        record.recStatus2 = 1;
        return record;
    }

    public static void insert(MedicalRecord... records) {
        new MedicalRecordTable(db(), 0).insertRecords(new ArrayList<>(Arrays.asList(records)));
    }

    public static SQLiteDatabase db() {
        return DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    public static int count(String where, String... args) {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + where, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public static Fragment child(MainActivity activity, String hostTag, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(hostTag).getChildFragmentManager().findFragmentByTag(tag);
    }
}
