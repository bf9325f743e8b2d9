/*
 * Keeps navigation inside the same WebView: each requested URL is loaded there, and returning true
 * stops the default handling.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url){
      view.loadUrl(url);
      return true;
   }

}
