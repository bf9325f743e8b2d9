/*
 * Checks the telehealth upload end to end against a local stub server, with readings written
 * straight into medical_record as the import saves them. The upload is started either by the
 * settings tab's upload buttons or by the import service's end-of-import message. Each test starts
 * the server, which maps the meter serial to the gid and pid that uploaded rows must carry, and
 * stops it afterwards. The upload runs on the service's own thread, so each test joins that thread
 * and idles the main looper before it checks what the server received, the rows' upload columns,
 * the preferences and the dialog or notification shown.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DbHelper;
import app.database.PrefsUtils;
import app.ui.UploadFragment;

import host.Host;
import host.Services;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.TeleHealthServer;

/* Telehealth upload, from the upload button of the telehealth settings and after an import. */
@RunWith(RobolectricTestRunner.class)
public class UploadRecordServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All readings share this time: now cut to whole seconds, then one hour back; e.g. 12,345,678
     * ms becomes 12,345,000 and then 8,745,000.
     */
    private final long when = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;
    private TeleHealthServer server;

    @Before
    public void startServer() throws Exception {
        server = new TeleHealthServer().start();
        // The gid and pid mapped to this serial are what assertRow later expects in the gid and
        // pid columns.
        server.mapDevice("TD41430001", "G7", "P9");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadButtonPostsTheReadingAndMarksItUploaded() throws Exception {
        // Saved before MainActivity starts; the upload settings below only need to be in place by
        // the time the upload runs.
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        PrefsUtils.savePreference(app, "UPLOAD_SWITCH", "1");
        PrefsUtils.savePreference(app, "TELEHEALTH_URL", TeleHealthServer.URL);
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        long meter = insertMeter(db);
        // Three readings of one meter at one time: below, glucose and hematocrit go out together
        // as record D1 (Value1 126, Value5 42) and the ketone as D2.
        long ketone = insertReading(db, meter, 92, 12);
        long hct = insertReading(db, meter, 90, 42); // saved before its glucose reading, as the meter's result
        long glucose = insertReading(db, meter, 1, 126);

        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        // The first click opens the upload screen of the settings tab; the second starts
        // UploadActivity, which Robolectric only records, so the test builds it from that intent.
        activity.findViewById(R.id.btn_upload).performClick();
        Host.idle();
        activity.findViewById(R.id.ib_upload).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());

        // Bound before UploadActivity is built, so the activity's bindService receives this
        // service's binder.
        Services.bind(UploadRecordService.class);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
        Host.idle();
        UploadFragment fragment = (UploadFragment) upload.getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        // The upload runs off the main thread; the join waits for it, up to 20 s, and the idle
        // after it runs what it posted to the main looper, such as the result dialog.
        fragment.uploadService.uploadThread.join(20000);
        Host.idle();

        // The server keys each received record by the data sys id it handed back.
        Map<String, String> posted = server.records.get("D1");
        assertEquals("U_HM_A", posted.get("GatewayType"));
        assertEquals(app.getSharedPreferences("com.velveria.pclinklibrary", 0).getString("TDLink_HM_UUID", "-"), posted.get("GatewayID"));
        assertEquals("AddNewData", posted.get("FunctionName"));
        assertEquals("1", posted.get("DataType"));
        assertEquals("126", posted.get("Value1"));
        assertEquals("42", posted.get("Value5"));
        assertEquals("11", server.records.get("D2").get("DataType"));
        // Three rows went out as exactly two records.
        assertEquals(2, server.records.size());
        assertRow(glucose, "1|D1|G7|P9");
        assertRow(hct, "1|D1|G7|P9");
        assertRow(ketone, "1|D2|G7|P9");
        // The meter's serial and type come from the meter_profile row.
        assertEquals("TD41430001", PrefsUtils.getPreference(app, "DEVICE_ID", ""));
        assertEquals("4143", PrefsUtils.getPreference(app, "DEVICE_TYPE", ""));
        assertTrue((Long) PrefsUtils.getPreference(app, "LAST_UPLOAD_TIME", 0L) > 0);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upload_message_upload_successful), shadowOf(result).getMessage().toString());
    }

    @Test
    public void anImportWithAutoUploadUploadsInTheBackgroundWithANotification() throws Exception {
        // No activity is started here, so the singletons are reset by hand and DbHelper opens the
        // database anew.
        Host.freshProcess();
        PrefsUtils.savePreference(app, "TELEHEALTH_URL", TeleHealthServer.URL);
        PrefsUtils.savePreference(app, "AUTO_UPLOAD", Boolean.TRUE);
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        long id = insertReading(db, insertMeter(db), 1, 98);
        // The service object is kept so the test can join the upload thread that the import's end
        // starts.
        UploadRecordService upload = Services.bind(UploadRecordService.class);
        ImportMeterRecordService importer = Services.bind(ImportMeterRecordService.class);

        importer.handler.sendEmptyMessage(12); // the import has ended with new records
        Host.idle();
        upload.uploadThread.join(20000);
        Host.idle();

        assertEquals("98", server.records.get("D1").get("Value1"));
        assertRow(id, "1|D1|G7|P9");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The outcome is shown as the content text of a notification, not as a dialog.
        assertEquals(app.getString(R.string.upload_message_upload_successful),
                shadowOf(shadowOf(notifications).getNotification(78312013)).getContentText().toString());
    }

    // a meter's profile and its readings as the import saves them
    private static long insertMeter(SQLiteDatabase db) {
        ContentValues meter = new ContentValues();
        meter.put("device_type", "4143");
        meter.put("device_id", "TD41430001");
        meter.put("device_mac", "00:11:22:AA:BB:CC");
        return db.insert("meter_profile", null, meter);
    }

    /**
     * Every row shares the time `when`, the meter, value_8 1 and measure slot 1; type1 is 6 for
     * type 90, 7 for type 92 and 0 for anything else.
     */
    private long insertReading(SQLiteDatabase db, long meterId, int type, int value) {
        ContentValues row = new ContentValues();
        row.put("m_type", type);
        row.put("m_datetime", when);
        row.put("value_1", value);
        row.put("value_8", 1);
        row.put("type1", type == 90 ? 6 : type == 92 ? 7 : 0);
        row.put("type2", 0);
        row.put("measure_slot", 1);
        row.put("meter_profile_id", meterId);
        return db.insert("medical_record", null, row);
    }

    private void assertRow(long id, String expected) {
        // Joins rec_status, data_sys_id, gid and pid into one string, e.g. "1|D1|G7|P9";
        // try-with-resources closes the cursor even when the assertion fails.
        try (Cursor c = DbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT rec_status, data_sys_id, gid, pid FROM medical_record WHERE _id = ?", new String[]{String.valueOf(id)})) {
            // With no row for that id, moveToFirst fails and the getInt call throws.
            c.moveToFirst();
            assertEquals(expected, c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        }
    }
}
