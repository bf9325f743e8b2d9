/*
 * Runnable that, when run, has the activity's home fragment reload its records if that fragment
 * exists, then switches the activity's tab navigator to the home tab.
 */
package com.velveria.tdlink.hm2;

import app.ui.HomeFragment;

public final class HomeTabRunnable implements Runnable {

    public final MainActivity activity;

    public HomeTabRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final HomeFragment homeFragment = activity.getHomeFragment();
        if (homeFragment != null) {
            homeFragment.refreshRecords();
        }
        // The tab switch happens whether or not a fragment was found and refreshed.
        MainActivity.TabNavigator.switchTab(activity.tabNavigator, "TAB_HOME", false);
    }
}
