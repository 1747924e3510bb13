/*
 * Shows a web page in a WebView with JavaScript and zoom on and file access off. It loads the
 * "url" intent extra, and any link followed later, only when isWebUrl finds an http or https
 * scheme.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FaqActivity extends Activity{
	
	private Context context;
	private final DataManager dataManager = DataManager.getInstance();
	WebView web;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faqview);
		String URL = getIntent().getStringExtra("url");

		web = (WebView)findViewById(R.id.FaqWebView);
		web.setWebViewClient(new WebClient());
		WebSettings web_set = web.getSettings();
		web_set.setJavaScriptEnabled(true); 
		web_set.setBuiltInZoomControls(true);
		web_set.setAllowFileAccess(false);
		if (isWebUrl(URL)) {
			web.loadUrl(URL);
		}
	}
	
	static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	class WebClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url ) {
			
			if (isWebUrl(url)) {
				view.loadUrl(url);
			}
			// Returning true stops the WebView from navigating on its own, so a link with any
			// other scheme is dropped.
			return true;
		}
	}
	
	
}
