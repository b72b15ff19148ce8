/*
 * Lets the user choose a link ID for a voucher and redeem it. When the view is created, it posts
 * the voucher rank to the links endpoint and fills up to three suggestion labels with the IDs it
 * gets back. Tapping a label copies its ID into the edit field, and the refresh icon fetches
 * again. Next checks that the field is not empty, then posts the voucher code and the chosen ID to
 * the redeem endpoint; on success it opens EditProfile with a Profile that carries the returned
 * link ID. Rank and code come from the arguments or from setParameters, and both requests share
 * one progress dialog field.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.VoucherLink;
import com.my.eternity.pojo.VoucherLinks;
import com.my.eternity.pojo.VoucherLinksResponse;
import com.my.eternity.pojo.VoucherResponse;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.METextView;

import java.util.HashMap;
import java.util.Map;

public class ProfileNumber extends MEFragment{

	public static final String TAG = "ProfileNumber";
	
	/**
	 * Holds the dialog of the most recent request; each listener dismisses whatever dialog this
	 * field points to when it runs.
	 */
	private ProgressDialog progressDialog;
	private MEEditText etSelectedNumber;
	private MEButton btnNext;
	private METextView tvRandom1, tvRandom2, tvRandom3;
	private ImageView ivRefresh;
	/**
	 * Stays 0 when no arguments are given, and is then sent as "0" in the links request.
	 */
	private int mVoucherRank = 0;
	/**
	 * Replaced by the argument value, which is null if the bundle lacks "VoucherCode".
	 */
	private String mVoucherCode = "";

	/**
	 * The bundle should carry an int "VoucherRank" and a string "VoucherCode", which onCreate
	 * reads.
	 */
	public static ProfileNumber newInstance(Bundle b) {
		ProfileNumber f = new ProfileNumber();
        f.setArguments(b);
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			// getInt returns 0 when the key is absent.
			mVoucherRank = getArguments().getInt("VoucherRank");
			mVoucherCode = getArguments().getString("VoucherCode");
		}
	}		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_number, container, false);
		
		etSelectedNumber = (MEEditText)v.findViewById(R.id.etSelectedNumber);
		btnNext = (MEButton)v.findViewById(R.id.btnNext);
		tvRandom1 = (METextView)v.findViewById(R.id.tvRandom1);
		tvRandom2 = (METextView)v.findViewById(R.id.tvRandom2);
		tvRandom3 = (METextView)v.findViewById(R.id.tvRandom3);
		ivRefresh = (ImageView)v.findViewById(R.id.ivRefresh);

		// Sets up the shared action bar through static members of Home; cancel pops this fragment
		// off the back stack.
		Home.setActionbarTitle(getText(R.string.profile_number).toString(), "", 0);
		Home.btnCancel.setVisibility(View.VISIBLE);
		Home.btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		// Each suggestion label copies its current text into the field that sendLinkId reads and
		// sends.
		tvRandom1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etSelectedNumber.setText(tvRandom1.getText());
			}
		});
		
		tvRandom2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etSelectedNumber.setText(tvRandom2.getText());
			}
		});
		
		tvRandom3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etSelectedNumber.setText(tvRandom3.getText());
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendLinkId();
			}
		});
		
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getLinkIds();
				
			}
		});
		
		// Runs on every view creation, so coming back from the back stack fetches fresh
		// suggestions.
		getLinkIds();
		
		return v;
	}

	/**
	 * Overwrites rank and code for any request built after this call; a null bundle leaves them
	 * unchanged.
	 */
	@Override
	public void setParameters(Bundle bundle) {
		if(bundle != null) {
			mVoucherRank = bundle.getInt("VoucherRank");
			mVoucherCode = bundle.getString("VoucherCode");
		}
	}
	
	private void getLinkIds() {
		  // Shown with no title or message, then its content is replaced by the custom progress
		  // layout.
		  progressDialog = ProgressDialog.show(getActivity(), null, null);
		  progressDialog.setContentView(R.layout.progress_dialog); 
	 
		  String url = "https://api.memorial-app.example/v1/voucher/links/";
		  StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				  new Response.Listener<String>() {
 
		      @Override
		      public void onResponse(String response) {
		    	  // The dialog may already be gone, so dismissal is guarded by isShowing and a
		    	  // catch.
		    	  if(progressDialog.isShowing()){
			    		try{
			    			progressDialog.dismiss();
			    		}catch(Exception e){
			    			e.printStackTrace();
			    		}
		    		}
		  		Gson gson = new Gson();
		  		
		  		try{
		  			VoucherLinksResponse voucherLinksResponse = gson.fromJson(response, VoucherLinksResponse.class);
		  			// Any success value other than 1 is treated as an API error and passed to
		  			// Utils.showApiError.
		  			if(voucherLinksResponse.getSuccess() == 1)
		  			{
	  				VoucherLinks voucherLinks = voucherLinksResponse.getData();
	  				// fill the three suggestion slots in order
	  				int i = 0;
	  				// Only the first three links reach a label, and further ones fall through the
	  				// switch. With two links, tvRandom1 and tvRandom2 are set and tvRandom3 keeps
	  				// its previous text.
	  				for(VoucherLink voucherLink : voucherLinks.getLinks()) {
	  					switch (i) {
	  					case 0:
	  						tvRandom1.setText(voucherLink.getLinkID());
	  						break;
	  					case 1:
	  						tvRandom2.setText(voucherLink.getLinkID());
	  						break;
	  					case 2:
	  						tvRandom3.setText(voucherLink.getLinkID());
	  						break;
	  					}
	  					i++;
	  				}
		  				
		  			} else {
		  				Utils.showApiError(getActivity(), voucherLinksResponse.getError());
		  			}
		              
		  		}catch(JsonSyntaxException e){
		  			// Only malformed JSON is caught here, and it produces a generic API error
		  			// toast.
		  			Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
		  			e.printStackTrace();
		  		}
		  		
		      }
		  }, new Response.ErrorListener() {
 
		      @Override
		      public void onErrorResponse(VolleyError error) {
		    	  if(progressDialog.isShowing()){
			    		try{
			    			progressDialog.dismiss();
			    		}catch(Exception e){
			    			e.printStackTrace();
			    		}
		    		}
		    	  // Any Volley failure, such as a network or HTTP error, ends with the connection
		    	  // error toast.
		    	  Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
		      }
		  }) {
		       @Override
		      public Map<String, String> getHeaders() throws AuthFailureError {

		       	Map<String, String> params = new HashMap<String, String>();
		       	// The client language header falls back to "en" when no language is stored.
		       	String lang = MyApplication.sp.getString("USERLANG", "en");
		   	params.put("X-ME-Client-Lang", lang);
		           return params;
		      }
		           @Override
		      protected Map<String, String> getParams() throws AuthFailureError {
		          Map<String, String> params = new HashMap<String, String>();
		          // Sends an empty token when none is saved in preferences.
		          params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));
		          params.put("VoucherRank", String.valueOf(mVoucherRank));
		          // Asks for three links, one for each suggestion label.
		          params.put("Count", "3");
		          return params;
		      }
		  };
		  // Queued under this tag, so it can be cancelled together with other requests that use
		  // the same tag.
		  MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
	}

	private void sendLinkId() {

		// Collects validation messages, one per line; if any exist, a popup shows them and no
		// request is sent.
		String crashText = "";
		// Counts characters only, so a field holding just spaces passes.
		if(etSelectedNumber.length() == 0){
			crashText += getActivity().getString(R.string.missing_selected_number) + "\n";
		}
		
		if(crashText.length() > 0){
			Bundle b = new Bundle();
			b.putString("text", crashText);
			b.putString("ok", getString(R.string.ok));
			Utils.showPopup(getActivity(), b);
		} else {
			progressDialog = ProgressDialog.show(getActivity(), null, null);
		  progressDialog.setContentView(R.layout.progress_dialog); 
	 
		  String url = "https://api.memorial-app.example/v1/voucher/redeem/";
		  StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				  new Response.Listener<String>() {
 
		      @Override
		      public void onResponse(String response) {
		    	  if(progressDialog.isShowing()){
			    		try{
			    			progressDialog.dismiss();
			    		}catch(Exception e){
			    			e.printStackTrace();
			    		}
		    		}
		  		Gson gson = new Gson();
		  		
		  		try{
		  			VoucherResponse voucherResponse = gson.fromJson(response, VoucherResponse.class);
		  			if(voucherResponse.getSuccess() == 1)
		  			{
		  				com.my.eternity.pojo.Voucher voucher = voucherResponse.getData();
		              
		              Bundle bundle = new Bundle();
	
		              // The new profile carries only the link ID, which is also passed separately
		              // as "LinkID".
		              Profile profile = new Profile();
		              profile.setLinkID(voucher.getLinkID());
	
						bundle.putSerializable("Profile", profile);
		              bundle.putString("LinkID", voucher.getLinkID());
		              Utils.replaceFragment("EditProfile", getActivity(), bundle, true);
	
		  			} else {
		  				Utils.showApiError(getActivity(), voucherResponse.getError());
		  			}
		              
		  		}catch(JsonSyntaxException e){
		  			Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
		  			e.printStackTrace();
		  		}
		  		
		      }
		  }, new Response.ErrorListener() {
 
		      @Override
		      public void onErrorResponse(VolleyError error) {
		    	  if(progressDialog.isShowing()){
			    		try{
			    			progressDialog.dismiss();
			    		}catch(Exception e){
			    			e.printStackTrace();
			    		}
		    		}
		    	  Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
		      }
		  }) {
		       @Override
		      public Map<String, String> getHeaders() throws AuthFailureError {

		       	Map<String, String> params = new HashMap<String, String>();
		       	String lang = MyApplication.sp.getString("USERLANG", "en");
		   	params.put("X-ME-Client-Lang", lang);
		           return params;
		      }
		           @Override
		      protected Map<String, String> getParams() throws AuthFailureError {
		          Map<String, String> params = new HashMap<String, String>();
		          params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));
		          params.put("VoucherCode", mVoucherCode);
		          // Read when Volley builds the body, so it uses the field's text at send time.
		          params.put("LinkID", etSelectedNumber.getText().toString());
		          return params;
		      }
		  };
		  MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Get tracker.
	    Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
	        MyApplication.TrackerName.GLOBAL_TRACKER);
	    // Set screen name.
	    t.setScreenName(getClass().getSimpleName());
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
}
