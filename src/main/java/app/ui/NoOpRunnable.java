/*
 * Runnable whose run does nothing, so posting it has no effect.
 */
package app.ui;

public final class NoOpRunnable implements Runnable {
	@Override
	public final void run() {
	}
}
