/*
 * Hosts fragments behind a custom action bar built from the inc_header layout. onCreate inflates
 * the header and keeps its menu button, title and cancel button in static fields so other classes
 * can reach them. It loads the Browse fragment when the back stack is empty. Back on the last back
 * stack entry goes to MainActivity instead of popping that entry.
 */
package com.my.eternity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.MenuAdapter;
import com.my.eternity.pojo.AccountResponse;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.AutoResizeTextView;
import com.my.eternity.view.MEButton;

public class Offline extends FragmentActivity implements PopupFragment.IDialogDataPass {

	public static final String TAG = "Offline";
	
	protected MenuAdapter mAdapter;
	protected ListView lvMenu;
	private AccountResponse accountResponse;
	private ProgressDialog progressDialog;

	/**
	 * Static so other classes can change them. They point at the views from the most recent
	 * onCreate.
	 */
	public static MEButton btnCancel, btnMenu;
	private static AutoResizeTextView tvTopBarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		ActionBar mActionBar = getActionBar();

		mActionBar.setDisplayShowHomeEnabled(false);

		mActionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater mInflater = LayoutInflater.from(this);

		View mActionbarView = mInflater.inflate(R.layout.inc_header, null);
		btnMenu = (MEButton)mActionbarView.findViewById(R.id.btnMenu);
		tvTopBarTitle = (AutoResizeTextView)mActionbarView.findViewById(R.id.tvTopBarTitle);
		btnCancel = (MEButton)mActionbarView.findViewById(R.id.btnCancel);

		// The menu button shows the home icon on its left side.
		btnMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_home, 0, 0, 0);

		mActionBar.setCustomView(mActionbarView);

		mActionBar.setDisplayShowCustomEnabled(true);
		
		// Browse is added only when the back stack is empty, so a recreated activity with restored
		// entries does not add it again.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
		
			Bundle b = new Bundle();
			Utils.replaceFragment("Browse", Offline.this, b, true);

		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker t = ((MyApplication) getApplication())
				.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		// The screen name is the full class name.
		String screenName = getClass().getCanonicalName();
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	public void onBackPressed() {

		// With one entry left, Back starts MainActivity with CLEAR_TOP, which clears any
		// activities above an existing MainActivity, rather than popping the last fragment.
		final int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count == 1) {
			Intent i = new Intent();
			i.setClass(Offline.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			super.onBackPressed();

		}

	}

	/**
	 * Requires onCreate to have run, since the title view is assigned there.
	 */
	public static void setActionbarTitle(String s) {
		tvTopBarTitle.setText(s);
	}

	/**
	 * Popup answers are ignored.
	 */
	@Override
	public void onPostiveAnswer(int requestCode) {

	}

	@Override
	public void onNegativeAnswer(int requestCode) {
	}

}
