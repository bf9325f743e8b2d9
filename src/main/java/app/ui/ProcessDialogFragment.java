package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velveria.tdlink.hm2.R;

public final class ProcessDialogFragment extends NoBorderDialogFragment {
    @Override
    public final void v(Bundle bundle) {
        super.v(bundle);
        Z(false);
    }

    @Override
    public final View w(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.process_dialog, container, false);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(n().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(n().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);
        return view;
    }
}
