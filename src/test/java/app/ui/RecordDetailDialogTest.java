/*
 * Tests the record detail dialog that opens when the first row of the Data tab's list is tapped.
 * RecordSeed starts the app, writes user records through the app's writer and switches tabs. The
 * list fragment is found under the tag "x", and the dialog in that fragment's child fragment
 * manager. A note is typed while the field has focus, and the database is checked right after the
 * focus is cleared, so the note is saved when the field loses focus. One test checks an uploaded
 * glucose record, the tip link and the list refresh on close; the other checks a cholesterol
 * record that was not uploaded.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import model.MedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailDialogTest {

    // A tapped row opens its detail; a changed note is saved and an uploaded record
    // (rec_status 1) is marked for upload again (2); the tip opens the reference page
    @Test
    public void noteEditMarksAnUploadedRecordAgainAndTipOpensReference() {
        MainActivity activity = RecordSeed.start();
        // Type 1 with value 130, one hour old; the dialog shows it with the glucose label.
        MedicalRecord uploaded = RecordSeed.record(1, 0, 130, System.currentTimeMillis() - 3600_000L);
        // record() leaves the upload status unset, so it is set here before the insert.
        uploaded.recStatus = 1;
        RecordSeed.insert(uploaded);
        RecordSeed.tab(activity, "TAB_DATA");
        RecordListFragment list = (RecordListFragment) activity.getSupportFragmentManager().findFragmentByTag("x");
        // No row view is passed; only position 0, the newest record, matters to the click
        // listener.
        list.recordList.performItemClick(null, 0, 0);
        Host.idle();

        RecordDetailDialog detail = (RecordDetailDialog) list.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
        assertEquals("130", detail.valueText.getText().toString());
        assertEquals(activity.getString(R.string.glucose), detail.typeText.getText().toString());
        detail.notesEditText.requestFocus();
        detail.notesEditText.setText("before lunch");
        detail.notesEditText.clearFocus();
        // isdemo = 0 keeps only user records and leaves out any demo rows.
        try (Cursor c = RecordSeed.db().rawQuery("SELECT content, rec_status FROM medical_record WHERE isdemo = 0", null)) {
            c.moveToFirst();
            // The note and the status are joined so that one assertion checks both.
            assertEquals("before lunch 2", c.getString(0) + " " + c.getInt(1));
        }

        detail.tipsText.performClick();
        Host.idle();
        // The tip adds a TermsFragment to the activity's own fragment manager and loads the
        // glucose reference page from the assets into its web view.
        assertEquals("file:///android_asset/RangeRef/html_en/reference_values_bg.html",
                ((TermsFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROCESS")).webView.getUrl());

        detail.closeButton.performClick();
        Host.idle();
        // Closing the dialog also updates the record held by the list adapter, not only the
        // database row.
        assertEquals("before lunch", list.adapter.records.get(0).content);
        assertEquals(2, list.adapter.records.get(0).recStatus);
    }

    // a record not uploaded yet keeps rec_status 0; the glucose unit is not put on a
    // cholesterol record's label by the note save
    @Test
    public void noteOnANotUploadedCholesterolRecordKeepsStatusAndUnit() {
        MainActivity activity = RecordSeed.start();
        // A glucose unit preference is set so the check below can show that it is not applied to
        // this record's unit label.
        app.database.PrefsUtils.savePreference(activity, "GLUCOSE_UNIT", "1");
        app.database.PrefsUtils.savePreference(activity, "ANALYSIS_TYPE", 2);
        // Type 95 with type1 12 is the cholesterol record, one hour old, with a default status of
        // 0.
        RecordSeed.insert(RecordSeed.record(95, 12, 180, System.currentTimeMillis() - 3600_000L));
        RecordSeed.tab(activity, "TAB_DATA");
        RecordListFragment list = (RecordListFragment) activity.getSupportFragmentManager().findFragmentByTag("x");
        list.recordList.performItemClick(null, 0, 0);
        Host.idle();
        RecordDetailDialog detail = (RecordDetailDialog) list.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
        detail.notesEditText.requestFocus();
        detail.notesEditText.setText("fasting");
        detail.notesEditText.clearFocus();
        assertEquals(activity.getString(R.string.mg_dl), detail.unitText.getText().toString());
        // The count binds the note as an argument and matches only a row that still has rec_status
        // 0.
        assertEquals(1, RecordSeed.count("medical_record WHERE content = ? AND rec_status = 0", "fasting"));
    }
}
