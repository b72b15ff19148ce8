/*
 * Process-wide state set up once in onCreate: static preferences, display density and screen width
 * that other classes read directly, so they hold only after the application has been created.
 * Network requests share one lazily built Volley queue whose HTTP stack can point every URL at
 * another server; the image loader fetches through that same queue and keeps recent bitmaps in
 * memory. Analytics trackers are built once per name and kept.
 */
package com.my.eternity;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.regex.Matcher;

public class MyApplication extends Application {

	public static final String TAG = "MyApplication";

	public static SharedPreferences sp;
	public static int SDK = Build.VERSION.SDK_INT;
	/**
	 * Pixels per dp; Utils.dpi2pixel multiplies by it and rounds.
	 */
	public static float scale;
	/**
	 * Display width in pixels when the application was created; nothing here updates it later.
	 */
	public static int SCREEN_WIDTH_FULL;

	private static MyApplication mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public enum TrackerName {
		GLOBAL_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		scale = getResources().getDisplayMetrics().density;
		SCREEN_WIDTH_FULL = getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized MyApplication getInstance() {
		return mInstance;
	}

	// Every URL goes to the server named by the system property me.api.base (scheme://host[:port]) when it is set.
	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String url) {
					String base = System.getProperty("me.api.base");
					if (TextUtils.isEmpty(base))
						return url;
					return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(base));
				}
			}));
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so each request carries a tag it can be cancelled
		// by.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				// LruCache counts entries here, not bytes, as sizeOf isn't overridden: at most 20
				// bitmaps, the least recently used dropped first.
				private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	/**
	 * synchronized so concurrent callers get the same tracker; each enum value's name is passed to
	 * newTracker on its first use.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
		}
		return mTrackers.get(trackerId);
	}
}
