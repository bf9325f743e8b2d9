/*
 * Posted to a TrendFragment's scroll view, it smooth-scrolls the chart to its end position and,
 * for 500 ms, leaves pendingScrollX set so that onScrollChanged skips its snap-back check.
 */
package app.ui;

import android.os.Handler;

public final class ScrollToEndTask implements Runnable {
   public final TrendFragment fragment;

   public ScrollToEndTask(TrendFragment trendFragment) {
      this.fragment = trendFragment;
   }

   @Override
   public final void run() {
      TrendFragment trendFragment = this.fragment;
      int targetX = Math.round(trendFragment.trendChart.getScrollToX());
      // Left edge of the last page, e.g. targetX 2000 and a page width of 600 give 1400; any value
      // other than -1 suppresses snapping.
      trendFragment.pendingScrollX = targetX - trendFragment.trendChart.getWidthInOnePage();
      trendFragment.chartScroll.smoothScrollTo(targetX, 0);
      // Re-enable scroll handling once the smooth scroll has had time to finish
      (new Handler()).postDelayed(new Runnable() {
         @Override
         public final void run() {
            ScrollToEndTask.this.fragment.pendingScrollX = -1;
         }
      }, 500L);
   }
}
