/*
 * Settings › Export sends the trend chart as images. The export first switches to the Analysis
 * tab, captures the chart there, and returns to Settings once the mail chooser is started. The
 * class runs in Robolectric's native graphics mode, where views are really drawn, so the saved PNG
 * files are not empty.
 */
package app.ui;

import static app.ui.ExportFragmentTest.awaitStartedActivity;
import static app.ui.ExportFragmentTest.insert;
import static app.ui.ExportFragmentTest.openExport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RadioGroup;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/* Settings › Export of the trend chart: the Analysis tab captures it and the images go out by e-mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Whole seconds, one hour back, the same rule as the other export tests.
     */
    private final long when = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;

    @Test
    public void chartExportCapturesTheTrendChartAndOffersTwoImagesByMail() throws Exception {
        MainActivity activity = openExport();
        insert(when, 1, 126, 1, null);
        // The export fragment is tagged z under the settings fragment h2.
        View export = activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager().findFragmentByTag("z").requireView();
        RadioGroup sendAs = export.findViewById(R.id.rg_save_type);
        sendAs.check(sendAs.getChildAt(0).getId()); // chart images
        // Clears earlier activity starts so that the wait below sees only the chooser from this
        // export.
        shadowOf(activity).clearNextStartedActivities();
        export.findViewById(R.id.btn_export).performClick();
        Host.idle();
        // Right after the click the Analysis tab is showing so the chart can be captured.
        assertEquals("TAB_ANALYSIS", activity.tabHost.getCurrentTabTag());
        Intent chooser = awaitStartedActivity(activity);

        // Once the chooser has started, the activity is back on the settings tab.
        assertEquals("TAB_SETTING", activity.tabHost.getCurrentTabTag());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("image/png", mail.getType());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Both images are written to the app's external Pictures directory.
        assertTrue(new File(pictures, "image1.png").length() > 0);
        assertTrue(new File(pictures, "image2.png").length() > 0);
    }
}
