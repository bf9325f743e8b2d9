/*
 * Shows a fixed placeholder screen: onCreateView inflates the no_data layout, and the three
 * lifecycle overrides only call through to Fragment.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velveria.tdlink.hm2.R;

public final class NoDataFragment extends Fragment {
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Passing false leaves attaching the view to the fragment manager, which adds the returned
      // view to the container itself.
      return inflater.inflate(R.layout.no_data, container, false);
   }

   @Override
   public final void onResume() {
      super.onResume();
   }

   @Override
   public final void onStart() {
      super.onStart();
   }

   @Override
   public final void onStop() {
      super.onStop();
   }
}
