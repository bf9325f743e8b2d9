/*
 * Starts a given animation on a MeasuringFragment's finger image. MeasuringFragment posts it with
 * a delay, after its views have been found.
 */
package app.ui;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class StartAnimationRunnable implements Runnable {
	public final MeasuringFragment fragment;
	public final Animation animation;

	public StartAnimationRunnable(MeasuringFragment fragment, TranslateAnimation animation) {
		this.fragment = fragment;
		this.animation = animation;
	}

	@Override
	public final void run() {
		fragment.fingerImage.startAnimation(animation);
	}
}
