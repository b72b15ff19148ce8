/*
 * Shows a form that creates a new profile or edits an existing one, and posts it to a profile API
 * as a multipart request. onCreate reads the Profile, LinkID and NewProfile flag from the
 * arguments. onCreateView binds the widgets and wires their listeners, and in edit mode it fills
 * them through setProfileInfo. Dates picked in a child DatePickerFragment come back through
 * onDateSet and are kept as yyyy-MM-dd strings in birthDate and deathDate, and a camera or gallery
 * photo arrives in onActivityResult and is held as a bitmap. updateProfile rejects future dates,
 * builds the request from the widgets and that shared state, and on success replaces this screen
 * with ProfilePage.
 */
package com.my.eternity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.SimpleMultiPartRequest;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.adapter.MESpinnerAdapter;
import com.my.eternity.pojo.Info;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.ProfileResponse;
import com.my.eternity.util.DatePickerFragment;
import com.my.eternity.util.FileCache;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.MERadioButton;
import com.my.eternity.view.METextView;
import com.my.eternity.view.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the picker callback so that dates chosen in the child DatePickerFragment reach
 * onDateSet. Create or edit mode is decided throughout by a non-empty LinkID or a true NewProfile.
 */
public class EditProfile extends MEFragment implements DatePickerFragment.OnDatePickerSetListener {

	public static final String TAG = "EditProfile";

	/**
	 * Request code passed to startActivityForResult when the photo chooser opens; onActivityResult
	 * only handles results carrying this code.
	 */
	private static final int PHOTO_PICKER_ID = 25;

	/**
	 * Picker ids go into the picker's arguments and serve as its target request code, so onDateSet
	 * can tell which date field the answer belongs to.
	 */
	private static final int DATE_DIALOG_BIRTH = 1;
	private static final int DATE_DIALOG_DEATH = 2;

	private MEButton btnTimeLine, btnProfile, btnPhotoArchive;
	private MEButton btnEditProfile;

	private Profile profile;

	private ProgressDialog progressDialog;

	/**
	 * 1 for male and 2 for female, set from the radio buttons just before sending; when neither is
	 * checked it keeps its previous value, which starts at 0.
	 */
	private int gender = 0;
	/**
	 * ISO yyyy-MM-dd strings that are sent to the API as they stand, with an empty string meaning
	 * no date; the edit texts only show a localized form of them.
	 */
	private String birthDate = "", deathDate = "";
	/**
	 * Scaled photo picked by the user. When it is non-null, updateProfile writes it to toapi.png
	 * and uploads it, and setProfileInfo shows it in place of the stored photo URL.
	 */
	private Bitmap bitmap = null;
	/**
	 * Created in onCreateView; it supplies both the camera's output file and the temporary upload
	 * file.
	 */
	FileCache fileCache;
	
	private MESpinnerAdapter countrySpinnerAdapter;
	private List<Info> countries;

	private MESpinnerAdapter revereceTypeSpinnerAdapter;
	
	/**
	 * EXIF orientation read from the camera's file, handed to the helper that rotates the decoded
	 * photo.
	 */
	private int orientation = 0;
	
	private METextView tvAddorEdit, tvLinkId, tvDeathDate, tvDeathPlace;
	private MEEditText etName, etBirthDate, etDeathDate, etBirthPlace, etDeathPlace, etLifeMottos1, etIntroduction,
						etReligion, etProfileLifeCycle, etProfileAssignees, etProfileContacts, etLastPost;
	private MERadioButton rbMale, rbFemale;
	private Spinner spCountry, spReverenceType;
	private ToggleButton chkPrivateProfile;
	private RoundedImageView ivProfileImg;
	private LinearLayout llDeathDate, llPritvateProfile;
	private Button btnClearBirthDate, btnClearDeathDate,  btnProfileLifeCycle, btnProfileAssignees, btnProfileContacts, btnLastPost;
	private METextView tvPritvateProfile, tvProfileTypeDesc;
	
	private MEButton btnBirthDateCal, btnDeathDateCal;

	private View incFooter;
	
