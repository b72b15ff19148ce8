/*
 * Handles a web view's request to show full-screen content by ignoring the supplied view and
 * callback and starting a separate activity, passing it a fixed video address under the "video"
 * extra.
 */
package com.my.eternity.util;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import com.my.eternity.LandscapeVideoActivy;

public class CustomChromeClient extends WebChromeClient {

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// Create an Intent to play the video
		Intent i = new Intent(view.getContext(), LandscapeVideoActivy.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("video", "http://youtu.be/5aaOqUYG8Tw");
		// Perform the action
		view.getContext().startActivity(i);
	}
}
