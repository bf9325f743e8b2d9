package app.ui;

import android.os.Bundle;

import com.velveria.tdlink.hm2.R;

public class BaseFragment extends androidx.fragment.app.c_2 {
    @Override
    public void v(Bundle savedState) {
        super.v(savedState);
        a0(R.style.Theme_FullScreenDialog);
    }
}
