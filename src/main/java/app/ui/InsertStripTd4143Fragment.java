/*
 * Strip fragment variant that sets its own layout id before delegating view creation to
 * StripFragment. It additionally binds the progress bar that ProgressRevealTask later shows.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.hm2.R;

public final class InsertStripTd4143Fragment extends StripFragment {
    @Override
    public final void bindViews(View view) {
        super.bindViews(view);
        progressBar = view.findViewById(R.id.pb);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        layoutId = R.layout.insert_strip_td4143;
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }
}
