/*
 * Shows a profile screen whose three tabs (timeline, profile details, photo archive) and a
 * single-post view take turns in one content area through the child fragment manager. Arguments
 * from onCreate or setParameters fill the fields. onCreateView wires the buttons and the host
 * activity's action bar, then fetches the full profile, and the fetch callback picks which tab to
 * show. The reverence button posts a request, passes the new count to the details tab and plays a
 * video; when the video ends the page slides back and the attached activity is told. The buttons,
 * layouts and listener are static so that static methods can reach them, and they always point at
 * the most recently created view and the most recently attached activity.
 */
package com.my.eternity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.fetcher.MEFetcher;
import com.my.eternity.fetcher.MEFetcherCallback;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.ProfileResponse;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEFragment;

import java.util.HashMap;
import java.util.Map;

public class ProfilePage extends MEFragment {

	public static final String TAG = "com.my.eternity.ProfilePage";
	/**
	 * Set in onAttach. The static show/hide methods call it directly, so an activity implementing
	 * the interface must have been attached first.
	 */
	private static ReverenceLayoutVisibility reverenceLayoutVisibilityListener;

	// handling interface for parent activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, the error is only logged and the field keeps whatever value it
			// had before.
			reverenceLayoutVisibilityListener = (ReverenceLayoutVisibility) activity;
		} catch (ClassCastException e) {
			Log.e(TAG,
					"Parent Activity does not implement ReverenceLayoutVisibility interface!");
		} catch (Exception e) {
			Log.e(TAG, "Unhandled exception!");
			e.printStackTrace();
		}

	}

	/**
	 * Receives true when the reverence panel slides in and false when it slides back.
	 */
	public interface ReverenceLayoutVisibility {
		public void onReverenceLayoutVisibilityChange(boolean visible);
	}

	public static ProfilePage newInstance(Bundle b) {
		ProfilePage fragment = new ProfilePage();
		fragment.setArguments(b);

		return fragment;
	}

	private ProgressDialog progressDialog;

	private Profile profile;
	/**
	 * Holds one of the TAB_ constants. A missing "ActiveTab" key reads as 0, which means no tab
	 * was requested, so getProfile chooses from the follow state.
	 */
	private int activeTab;
	/**
	 * These flags and the pending event, archive and year are copied into the bundles of the child
	 * tabs.
	 */
	private boolean refreshArchive = false;
	private Archive mArchive;

	private boolean refreshProfile = false;
	private boolean refreshTimeLine = false;
	private Event mEvent;
	private String mCurrentYear;

	/**
	 * Static so that the static set*ButtonActive methods can restyle them.
	 */
	private static MEButton btnTimeLine, btnProfile, btnPhotoArchive;

	public static int TAB_TIMELINE = 1;

	public static int TAB_PROFILE = 2;

	public static int TAB_ARCHIVE = 3;

	private RelativeLayout rlProfileContent;

	private MEButton btnReverence;
	private static RelativeLayout rlReverenceLayout;
	private static RelativeLayout rlProfilePage;
	private VideoView videoReverence;
	/**
	 * A pending image. When it is non-null as the archive opens, PhotoEdit is opened with it and
	 * the field is cleared, so this happens once.
	 */
	private Parcelable mImgUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same keys as setParameters. Absent keys give null, false or 0. "Profile" is
		// required, because onCreateView and getProfile dereference it.
		if (getArguments() != null) {
			profile = (Profile) getArguments().getSerializable("Profile");
			activeTab = getArguments().getInt("ActiveTab");

			refreshArchive = getArguments().getBoolean("RefreshArchive");
			mArchive = (Archive) getArguments().getSerializable("Archive");

			refreshProfile = getArguments().getBoolean("RefreshProfile");

			refreshTimeLine = getArguments().getBoolean("RefreshTimeLine");
			mEvent = (Event) getArguments().getSerializable("Event");
			mCurrentYear = getArguments().getString("CurrentYear");
			mImgUri = getArguments().getParcelable("ImgUri");

		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_page, container, false);
		rlProfilePage = (RelativeLayout) v.findViewById(R.id.rlProfilePage);
		btnTimeLine = (MEButton) v.findViewById(R.id.btnTimeLine);
		btnProfile = (MEButton) v.findViewById(R.id.btnProfile);
		btnPhotoArchive = (MEButton) v.findViewById(R.id.btnPhotoArchive);
		rlReverenceLayout = (RelativeLayout) v
				.findViewById(R.id.rlReverenceLayout);
		videoReverence = (VideoView) v.findViewById(R.id.videoReverence);
		btnReverence = (MEButton) v.findViewById(R.id.btnReverence);
		// An empty or absent USERTOKEN selects the Offline action bar and its buttons. Otherwise
		// Home's are used.
		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
			Home.setActionbarTitle(getText(R.string.timeline).toString(), "", 0);
			Home.btnCancel.setVisibility(View.VISIBLE);
			Home.btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});

		} else {
			Offline.setActionbarTitle(getText(R.string.search_results)
					.toString());
			Offline.btnCancel.setVisibility(View.VISIBLE);
			Offline.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
			Offline.btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					Utils.replaceFragment("Browse", getActivity(), b, true);
				}
			});
		}
		// For a private profile no click listener is attached here. The check uses the argument
		// profile, not the fetched one.
		if (!profile.isProfilePrivate())
			btnReverence.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setReverence();
				}
			});
		btnTimeLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initTimeLine();
			}
		});
		btnPhotoArchive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initPhotoArchive();
			}
		});
		btnProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initProfileDetails();
			}
		});
		rlReverenceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideRevereceLayout();
			}
		});

		// No tab is added here. The fetch callback decides which one to show.
		getProfile();
		// Only logs the activity's back stack entries.
		for (int entry = 0; entry < getActivity()
				.getSupportFragmentManager().getBackStackEntryCount(); entry++) {
			Log.d("Utils",
					"Found fragment: "
							+ getActivity().getSupportFragmentManager()
									.getBackStackEntryAt(entry).getId()
							+ " "
							+ getActivity().getSupportFragmentManager()
									.getBackStackEntryAt(entry).getName());
		}
		return v;
	}

	/**
	 * Each wrapper fills exactly one of the event/archive pair and passes null for the other.
	 */
	public void showOnePostForEvent(Event e) {
		initOnePostWithEvent(e, null);
	}

	public void showOnePostForArchive(Archive a) {
		initOnePostWithEvent(null, a);
	}

	public void showArchiveTab() {
		initPhotoArchive();
	}

	/**
	 * The year is stored first so that initTimeLine puts it into the timeline bundle.
	 */
	public void showTimeLineTab(String year) {
		mCurrentYear = year;
		initTimeLine();
	}

	@Override
	public void setParameters(Bundle bundle) {
		if (bundle != null) {
			profile = (Profile) bundle.getSerializable("Profile");
			activeTab = bundle.getInt("ActiveTab");

			refreshArchive = bundle.getBoolean("RefreshArchive");
			mArchive = (Archive) bundle.getSerializable("Archive");
			refreshProfile = bundle.getBoolean("RefreshProfile");
			mEvent = (Event) bundle.getSerializable("Event");
			mCurrentYear = bundle.getString("CurrentYear");
			refreshTimeLine = bundle.getBoolean("RefreshTimeLine");
			mImgUri = bundle.getParcelable("ImgUri");

		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends one screen-view hit on every resume.
		Tracker t = ((MyApplication) getActivity().getApplication())
				.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("Profile Page");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void getProfile() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ProfileID", profile.getProfileID());
		params.put("Show", "full");

		MEFetcher.fetchData(getActivity(),
				"https://api.memorial-service.example/v1/profile/", params,
				ProfileResponse.class,
				new MEFetcherCallback<ProfileResponse>() {
					@Override
					public void OnResponse(ProfileResponse profileResponse) {
						if (getActivity() == null) // the page is gone: no tab to show
							return;
						// Later tab bundles carry this fetched profile. Examples: activeTab 2
						// opens details; activeTab 0 on a followed profile opens the timeline;
						// activeTab 5 matches no branch, so nothing is shown.
						profile = profileResponse.getData();
						if (activeTab > 0) { // if activetab is specified, show
												// specified tab
							if (activeTab == TAB_TIMELINE)
								initTimeLine();
							else if (activeTab == TAB_PROFILE)
								initProfileDetails();
							else if (activeTab == TAB_ARCHIVE)
								initPhotoArchive();
						} else if (profile.isFollowed()
								|| profile.isMyProfile()) {
							initTimeLine();
						} else {
							initProfileDetails();
						}
					}
				});

	}

	private void initTimeLine() {
		// Recording the tab means that a later onCreateView on this instance fetches again and
		// reopens this same tab.
		activeTab = TAB_TIMELINE;
		Bundle b = new Bundle();
		b.putSerializable("Profile", profile);

		b.putBoolean("RefreshTimeLine", refreshTimeLine);
		b.putSerializable("Event", mEvent);
		b.putString("CurrentYear", mCurrentYear);
		Log.d(TAG, "CurrentYear: " + mCurrentYear);
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// An existing child with this tag is reused and given new parameters. Only a newly created
		// one adds a back stack entry.
		MEFragment fragment = (MEFragment) fm.findFragmentByTag("TimeLine");
		if (fragment == null) {

			fragment = TimeLine.newInstance(b);
			ft.addToBackStack("TimeLine");
			Log.d(TAG, "TimeLine new instance");

		} else {
			fragment.setParameters(b);
			Log.d(TAG, "TimeLine setparameters");

		}
		// Of the tab methods, only the timeline sets a slide animation.
		ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		ft.replace(R.id.rlProfileContent, fragment, "TimeLine");
		ft.commitAllowingStateLoss(); // the profile's answer may come after the app went to the background
	}

	private void initPhotoArchive() {

		Bundle b = new Bundle();
		b.putSerializable("Profile", profile);
		b.putBoolean("RefreshArchive", refreshArchive);
		b.putSerializable("Archive", mArchive);
		// Cleared after bundling so that the archive is passed once. Later openings send null.
		mArchive = null;

		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		activeTab = TAB_ARCHIVE;
		MEFragment fragment = (MEFragment) fm.findFragmentByTag("PhotoArchive");
		if (fragment == null) {

			fragment = PhotoArchive.newInstance(b);
			ft.addToBackStack("PhotoArchive");
		} else {
			fragment.setParameters(b);

		}
		ft.replace(R.id.rlProfileContent, fragment, "PhotoArchive");
		ft.commitAllowingStateLoss();
		// Runs after the archive tab is committed and opens PhotoEdit at activity level on top of
		// it.
		if (mImgUri != null) {
			Bundle b2 = new Bundle();
			b2.putSerializable("Profile", profile);
			b2.putParcelable("ImgUri", mImgUri);
			Utils.replaceFragment("PhotoEdit", getActivity(), b2, true);
			mImgUri = null;
		}

	}

	private void initProfileDetails() {
		Bundle b = new Bundle();
		b.putSerializable("Profile", profile);
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		activeTab = TAB_PROFILE;
		MEFragment fragment = (MEFragment) fm
				.findFragmentByTag("ProfileDetails");
		if (fragment == null) {
			// Receives this page itself. Unlike the other tabs, no back stack entry is added.
			fragment = ProfileDetails.newInstance(b, this);

		} else {
			fragment.setParameters(b);
		}
		ft.replace(R.id.rlProfileContent, fragment, "ProfileDetails");
		ft.commitAllowingStateLoss();

	}

	private void initOnePostWithEvent(Event e, Archive a) {
		Bundle b = new Bundle();
		b.putSerializable("Profile", profile);
		// This bundle is used only when an existing fragment is reused. A new instance takes the
		// values directly.
		b.putSerializable("Event", e);
		b.putSerializable("Archive", a);
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MEFragment fragment = (MEFragment) fm.findFragmentByTag("OnePostReveal");
		if (fragment == null) {

			fragment = OnePostReveal.newInstance(profile, e, a);
			ft.addToBackStack("OnePostReveal");
		} else {
			fragment.setParameters(b);

		}
		ft.replace(R.id.rlProfileContent, fragment, "OnePostReveal");
		// A plain commit throws IllegalStateException if it runs after the activity has saved its
		// state.
		ft.commit();
	}

	private void setReverence() {// setting profile as reverence
		Map<String, String> params = new HashMap<String, String>();
		params.put("ProfileID", profile.getProfileID());

		MEFetcher.fetchData(getActivity(),
				"https://api.memorial-service.example/v1/reverence/", params,
				ProfileResponse.class,
				new MEFetcherCallback<ProfileResponse>() {
					@Override
					public void OnResponse(ProfileResponse profileResponse) {
						if (getActivity() == null)
							return;
						// Only the reverence count of the response is used. It goes to the details
						// tab if that tab exists and has a listener, then into the local profile
						// so later bundles carry it.
						Profile reverence = profileResponse.getData();
						MEFragment fragment = (MEFragment) getChildFragmentManager()
								.findFragmentByTag("ProfileDetails");
						if (fragment != null) {
							ProfileDetails.ReverenceCountSet l = ((ProfileDetails) fragment)
									.getReverenceListener();
							if (l != null)
								l.onReverenceCountChange(reverence
										.getProfileReverenceCount());
						}
						profile.setProfileReverenceCount(reverence
								.getProfileReverenceCount());
						// The video is chosen from the local profile's reverence type, not from
						// the response.
						playvideo(profile.getProfileReverenceType());
					}
				});
	}

	/**
	 * Each of these three methods marks one tab icon as active and resets the other two. They act
	 * on the buttons of the latest view.
	 */
	public static void setTimeLineButtonActive() {

		btnTimeLine.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_timeline_active, 0, 0, 0);
		btnProfile.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_profile, 0, 0, 0);
		btnPhotoArchive.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_photo_archive, 0, 0, 0);

	}

	public static void setProfileDetailsButtonActive() {
		btnTimeLine.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_timeline, 0, 0, 0);
		btnProfile.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_profile_active, 0, 0, 0);
		btnPhotoArchive.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_photo_archive, 0, 0, 0);
	}

	public static void setPhotoArchiveButtonActive() {

		btnTimeLine.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_timeline, 0, 0, 0);
		btnProfile.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_profile, 0, 0, 0);
		btnPhotoArchive.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_photo_archive_active, 0, 0, 0);

	}

	public void playvideo(String reverenceType) {
		String VideoURL = "android.resource://"
				+ getActivity().getPackageName() + "/";
		Uri video;
		switch (reverenceType) {
		case "1":
			video = Uri.parse(VideoURL + R.raw.video_1);
			break;
		case "2":
			video = Uri.parse(VideoURL + R.raw.video_2);
			break;
		case "3":
			video = Uri.parse(VideoURL + R.raw.video_3);
			break;
		case "4":
			video = Uri.parse(VideoURL + R.raw.video_4);
			break;
		default:
			video = Uri.parse(VideoURL + R.raw.video_1);// defaults
			break;
		}

		videoReverence.setVideoURI(video);
		videoReverence.requestFocus();
		videoReverence.start();
		// The listener is set right after start and slides the page back when playback ends.
		videoReverence.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				hideRevereceLayout();
			}
		});
	}

	public static void showRevereceLayout() {
		// Slides the page left over 500 ms by Utils.dpi2pixel(230), revealing the reverence
		// layout, and tells the activity.
		rlProfilePage.animate().setDuration(500)
				.translationX(-Utils.dpi2pixel(230));
		rlReverenceLayout.setVisibility(View.VISIBLE);
		reverenceLayoutVisibilityListener.onReverenceLayoutVisibilityChange(true);
	}

	public static void hideRevereceLayout() {
		// Only slides the page back to 0 and notifies the activity. The reverence layout's
		// visibility is not changed here.
		rlProfilePage.animate().setDuration(500).translationX(0);
		reverenceLayoutVisibilityListener.onReverenceLayoutVisibilityChange(false);
	}
}
