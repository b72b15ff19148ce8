/*
 * Renders a profile header: name, photo, birth–death dates, link ID with optional sponsor ribbon,
 * follower and reverence counts, and privacy state. It also lets the viewer follow or unfollow the
 * profile. The Profile comes from the "Profile" argument or from setParameters, and both paths go
 * through setProfileHeader, which rewrites the views bound in onCreateView. Click handlers are
 * installed only when a USERTOKEN is stored. Tapping the followers icon runs setFollower, which
 * posts the token and profile ID to the follow or unfollow endpoint. On success it flips the local
 * followed flag and updates the count and icon. As a ReverenceCountSet, it receives reverence
 * counts pushed from ProfileDetails.
 */
package com.my.eternity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.ProfileResponse;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.METextView;
import com.my.eternity.view.RoundedImageView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfileHeader extends MEFragment implements ProfileDetails.ReverenceCountSet{
	
	public final static String TAG = "ProfileHeader";

	private Profile profile;
	private RoundedImageView ivProfileImg;
	private ImageView ivPrivateProfile, ivFollowers, ivReverence;
	private View incProfileHeader, incAddNewProfile;
	private LinearLayout llProfileHeader, llFollowersReverence,llReverence;
	private METextView tvProfileName, tvBirthDate,tvDeathDate,tvLinkId,tvFollowersCount,tvReverenceCount;
	private ProgressDialog progressDialog;
	
	public static ProfileHeader newInstance(Bundle args) {
		ProfileHeader result = new ProfileHeader();
		result.setArguments(args);
		return result;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			profile = (Profile) getArguments().getSerializable("Profile");
		}
	}

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.profile_header, container, false);
		ivProfileImg = (RoundedImageView) v.findViewById(R.id.ivProfileImg);
		ivPrivateProfile = (ImageView) v.findViewById(R.id.ivPrivateProfile);
		tvProfileName = (METextView) v.findViewById(R.id.tvProfileName);
		tvBirthDate = (METextView) v.findViewById(R.id.tvBirthDate);
		tvDeathDate = (METextView) v.findViewById(R.id.tvDeathDate);
		tvLinkId = (METextView) v.findViewById(R.id.tvLinkId);
		tvFollowersCount = (METextView) v.findViewById(R.id.tvFollowersCount);
		tvReverenceCount = (METextView) v.findViewById(R.id.tvReverenceCount);
		llReverence= (LinearLayout) v.findViewById(R.id.llReverence);
		llFollowersReverence = (LinearLayout) v.findViewById(R.id.llFollowersReverence);
		ivFollowers= (ImageView) v.findViewById(R.id.ivFollowers);
		ivReverence= (ImageView) v.findViewById(R.id.ivReverence);
		
		llProfileHeader = (LinearLayout)v.findViewById(R.id.llProfileHeader);
		// profile must already be set from the arguments; privacy is applied here and again in
		// setProfileHeader.
		if(profile.isProfilePrivate()) llFollowersReverence.setVisibility(View.GONE);
		// With no stored token, none of the click listeners below are set, so the header is
		// display-only.
		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
			ivFollowers.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						setFollower();
				}
			});
			
			// Private profiles get no reverence handlers. For public ones, both the icon and its
			// layout open ProfilePage's reverence layout.
			if(!profile.isProfilePrivate()){
				ivReverence.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ProfilePage.showRevereceLayout();
					}
				});
				
				llReverence.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ProfilePage.showRevereceLayout();
					}
				});
			}
		}
		setProfileHeader();
		
        // A one-shot layout listener: it unregisters itself on its first call, so it runs after
        // the first layout pass only.
        llProfileHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display
                int width = llProfileHeader.getWidth();
                int height = llProfileHeader.getHeight();
                // removeOnGlobalLayoutListener is only available in API 16+
                if(MyApplication.SDK >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    llProfileHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               } else{
                    llProfileHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
               }
            }
        });
		//**************************************************
		return v;
	}
	
	@Override
	public void setParameters(Bundle bundle) {
		// A null bundle is ignored; otherwise the profile is replaced and every header view is
		// redrawn from it.
		if(bundle != null){
			this.profile = (Profile) bundle.getSerializable("Profile");
			setProfileHeader();
		}
	}
	
	private void setProfileHeader(){
		if(profile != null){
			tvProfileName.setText(profile.getProfileFullName());
			// An empty photo URL shows the loading icon as a placeholder. Otherwise Volley's
			// ImageLoader shows icon_loading while fetching and icon_error if the request fails.
			if(!profile.getProfilePhoto().equals("")){
				ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
		        imageLoader.get(profile.getProfilePhoto(), 
		          ImageLoader.getImageListener(ivProfileImg,
		                  R.drawable.icon_loading, R.drawable.icon_error));
			}else{
			    ivProfileImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_loading));
			}


			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date date;
			String birthDate = "";
			// The " - " suffix makes birth and death read as a range, e.g. "3/7/1950 - 1/2/2020".
			// If parsing fails, the view keeps whatever text it already had.
			if(!profile.getProfileBirthDate().equals("")){
				try {
					date = sdf.parse(profile.getProfileBirthDate());
					birthDate = DateUtils.formatDateTime(getActivity(), date.getTime(),DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
					tvBirthDate.setText(birthDate+" - ");
				} catch (ParseException e) {
				}
			} else {
				tvBirthDate.setText("");
			}

			// The reverence icon and layout are visible only when a death date string is present,
			// even if that string fails to parse.
			if(!profile.getProfileDeathDate().equals("")){
				try {
					date = sdf.parse(profile.getProfileDeathDate());
					String deathDate = DateUtils.formatDateTime(getActivity(), date.getTime(),DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
					tvDeathDate.setText(deathDate);
				} catch (ParseException e) {
				}
				ivReverence.setVisibility(View.VISIBLE);
    			llReverence.setVisibility(View.VISIBLE);
			} else {
				tvDeathDate.setText("");
				ivReverence.setVisibility(View.GONE);
    			llReverence.setVisibility(View.GONE);
			}
			
			if(profile.isProfilePrivate()){
				ivPrivateProfile.setVisibility(View.VISIBLE);
				llFollowersReverence.setVisibility(View.GONE);
			}else {
				// A public profile uses INVISIBLE rather than GONE, so the private icon's space in
				// the layout is kept.
				ivPrivateProfile.setVisibility(View.INVISIBLE);
				llFollowersReverence.setVisibility(View.VISIBLE);
			}
			
			// Only the value 1 adds the ribbon drawable to the left of the link ID; other values
			// leave the view's drawables as they are.
			if(profile.getProfileSponsor() == 1)tvLinkId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ribbon_yellow, 0, 0, 0);
			
			if(profile.isFollowed()){
				ivFollowers.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_followers_big_un));
			}else{
				ivFollowers.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_followers_big));
			}
			
			// The link ID string is parsed to an Integer and formatted with grouping, e.g.
			// "1234567" becomes "1,234,567" in an English locale. A non-numeric ID throws
			// NumberFormatException here.
			tvLinkId.setText(NumberFormat.getIntegerInstance().format(Integer.valueOf(profile.getLinkID())));
			tvFollowersCount.setText(NumberFormat.getIntegerInstance().format(profile.getProfileFollowerCount()));
			tvReverenceCount.setText(NumberFormat.getIntegerInstance().format(profile.getProfileReverenceCount()));
		}
	}
	
	/**
	 * Shows a modal progress dialog, then sends the POST asynchronously; both the success and
	 * error listeners dismiss the dialog.
	 */
	public void setFollower(){
		progressDialog = ProgressDialog.show(getActivity(), null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
		final String url;
		// The endpoint is chosen from the flag as it is before the request. The flag only changes
		// after a successful response, so a failed request leaves the next tap pointing at the
		// same endpoint.
		if(profile.isFollowed()){
			url = "https://api.memorial.example/v1/follow/delete/";
		}else{
			url = "https://api.memorial.example/v1/follow/";
		}
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, 
			new Response.Listener<String>() 
			{ 
				@SuppressLint("NewApi")
				@Override 
				public void onResponse(String response) { 
					// Dismisses only while the dialog is still showing; any exception from dismiss
					// is logged and ignored so the response is still handled.
					if(progressDialog.isShowing()){
	           		try {
	   						progressDialog.dismiss();
					   	} catch (Exception e) {
					   	e.printStackTrace();
					   }
           		}
					Gson gson = new Gson();
					try{
				        ProfileResponse profileResponse = gson.fromJson(response,ProfileResponse.class);
				        // A success value of 1 means the response data carries the updated
				        // follower count, which replaces the displayed and stored counts.
				        if(profileResponse.getSuccess()==1){
				        	Profile follow = profileResponse.getData();
				        	tvFollowersCount.setText(String.valueOf(follow.getProfileFollowerCount()));;
				        	// Toggling the local flag makes the icon and the next tap's endpoint
				        	// match the new state.
				        	profile.setFollowed(!profile.isFollowed());
				        	profile.setProfileFollowerCount(follow.getProfileFollowerCount());
				        	if(profile.isFollowed()){
				        		ivFollowers.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_followers_big_un));
							}else{
								ivFollowers.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_followers_big));
							}
				        	
				        }else{
				        	Utils.showApiError(getActivity(),profileResponse.getError());
				        }
				       }catch(JsonSyntaxException e){
			        	Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
			        	e.printStackTrace();
			        }catch(Resources.NotFoundException e){
			        	Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
			        	e.printStackTrace();
			        }
				}
			}, 
			new Response.ErrorListener() 
			{ 
				@Override 
				public void onErrorResponse(VolleyError error) {
					if(progressDialog.isShowing()){
	           		try {
	   						progressDialog.dismiss();
					   	} catch (Exception e) {
					   	e.printStackTrace();
					   	}
           		}
					// On a network or HTTP error, only a connection_error toast is shown; the
					// profile state is unchanged.
					Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			}
		 ) 
		{ 
		   public Map<String, String> getHeaders() throws AuthFailureError { 
				HashMap<String, String> headers = new HashMap<String, String>();
				// The client language header falls back to "en" when no USERLANG preference is
				// stored.
				String lang = MyApplication.sp.getString("USERLANG", "en");
				headers.put("X-ME-Client-Lang",lang);        
				return headers; 
				}
	       @Override 
	        protected Map<String, String> getParams() 
	        { 
	           	// Sent as form parameters: the stored token, which is empty if absent, and the
	           	// profile's ID.
	           	Map<String, String> params = new HashMap<String, String>(); 
	           	params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));  
	        	params.put("ProfileID", profile.getProfileID());
	           	return params; 
	        } 
		}; 
	// The request is queued under the tag "ME_CANCEL_HTTP_REQUEST", grouping it with other
	// requests using that tag.
	MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
	}
	//*************************Listener to reverence change************************
	@Override
	public void onReverenceCountChange(int count) {
		// Only the text changes, not profile's stored count, so a later setProfileHeader redraws
		// from the Profile's own value. For example, 12345 becomes "12,345" in an English locale.
		tvReverenceCount.setText(NumberFormat.getIntegerInstance().format(count));
	}
}