	/**
	 * A non-empty value puts the screen in create mode. It defaults to an empty string so that the
	 * equals checks never run on null.
	 */
	private String LinkID = "";
	/**
	 * Read only from the arguments in onCreate; together with LinkID it selects the create URL and
	 * the create-only request parts.
	 */
	private Boolean NewProfile;

	/**
	 * Target file for camera apps, reset each time the photo chooser is opened.
	 */
	private Uri outputFileUri;

	/**
	 * Callers pass "Profile", and optionally "LinkID" and "NewProfile", in the bundle that
	 * onCreate reads.
	 */
	public static EditProfile newInstance(Bundle bundle) {
		EditProfile f = new EditProfile();
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// The profile must be present, since onCreateView and updateProfile read from it in
			// both modes.
			profile = (Profile) getArguments().getSerializable("Profile");
			if (getArguments().getString("LinkID") != null)
				LinkID = getArguments().getString("LinkID");
			NewProfile = getArguments().getBoolean("NewProfile");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_profile, container, false);

		fileCache = new FileCache(getActivity());

		// Create mode gets the create title and edit mode gets the edit title; the same test picks
		// the URL in updateProfile.
		if(!LinkID.equals("") || NewProfile) {
			Home.setActionbarTitle(getText(R.string.create_profile).toString(), "", 0);
		} else {
			Home.setActionbarTitle(getText(R.string.btnEditProfile).toString(), "", 0);
		}

		btnTimeLine = (MEButton) v.findViewById(R.id.btnTimeLine);
		btnProfile = (MEButton) v.findViewById(R.id.btnProfile);
		btnPhotoArchive = (MEButton) v.findViewById(R.id.btnPhotoArchive);

