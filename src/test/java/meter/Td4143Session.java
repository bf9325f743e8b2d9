package meter;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import app.belrorex.MeasureController;
import app.database.DbHelper;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.util.function.BooleanSupplier;

import stub.meter.UsbMeterCable;

/* Helper of the TD-4143 tests: the app started with the meter on its cable, waits and looks-ups. */
public final class Td4143Session {

    /** Plugs the cable in and starts the app; returns once the app waits for a strip. */
    public static MainActivity start(UsbMeterCable cable) throws InterruptedException {
        cable.plugIn();
        MainActivity activity = Host.startMainActivity();
        waitFor(() -> activity.meterConnection != null && activity.meterConnection.insertStripView != null);
        return activity;
    }

    /** The user pulls the cable; returns once the app has stopped the session. */
    public static void end(MainActivity activity, UsbMeterCable cable) throws InterruptedException {
        MeasureTask task = activity.meterConnection.measurer;
        cable.pullOut();
        waitFor(() -> !MeasureController.deviceFound && !task.running);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            Host.idle();
        }
    }

    /** Rows of the user's own (not demo) records that match the condition. */
    public static int records(String where) {
        try (Cursor c = DbHelper.getInstance(null).getReadableDatabase()
                .rawQuery("SELECT * FROM medical_record WHERE isdemo = 0 AND " + where, null)) {
            return c.getCount();
        }
    }

    /** The message of a confirm dialog (UiUtils.showConfirmDialog) while it shows, else null. */
    public static String dialogText(Dialog dialog) {
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }
}
