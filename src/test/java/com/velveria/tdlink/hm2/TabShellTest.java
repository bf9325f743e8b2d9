/*
 * Checks MainActivity's tab shell. Each tab is selected through tabHost and the looper is run. The
 * fragment found by its tag, or by a child tag inside that host fragment, must then be visible and
 * of the expected class. Finally Profile is opened from Settings, and back must return to the
 * Settings screen inside the same host.
 */
package com.velveria.tdlink.hm2;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.database.PrefsUtils;
import app.ui.AnalysisFragment;
import app.ui.HomeFragment;
import app.ui.MessageFragment;
import app.ui.NoDataFragment;
import app.ui.ProfileFragment;
import app.ui.SettingFragment;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabShellTest {

    @Test
    public void eachTabShowsItsScreenAndBackLeavesASettingsSubScreen() {
        // HELP_DIALOG_CONFIRMED is set before start; the check below then expects the home
        // fragment p0 to be visible.
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        // Home has no child tag: p0 itself is the fragment shown.
        assertTrue(shown(activity, "p0", null) instanceof HomeFragment);

        // The data tab is found by the tag NoDataFragment at the top level, not in a child stack.
        assertTrue(select(activity, "TAB_DATA", "NoDataFragment", null) instanceof NoDataFragment);
        assertTrue(select(activity, "TAB_ANALYSIS", "i", "f") instanceof AnalysisFragment);
        assertTrue(select(activity, "TAB_PARTNER", "v1", "r1") instanceof MessageFragment);
        assertTrue(select(activity, "TAB_SETTING", "h2", "SettingFragment") instanceof SettingFragment);
        assertTrue(select(activity, "TAB_HOME", "p0", null) instanceof HomeFragment);

        // Settings is selected again, since the last select went back to home.
        select(activity, "TAB_SETTING", "h2", "SettingFragment");
        activity.findViewById(R.id.btn_profile).performClick();
        Host.idle();
        assertTrue(shown(activity, "h2", "ProfileFragment") instanceof ProfileFragment);
        // Back removes the profile screen from the h2 host's child manager, leaving
        // SettingFragment visible there.
        activity.onBackPressed();
        Host.idle();
        assertTrue(shown(activity, "h2", "SettingFragment") instanceof SettingFragment);
    }

    private static Fragment select(MainActivity activity, String tab, String tag, String childTag) {
        // Runs the looper after switching so the fragment transaction is done before the lookup.
        activity.tabHost.setCurrentTabByTag(tab);
        Host.idle();
        return shown(activity, tag, childTag);
    }

    // the visible fragment with the tag (inside the host fragment's own stack when childTag is given)
    private static Fragment shown(MainActivity activity, String tag, String childTag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (childTag != null) {
            FragmentManager child = fragment.getChildFragmentManager();
            fragment = child.findFragmentByTag(childTag);
        }
        // The message names tag/childTag, so a failing lookup shows which screen was missing or
        // hidden.
        assertTrue(tag + "/" + childTag + " shown", fragment != null && fragment.isVisible());
        return fragment;
    }
}
