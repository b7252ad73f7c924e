/*
 * Shows the URL passed in the "url2" extra in a WebView, with a progress bar visible while each
 * page loads. Every link click is loaded in the same view, and Back steps through that view's
 * history, leaving the activity only when no history is left.
 */
package com.normeria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.normeria.pty.ltd.R;

public class WebActivity extends Activity {

	ProgressBar pbConnect;
	WebView webView2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		webView2 = (WebView) findViewById(R.id.webView2);
		pbConnect = (ProgressBar) findViewById(R.id.pbConnect2);
		webView2.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbConnect.setVisibility(View.VISIBLE); // when page starts set
														// progress visible
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbConnect.setVisibility(View.GONE); // fades away when finished
													// loading
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells the WebView that the load was already handled by the
				// loadUrl call above.
				return true;
			}
		});
		Intent ii = getIntent();
		String siteUrl = ii.getStringExtra("url2");
		webView2.loadUrl(siteUrl);
	}

	@Override
	public void onBackPressed() {
		// Check if there is any history
		if (webView2.canGoBack()) {
			webView2.goBack();
		} else {
			// Let the system handle the back button
			super.onBackPressed();
		}
	}

}
