/*
 * FragmentPagerAdapter whose pages come from createItem; page fragments are kept in the fragment
 * manager under the tag "android:switcher:<container id>:<position>" and only detached when they
 * leave the pager.
 */
package app.meter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

public abstract class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    public final FragmentManager fragmentManager;
    /**
     * Pending transaction shared by instantiateItem and destroyItem, opened lazily by whichever
     * runs first and committed then cleared in finishUpdate.
     */
    public FragmentTransaction curTransaction = null;

    /**
     * Fragment last passed to setPrimaryItem; only it has its menu and user-visible hint turned
     * on.
     */
    public Fragment currentPrimary = null;

    public TabFragmentPagerAdapter(FragmentManager fragmentManagerImpl) {
        super(fragmentManagerImpl);
        this.fragmentManager = fragmentManagerImpl;
    }

    /**
     * No-op: nothing is prepared before a pager update.
     */
    @Override
    public final void startUpdate(ViewGroup container) {
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        if (this.curTransaction == null) {
            this.curTransaction = fragmentManager.beginTransaction();
        }

        // The item id is the position itself, so a tag always maps to the same page index in this
        // container.
        long itemId = position;

        String name = "android:switcher:" + container.getId() + ":" + itemId;
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // Re-attach the fragment that already exists for this position
            FragmentTransaction transaction = curTransaction;
            transaction.attach(fragment);
        } else {
            fragment = createItem(position);
            curTransaction.add(container.getId(), fragment, "android:switcher:" + container.getId() + ":" + itemId);
        }

        // Pages other than the primary start hidden; setPrimaryItem turns the chosen one on.
        if (fragment != currentPrimary) {
            if (fragment.isMenuVisible()) {
                fragment.setMenuVisibility(false);
            }

            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        // Detaching rather than removing keeps the fragment in the manager, so instantiateItem
        // finds it again by tag and reattaches it.
        this.curTransaction.detach((Fragment) object);
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Switching primaries hides the old fragment's menu and hint before showing the new one; a
        // null object only hides the old one.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                if (currentPrimary.isMenuVisible()) {
                    currentPrimary.setMenuVisibility(false);
                }

                currentPrimary.setUserVisibleHint(false);
            }

            if (fragment != null) {
                if (!fragment.isMenuVisible()) {
                    fragment.setMenuVisibility(true);
                }

                fragment.setUserVisibleHint(true);
            }

            currentPrimary = fragment;
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    public abstract Fragment createItem(int position);

    /**
     * Each call builds a new fragment via createItem; instantiateItem calls createItem only when
     * no fragment exists under the tag.
     */
    @Override
    public final Fragment getItem(int position) {
        return createItem(position);
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
    }
    @Override
    public final void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Commits synchronously even after state has been saved, then runs any other queued
            // transactions so added and attached pages are in place when finishUpdate returns.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
            FragmentManager manager = fragmentManager;
            manager.executePendingTransactions();
        }
    }

    @Override
    public final Parcelable saveState() {
        // No state is saved and restoreState ignores what it receives, so pages are found again
        // only through their fragment tags.
        return null;
    }
}
