/*
 * Loads the manual link stored in DataManager into a WebView with JavaScript enabled.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the manual link chosen in HelpActivity. Only http and https addresses are loaded.
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		String URL = DataManager.getInstance().getManualLink();

		WebView web = (WebView) findViewById(R.id.WebView);
		// Without a WebViewClient, tapped links would open in an outside browser instead of this
		// view.
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setJavaScriptEnabled(true);
		// A link that fails the check leaves the page blank.
		if (FaqActivity.isWebUrl(URL)) {
			web.loadUrl(URL);
		}
	}
}
