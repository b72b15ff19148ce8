/*
 * Shows one profile's life details: birth and death dates with age, places, life motto,
 * introduction, religion and country. It also hosts a ProfileHeader child fragment inside
 * rlProfileHeader. The Profile arrives under the "Profile" key, either in the arguments read by
 * onCreate or through setParameters, which refreshes these fields and forwards the same bundle to
 * the header. The header is stored as the ReverenceCountSet listener returned by
 * getReverenceListener, so count changes sent there reach the header. setProfileDetails writes
 * into views bound in onCreateView, so it can only run after that.
 */
package com.my.eternity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.METextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileDetails extends MEFragment{
	
	public final static String TAG = "ProfileDetails";

	private Profile profile;
	private METextView tvAddNewProfile, tvCountryText, tvLcBirthDate, tvLcBirthPlace, tvLcDeathDate, tvLcDeathPlace, tvLifeMottosTexts, tvIntroductionTexts, tvReligionText;
	private MEButton btnAddNewProfile;
	private View incAddNewProfile;
	private ProfilePage page;
	private ProfileHeader fProfileHeader;
	private RelativeLayout rlProfileHeader;
	private ReverenceCountSet  reverenceListener;
	
	public static ProfileDetails newInstance(Bundle args, ProfilePage page) {
		ProfileDetails result = new ProfileDetails();
		result.setArguments(args);
		result.page=page;
		return result;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The key "Profile" must match what callers put in the arguments; the same key is used
			// for EditProfile and for the header bundle below.
			profile = (Profile) getArguments().getSerializable("Profile");
		}
	}

	public ReverenceCountSet getReverenceListener() {
		return reverenceListener;
	}

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.profile_details, container, false);

		// A non-empty stored USERTOKEN selects Home's title setter; an empty one falls back to
		// Offline's.
		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
			Home.setActionbarTitle(getText(R.string.profile_details).toString(), "", 0);
		} else {
			Offline.setActionbarTitle(getText(R.string.profile_details).toString());
		}

		incAddNewProfile = v.findViewById(R.id.incAddNewProfile);

		ProfilePage.setProfileDetailsButtonActive();
		btnAddNewProfile = (MEButton) v.findViewById(R.id.btnAddNewProfile);
		tvAddNewProfile = (METextView) v.findViewById(R.id.tvAddNewProfile);
		tvAddNewProfile.setText(getText(R.string.edit_my_profile));
		
		tvLcBirthDate = (METextView) v.findViewById(R.id.tvLcBirthDate);
		tvLcBirthPlace = (METextView) v.findViewById(R.id.tvLcBirthPlace);
		tvLcDeathDate = (METextView) v.findViewById(R.id.tvLcDeathDate);
		tvLcDeathPlace = (METextView) v.findViewById(R.id.tvLcDeathPlace);
		tvLifeMottosTexts = (METextView) v.findViewById(R.id.tvLifeMottosTexts);
		tvIntroductionTexts = (METextView) v.findViewById(R.id.tvIntroductionTexts);
		tvReligionText = (METextView) v.findViewById(R.id.tvReligionText);
		tvCountryText = (METextView) v.findViewById(R.id.tvCountryText);
		rlProfileHeader = (RelativeLayout) v.findViewById(R.id.rlProfileHeader);
		
		// profile is dereferenced unguarded here, so the arguments must have carried a Profile.
		// The edit button is wired only for the viewer's own profile.
		if(profile.isMyProfile()){
			incAddNewProfile.setVisibility(View.VISIBLE);
			// setBackground exists only from API 16, so older SDKs use the deprecated
			// setBackgroundDrawable; the NewApi lint warning is suppressed on the method for this
			// reason.
			if (MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN) {
				btnAddNewProfile.setBackgroundDrawable(Utils.circleButtonEditProfile());
			}else {
				btnAddNewProfile.setBackground(Utils.circleButtonEditProfile());
			}
			
			btnAddNewProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The same Profile object, not a freshly read one, is handed to EditProfile.
					bundle.putSerializable("Profile", profile);
					Utils.replaceFragment("EditProfile", getActivity(), bundle, true);
				}
			});
		}
		
		setProfileDetails();
		
		//***************************Profile Header section***********************
		Bundle b = new Bundle();
		b.putSerializable("Profile", profile);
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// If the child manager still holds a header under this tag, it is reused and only given
		// the new bundle. Otherwise a new header is created and placed into rlProfileHeader. Both
		// paths end in the single commit below.
		MEFragment fragment = (MEFragment)  fm.findFragmentByTag(ProfileHeader.TAG);
		if(fragment != null){
			fragment.setParameters(b);
        }else{
			fragment = ProfileHeader.newInstance(b);
			ft.replace(R.id.rlProfileHeader, fragment, ProfileHeader.TAG);
        }
		ft.commit();
		// The cast holds because ProfileHeader implements ReverenceCountSet; whatever fragment is
		// found under ProfileHeader.TAG must be a ProfileHeader.
		setRevereceCountListener((ReverenceCountSet)fragment);
		return v;
	}
	
	@Override
	public void setParameters(Bundle bundle) {
		// A null bundle is ignored and the current profile is kept. Since setProfileDetails
		// touches view fields, this must not be called before onCreateView with a non-null
		// profile.
		if(bundle != null){
			this.profile = (Profile) bundle.getSerializable("Profile");
			setProfileDetails();
			MEFragment header = (MEFragment) getChildFragmentManager().findFragmentByTag(ProfileHeader.TAG);
			if(header != null) header.setParameters(bundle);
		}
	}
	
	private void setProfileDetails(){
		if(profile != null){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date date;
			tvLcBirthDate.setText("");
			// An empty birth date, or one that fails to parse as yyyy-MM-dd, leaves the field
			// blank because it was cleared just above. For example, "1950-03-07" is formatted as a
			// numeric date with year in the device locale, such as "3/7/1950". The age is appended
			// only when there is no death date, giving "3/7/1950 (74)".
			if(!profile.getProfileBirthDate().equals("")){
				try {
					date = sdf.parse(profile.getProfileBirthDate());
					String birthDate = DateUtils.formatDateTime(getActivity(), date.getTime(),DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
					if(profile.getProfileDeathDate().equals("")) birthDate += " ("+profile.getProfileAge()+")"; //displaying age (if profile is not dead)
					tvLcBirthDate.setText(birthDate);
				} catch (ParseException e) {
				}
			}

			tvLcDeathDate.setText("");
			if(!profile.getProfileDeathDate().equals("")){
				try {
					date = sdf.parse(profile.getProfileDeathDate());
					String deathDate = DateUtils.formatDateTime(getActivity(), date.getTime(),DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
					// When a death date exists, the age is shown after the death date instead, and
					// the birth line carries no age.
					deathDate += " ("+profile.getProfileAge()+")"; //displaying age at the date of death
					tvLcDeathDate.setText(deathDate);
				} catch (ParseException e) {
				}
			}
			
			tvLcBirthPlace.setText(profile.getProfileBirthLocation());
			tvLcDeathPlace.setText(profile.getProfileDeathLocation());
			tvLifeMottosTexts.setText(profile.getProfileLifeMotto());
			tvIntroductionTexts.setText(profile.getProfileIntroduction());
			tvReligionText.setText(profile.getProfileReligion());
			// The country string resource is looked up by name, e.g. a country value "DE" looks up
			// "country_DE". getIdentifier returns 0 when no such resource exists, which leaves the
			// field blank.
			int stringId = getResources().getIdentifier("country_"+profile.getProfileCountry(), "string", getActivity().getPackageName());
			tvCountryText.setText("");
			if(stringId != 0) tvCountryText.setText(getText(stringId));
		}
	}
	
	public void onResume()
	{
		super.onResume();
		// Re-fills the views on every resume, so changes made to the shared Profile object while
		// another screen was on top are shown.
		setProfileDetails();
		//Get tracker.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		// Set screen name.
		t.setScreenName("Profile Details");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	
	/**
	 * Single callback carrying the new reverence count; ProfileHeader implements it to reformat
	 * its count text.
	 */
	public interface ReverenceCountSet{
		public void onReverenceCountChange(int count);
	}
	
	/**
	 * Only one listener is held; each call replaces the previous one.
	 */
	public void setRevereceCountListener(ReverenceCountSet aListener){
		reverenceListener = aListener;
	}
}
