/*
 * Tests the Data tab's record list. Before any records exist, the tab shows NoDataFragment. After
 * user records of two types are inserted and the app moves to Home and back, the list fragment
 * (tag "x") first shows only the newest record's type, then the type toggles change which records
 * are listed. The static helpers build rows through the list adapter's getView and read text,
 * icons and background resources from them.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import model.MedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordListFragmentTest {

    private static final long HOUR = 3600_000L;

    // The Data tab says "no data" until there are records, then lists the checked types
    // newest first, with HI for a reading over the meter range, red/yellow blocks against the
    // targets, and the note and upload icons
    @Test
    public void dataTabListsCheckedTypesNewestFirst() {
        MainActivity activity = RecordSeed.start();
        RecordSeed.tab(activity, "TAB_DATA");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NoDataFragment") instanceof NoDataFragment);

        // Each record is a whole number of hours older than now, so the newest-first order is: the
        // noted record (−1 h), 700 (−2 h), 60 (−3 h), 250 (−4 h), then the control reading (−5 h).
        long now = System.currentTimeMillis();
        MedicalRecord noted = RecordSeed.record(95, 12, 150, now - HOUR);
        noted.content = "after dinner";
        MedicalRecord controlSolution = RecordSeed.record(1, 0, 110, now - 5 * HOUR);
        controlSolution.value4 = 3;                                   // QC readings are not listed
        RecordSeed.insert(RecordSeed.record(1, 0, 250, now - 4 * HOUR), RecordSeed.record(1, 0, 60, now - 3 * HOUR),
                RecordSeed.record(1, 0, 700, now - 2 * HOUR), noted, controlSolution);
        // The upload switch is turned on before the list is rebuilt, and the row 0 assertion below
        // expects the upload icon to be visible.
        PrefsUtils.savePreference(activity, "UPLOAD_SWITCH", "1");
        RecordSeed.tab(activity, "TAB_HOME");
        RecordSeed.tab(activity, "TAB_DATA");
        RecordListFragment list = (RecordListFragment) activity.getSupportFragmentManager().findFragmentByTag("x");
        // Home saved the newest record's type (cholesterol), the list restores it
        assertEquals(1, list.adapter.records.size());

        // The glucose toggle saves analysis type 0 right away, and the glucose records are listed
        // together with the cholesterol one.
        list.glucoseToggle.performClick();
        assertEquals(0, PrefsUtils.getPreference(activity, "ANALYSIS_TYPE", -1));
        assertEquals(10, list.recordList.getAdapter().getCount());
        // Row 0 is the newest record, the cholesterol reading with its note, which also gets the
        // note icon.
        assertEquals("150 after dinner", row(list, 0, R.id.tv_value) + " " + list.adapter.records.get(0).content);
        assertEquals(R.drawable.analysis_button012, shadowOf(image(list, 0, R.id.iv_note).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, image(list, 0, R.id.iv_upload).getVisibility());
        // Row 1 is the 700 reading, which is shown as the "high" text instead of a number; rows 2
        // and 3 are 60 and 250, each with its own block background.
        assertEquals(activity.getString(R.string.record_high), row(list, 1, R.id.tv_value));
        assertEquals(R.drawable.analysis_block05, background(list, 2));
        assertEquals("250", row(list, 3, R.id.tv_value));
        assertEquals(R.drawable.analysis_block06, background(list, 3));

        list.cholesterolToggle.performClick();
        // With cholesterol toggled, the three listed glucose records remain; the control reading
        // is still left out.
        assertEquals(3, list.adapter.records.size());
    }

    /**
     * A null convertView makes the adapter build a new row on each call, so each helper inspects a
     * fresh view for the given position.
     */
    static View view(RecordListFragment list, int position) {
        ListView lv = list.recordList;
        return lv.getAdapter().getView(position, null, lv);
    }

    static String row(RecordListFragment list, int position, int id) {
        return ((TextView) view(list, position).findViewById(id)).getText().toString();
    }

    static android.widget.ImageView image(RecordListFragment list, int position, int id) {
        return view(list, position).findViewById(id);
    }

    static int background(RecordListFragment list, int position) {
        // Robolectric's shadow reports the drawable resource the background was created from,
        // which is compared with the expected block resources.
        return shadowOf(view(list, position).findViewById(R.id.ll_bg).getBackground()).getCreatedFromResId();
    }
}
