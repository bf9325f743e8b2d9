package app.ui;

import android.view.MotionEvent;
import android.view.View;

/*
 * Touch listener of the message screen's web panel: a tap (down or up) gives the WebView the focus
 * when it does not have it yet, so text fields inside the page can take input. The event is not
 * consumed; the WebView handles it as usual.
 */
public final class WebViewTouchListener implements View.OnTouchListener {
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
			v.requestFocus();
		}
		return false;
	}
}
