package app.ui;

/**
 * Ends the programmatic scroll of the analysis chart, so the scroll listener clamps user scrolls again.
 */
public final class ResetStateRunnable implements Runnable {
    public final AnalysisFragment fragment;

    public ResetStateRunnable(AnalysisFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.scrollState = -1;
    }
}
