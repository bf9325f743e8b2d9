/*
 * Checks the Partner tab message list. The test moves the time of one stored coaching message into
 * the past so that it is due, opens the tab, and checks that the list holds the due messages in
 * order. It then checks that each listed message is marked as shown in the message table.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import app.database.DbHelper;
import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The Partner tab lists the coaching messages whose time has come, newest last. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thePartnerTabListsTheDueMessagesNewestLast() {
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        ContentValues dayPassed = new ContentValues(); // the "in a day" message: a day later, it is an hour old
        dayPassed.put("m_datetime", System.currentTimeMillis() - 3_600_000L);
        // Rows of the message table are matched by their text, here the localized msg_standard_5
        // string.
        db.update("message", dayPassed, "value = ?", new String[]{app.getString(R.string.msg_standard_5)});

        activity.tabHost.setCurrentTabByTag("TAB_PARTNER");
        Host.idle();

        ListView list = activity.getSupportFragmentManager().findFragmentByTag("v1").getChildFragmentManager()
                .findFragmentByTag("r1").requireView().findViewById(R.id.lv_msg);
        // Two messages are due: the one moved an hour into the past and msg_standard_1. The moved
        // one comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.msg_standard_5), text(list, 0));
        assertEquals(app.getString(R.string.msg_standard_1), text(list, 1));
        // Displaying the list sets shown = 1 on both listed rows.
        try (Cursor shown = db.rawQuery("SELECT COUNT(*) FROM message WHERE shown = 1", null)) {
            shown.moveToFirst();
            assertEquals(2, shown.getInt(0));
        }
    }

    private static String text(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row view for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_value)).getText().toString();
    }
}
