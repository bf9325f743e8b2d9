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
      return inflater.inflate(R.layout.no_data, container, false);
   }

   @Override
   public final void D() {
      super.D();
   }

   @Override
   public final void F() {
      super.F();
   }

   @Override
   public final void G() {
      super.G();
   }
}
