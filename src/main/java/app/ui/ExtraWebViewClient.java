/*
 * WebView client for MessageFragment's extra panel. It shows the panel only when a page finishes
 * loading and scrolls that page to the top.
 */
package app.ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ExtraWebViewClient extends WebViewClient {
	public final MessageFragment fragment;

	public ExtraWebViewClient(MessageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		fragment.extraPanel.setVisibility(View.VISIBLE);
		view.scrollTo(0, 0);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the link here and returning true keeps every followed link inside this same
		// WebView.
		view.loadUrl(url);
		return true;
	}
}
