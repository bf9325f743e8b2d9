package app.ui;

/**
 * Delayed step the analysis screen posts when {@link AppFlags#updatePending} is set. Nothing asks
 * for a tab switch from there yet, so it does nothing.
 */
public final class TabSwitchRunnable implements Runnable {
    public final AnalysisFragment fragment;

    public TabSwitchRunnable(AnalysisFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
    }
}
