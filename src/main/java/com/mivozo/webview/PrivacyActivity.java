/*
 * Shows the privacy policy page in a full-screen WebView built in code; the plain WebViewClient
 * keeps followed links inside that view.
 */
package com.mivozo.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(WebViewActivity.PRIVACY);
	}
}
