/*
 * Lists the user's profiles fetched from the server. onCreateView creates an empty list and a
 * ProfileAdapter over it, then starts the fetch. The callback fills the list, attaches the adapter
 * and saves the first profile as JSON under PROFILES in the shared preferences. onResume sets the
 * shared Home title, hides its cancel button and reports the screen view.
 */
package com.my.eternity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.my.eternity.adapter.ProfileAdapter;
import com.my.eternity.fetcher.MEFetcherCallback;
import com.my.eternity.fetcher.ProfileFetcher;
import com.my.eternity.pojo.Profile;
import com.my.eternity.view.MEFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MyProfiles extends MEFragment {

	public static final String TAG = "MyProfiles";

	protected ListView lvProfile;
	protected ProfileAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter. It is filled only in the fetch callback.
	 */
	private ArrayList<Profile> feeds;

	public static MyProfiles newInstance(Bundle b) {
		MyProfiles frg = new MyProfiles();
		frg.setArguments(b);
		return frg;
	}

	public MyProfiles() {

	}

	@Override
	public void setParameters(Bundle b) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.profiles, container, false);
		lvProfile = (ListView) v.findViewById(R.id.lvProfiles);
		feeds = new ArrayList<Profile>();
		// The adapter is built before any data arrives but is attached to the ListView only in the
		// callback.
		mAdapter = new ProfileAdapter(getActivity(), feeds, true);
		// Each onCreateView starts a new fetch into a fresh list, so results are not doubled when
		// the view is recreated.
		getProfiles();
		return v;
	}

	private void getProfiles() {
		ProfileFetcher.getMyProfiles(getActivity(), new MEFetcherCallback<List<Profile>>() {

			@Override
			public void OnResponse(List<Profile> data) {
				feeds.addAll(data);
				lvProfile.setAdapter(mAdapter);
				SharedPreferences.Editor et = MyApplication.sp.edit();
				Gson gson = new Gson();
				// Only the first profile is stored. An empty result stores an empty string, so
				// readers must treat empty as no profile.
				et.putString("PROFILES", data.isEmpty() ? "" : gson.toJson(data.get(0)));
				// commit writes synchronously, before the list is refreshed.
				et.commit();

				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		Home.setActionbarTitle(getText(R.string.my_profiles).toString(), "", 0);
		// INVISIBLE hides the cancel button but keeps its space in the bar.
		Home.btnCancel.setVisibility(View.INVISIBLE);

		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		String screenName = "My Profiles";
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	public void hideSoftKeyboard() {
		// Skips when nothing has focus, since the token comes from the focused view.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}

}
