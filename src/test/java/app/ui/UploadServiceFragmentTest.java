/*
 * Tests the telehealth upload settings screen. openTelehealthSettings starts the activity, turns
 * UPLOAD_SWITCH on, and opens the upload screen from the Settings tab. view() finds controls in
 * the UploadServiceFragment inside the child manager of "h2". tap() sends a down/up pair to the
 * wheel at a row offset from its centre, and leaveAndSave presses back and confirms the save
 * prompt. The tests check the preferences saved for a listed site and for a typed custom URL, and
 * that without a network the upload button shows a connect message and starts no activity.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.actionsheet.TeleHealthWheelButton;
import com.velveria.tdlink.hm2.widget.wheel.WheelView;

import host.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* Telehealth settings — a site from the wheel or a custom URL, auto upload, saved when leaving. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSiteFromTheWheelAndAutoUploadAreSavedWhenLeaving() {
        MainActivity activity = openTelehealthSettings();
        // The site field is a TeleHealthWheelButton; clicking it opens its wheel of sites.
        TeleHealthWheelButton site = (TeleHealthWheelButton) view(activity, R.id.list_telehealth_url);
        site.performClick();
        Host.idle();
        tap(site.wheelView, 0); // an empty field opens the wheel on the listed site
        Host.idle();
        // A single click turns auto upload on, and it is saved as true below.
        view(activity, R.id.auto_upload).performClick();
        leaveAndSave(activity);

        assertEquals("https://oauth.demo.example/demo/DeliverData/GatewayAPI.aspx", PrefsUtils.getPreference(app, "TELEHEALTH_URL", ""));
        assertEquals("Example demo site", PrefsUtils.getPreference(app, "TELEHEALTH_SITE_NAME", ""));
        // A site picked from the wheel is saved with the custom flag set to false.
        assertEquals(Boolean.FALSE, PrefsUtils.getPreference(app, "IS_CUSTOM_TELEHEALTH_URL", true));
        assertEquals(Boolean.TRUE, PrefsUtils.getPreference(app, "AUTO_UPLOAD", false));
    }

    @Test
    public void otherTakesATypedAddressAsACustomUrl() {
        MainActivity activity = openTelehealthSettings();
        TeleHealthWheelButton site = (TeleHealthWheelButton) view(activity, R.id.list_telehealth_url);
        site.performClick();
        Host.idle();
        tap(site.wheelView, 1); // "other" is one row below the listed site
        // Advancing the looper 300 ms lets the delayed focus request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the field takes the focus
        assertTrue(site.isFocused());
        site.setText("https://127.0.0.1:8443/DeliverData/GatewayAPI.aspx");
        // The back key is sent through dispatchKeyEventPreIme, the path a focused text field sees
        // before the input method does, and only then is the screen's back button used.
        activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        leaveAndSave(activity);

        assertEquals("https://127.0.0.1:8443/DeliverData/GatewayAPI.aspx", PrefsUtils.getPreference(app, "TELEHEALTH_URL", ""));
        // A typed address is stored as entered, with the custom flag set to true.
        assertEquals(Boolean.TRUE, PrefsUtils.getPreference(app, "IS_CUSTOM_TELEHEALTH_URL", false));
    }

    @Test
    public void withoutANetworkTheUploadButtonOnlySaysToConnect() {
        MainActivity activity = openTelehealthSettings();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // Earlier start requests are cleared, so the null check below sees only what the upload
        // click started.
        shadowOf(activity).clearNextStartedActivities();
        view(activity, R.id.ib_upload).performClick();
        Host.idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.connet_to_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    static MainActivity openTelehealthSettings() {
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        // The switch is saved after the activity starts but before the Settings tab and the upload
        // screen are opened.
        PrefsUtils.savePreference(activity, "UPLOAD_SWITCH", "1");
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_upload).performClick();
        Host.idle();
        return activity;
    }

    static View view(MainActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager()
                .findFragmentByTag("UploadServiceFragment").requireView().findViewById(id);
    }

    // a finger taps the wheel `rows` rows away from its centre row
    static void tap(WheelView wheel, int rows) {
        // Row 0 is the wheel's vertical centre and each row adds one item height; for example, a
        // height of 300 with 60 px items gives 150 for row 0 and 210 for row 1.
        float y = wheel.getHeight() / 2f + rows * wheel.getItemHeight();
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        // The up event comes 50 ms after the down at the same point, so the wheel gets a tap with
        // no drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
    }

    static void leaveAndSave(MainActivity activity) {
        view(activity, R.id.btn_back).performClick();
        // The prompt is looked up right after the back click, with no idle in between, and its
        // positive button confirms the save.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
