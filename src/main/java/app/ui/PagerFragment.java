/*
 * Base for screens built on a vertical pager. onStart installs a fresh adapter and goes back to
 * page 0, and pageListener keeps currentPage in step with the selected page. The listener also
 * shows and hides a single static ChartController that every instance shares, so sharedController
 * may be null and every use checks it first.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.view.ViewPagerVertical;

import chart.ChartController;

public abstract class PagerFragment extends Fragment {

   public int currentPage;
   public LinearLayout container;
   public ViewPagerVertical pager;
   public static ChartController sharedController;
   public final ViewPagerVertical.OnPageChangeListener pageListener = new ViewPagerVertical.OnPageChangeListener() {
      @Override
      public final void onPageScrolled() {
      }

      @Override
      public final void onPageScrollStateChanged(int state) {
         // State 1 shows a hidden controller; if it is already shown, control falls through to
         // hide it, so state 1 toggles it. State 2 only hides a shown controller, and any other
         // state does nothing.
         if (state == 1) {
            if (sharedController == null) {
               return;
            }

            if (!sharedController.isShown()) {
               sharedController.show();
               return;
            }

         } else if (state != 2) {
            return;
         } else {
            if (sharedController == null || !sharedController.isShown())
               return;
         }
         sharedController.hide();
      }

      @Override
      public final void onPageSelected(int index) {
         if (sharedController != null && sharedController.isShown()) {
            // The controller is moved to the newly selected index before it is hidden.
            sharedController.setPosition(index);
            sharedController.hide();
         }
         currentPage = index;
      }
   };

   public PagerFragment() {
      currentPage = 0;
   }

   @Override
   public final void onStart() {
      super.onStart();
      // The cast requires this instance to be a BgAnalysisPagerFragment, or a ClassCastException
      // is thrown here; pager must already be assigned.
      pager.setAdapter(((BgAnalysisPagerFragment) this).new PagerAdapter(getChildFragmentManager()));
      pager.setCurrentItem(0);
      currentPage = 0;
   }

}
