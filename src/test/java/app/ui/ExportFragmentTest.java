/*
 * Drives the Settings export screen under Robolectric. Each test writes rows straight into the
 * app's SQLite tables, opens the export fragment from the Settings tab, selects the CSV option and
 * clicks export. It then waits for the share chooser and reads record.csv back from the app's
 * external documents directory. The static helpers openExport, insert and awaitStartedActivity
 * hold this flow. The export view can be looked up only after openExport has idled the main
 * looper.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RadioGroup;

import app.database.DbHelper;
import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Settings › Export sends the records as a CSV file by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ExportFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Whole seconds one hour back: the integer division drops the milliseconds, e.g.
     * 1_700_000_123_456 becomes 1_700_000_123_000. The CSV prints times to the second, so the
     * formatted expectations below match the stored instants exactly.
     */
    private final long when = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;

    @Test
    public void csvExportWritesTheGlucoseRecordsAndOffersThemByMail() throws Exception {
        // The rows are inserted after the screen is open; the export reads the database only when
        // the button is clicked, so they are still included.
        MainActivity activity = openExport();
        // The single meter_profile row is expected to get id 1, the meter_profile_id that insert
        // gives every record, and its device_id shows up as the MeterSN column.
        ContentValues meter = new ContentValues();
        meter.put("device_type", "4143");
        meter.put("device_id", "TD41430001");
        meter.put("device_mac", "00:11:22:AA:BB:CC");
        DbHelper.getInstance(app).getWritableDatabase().insert("meter_profile", null, meter);
        // Glucose (type 1) with meal code 1, which the expected CSV shows as period AC, and a note
        // that becomes the Note field.
        insert(when - 60_000L, 1, 126, 1, "before lunch");
        insert(when, 92, 12, 0, null); // a ketone reading: not in a glucose export
        insert(when, 1, 95, 0, null);
        insert(when, 1, 101, 3, null); // a control-solution test: never exported
        insert(when - 8 * 86_400_000L, 1, 180, 0, null); // older than the 7 days chosen
        // The export fragment is the child tagged z inside the fragment tagged h2; requireView
        // throws if it has no view yet.
        View export = activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager().findFragmentByTag("z").requireView();
        RadioGroup sendAs = export.findViewById(R.id.rg_save_type);
        sendAs.check(sendAs.getChildAt(1).getId()); // CSV file
        // Drops starts queued before the click so that awaitStartedActivity only pulls starts that
        // follow the export.
        shadowOf(activity).clearNextStartedActivities();
        export.findViewById(R.id.btn_export).performClick();
        Intent chooser = awaitStartedActivity(activity);

        File csv = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "record.csv");
        String day = DateFormat.format("yyyy/MM/dd", when).toString();
        String time = DateFormat.format("HH:mm:ss", when).toString();
        String earlier = DateFormat.format("HH:mm:ss", when - 60_000L).toString();
        String version = "\"A_" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + "\"";
        // The file starts with a UTF-8 byte order mark, quotes every data field and lists the
        // newest row first (95 at when, then 126 a minute earlier). A null note comes out as an
        // empty quoted field. Only the two plain glucose rows inside the range appear.
        assertEquals("\ufeffNo,Date,Time,Type,Value,Unit,Period,RawValue,MeterSN,Note,AppVersion\n"
                + "\"1\",\"" + day + "\",\"" + time + "\",\"" + app.getString(R.string.glu_abbreviation) + "\",\"95\",\"mg/dL\",\"" + app.getString(R.string.gen) + "\",\"95\",\"TD41430001\",\"\"," + version + "\n"
                + "\"2\",\"" + day + "\",\"" + earlier + "\",\"" + app.getString(R.string.glu_abbreviation) + "\",\"126\",\"mg/dL\",\"AC\",\"126\",\"TD41430001\",\"before lunch\"," + version + "\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("application/csv", mail.getType());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's file provider under its documents path, not as a
        // file URI.
        assertEquals("content://com.velveria.tdlink.hm2.fileprovider/documents/record.csv", files.get(0).toString());
    }

    @Test
    public void aNoteWithQuotesStaysOneCsvField() throws Exception {
        MainActivity activity = openExport();
        insert(when, 1, 95, 0, "ate \"pasta\"");
        View export = activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager().findFragmentByTag("z").requireView();
        RadioGroup sendAs = export.findViewById(R.id.rg_save_type);
        sendAs.check(sendAs.getChildAt(1).getId()); // CSV file
        export.findViewById(R.id.btn_export).performClick();
        // The returned chooser is not needed; the wait only makes sure the file has been written
        // before it is read.
        awaitStartedActivity(activity);

        String csv = new String(Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "record.csv").toPath()), StandardCharsets.UTF_8);
        // CSV doubling of quotes turns ate "pasta" into "ate ""pasta""". The match also requires
        // the AppVersion field right after it, which proves the note stayed one field.
        assertTrue(csv, csv.contains(",\"ate \"\"pasta\"\"\",\"A_"));
    }

    /**
     * Each Host.idle runs the posted main-looper work, so the tab switch and the button click have
     * taken effect before the next step.
     */
    static MainActivity openExport() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_export).performClick();
        Host.idle();
        return activity;
    }

    // the chooser the export starts, once its worker thread (or the chart capture) has finished
    // (other starts, such as the Bluetooth enable prompt of the watchdog, are passed over)
    static Intent awaitStartedActivity(MainActivity activity) throws InterruptedException {
        // Up to 100 rounds. Each round advances the main looper by 100 ms of shadow time and
        // sleeps 20 ms of real time so the worker thread can post its result. Starts that are not
        // a chooser are consumed and dropped, and after about 12 s of rounds the wait fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no chooser started");
    }

    /**
     * Writes one medical_record row: m_type is the record type, value_1 the value, value_4 the
     * meal code and content the note, which may be null. type1 is 7 only for type 92, the ketone
     * row of the first test.
     */
    static void insert(long at, int type, int value, int meal, String note) {
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("m_type", type);
        row.put("m_datetime", at);
        row.put("value_1", value);
        row.put("value_4", meal);
        row.put("value_8", 1);
        row.put("type1", type == 92 ? 7 : 0);
        row.put("type2", 0);
        row.put("meter_profile_id", 1);
        row.put("content", note);
        db.insert("medical_record", null, row);
    }
}
