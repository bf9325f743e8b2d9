/*
 * Keeps a TermsFragment's progress bar and error recovery in step with its WebView: each link load
 * this client takes over shows the bar, a finished page hides it, and a failed main-frame load
 * switches to the fallback page.
 */
package app.ui;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HelpWebViewClient extends WebViewClient {
    public final TermsFragment owner;

    public HelpWebViewClient(TermsFragment termsFragment) {
        this.owner = termsFragment;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        this.owner.progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(str);
        return true;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        this.owner.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // The fallback is loaded only when the failing URL is a different page, so a failing
        // fallback does not reload itself forever; errors in subresources are ignored.
        if (webResourceRequest.isForMainFrame() && !webResourceRequest.getUrl().toString().equals(TermsFragment.fallbackUrl)) {
            this.owner.webView.loadUrl(TermsFragment.fallbackUrl);
        }
    }
}
