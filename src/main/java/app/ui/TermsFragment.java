/*
 * Shows the page at the static url in a WebView with JavaScript enabled, with page events handled
 * by HelpWebViewClient. The back image button dismisses the fragment, and key events on the dialog
 * go to BackKeyListener.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velveria.tdlink.hm2.R;

public final class TermsFragment extends BaseFragment
{
	public WebView webView;
	public ImageView backButton;
	public ProgressBar progressBar;
	/**
	 * Static, so it must be set on the class before onCreateView; every instance loads the same
	 * page.
	 */
	public static String url = "";
	public static String fallbackUrl = "";

	@Override
	public final void onStart()
	{
		super.onStart();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{

		final View rootView = inflater.inflate(R.layout.termsnprivacy, container,
				false);
		webView = (WebView) rootView.findViewById(R.id.wv_eula);
		backButton = (ImageView) rootView.findViewById(R.id.btn_back);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.speaker_looking_up);
		progressBar.setIndeterminate(false);
		progressBar.setMinimumHeight(20);

		backButton.setOnClickListener(backClickListener);
		// requireDialog throws IllegalStateException when there is no dialog, so this fragment
		// must be shown as one.
		requireDialog().setOnKeyListener(new BackKeyListener(this));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new HelpWebViewClient(this));
		webView.loadUrl(url);
		return rootView;
	}

	public final View.OnClickListener backClickListener = new View.OnClickListener()
	{

		@Override
		public final void onClick(View v)
		{
			// The id check limits dismissal to the back button, even if this listener is attached
			// to other views.
			if (v.getId() == R.id.btn_back)
				dismiss();
		}
	};


}
