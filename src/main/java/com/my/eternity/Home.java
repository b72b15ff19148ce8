/*
 * Main screen after sign-in: a custom action bar header and a menu list over R.id.container, where
 * each screen is a fragment swapped in by Utils.replaceFragment. A menu row's value names the
 * fragment class, so a tap hides the list and opens com.my.eternity.<value>. A fresh start opens
 * MyProfiles and may then open a profile page for a shared image. Back on the last screen closes
 * the activity. Fragments reach the header through the static views and setActionbarTitle.
 */
package com.my.eternity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.my.eternity.adapter.MenuAdapter;
import com.my.eternity.pojo.Info;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.AutoResizeTextView;
import com.my.eternity.view.MEButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Home extends FragmentActivity implements PopupFragment.IDialogDataPass, ProfilePage.ReverenceLayoutVisibility {

	public static final String TAG = "Home";

	protected MenuAdapter mAdapter;
	protected ListView lvMenu;
	private List<Info> menuItems;

	/**
	 * Static, so code holding no Home reference can reach the header; each onCreate overwrites
	 * them with the newest header's views, and setActionbarTitle needs onCreate to have run first.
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

		// Inflated with no parent because the action bar adopts it as its custom view below.
		View mActionbarView = mInflater.inflate(R.layout.inc_header, null);
		btnMenu = (MEButton)mActionbarView.findViewById(R.id.btnMenu);
		tvTopBarTitle = (AutoResizeTextView)mActionbarView.findViewById(R.id.tvTopBarTitle);
		btnCancel = (MEButton)mActionbarView.findViewById(R.id.btnCancel);

		mActionBar.setCustomView(mActionbarView);

		mActionBar.setDisplayShowCustomEnabled(true);

		lvMenu = (ListView) findViewById(R.id.lvMenu);
		// Each value is the simple name of a fragment class under com.my.eternity; replaceFragment
		// loads it by reflection and reads its TAG, so a value that names no such class opens
		// nothing.
		menuItems = new ArrayList<Info>();
		menuItems.add(new Info(getString(R.string.my_profiles), "MyProfiles"));
		menuItems.add(new Info(getString(R.string.following), "Following"));
		menuItems.add(new Info(getString(R.string.browse), "Browse"));
		menuItems.add(new Info(getString(R.string.apply_your_voucher), "Voucher"));
		menuItems.add(new Info(getString(R.string.settings), "Settings"));
		mAdapter = new MenuAdapter(this, menuItems);
		lvMenu.setAdapter(mAdapter);
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list lies over the container, so it is hidden before the chosen screen
				// shows.
				lvMenu.setVisibility(View.GONE);
				Utils.replaceFragment(menuItems.get(position).getValue(), Home.this, new Bundle(), true);
			}
		});

		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lvMenu.setVisibility(lvMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		// Only when the back stack is empty, so a recreated activity keeps the screens the
		// FragmentManager restored instead of starting over at MyProfiles.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

			Bundle b = new Bundle();
			Utils.replaceFragment("MyProfiles", Home.this, b, true);

			// a photo shared into the app goes to the add-photo form of the stored profile's archive
			Intent intent = getIntent();
			// PROFILES holds a single Profile as JSON; empty means none is stored, and then a
			// share is ignored and MyProfiles stays.
			String stored = MyApplication.sp.getString("PROFILES", "");
			if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null
					&& intent.getType().startsWith("image/") && !stored.equals("")) {
				// Both replaceFragment calls commit in this order, so the back stack ends as
				// MyProfiles then ProfilePage and Back returns to MyProfiles.
				Bundle pb = new Bundle();
				pb.putSerializable("Profile", new Gson().fromJson(stored, Profile.class));
				pb.putInt("ActiveTab", ProfilePage.TAB_ARCHIVE);
				pb.putParcelable("ImgUri", intent.getParcelableExtra(Intent.EXTRA_STREAM));
				Utils.replaceFragment("ProfilePage", Home.this, pb, true);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so each return to Home, even from another activity, counts as one
		// screen view named com.my.eternity.Home.
		Tracker t = ((MyApplication) getApplication())
				.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		String screenName = getClass().getCanonicalName();
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	public void onBackPressed() {

		final int count = getSupportFragmentManager().getBackStackEntryCount();
		// With one entry left, popping would leave the container empty, so the activity closes
		// instead; with no entries the default handling runs.
		if (count == 1) {
			finish();
		} else {
			super.onBackPressed();
		}

	}

	/** Shows the title; with a link id also that id (formatted as ProfileHeader does), and the ribbon for a sponsored profile. */
	public static void setActionbarTitle(String title, String linkID, int sponsor) {
		if (linkID == null || linkID.equals("")) {
			tvTopBarTitle.setText(title);
			tvTopBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// Integer.valueOf needs a decimal linkID, else it throws NumberFormatException, and
			// grouping follows the default locale: title "Page" with linkID "1234567" shows "Page
			// 1,234,567" in English.
			tvTopBarTitle.setText(title + " " + NumberFormat.getIntegerInstance().format(Integer.valueOf(linkID)));
			tvTopBarTitle.setCompoundDrawablesWithIntrinsicBounds(sponsor == 1 ? R.drawable.icon_ribbon_yellow : 0, 0, 0, 0);
		}
	}

	@Override
	public void onReverenceLayoutVisibilityChange(boolean visible) {
		if (visible)
			getActionBar().hide();
		else
			getActionBar().show();
	}

	@Override
	public void onPostiveAnswer(int requestCode) {

	}

	@Override
	public void onNegativeAnswer(int requestCode) {
	}

}
