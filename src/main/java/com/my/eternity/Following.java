/*
 * Shows the profiles the signed-in user follows, as a pull-to-refresh list. A single posted
 * request carrying only the auth token returns all of them. The showedFirst flag makes the first
 * view build create the list, the adapter and a modal progress dialog and trigger the load. Later
 * view builds just reattach the same adapter. Pull-to-refresh calls getFollowers(true), which
 * clears the list before adding the response. A plain load appends to the list.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.my.eternity.adapter.ProfileAdapter;
import com.my.eternity.pojo.Lookup;
import com.my.eternity.pojo.LookupResponse;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.MEListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Following extends MEFragment {
	
	public static final String TAG = "Following";
	private LookupResponse lookupResponse;
	private ArrayList<Profile> feeds;
	protected ProfileAdapter mAdapter;
	private MEListView lvProfiles;
	private Profile profile;
	private ProgressDialog progressDialog;
	/**
	 * True until the first load starts or the fragment pauses. It controls whether a new adapter
	 * is built and whether the progress dialog appears.
	 */
	private boolean showedFirst = true;

	public static Following newInstance(Bundle args)
	{
		Following result = new Following();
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
		View v = inflater.inflate(R.layout.following, container, false);
		Home.setActionbarTitle(getText(R.string.following).toString(),"",0);
		Home.btnCancel.setVisibility(View.INVISIBLE);
		lvProfiles = (MEListView) v.findViewById(R.id.lvProfiles);
		
		// On a later view build the previous adapter and its loaded profiles are reused without a
		// network call.
		if (showedFirst) {
			feeds = new ArrayList<Profile>();
			mAdapter = new ProfileAdapter(getActivity(), feeds);
			lvProfiles.setAdapter(mAdapter);
			
			getFollowers(false);//Initial refreshing
		} else {
			lvProfiles.setAdapter(mAdapter);
		}
		
		lvProfiles.setRefreshListener(new MEListView.OnRefreshListener() {
		    @Override
		    public void onRefresh(MEListView listView) {
		    	getFollowers(true);//Refreshing
		    }
		});
		return v;
	}
	
	private void getFollowers(final boolean refresh) {		
		// The modal dialog is created only for the first load; refreshes rely on the list's own
		// refresh indicator. The listeners below use progressDialog, which is assigned by this
		// first call.
		if(showedFirst){
			progressDialog = ProgressDialog.show(getActivity(), null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
		}
		// Cleared here so that any later call, such as a pull-to-refresh, skips creating the
		// dialog.
		showedFirst = false;
		String url = "https://api.memorial-app.example/v1/follow/list/";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                    	// The dialog may already be gone, so dismissal is guarded and any
                    	// exception is only printed.
                    	if(progressDialog.isShowing()){
                    		try {
                    			progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
                    	}
                    	if (getActivity() == null) // the screen is gone
                    		return;
                    	lvProfiles.finishRefreshing();
                        Gson gson = new Gson();
                        try {
                        	lookupResponse = gson.fromJson(response, LookupResponse.class);
                        	if (lookupResponse.getSuccess() == 1) {
                        		Lookup lookup = lookupResponse.getData();
                        		// Only a refresh clears first. The initial load appends into the
                        		// list that onCreateView has just created empty, which gives the
                        		// same result.
                        		if (refresh){
                        			feeds.clear();
                        		}
                        		feeds.addAll(lookup.getProfiles());
                        		mAdapter.notifyDataSetChanged();	
            	        	} else {
            	        		// A success value other than 1 is shown to the user through
            	        		// Utils.showApiError with the server's error object.
            	        		Utils.showApiError(getActivity(), lookupResponse.getError());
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
                    	lvProfiles.finishRefreshing();
                    	Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                }
        )

        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();
                String lang = MyApplication.sp.getString("USERLANG", "en");
    			headers.put("X-ME-Client-Lang", lang);
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();  
                // Only the token is sent. There is no count or page, so the whole followed list
                // arrives in one response.
                params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", "")); 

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
        t.setScreenName("Following");
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing before the first load would also suppress the dialog and the initial-load path
		// the next time the view is built.
		showedFirst = false;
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
