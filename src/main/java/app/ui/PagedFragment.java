/*
 * Base fragment for a vertically paged screen. It keeps the current page index and drives one
 * chart controller, held in the static sharedController and shared by every instance. The listener
 * built in the constructor hides or toggles that controller as the scroll state changes. On each
 * page selection it records the new index, and for page 1 it refreshes the trend fragment's data,
 * chart layout and Y-axis labels. onStart attaches an adapter when the pager has none and returns
 * to page 0, so viewPager must be assigned before onStart runs.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.view.BgHba1cTrendChartView;
import com.velveria.tdlink.hm2.view.ViewPagerVertical;

import chart.ChartController;

public abstract class PagedFragment extends Fragment {
    public ViewPagerVertical viewPager;
    public LinearLayout pagerContainer;

    public int currentPage = 0;
    /**
     * Static, so every PagedFragment instance sees the same controller; each use below checks it
     * for null first.
     */
    public static ChartController sharedController;
    public final ViewPagerVertical.OnPageChangeListener pageChangeListener;

    public PagedFragment() {
        this.pageChangeListener = new ViewPagerVertical.OnPageChangeListener() {

            @Override
            public final void onPageScrolled() {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
                // State 2 hides a visible controller; state 1 shows a hidden controller and hides
                // a visible one; any other state does nothing.
                switch (state) {
                    case 2:
                        if (sharedController != null && sharedController.isShown()){
                            sharedController.hide();
                        }
                        break;
                    case 1:
                        if (sharedController == null) {
                            return;
                        } else if (!sharedController.isShown()) {
                            sharedController.show();
                        } else {
                            sharedController.hide();
                        }
                        break;
                }
            }

            @Override
            public final void onPageSelected(int position) {
                if (sharedController != null && sharedController.isShown()) {
                    sharedController.setPosition(position);
                    sharedController.hide();
                }
                currentPage = position;

                if (position == 1) {
                    // Page 1 is found by the tag "android:switcher:<pager id>:<position>" and must
                    // be a BgHba1cTrendFragment.
                    BgHba1cTrendFragment fragment = (BgHba1cTrendFragment)
                            getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);

                    fragment.loadTrendData();

                    BgHba1cTrendChartView chartView = fragment.trendChart;
                    // The chart is relaid out at its current size, and only then are its Y labels
                    // copied into the two axis views.
                    chartView.updateChartLayout(
                        chartView.getWidth(),
                        chartView.getHeight(),
                        Boolean.valueOf(true)
                    );

                    // Sync Y-axis labels
                    fragment.hba1cYAxisView.setYLabels(chartView.getHba1cYLabels());
                    fragment.yAxisView.setYLabels(chartView.getBgYLabels());
                }
            }
        };
    }

    @Override
    public final void onStart() {
        super.onStart();

        // the pages are read back by tag, so one adapter serves every start
        if (this.viewPager.getAdapter() == null) {
            // The cast requires this instance to be an AnalysisPagerFragment, whose inner adapter
            // is bound to the child fragment manager.
            AnalysisPagerFragment.AnalysisPagerAdapter adapter =
                    ((AnalysisPagerFragment) this).new AnalysisPagerAdapter(getChildFragmentManager());
            this.viewPager.setAdapter(adapter);
        }

        this.viewPager.setCurrentItem(0);
        this.currentPage = 0;
    }
}
