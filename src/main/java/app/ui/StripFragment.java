/*
 * Shows the insert-strip images from the layout named by layoutId. onStart prepares the progress
 * bar and posts AnimationStarter, and onStop cancels any running strip animation.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velveria.tdlink.hm2.R;

/**
 * Insert-strip screen showing the strip and phone images. The progress bar
 * is set up but kept invisible while resumed and paused; pausing also
 * cancels the strip animation.
 */
public class StripFragment extends BaseFragment {
    public ImageView stripView;
    public ImageView phoneView;
    public ProgressBar progressBar;
    public int counter;
    /**
     * Read in onCreateView, so a different layout must be set before the view is created and must
     * contain iv_strip, iv_phone and pb, which the lifecycle methods use without null checks.
     */
    public int layoutId = R.layout.insert_strip;
    /**
     * True from onStart until onStop; onResume does not change it.
     */
    public boolean resumed = false;

    /**
     * Overridable for other layouts, but stripView, phoneView and progressBar must still be set,
     * because onStart, onStop and the onResume probe read them.
     */
    public void bindViews(View rootView) {
        stripView = rootView.findViewById(R.id.iv_strip);
        phoneView = rootView.findViewById(R.id.iv_phone);
        progressBar = rootView.findViewById(R.id.pb);
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        bindViews(view);
        return view;
    }

    @Override public final void onResume() {
        super.onResume();
        // Delayed geometry probe; the values are not used.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                int height = phoneView.getHeight();
                int top = phoneView.getTop();
            }
        }, 500L);
    }

    @Override
    @SuppressLint("ResourceType")
    public final void onStart() {
        super.onStart();
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);
        progressBar.setVisibility(ProgressBar.INVISIBLE);
        // AnimationStarter receives this fragment and runs 50 ms after onStart, on the looper of
        // the thread that calls onStart.
        new Handler().postDelayed(new AnimationStarter(this), 50L);
        resumed = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        resumed = false;
        // A strip with no animation returns null here, so the check has to come before the cancel.
        if (stripView.getAnimation() != null) stripView.getAnimation().cancel();
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int top = stripView.getTop();
    }
}