		btnProfile.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.icon_profile_active, 0, 0, 0);

		tvAddorEdit = (METextView) v.findViewById(R.id.tvAddorEdit);
		etName = (MEEditText) v.findViewById(R.id.etName);
		rbMale = (MERadioButton) v.findViewById(R.id.rbMale);
		rbFemale = (MERadioButton) v.findViewById(R.id.rbFemale);
		etBirthDate = (MEEditText) v.findViewById(R.id.etBirthDate);
		etDeathDate = (MEEditText) v.findViewById(R.id.etDeathDate);
		
		btnBirthDateCal = (MEButton) v.findViewById(R.id.btnBirthDateCal);
		btnDeathDateCal = (MEButton) v.findViewById(R.id.btnDeathDateCal);
		btnClearBirthDate = (Button) v.findViewById(R.id.btnClearBirthDate);
		btnClearDeathDate = (Button) v.findViewById(R.id.btnClearDeathDate);
		
		llDeathDate = (LinearLayout) v.findViewById(R.id.llDeathDate);
		
		tvDeathDate = (METextView) v.findViewById(R.id.tvDeathDate);
		tvDeathPlace = (METextView) v.findViewById(R.id.tvDeathPlace);
		
		etBirthPlace = (MEEditText) v.findViewById(R.id.etBirthPlace);
		etDeathPlace = (MEEditText) v.findViewById(R.id.etDeathPlace);
		ivProfileImg = (RoundedImageView) v.findViewById(R.id.ivProfileImg);
		tvLinkId = (METextView) v.findViewById(R.id.tvLinkId);
		etLifeMottos1 = (MEEditText) v.findViewById(R.id.etLifeMottos1);
		etIntroduction = (MEEditText) v.findViewById(R.id.etIntroduction);
		etReligion = (MEEditText) v.findViewById(R.id.etReligion);
		spCountry = (Spinner) v.findViewById(R.id.spCountry);
		spReverenceType = (Spinner) v.findViewById(R.id.spReverenceType);
		chkPrivateProfile = (ToggleButton) v.findViewById(R.id.chkPrivateProfile);
		etProfileLifeCycle = (MEEditText) v.findViewById(R.id.etProfileLifeCycle);
		etProfileAssignees = (MEEditText) v.findViewById(R.id.etProfileAssignees);
		etProfileContacts = (MEEditText) v.findViewById(R.id.etProfileContacts);
		etLastPost = (MEEditText) v.findViewById(R.id.etLastPost);
		llPritvateProfile = (LinearLayout) v.findViewById(R.id.llPritvateProfile);
		btnProfileLifeCycle = (Button) v.findViewById(R.id.btnProfileLifeCycle);
		btnProfileAssignees = (Button) v.findViewById(R.id.btnProfileAssignees);
		btnProfileContacts = (Button) v.findViewById(R.id.btnProfileContacts);
		btnLastPost = (Button) v.findViewById(R.id.btnLastPost);
		btnEditProfile = (MEButton) v.findViewById(R.id.btnEditProfile);
		tvProfileTypeDesc = (METextView) v.findViewById(R.id.tvProfileTypeDesc);
		tvPritvateProfile = (METextView) v.findViewById(R.id.tvPritvateProfile);

		btnTimeLine = (MEButton) v.findViewById(R.id.btnTimeLine);
		btnProfile = (MEButton) v.findViewById(R.id.btnProfile);
		btnPhotoArchive = (MEButton) v.findViewById(R.id.btnPhotoArchive);
		
		incFooter = v.findViewById(R.id.incFooter);

		countrySpinnerAdapter = new MESpinnerAdapter(getActivity(), R.layout.spinner_item_text, Utils.getCountries(getActivity()));
		spCountry.setAdapter(countrySpinnerAdapter);

		// Each reverence type carries a value from "1" to "4"; that value is sent as
		// ProfileReverenceType and matched against the stored profile in setProfileInfo.
		List<Info> reverenceTypes = new ArrayList<Info>();

		reverenceTypes.add(new Info(getActivity().getString(
				R.string.rev_candle), "1"));

		reverenceTypes.add(new Info(getActivity().getString(R.string.rev_rock),
				"2"));

		reverenceTypes.add(new Info(getActivity()
				.getString(R.string.rev_lamps), "3"));

		reverenceTypes.add(new Info(getActivity().getString(
				R.string.rev_islamic), "4"));

		revereceTypeSpinnerAdapter = new MESpinnerAdapter(getActivity(),
				R.layout.spinner_item_text, reverenceTypes);
		spReverenceType.setAdapter(revereceTypeSpinnerAdapter);
		
		// Below API 17 the radio buttons get 40 dp of extra left padding. It is converted to
		// pixels with rounding, so a scale of 1.5 gives 40 × 1.5 + 0.5 = 60.5, truncated to 60 px.
		if(MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int pTLR = (int) (40 * MyApplication.scale + 0.5f );
			
			rbMale.setPadding(rbMale.getPaddingLeft() + pTLR, 0, 0, 0);
			rbFemale.setPadding(rbFemale.getPaddingLeft() + pTLR, 0, 0, 0);
		}

		// The cancel button belongs to the host activity; every new view of this screen shows it
		// and replaces its listener with one that pops this fragment off the back stack.
		Home.btnCancel.setVisibility(View.VISIBLE);

		Home.btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		ivProfileImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera file is fixed before the chooser opens so that onActivityResult can
				// read the photo back from the same path.
				outputFileUri = Uri.fromFile(fileCache.getFile("fromcamera.jpg"));

				List<Intent> cameraIntents = new ArrayList<Intent>();
				final Intent captureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				final PackageManager packageManager = getActivity()
						.getPackageManager();

				final List<ResolveInfo> listCam = packageManager
						.queryIntentActivities(captureIntent, 0);

				// One explicit intent is built per installed camera app, each told to write to
				// outputFileUri, and they are offered as extra choices beside the gallery picker.
				for (ResolveInfo res : listCam) {
					final String packageName = res.activityInfo.packageName;
					final Intent intent = new Intent(captureIntent);
					intent.setComponent(new ComponentName(
							res.activityInfo.packageName, res.activityInfo.name));
					intent.setPackage(packageName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

					cameraIntents.add(intent);
				}

				// Filesystem.
				final Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

				// Chooser of filesystem options.
				final Intent chooserIntent = Intent.createChooser(galleryIntent,
						getResources().getString(R.string.please_select_a_photo));

				// Add the camera options.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						cameraIntents.toArray(new Parcelable[] {}));

				// Started from the fragment so the result is delivered to this fragment's
				// onActivityResult with PHOTO_PICKER_ID.
				startActivityForResult(chooserIntent, PHOTO_PICKER_ID);
			}
		});

		btnBirthDateCal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current ISO date, which is empty when unset, so the picker can open
				// on it.
				showDateDialog(DATE_DIALOG_BIRTH, birthDate);
			}
		});

		etBirthDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_BIRTH, birthDate);
			}
		});
		
		// Shows the clear button only when a birth date is already held, for example when the view
		// is recreated while the field keeps its value.
		if(birthDate.length() > 0) {
			btnClearBirthDate.setVisibility(View.VISIBLE);
		}
		
		btnClearBirthDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the shown text and the ISO string, so updateProfile skips the date
				// check and sends an empty date.
				etBirthDate.setText("");
				birthDate = "";
				btnClearBirthDate.setVisibility(View.GONE);
			}
		});

		btnDeathDateCal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_DEATH, deathDate);
			}
		});

		etDeathDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_DEATH, deathDate);
			}
		});
		
		if(deathDate.length() > 0) {
			btnClearDeathDate.setVisibility(View.VISIBLE);
		}
		
		btnClearDeathDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etDeathDate.setText("");
				deathDate = "";
				btnClearDeathDate.setVisibility(View.GONE);
			}
		});
		
		// Each of these four help buttons shows a popup with its own help text and an OK label.
		btnProfileLifeCycle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("text", getText(R.string.help_life_cycle).toString());
				b.putString("ok", getString(R.string.ok));
				Utils.showPopup(getActivity(), b);
			}
		});
		
		btnProfileAssignees.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("text", getText(R.string.help_assignees).toString());
				b.putString("ok", getString(R.string.ok));
				Utils.showPopup(getActivity(), b);
			}
		});
		
		btnProfileContacts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("text", getText(R.string.help_contacts).toString());
				b.putString("ok", getString(R.string.ok));
				Utils.showPopup(getActivity(), b);
			}
		});
		
		btnLastPost.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("text", getText(R.string.help_last_post).toString());
				b.putString("ok", getString(R.string.ok));
				Utils.showPopup(getActivity(), b);
			}
		});
		
		btnEditProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});

		// Opens ProfilePage on the timeline tab for the current profile without adding this screen
		// to the back stack.
		btnTimeLine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("Profile", profile);
				bundle.putInt("ActiveTab",
						ProfilePage.TAB_TIMELINE);
				Utils.replaceFragment("ProfilePage", getActivity(), bundle, false);
			}
		});

		// Going back reveals the profile page that opened this screen.
		btnProfile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		btnPhotoArchive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("Profile", profile);
				bundle.putInt("ActiveTab",
						ProfilePage.TAB_ARCHIVE);
				Utils.replaceFragment("ProfilePage", getActivity(), bundle, false);
			}
		});

		// Profile type 1 hides the death date and place. The same type also decides whether
		// setProfileInfo shows the privacy and extra fields and whether updateProfile sends them.
		if (profile.getProfileType() == 1) {
			tvDeathDate.setVisibility(View.GONE);
			llDeathDate.setVisibility(View.GONE);
			tvDeathPlace.setVisibility(View.GONE);
			etDeathPlace.setVisibility(View.GONE);
		}
		
		// A checked toggle means the profile is public.
		chkPrivateProfile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The label and description follow the toggle after every tap, but the privacy
				// value itself is only read in updateProfile.
				if(chkPrivateProfile.isChecked()) {
					tvPritvateProfile.setText(R.string.public_profile);
					tvProfileTypeDesc.setText(R.string.public_profile_desc);
				} else {
					tvPritvateProfile.setText(R.string.private_profile);
					tvProfileTypeDesc.setText(R.string.private_profile_desc);
				}
			}
		});

		// Create mode only shows the link id; edit mode copies every stored value into the form.
		if(!LinkID.equals("") || NewProfile) {
			tvLinkId.setText(profile.getLinkID());
		} else {
			setProfileInfo(profile);
		}
		
		// A brand-new profile has no timeline or archive to switch to, so the footer tabs are
		// hidden.
		if(NewProfile) {
			incFooter.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Updates the profile and LinkID from a new bundle, while NewProfile keeps the value read in
	 * onCreate.
	 */
	@Override
	public void setParameters(Bundle bundle) {
		if (bundle != null) {
			profile = (Profile) bundle.getSerializable("Profile");
			if (bundle.getString("LinkID") != null)
				LinkID = bundle.getString("LinkID");
		}
	}

	/**
	 * Validates the dates, then sends the form either to the create URL or to the update URL. Only
	 * one request is queued per valid tap, and the result is handled in the listeners below.
	 */
	private void updateProfile() {
		
		String crashText = "";
		
		// The birth date is checked only when the field shows text. A string that fails to parse
		// raises no message and is sent as it stands.
		if(etBirthDate.getText().length() != 0)	{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			try {
				Date dBirth = sdf.parse(birthDate);
				// A birth date later than the current moment adds its message to crashText, and a
				// future death date below does the same, so both can appear in one popup.
				if (dBirth.getTime() > System.currentTimeMillis()) {
					crashText += getActivity().getString(R.string.please_select_birth_date_in_the_past) + "\n";
				}
			} catch (ParseException e) {
	
			}
		}
		
		if(!deathDate.equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			try {
				Date dDeath = sdf.parse(deathDate);
				
				if (dDeath.getTime() > System.currentTimeMillis()) {
					crashText += getActivity().getString(R.string.please_select_death_date_in_the_past)  + "\n";
				}
				
			} catch (ParseException e) {
	
			}
		}
		
		// Any message stops the save and shows all problems at once; no request is sent.
		if(crashText.length() > 0) {
			Bundle b = new Bundle();
			b.putString("text", crashText);
			b.putString("ok", getString(R.string.ok));
			Utils.showPopup(getActivity(), b);
		} else {
			// This dialog is dismissed by both the success and the error listener.
			progressDialog = ProgressDialog.show(getActivity(), null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
	
			String updateProfileUrl;
			
			if(!LinkID.equals("") || NewProfile) {
				updateProfileUrl = "https://api.memorial-app.example/v1/profile/create/";
			} else {
				updateProfileUrl = "https://api.memorial-app.example/v1/profile/update/";
			}
			
			SimpleMultiPartRequest postRequest = new SimpleMultiPartRequest(
					Method.POST,
					updateProfileUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// A dismiss that throws, for example when the window is already gone,
							// is only logged, so handling of the response continues.
							if (progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
	
							Gson gson = new Gson();
							try {
								ProfileResponse profileResponse = gson.fromJson(
										response, ProfileResponse.class);
	
								// On success the server's copy replaces the local profile, the
								// temporary upload file is deleted, and ProfilePage opens on the
								// profile tab with RefreshProfile set.
								if (profileResponse.getSuccess() == 1) {
									profile = profileResponse.getData();
									
									File filename = fileCache.getFileNoHash("toapi.png");
									filename.delete();
									
									Bundle bundle = new Bundle();
									bundle.putSerializable("Profile", profile);
									bundle.putInt("ActiveTab",
											ProfilePage.TAB_PROFILE);
									bundle.putBoolean("RefreshProfile", true);
									Utils.replaceFragment("ProfilePage", getActivity(), bundle, false);
								} else {
									Utils.showApiError(getActivity(), profileResponse.getError());
								}
							} catch (JsonSyntaxException e) {
								Toast.makeText(getActivity(), R.string.api_error,
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
	
						@Override
						public void onErrorResponse(VolleyError error) {
							if (progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
	
							// Any Volley failure, such as a timeout or an HTTP error status, ends
							// here with a connection error toast.
							Toast.makeText(getActivity(), R.string.connection_error,
									Toast.LENGTH_LONG).show();
						}
	
					}) {
	
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					String lang = MyApplication.sp.getString(
							"USERLANG", "en");
					headers.put("X-ME-Client-Lang", lang);
					return headers;
				}
			};
	
			if (rbMale.isChecked()) {
				gender = 1;
			} else if (rbFemale.isChecked()) {
				gender = 2;
			}
			
			// The toggle shows public when checked, so the value sent as ProfilePrivate is its
			// inverse: checked sends "false" and unchecked sends "true".
			boolean privateProfile = false;
			if(chkPrivateProfile.isChecked()) {
				privateProfile = false;
			} else {
				privateProfile = true;
			}
	
			// The token from shared preferences is sent as a form part, not as a header; it is
			// empty when none is stored.
			postRequest.addMultipartParam("AuthToken", "text/plain",
					MyApplication.sp.getString("USERTOKEN", ""));
			// Create mode sends LinkID only when one was given, fixes ProfileType to "2" and
			// ProfilePrivate to "false", and sends the reverence type. Edit mode identifies the
			// profile by ProfileID instead.
			if(!LinkID.equals("") || NewProfile) {
				if(!LinkID.equals(""))
					postRequest.addMultipartParam("LinkID", "text/plain", profile.getLinkID());
				
				postRequest.addMultipartParam("ProfileType", "text/plain", "2");
				postRequest.addMultipartParam("ProfilePrivate", "text/plain", "false");
				postRequest.addMultipartParam("ProfileReverenceType", "text/plain", ((Info) spReverenceType.getSelectedItem()).getValue());
			} else {
				postRequest.addMultipartParam("ProfileID", "text/plain", profile.getProfileID());
			}
			// Every request carries the text fields and both spinner values; the spinners always
			// have a selection because setProfileInfo falls back to index 0.
			postRequest.addMultipartParam("ProfileFullName", "text/plain", etName.getText().toString());
			postRequest.addMultipartParam("ProfileGender", "text/plain", String.valueOf(gender));
			postRequest.addMultipartParam("ProfileLifeMotto", "text/plain", etLifeMottos1.getText().toString());
			postRequest.addMultipartParam("ProfileIntroduction", "text/plain", etIntroduction.getText().toString());
			postRequest.addMultipartParam("ProfileCountry", "text/plain", ((Info) spCountry.getSelectedItem()).getValue());
			postRequest.addMultipartParam("ProfileReverenceType", "text/plain", ((Info) spReverenceType.getSelectedItem()).getValue());
			postRequest.addMultipartParam("ProfileReligion", "text/plain", etReligion.getText().toString());
			postRequest.addMultipartParam("ProfileBirthLocation", "text/plain", etBirthPlace.getText().toString());
			// Dates go out in ISO form, or empty when cleared or never picked.
			postRequest.addMultipartParam("ProfileBirthDate", "text/plain", birthDate);
			postRequest.addMultipartParam("ProfileDeathLocation", "text/plain", etDeathPlace.getText().toString());
			postRequest.addMultipartParam("ProfileDeathDate", "text/plain", deathDate);
			// Only type 1 profiles send the privacy flag and the four extra text fields, matching
			// the fields that setProfileInfo shows only for that type.
			if(profile.getProfileType() == 1) {
				postRequest.addMultipartParam("ProfilePrivate", "text/plain", String.valueOf(privateProfile));
				postRequest.addMultipartParam("ProfileLastPost", "text/plain", etLastPost.getText().toString());
				postRequest.addMultipartParam("ProfileLifeCycle", "text/plain", etProfileLifeCycle.getText().toString());
				postRequest.addMultipartParam("ProfileAssignees", "text/plain", etProfileAssignees.getText().toString());
				postRequest.addMultipartParam("ProfileContacts", "text/plain", etProfileContacts.getText().toString());
			}

			// The photo is written as PNG, which ignores the quality argument, and attached as
			// ProfilePhoto. If the file cannot be opened or written, the request is still sent,
			// without a photo.
			if (bitmap != null) {				
				File filename = fileCache.getFileNoHash("toapi.png");

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(filename);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					
					postRequest.addFile("ProfilePhoto", filename.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try{ out.close(); } catch(Throwable ignore) {}
				}
			}

			// The tag lets requests queued under it be cancelled together.
			MyApplication.getInstance().addToRequestQueue(postRequest,
					"ME_CANCEL_HTTP_REQUEST");
		}
	}

	/**
	 * The month is zero-based, as in Calendar, so 0 is January and is formatted as "01".
	 */
	@Override
	public void onDateSet(int pickerId, int year, int month, int day,
			boolean isSet) {

		// Only the date fields are set, and the time of day stays the current one; it affects
		// neither output string.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		// A fixed US locale keeps the ISO string in ASCII digits whatever the device language is.
		String isoDate = sdf.format(c.getTime());

		if (pickerId == DATE_DIALOG_BIRTH) {
			// When the picker reports isSet as false, for example after cancel, the current date
			// is left unchanged.
			if (isSet) {
				birthDate = isoDate;
				etBirthDate.setText(DateUtils.formatDateTime(getActivity(),
						c.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR));
				btnClearBirthDate.setVisibility(View.VISIBLE);
			}
		} else if (pickerId == DATE_DIALOG_DEATH) {
			if (isSet) {
				deathDate = isoDate;
				etDeathDate.setText(DateUtils.formatDateTime(getActivity(),
						c.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR));
				btnClearDeathDate.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removes any picker that is already showing before adding a new one, so only one picker
	 * exists. The target fragment and request code let the picker call onDateSet here.
	 */
	private void showDateDialog(int pikerId, String initDate) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("DatePickerFragment");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		Bundle b = new Bundle();
		b.putInt("PickerID", pikerId);
		b.putString("InitDate", initDate);
		DatePickerFragment newFragment = DatePickerFragment
				.newInstance(b);

		newFragment.setTargetFragment(this, pikerId);
		newFragment.show(ft, "DatePickerFragment");
	}

	/**
	 * Copies a stored profile into the form. It also restores birthDate and deathDate, so that
	 * saving without touching them sends the same values back.
	 */
	private void setProfileInfo(Profile profile) {
		
		etName.setText(profile.getProfileFullName());

		if (profile.getProfileGender() == 1) {
			rbMale.setChecked(true);
			rbFemale.setChecked(false);
		} else if (profile.getProfileGender() == 2) {
			rbMale.setChecked(false);
			rbFemale.setChecked(true);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		Date date;

		// The raw date string is kept even when it cannot be parsed; in that case the field stays
		// blank while the clear button is still shown.
		if (!profile.getProfileBirthDate().equals("")) {
			birthDate = profile.getProfileBirthDate();

			try {
				date = sdf.parse(profile.getProfileBirthDate());
				etBirthDate.setText(DateUtils.formatDateTime(getActivity(),
						date.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR));
			} catch (ParseException e) {

			}
			
			btnClearBirthDate.setVisibility(View.VISIBLE);
		}

		if (!profile.getProfileDeathDate().equals("")) {
			deathDate = profile.getProfileDeathDate();

			try {
				date = sdf.parse(profile.getProfileDeathDate());
				etDeathDate.setText(DateUtils.formatDateTime(getActivity(),
						date.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR));
			} catch (ParseException e) {

			}
			
			btnClearDeathDate.setVisibility(View.VISIBLE);
		}

		etBirthPlace.setText(profile.getProfileBirthLocation());
		etDeathPlace.setText(profile.getProfileDeathLocation());

		// The photo shown is picked in order: a bitmap already chosen, then the stored photo URL
		// loaded through Volley with loading and error icons, and otherwise the add-photo label.
		if (bitmap != null) {
			ivProfileImg.setImageBitmap(bitmap);
			tvAddorEdit.setText(R.string.edit_photo);
		} else if (!profile.getProfilePhoto().equals("")) {
			ImageLoader imageLoader = MyApplication.getInstance()
					.getImageLoader();
			imageLoader.get(profile.getProfilePhoto(),
					ImageLoader.getImageListener(ivProfileImg,
							R.drawable.icon_loading, R.drawable.icon_error));
			tvAddorEdit.setText(R.string.edit_photo);
		} else {
			tvAddorEdit.setText(R.string.add_photo);
		}

		tvLinkId.setText(profile.getLinkID());

		// Sponsored profiles get a ribbon icon beside the link id.
		if (profile.getProfileSponsor() == 1) {
			tvLinkId.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_ribbon_yellow, 0, 0, 0);
		}

		etLifeMottos1.setText(profile.getProfileLifeMotto());

		// The loop keeps the last entry whose value matches the stored country; with no match the
		// spinner falls back to the first entry.
		int count = countrySpinnerAdapter.getCount();
		int Index = 0;
		for (int i = 0; i < count; i++) {
			if (countrySpinnerAdapter.getItem(i).getValue()
					.equals(profile.getProfileCountry())) {
				Index = i;
			}
		}
		spCountry.setSelection(Index);

		count = revereceTypeSpinnerAdapter.getCount();
		Index = 0;

		for (int i = 0; i < count; i++) {
			if (revereceTypeSpinnerAdapter.getItem(i).getValue()
					.equals(profile.getProfileReverenceType())) {
				Index = i;
			}
		}
		spReverenceType.setSelection(Index);
		
		etIntroduction.setText(profile.getProfileIntroduction());
		etReligion.setText(profile.getProfileReligion());
		
		// For type 1 the privacy row is shown. A private profile leaves the toggle unchecked,
		// matching the inverse rule in updateProfile.
		if(profile.getProfileType() == 1) {
			llPritvateProfile.setVisibility(View.VISIBLE);
			
			if(profile.isProfilePrivate()) {
				chkPrivateProfile.setChecked(false);
				tvPritvateProfile.setText(R.string.private_profile);
				tvProfileTypeDesc.setText(R.string.private_profile_desc);
			} else {
				chkPrivateProfile.setChecked(true);
				tvPritvateProfile.setText(R.string.public_profile);
				tvProfileTypeDesc.setText(R.string.public_profile_desc);
			}
			
			etProfileLifeCycle.setText(profile.getProfileLifeCycle());
			etProfileAssignees.setText(profile.getProfileAssignees());
			etProfileContacts.setText(profile.getProfileContacts());
			etLastPost.setText(profile.getProfileLastPost());
		}
	}
	
	/**
	 * Turns a photo picked from the camera or gallery into the scaled bitmap that is shown and
	 * later uploaded. A cancelled or failed pick leaves the earlier bitmap in place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case PHOTO_PICKER_ID:
			Uri selectedImageUri = null;

			if (resultCode == Activity.RESULT_OK) {
				
				boolean isCamera = false;
				// No data means a camera app wrote to the file. With no action, a missing data URI
				// also means the camera; otherwise the action decides.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						// a gallery's answer holds the photo's uri; a camera's may not
						isCamera = data.getData() == null;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				// Camera photos are read back from the fixed file, and their EXIF orientation is
				// taken so the image can be rotated upright.
				if (isCamera) {
					selectedImageUri = Uri.fromFile(fileCache.getFile("fromcamera.jpg"));
					
					orientation = Utils.getExifOrientation(fileCache.getFile("fromcamera.jpg").getAbsolutePath());
				} else {
					selectedImageUri = data == null ? null : data.getData();
				}

				// Both paths decode at a 600 px limit. An exception is logged and keeps the
				// previous bitmap and view.
				if (selectedImageUri != null) {
					try {
						if(isCamera) {
							bitmap = Utils.getCorrectlyOrientedImageDimOrient(getActivity(), selectedImageUri, 600, orientation);
						} else {
							bitmap = Utils.getCorrectlyOrientedImageDim(getActivity(), selectedImageUri, 600);
						}
						
						ivProfileImg.setImageBitmap(bitmap);
						tvAddorEdit.setText(R.string.edit_photo);
					} catch (Exception e) {
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Reports a screen view for this screen to the app's global tracker each time it resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
				MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("Edit Profile");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
