/*
 * Vertical two-page pager of glucose analysis, with page 0 the statistics screen and page 1 the
 * trend screen. onCreateView inflates the pager layout, hooks the page-change listener onto the
 * vertical pager and builds one ChartController on the root linear layout with the hosting
 * activity. PagerAdapter hands out the page fragments and keeps them in this fragment's fields, so
 * both pages live as long as this fragment does.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveria.tdlink.hm2.R;

import app.meter.TabFragmentPagerAdapter;
import com.velveria.tdlink.hm2.view.ViewPagerVertical;
import chart.ChartController;

public final class BgAnalysisPagerFragment extends PagerFragment
{
    public static final int FIRST_PAGE = 0;
    public StatisticsFragment glucoseFragment;
    public TrendFragment historyFragment;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView =
                inflater.inflate(R.layout.analysis_pager, container, false);
        // The container parameter is reused to hold the ll_root layout inside the inflated view,
        // so the ChartController is built on that layout and not on the parent passed in.
        container = (LinearLayout) rootView.findViewById(R.id.ll_root);
        pager = (ViewPagerVertical) rootView.findViewById(R.id.vp_analysis);
        pager.setOnPageChangeListener(pageListener);
        sharedController = new ChartController(container, getActivity());
        return rootView;
    }

    public final class PagerAdapter extends TabFragmentPagerAdapter
    {
        public final int pageCount;

        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
            pageCount = 2;
        }

        @Override
        public final int getCount()
        {
            return pageCount;
        }

        @Override
        public final Fragment createItem(int position)
        {
            switch (position)
            {
                case 0:
                    // Each page fragment is created once and kept in the outer field, so repeat
                    // calls for a position return the same instance.
                    if (glucoseFragment == null)
                    {
                        glucoseFragment = new StatisticsFragment();
                    }

                    return glucoseFragment;

                case 1:
                    if (historyFragment == null)
                    {
                        historyFragment = new TrendFragment();
                    }

                    return historyFragment;


            }
            // Positions outside 0 and 1, beyond the count of two, give null.
            return null;
        }
    }

}
