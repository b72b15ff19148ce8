package com.my.eternity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays a video full screen in a WebView: the embed page of VideoService (youtube|vimeo) for
 * VideoId, or the URL in the extra "video" as it is.
 */
public class LandscapeVideoActivy extends Activity {

	public static final String TAG = "LandscapeVideoActivy";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		setContentView(webView);

		String url = getIntent().getStringExtra("video");
		if (url == null) {
			String service = getIntent().getStringExtra("VideoService");
			String videoId = getIntent().getStringExtra("VideoId");
			if ("vimeo".equals(service))
				url = "https://player.vimeo.com/video/" + videoId;
			else
				url = "https://www.youtube.com/embed/" + videoId;
		}
		webView.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
