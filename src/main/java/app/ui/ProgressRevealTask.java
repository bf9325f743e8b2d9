/*
 * When run while the strip fragment is resumed, shows its progress bar, moves the strip view's top
 * edge to the fragment's counter, and cancels any running animation on the strip view.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.View;

public final class ProgressRevealTask implements Runnable {
    public final StripFragment fragment;

    public ProgressRevealTask(InsertStripTd4143Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint("ResourceType")
    public final void run() {
        StripFragment fragment = this.fragment;
        // A fragment that is no longer resumed is left as it is, so its views are not changed
        // after it pauses.
        if (fragment.resumed) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            StripFragment fragment2 = this.fragment;
            fragment2.stripView.setTop(fragment2.counter);
            if (this.fragment.stripView.getAnimation() != null) {
                this.fragment.stripView.getAnimation().cancel();
            }
        }
    }
}
