/*
 * Shows a grid of profiles fetched from the browse endpoint, and picks the action bar of Home or
 * Offline depending on whether a user token is stored. Each time the view is built, onCreateView
 * creates a fresh list and adapter and calls getResult. getResult shows a modal progress dialog
 * and posts a Volley request. The response replaces the whole list in place and notifies the
 * adapter. The adapter can ask for a reload through onRefreshBrowse, which runs the same request
 * again. No state survives view recreation, so returning to this screen always fetches again.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import com.my.eternity.adapter.BrowseAdapter;
import com.my.eternity.pojo.Lookup;
import com.my.eternity.pojo.LookupResponse;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements BrowseAdapter.RefreshBrowse so the grid adapter, which receives this fragment in its
 * constructor, can trigger a reload.
 */
public class Browse extends MEFragment implements BrowseAdapter.RefreshBrowse {
	
	public static final String TAG = "Browse";
	private LookupResponse lookupResponse;
	/**
	 * The same list instance is handed to mAdapter, so responses must change it in place
	 * (clear/addAll) rather than reassign it, or the grid would keep showing the old list.
	 */
	private ArrayList<Profile> feeds;
	protected GridView gvGrid;
	protected BrowseAdapter mAdapter;
	private MEButton btnSearch;
	private ProgressDialog progressDialog;

	public static Browse newInstance(Bundle args)
	{
		Browse result = new Browse();
		result.setArguments(args);
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.browse, container, false);
		// A non-empty stored USERTOKEN selects the signed-in Home chrome. Otherwise the Offline
		// chrome is used and its menu button is rewired to go back to MainActivity.
		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
			Home.setActionbarTitle(getText(R.string.browse).toString(),"",0);
			Home.btnCancel.setVisibility(View.INVISIBLE);
		} else {
			Offline.setActionbarTitle(getText(R.string.browse).toString());
			Offline.btnCancel.setVisibility(View.INVISIBLE);
			Offline.btnMenu.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Intent i=new Intent();
					i.setClass(getActivity(), MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
					// MainActivity in the task instead of stacking a new one on top.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);		
			    }
			});
		}
		
		gvGrid = (GridView) v.findViewById(R.id.gvGrid);
		btnSearch = (MEButton) v.findViewById(R.id.btnSearch);
		// A new list and adapter are built for every view creation, so earlier results are
		// discarded and getResult always loads from scratch.
		feeds = new ArrayList<Profile>();
		mAdapter = new BrowseAdapter(getActivity(), feeds, this);
		gvGrid.setAdapter(mAdapter);
		getResult();//Refreshing
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Bundle b = new Bundle();	    	
		        Utils.replaceFragment("SearchForm", getActivity(), b, true);
		    }
		});
		return v;
	}
	
	private void getResult() {
		// The dialog is created with no title or message and then given a custom layout; both
		// response listeners dismiss it.
		progressDialog = ProgressDialog.show(getActivity(), null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
		String url = "https://api.memorial-app.example/v1/browse/";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                    	// Dismissal is guarded by isShowing and wrapped in try/catch because the
                    	// callback may arrive after the screen has changed; a failure is only
                    	// printed.
                    	if(progressDialog.isShowing()){
                    		try {
                    			progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
                    	}
                    	if (getActivity() == null) // the screen is gone
                    		return;
                        Gson gson = new Gson();
                        try {
                        	lookupResponse = gson.fromJson(response, LookupResponse.class);
                        	// Only success == 1 counts as success. Any other value shows the
                        	// server's error message in a popup with an OK button, built from the
                        	// "text" and "ok" keys.
                        	if (lookupResponse.getSuccess() == 1) {
                        		Lookup lookup = lookupResponse.getData();        		
                        		// The list is cleared before adding, so each response replaces the
                        		// grid rather than appending; there is no paging here.
                        		feeds.clear();
                        		feeds.addAll(lookup.getProfiles());
                        		mAdapter.notifyDataSetChanged();	
            	        	} else {
            	        		Bundle b = new Bundle();
            	        		b.putString("text", lookupResponse.getError().getMessage());
            	        		b.putString("ok", getString(R.string.ok));
            	        		Utils.showPopup(getActivity(), b);
                	        }
                        } catch (JsonSyntaxException e) {
			    			Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
			    			e.printStackTrace();
			    		}
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) 
                    {
                    	if(progressDialog.isShowing()){
                    		try {
                    			progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
                    	}
                    	if (getActivity() == null)
                    		return;
                    	Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                }
        )

        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The client language comes from stored USERLANG, defaulting to "en" when none is
                // saved.
                String lang = MyApplication.sp.getString("USERLANG", "en");
    			headers.put("X-ME-Client-Lang", lang);
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();  
                params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", "")); 
                // Asks the server for at most 12 profiles per load.
                params.put("Count", "12");//no. of profiles
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
	}
	
	@Override
	public void setParameters(Bundle bundle) {	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
		          MyApplication.TrackerName.GLOBAL_TRACKER);
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onRefreshBrowse() {
		getResult();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lifecycle logging is emitted only when BuildConfig.DEBUG is true.
		if (BuildConfig.DEBUG) {Log.d(TAG, "onDestroyView: " + toString() + " " + System.currentTimeMillis());} 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (BuildConfig.DEBUG) {Log.d(TAG, "onDestroy: " + toString() + " " + System.currentTimeMillis());}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (BuildConfig.DEBUG) {Log.d(TAG, "onDetach: " + toString() + " " + System.currentTimeMillis());}
	}
	
}
