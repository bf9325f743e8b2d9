/*
 * Smoothly scrolls the message list to its end, using the adapter's item count as the target
 * position.
 */
package app.ui;

public final class ScrollToEndRunnable implements Runnable {
	public final MessageFragment fragment;

	public ScrollToEndRunnable(MessageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.messageList.smoothScrollToPosition(fragment.adapter.getCount());
	}
}
