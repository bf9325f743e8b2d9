/*
 * Shows a progress layout in a borderless dialog that the user cannot cancel. onCreateView sets
 * its progress bar to determinate mode with a custom drawable and a minimum height.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velveria.tdlink.hm2.R;

public final class ProcessDialogFragment extends NoBorderDialogFragment {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back presses and outside taps do not close this dialog, so code must dismiss it.
        setCancelable(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.process_dialog, container, false);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        // The same drawable is set for both modes, so the bar looks the same whichever mode is
        // active.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);
        return view;
    }
}
