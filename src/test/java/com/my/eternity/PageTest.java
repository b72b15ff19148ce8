package com.my.eternity;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;

import org.robolectric.Robolectric;

/** Helpers for the tests of profile pages, timelines and profile lists. */
public abstract class PageTest extends AppTest {

	protected FragmentActivity home;

	/** Signs in with the token, starts the app and waits until My profiles has loaded. */
	protected FragmentActivity home(String token) throws Exception {
		signIn(token);
		home = (FragmentActivity) follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitUntil(() -> MyApplication.sp.getString("PROFILES", "").length() > 0);
		return home;
	}

	protected Fragment frag(String tag) {
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected static Fragment child(Fragment parent, String tag) {
		return parent == null ? null : parent.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** The shown profile page's child fragment with that tag, once it shows. */
	protected Fragment tab(String tag) {
		Fragment f = child(frag("com.my.eternity.ProfilePage"), tag);
		return f != null && f.isResumed() && f.getView() != null ? f : null;
	}

	protected static JsonObject data(JsonObject answer) {
		if (answer.get("Success").getAsInt() != 1) throw new AssertionError(answer.toString());
		return answer.getAsJsonObject("Data");
	}

	/** Creates a profile of the token's account with the given fields; returns its ProfileID. */
	protected String profile(String token, String... fields) {
		String[] a = new String[fields.length + 6];
		a[0] = "AuthToken"; a[1] = token; a[2] = "ProfileType"; a[3] = "2"; a[4] = "ProfilePrivate"; a[5] = "0";
		System.arraycopy(fields, 0, a, 6, fields.length);
		return data(server.call("profile/create", a)).get("ProfileID").getAsString();
	}

	/** Opens the profile's page as the profile lists do. */
	protected void open(String token, String id) {
		Bundle b = new Bundle();
		b.putSerializable("Profile", new Gson().fromJson(data(server.call("profile", "AuthToken", token, "ProfileID", id)), Profile.class));
		Utils.replaceFragment("ProfilePage", home, b, false);
	}

	/** The first shown view under root whose text is s. */
	protected static View text(View root, String s) {
		if (root == null || !root.isShown()) return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(s)) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = text(((ViewGroup) root).getChildAt(i), s);
				if (v != null) return v;
			}
		return null;
	}

	/** The view itself or the nearest one above it with that id (the one that takes the tap). */
	protected static View up(View v, int id) {
		while (v.getId() != id) v = (View) v.getParent();
		return v;
	}

	/** The event list of the timeline's year page that shows. */
	protected ExpandableListView list() {
		if (tab("TimeLine") == null) return null;
		ViewPager vp = tab("TimeLine").getView().findViewById(R.id.vpTimeLine);
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i).findViewById(R.id.lvEvents);
		return null;
	}

	/** Pulls the list down from its top. */
	protected static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 10, a == 0 ? 5 : 5 + 100 * v.getResources().getDisplayMetrics().density, 0));
	}

	protected View root() {
		return home.getWindow().getDecorView();
	}
}
