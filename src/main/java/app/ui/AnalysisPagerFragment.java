/*
 * Shows a two-page pager: the HbA1c summary page first, then the trend page. The inner adapter
 * creates both page fragments once, when it is constructed, and returns the same instances by
 * position. onCreateView inflates the layout, hooks the pager to the inherited page change
 * listener and creates one ChartController over the root container for the pages to share.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.hm2.R;

import app.meter.TabFragmentPagerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import chart.ChartController;

import java.util.ArrayList;

public final class AnalysisPagerFragment extends PagedFragment {
    public static final int START_PAGE = 0;

    public final class AnalysisPagerAdapter extends TabFragmentPagerAdapter {
        public final ArrayList<Fragment> pages = new ArrayList<>();

        public AnalysisPagerAdapter(FragmentManager fm) {
            super(fm);
            pages.add(new Hba1cFragment());
            pages.add(new BgHba1cTrendFragment());
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment createItem(int i) {
            Fragment fragment = null;
            // Only positions 0 and 1 map to a page and any other position yields null, so this
            // check and the list in the constructor must be changed together.
            if (i == 0 || i == 1) {
                fragment = pages.get(i);
            }
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_pager, container, false);
        pagerContainer = view.findViewById(R.id.ll_root);
        viewPager = view.findViewById(R.id.vp_analysis);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // The controller is built after the views are bound because it takes the root container.
        sharedController = new ChartController(pagerContainer, getContext());
        return view;
    }

}
