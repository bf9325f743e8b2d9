package app.ui;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.view.BgHba1cTrendChartView;
import com.velveria.tdlink.hm2.view.ViewPagerVertical;

import indicator.PagerIndicator;

public abstract class PagedFragment extends Fragment {
    public ViewPagerVertical viewPager;
    public LinearLayout pagerContainer;

    public int currentPage = 0;
    public static PagerIndicator sharedController;
    public final ViewPagerVertical.OnPageChangeListener pageChangeListener;

    public PagedFragment() {
        this.pageChangeListener = new ViewPagerVertical.OnPageChangeListener() {

            @Override
            public final void onPageScrolled() {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
                switch (state) {
                    case 2:
                        if (sharedController != null && sharedController.isShowing()){
                            sharedController.hide();
                        }
                        break;
                    case 1:
                        if (sharedController == null) {
                            return;
                        } else if (!sharedController.isShowing()) {
                            sharedController.show();
                        } else {
                            sharedController.hide();
                        }
                        break;
                }
            }

            @Override
            public final void onPageSelected(int position) {
                if (sharedController != null && sharedController.isShowing()) {
                    sharedController.select(position);
                    sharedController.hide();
                }
                currentPage = position;

                if (position == 1) {
                    BgHba1cTrendFragment fragment = (BgHba1cTrendFragment)
                            ((AnalysisPagerFragment.AnalysisPagerAdapter) viewPager.getAdapter()).createItem(position);

                    fragment.updateChart();

                    BgHba1cTrendChartView chartView = fragment.trendChart;
                    chartView.resize(
                        chartView.getWidth(),
                        chartView.getHeight(),
                        Boolean.valueOf(true)
                    );

                    // Sync Y-axis labels
                    fragment.hba1cYAxisView.setYLabels(chartView.getHba1cYLabels());
                }
            }
        };
    }

    @Override
    public final void F() {
        super.F();

        AnalysisPagerFragment.AnalysisPagerAdapter adapter =
                new AnalysisPagerFragment.AnalysisPagerAdapter(j());
        this.viewPager.setAdapter(adapter);

        this.viewPager.setCurrentItem(0);
        this.currentPage = 0;
    }
}
