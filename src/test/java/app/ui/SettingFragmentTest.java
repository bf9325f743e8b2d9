/*
 * Tests the settings menu and the first-run meter setup through the real MainActivity. settings()
 * waits until MainActivity.resumed is set, switches to the Settings tab and returns the child
 * fragment manager of "h2", where the menu and its screens are stacked. open() taps a menu button,
 * checks that its screen is visible in the fragment_stack container with the menu hidden, then
 * pops back and checks that the menu is visible again. The first-run tests vary the help
 * preference, the location providers and the bonded Bluetooth devices before the start.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/* The settings menu and the first-run meter setup. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachMenuButtonReplacesTheMenuWithItsScreenAndNfcOffOnlyTellsSo() throws Exception {
        // Both preferences are written before the activity starts, so the first run already reads
        // them.
        PrefsUtils.savePreference(app, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        PrefsUtils.savePreference(app, "UPLOAD_SWITCH", "1");
        MainActivity activity = Host.startMainActivity();
        FragmentManager stack = settings(activity);
        open(activity, stack, R.id.btn_about, "AboutFragment", AboutFragment.class);
        // The export screen is registered under the tag "z".
        open(activity, stack, R.id.btn_export, "z", ExportFragment.class);
        open(activity, stack, R.id.btn_target, "HealthTargetFragment", HealthTargetFragment.class);
        open(activity, stack, R.id.btn_upload, "UploadServiceFragment", UploadServiceFragment.class);

        activity.findViewById(R.id.btn_nfc_setting).performClick(); // this host has no NFC
        Host.idle();
        // Without NFC no fragment is added under "k1"; a dialog shows the nfc_disable text.
        assertNull(stack.findFragmentByTag("k1"));
        assertEquals(activity.getString(R.string.nfc_disable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void firstRunWithoutMeterShowsTheHelpAndThenSearches() throws Exception {
        // The GPS and network providers are turned on before the start, so this run has location
        // on during the setup.
        locationOn();
        MainActivity activity = Host.startMainActivity();
        settings(activity);
        // The help preference is not set before this start, and it is true once the Settings tab
        // has been opened.
        assertEquals(Boolean.TRUE, PrefsUtils.getPreference(app, "HELP_DIALOG_CONFIRMED", Boolean.FALSE));
        MeterPreferenceDialog meters = (MeterPreferenceDialog) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        HelpDialog help = (HelpDialog) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG");
        assertEquals(R.drawable.pair_faq, shadowOf(help.mRlHelpRoot.getBackground()).getCreatedFromResId());
        // The search button's tag is "0" while the help is open and "1" once the help is
        // dismissed.
        assertEquals("0", meters.searchButton.getTag().toString());

        help.mRlHelpRoot.performClick(); // the help is read
        Host.idle();
        assertEquals("1", meters.searchButton.getTag().toString());
        // setupStep is a static field, so its value is read from the class rather than from an
        // instance.
        assertEquals(3, SettingFragment.setupStep);
    }

    @Test
    public void firstRunWithABondedMeterShowsNoSetup() throws Exception {
        // A single bonded device is reported, and it gets a name before the app starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")).setName("TD-4277");
        MainActivity activity = Host.startMainActivity();
        settings(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"));
        // With that device bonded, neither the help dialog nor its preference is created.
        assertFalse(PrefsUtils.hasPreference(app, "HELP_DIALOG_CONFIRMED"));
    }

    private void locationOn() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    // the user opens the Settings tab once the app has settled (its 200 ms poll has run)
    private static FragmentManager settings(MainActivity activity) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s of real time, each one running the looper, and the
        // loop stops as soon as the activity reports that it has resumed.
        for (int i = 0; i < 100 && !MainActivity.resumed; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        return activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager();
    }

    private static void open(MainActivity activity, FragmentManager stack, int button, String tag, Class<?> screen) {
        activity.findViewById(button).performClick();
        Host.idle();
        Fragment shown = stack.findFragmentByTag(tag);
        // The tag doubles as the failure message, so a failing assertion names the screen.
        assertTrue(tag, screen.isInstance(shown) && shown.isVisible());
        // A fragment's id is its container view's id, so this checks that the screen went into
        // fragment_stack.
        assertEquals(R.id.fragment_stack, shown.getId());
        assertFalse(stack.findFragmentByTag("SettingFragment").isVisible());
        // popBackStack is asynchronous; the idle that follows runs it before the menu's visibility
        // is checked.
        stack.popBackStack();
        Host.idle();
        assertTrue(stack.findFragmentByTag("SettingFragment").isVisible());
    }
}
