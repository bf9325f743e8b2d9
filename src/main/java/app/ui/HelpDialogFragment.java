/*
 * Shows a dialog, themed with Theme_HelpDialog, whose layout id comes from the "HELP_DRAWABLE_ID"
 * argument and whose WebView shows a bundled help page. onCreateView makes a tap on the root
 * layout dismiss the dialog, gets the page address from resolveAssetUrl, enables JavaScript and
 * loads the result. resolveAssetUrl chooses a URL by listing the app's asset folder for the file
 * named in the first URL.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.velveria.tdlink.hm2.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public final class HelpDialogFragment extends androidx.fragment.app.DialogFragment {
    public final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            HelpDialogFragment.this.dismiss();
        }
    };
    public HelpListener listener;
    public String pageUrl;
    public RelativeLayout rootLayout;
    public WebView webView;

    public interface HelpListener {
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.listener != null) {
            this.listener.getClass();
        }
    }

    // uses the first URL if its asset exists, otherwise the second one
    public final String resolveAssetUrl(URL[] urlArr) {
        try {
            String url = urlArr[0].toString();
            String substring = url.substring(url.indexOf("android_asset/") + 14);
            String substring2 = substring.substring(substring.lastIndexOf("/") + 1);
            String substring3 = substring.substring(0, substring.length() - substring2.length() - 1);
            return !Arrays.asList(getResources().getAssets().list(substring3)).contains(substring2) ? urlArr[1].toString() : url;
        } catch (Exception unused) {
            return "";
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.Theme_HelpDialog);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The arguments must contain "HELP_DRAWABLE_ID", and requireArguments throws if no
        // arguments were set.
        View inflate = layoutInflater.inflate(requireArguments().getInt("HELP_DRAWABLE_ID"), viewGroup, false);
        this.rootLayout = (RelativeLayout) inflate.findViewById(R.id.help_root);
        this.webView = (WebView) inflate.findViewById(R.id.wv_nfc_setting);
        this.rootLayout.setOnClickListener(this.closeClickListener);
        try {
            this.pageUrl = resolveAssetUrl(new URL[]{new URL("file:///android_asset/NfcSetting/NFC.html")});
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new UrlOverrideClient());
            this.webView.loadUrl(this.pageUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return inflate;
    }
}
