package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velveria.tdlink.hm2.R;

/**
 * Progress-bar "busy" screen (data_processing layout) with an optional
 * description line under the bar.
 */
public final class ProcessingFragment extends BaseFragment {
    /** Status text under the bar. */
    public TextView descriptionText;
    /** Shown in descriptionText when the view is created, if not empty. */
    public String description;
    /** The progress bar from the inflated layout. */
    public ProgressBar progressBar;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public final void onStart() {
        super.onStart();
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_processing, container, false);
        progressBar = view.findViewById(R.id.pb);
        descriptionText = view.findViewById(R.id.tv_desc);
        if (!TextUtils.isEmpty(description)) {
            descriptionText.setText(description);
        }
        progressBar.setIndeterminate(false);
        // Same custom drawable for the progress and indeterminate modes.
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        return view;
    }
}
