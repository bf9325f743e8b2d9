/*
 * Runs the telehealth upload worker against a local stub server that maps only device TD41430001
 * to group G7 and patient P9. Each test writes meter_profile and medical_record rows straight
 * through the app's database helper, runs one upload through upload(), and checks the returned
 * message, each row's rec_status and data_sys_id, and what the stub stored. meter() opens db, so
 * it must run before insert() or row(). startServer and stopServer wrap every test, so each test
 * starts with an empty stub.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.ui.RecordDetailDialog;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.UploadRecordService;

import host.Host;
import host.Services;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.TeleHealthServer;

/* The rules of the telehealth upload: server codes, the https rule, OutOfSpec, re-upload of an edited note. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TeleHealthServer server;
    /**
     * Set by meter(); insert() and row() use it without opening it themselves.
     */
    private SQLiteDatabase db;
    /**
     * Every row gets this time: the clock cut to whole seconds, then one hour back. For example,
     * 12_345_678 ms becomes 12_345_000 before the hour is taken off. Because all rows share it,
     * the hematocrit row sits at the same instant as its glucose reading.
     */
    private final long when = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;

    @Before
    public void startServer() throws Exception {
        server = new TeleHealthServer().start();
        // Only this id gets a mapping, so any other device id reaches the stub unmapped.
        server.mapDevice("TD41430001", "G7", "P9");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aMeterTheServerDoesNotMapIsReportedAndItsReadingsStayNew() throws Exception {
        Host.freshProcess();
        int meter = meter("TD42770002");
        long a = insert(meter, 1, 110, 0, 0);
        long b = insert(meter, 1, 120, 0, 0);

        String message = upload(TeleHealthServer.URL);

        // The message is the no-mapping text, then CRLF, a space and the unmapped device id, then
        // two CRLFs.
        assertEquals(app.getString(R.string.upload_message_no_mapping_result) + "\r\n TD42770002\r\n\r\n", message);
        // "0|null" is rec_status 0 with no data_sys_id, the state insert() leaves, so neither
        // reading counts as uploaded.
        assertEquals("0|null", row(a));
        assertEquals("0|null", row(b));
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void aRejectedRecordKeepsTheServerCodeAlsoOnItsHematocrit() throws Exception {
        Host.freshProcess();
        int meter = meter("TD41430001");
        long glucose = insert(meter, 1, 110, 0, 0);
        // Type 90 is the hematocrit partner, stored at the same time as the glucose reading.
        long hct = insert(meter, 90, 42, 0, 0);
        ContentValues edited = new ContentValues();
        edited.put("rec_status", 2); // a note edited on a record the server no longer holds
        edited.put("data_sys_id", "D77");
        edited.put("gid", "G7");
        edited.put("pid", "P9");
        // The glucose row now asks to modify D77. The stub holds no such record and answers 4001,
        // which ends up in rec_status.
        db.update("medical_record", edited, "_id = ?", new String[]{String.valueOf(glucose)});

        upload(TeleHealthServer.URL);

        assertEquals("4001|D77", row(glucose));
        // The hematocrit row gets the same 4001 but keeps no server id.
        assertEquals("4001|null", row(hct));
    }

    @Test
    public void aPlainHttpUrlIsRefused() throws Exception {
        Host.freshProcess();
        long id = insert(meter("TD41430001"), 1, 110, 0, 0);

        // A plain http address on the stub's port is refused before anything reaches the stub, so
        // the row stays new.
        String message = upload("http://127.0.0.1:8443/DeliverData/GatewayAPI.aspx");

        assertEquals(app.getString(R.string.upload_message_connection_fail), message);
        assertEquals("0|null", row(id));
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void theMeterRangeStatusIsSentAsOutOfSpec() throws Exception {
        Host.freshProcess();
        int meter = meter("TD41430001");
        insert(meter, 1, 100, 1, 1);
        insert(meter, 1, 250, 2, 1);
        insert(meter, 1, 50, 3, 1);
        // The stub numbers records newest first and all rows share one time, so D1 is this last
        // row, D2 the 50, D3 the 250 and D4 the 100. With the meter range in use, value_8 1, 2 and
        // 3 are sent as N, H and L.
        insert(meter, 1, 60, 3, 0); // the meter's range not in use: nothing sent

        upload(TeleHealthServer.URL);

        assertEquals(4, server.records.size()); // newest first
        assertEquals(null, server.records.get("D1").get("OutOfSpec"));
        assertEquals("L", server.records.get("D2").get("OutOfSpec"));
        assertEquals("H", server.records.get("D3").get("OutOfSpec"));
        assertEquals("N", server.records.get("D4").get("OutOfSpec"));
    }

    @Test
    public void aNoteEditedAfterTheUploadIsSentAgainAsAModification() throws Exception {
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        long id = insert(meter("TD41430001"), 1, 140, 1, 0);
        upload(TeleHealthServer.URL);
        // After the first upload the row holds rec_status 1 and the server id D1.
        assertEquals("1|D1", row(id));

        activity.tabHost.setCurrentTabByTag("TAB_DATA");
        Host.idle();
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("x");
        ListView rows = list.requireView().findViewById(R.id.lv_record);
        // Clicks the first row of the record list, which opens RecordDetailDialog in the list
        // fragment's child manager.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Host.idle();
        RecordDetailDialog detail = (RecordDetailDialog) list.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
        detail.notesEditText.requestFocus();
        detail.notesEditText.setText("after dinner");
        // The note is stored when the field loses focus, and the row then turns to rec_status 2
        // with D1 kept.
        detail.notesEditText.clearFocus();
        assertEquals("2|D1", row(id));

        upload(TeleHealthServer.URL);

        Map<String, String> stored = server.records.get("D1");
        assertEquals("ModifyData", stored.get("FunctionName"));
        assertEquals("after dinner", new String(Base64.decode(stored.get("Note"), Base64.NO_WRAP)));
        assertEquals("1|D1", row(id));
        // The second upload replaces D1 with a ModifyData call that carries the note in Base64,
        // and no second record appears.
        assertEquals(1, server.records.size());
    }

    // what the upload service does once bound: one UploadThread with the URL pref; returns the last message
    private String upload(String url) throws Exception {
        PrefsUtils.savePreference(app, "TELEHEALTH_URL", url);
        UploadRecordService service = Services.bind(UploadRecordService.class);
        // The thread is an inner class of the bound service and is stored in its uploadThread
        // field.
        service.uploadThread = service.new UploadThread();
        service.uploadThread.start();
        // Waits at most 20 s; if the thread is still running, the test goes on with whatever
        // message is set.
        service.uploadThread.join(20000);
        // Runs the main-looper work the thread posted before the static message is read.
        Host.idle();
        return UploadRecordService.uploadMessage;
    }

    /**
     * device_type is characters 2 to 5 of the id, so TD41430001 gives 4143; device_mac reuses the
     * id. Opens db and returns the new meter_profile row id.
     */
    private int meter(String deviceId) {
        db = DbHelper.getInstance(app).getWritableDatabase();
        ContentValues meter = new ContentValues();
        meter.put("device_type", deviceId.substring(2, 6));
        meter.put("device_id", deviceId);
        meter.put("device_mac", deviceId);
        return (int) db.insert("meter_profile", null, meter);
    }

    // a reading saved as the import saves it (an hour ago; the hematocrit partner at the same time)
    private long insert(int meter, int type, int value, int status, int meterRange) {
        ContentValues row = new ContentValues();
        row.put("m_type", type);
        row.put("m_datetime", when);
        row.put("value_1", value);
        row.put("value_8", status);
        row.put("support_meter_specrange", meterRange);
        // type1 is 6 for a hematocrit row (type 90) and 0 for any other type.
        row.put("type1", type == 90 ? 6 : 0);
        row.put("type2", 0);
        row.put("measure_slot", 1);
        row.put("meter_profile_id", meter);
        return db.insert("medical_record", null, row);
    }

    /**
     * Gives "rec_status|data_sys_id"; a null server id prints as "null". The id must exist, or
     * getInt fails on the empty cursor.
     */
    private String row(long id) {
        try (Cursor c = db.rawQuery("SELECT rec_status, data_sys_id FROM medical_record WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getInt(0) + "|" + c.getString(1);
        }
    }
}
