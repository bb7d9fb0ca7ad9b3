/*
 * Screen that loads the URL from the launching intent's url extra into a WebView with JavaScript
 * enabled. It renders the title extra as HTML in a header and shows load progress as a percentage
 * until the page finishes.
 */
package com.lanravex.android.asdoctor;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class HtmlWebViewActivity extends Activity {

	WebView webView;
	ProgressBar progressBar;
	TextView progressText;

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_webview);

		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");

		// Without a url there is nothing to load, so the activity closes and returns before any
		// view is wired up.
		if (url == null) {
			finish();
			return;
		}

		TextView tvtop = (TextView) findViewById(R.id.topText);
		TextView tvinfotop = (TextView) findViewById(R.id.topInfoText);
		// A missing title becomes empty text; otherwise its HTML markup is rendered as styled
		// text.
		tvtop.setText(Html.fromHtml(title == null ? "" : title));
		tvinfotop.setText(R.string.app_name);

		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressText = (TextView)findViewById(R.id.progressText);

		webView = (WebView) findViewById(R.id.htmlwebview);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0 to 100 while the window progress scale runs to 10000, so 45
				// becomes 4500 here and shows as 45% below.
				HtmlWebViewActivity.this.setProgress(progress * 100);
				progressText.setText(String.valueOf(progress)+"%");
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// When loading ends, the progress bar is hidden and the WebView is made visible.
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load failures are reported only by a short toast; the activity stays open.
				Toast.makeText(HtmlWebViewActivity.this, "Error " + description,
						Toast.LENGTH_SHORT).show();
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}
