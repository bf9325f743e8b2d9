/*
 * Scrolls the analysis chart to its target position and records that position minus one page width
 * in the fragment. After 500 ms it runs a reset step.
 */
package app.ui;

import android.os.Handler;

public final class ScrollRunnable implements Runnable {
    public final AnalysisFragment fragment;

    public ScrollRunnable(AnalysisFragment analysisFragment) {
        this.fragment = analysisFragment;
    }

    @Override
    public final void run() {
        AnalysisFragment analysisFragment = this.fragment;
        int round = Math.round(analysisFragment.trendChartView.getScrollToX());
        analysisFragment.scrollState = round - analysisFragment.trendChartView.getWidthInOnePage();
        analysisFragment.scrollView.smoothScrollTo(round, 0);
        new Handler().postDelayed(new ResetStateRunnable(analysisFragment), 500L);
    }
}
