// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker): lets the app's calls run and
// logs the screen name of each hit instead of sending it anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = "Tracker";
	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, "screen view: " + screenName);
	}
}
