/*
 * Lists a profile's archive photos page by page, loading each page with a Volley POST whose reply
 * Gson parses into an ArchivesResponse. Each page is appended to the feeds list, which backs
 * mAdapter. prevPage, mFound and perpage are shared between the request, its response and the
 * load-more listener, and together they decide whether another page exists. showedFirst makes only
 * the first view creation start a load; after that, recreated views reuse the same adapter and
 * data. setParameters lets the host reuse the fragment for another profile, or merge in an archive
 * item that was added or edited.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.my.eternity.adapter.ArchiveAdapter;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.Archives;
import com.my.eternity.pojo.ArchivesResponse;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.MEListView;
import com.my.eternity.view.METextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoArchive extends MEFragment implements MEListView.ScrollCallbacks {
	public static final String TAG = "PhotoArchive";
	private Profile profile;
	private LinearLayout llAddNewPost;
	private MEButton btnAddNewPost;
	private ArrayList<Archive> feeds;
	private ArchiveAdapter mAdapter;
	
	/**
	 * Holds the previous profile's ID only long enough for setParameters to compare it with the
	 * new one.
	 */
	private String mProfileID = "";
	
	/**
	 * Index of the page being requested, recomputed from the adapter's item count in getParams and
	 * reset to 0 when a refresh reply arrives.
	 */
	private Integer prevPage = 0;
    /**
     * Page size, sent as Count and used in every paging comparison.
     */
    private int perpage = 10;
    /**
     * True until the first view creation starts the initial load; while true, getArchivePhotos
     * shows the progress bar.
     */
    private boolean showedFirst = true;
    private boolean refreshArchive = false;
    /**
     * Total number of items the server reports for this profile, across all pages.
     */
    private Integer mFound = 0;
	
	private ProgressBar pbLoad;
    private MEListView lvPhotos;
    private METextView tvNoResult;
    private Archive mArchive;
    
    private ProgressDialog progressDialog;
	
	public static PhotoArchive newInstance(Bundle args) {
		PhotoArchive result = new PhotoArchive();
		result.setArguments(args);
		return result;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Without arguments, profile, refreshArchive and mArchive keep their default values.
        if (getArguments() != null) {
        	profile = (Profile) getArguments().getSerializable("Profile");
        	refreshArchive = getArguments().getBoolean("RefreshArchive");
        	mArchive = (Archive) getArguments().getSerializable("Archive");
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.photo_archive, container, false);
        
        // A non-empty stored user token selects Home's action bar title; otherwise Offline's is
        // used.
        if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
        	Home.setActionbarTitle(getText(R.string.photo_archive).toString(), "", 0);
        }
        else {
        	Offline.setActionbarTitle(getText(R.string.photo_archive).toString());
        }
        
        ProfilePage.setPhotoArchiveButtonActive();
        
        // Both the header row and its button open PhotoEdit with only the profile, with no Archive
        // in the bundle.
        View addPostHeader = View.inflate(getActivity(), R.layout.add_post, null);
		llAddNewPost = (LinearLayout) addPostHeader.findViewById(R.id.llAddNewPost);
		btnAddNewPost = (MEButton) addPostHeader.findViewById(R.id.btnAddNewPost);
		llAddNewPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putSerializable("Profile", profile);
				Utils.replaceFragment("PhotoEdit", getActivity(), b, true);
			}
		});
		btnAddNewPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putSerializable("Profile", profile);
				Utils.replaceFragment("PhotoEdit", getActivity(), b, true);
			}
		});
        
        lvPhotos = (MEListView) v.findViewById(R.id.lvPhotos);
        pbLoad = (ProgressBar) v.findViewById(R.id.pbLoad);
        tvNoResult = (METextView) v.findViewById(R.id.tvNoResult);
        
        lvPhotos.setCallbacks(this);
        
        // The add-post header is added only on the user's own profile, and as a non-selectable
        // item.
        if (profile.isMyProfile())
        	lvPhotos.addHeaderView(addPostHeader, null, false);
        View footer = new TextView(getActivity());
        lvPhotos.addFooterView(footer, null, true);
        
        // On later view creations, such as a return from the back stack, the existing adapter and
        // its items are reattached without a new request.
        if (showedFirst) {
        	feeds = new ArrayList<Archive>();
	        mAdapter = new ArchiveAdapter(getActivity(), feeds, profile);
	        lvPhotos.setAdapter(mAdapter);
	        
            getArchivePhotos(0, false);
            showedFirst = false;
        }
        else {
        	lvPhotos.setAdapter(mAdapter);
        }
        
        lvPhotos.setRefreshListener(new MEListView.OnRefreshListener() {
            @Override
            public void onRefresh(MEListView refreshView) {
            	// Pull-to-refresh asks again for page 0, and the reply replaces the current items
            	// instead of being appended.
            	getArchivePhotos(0, true);
            }
        });
        
        lvPhotos.setOnLoadMoreListener(new MEListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            	// Loads the next page only while the total exceeds what the loaded pages cover.
            	// With mFound 25 and perpage 10: prevPage 1 gives 25 > 20 and page 2 is requested;
            	// prevPage 2 gives 25 > 30 false and paging is turned off.
            	if (mFound > (prevPage + 1) * perpage) {
	            	getArchivePhotos(prevPage + 1, false);
            	}
            	else {
            		lvPhotos.setEnablePaging(false);
            	}
            }
        });
        
        return v;
    }
	
	/**
	 * Requests one page for the current profile, where page is the index sent as Page; with
	 * refresh set, a successful reply clears the old items first, so they stay on screen while the
	 * request runs.
	 */
	public void getArchivePhotos(final Integer page, final boolean refresh) {
		if (showedFirst)
			pbLoad.setVisibility(View.VISIBLE);
		
		String url = "https://api.memorial-app.example/v1/archive/list/";

        // prepare the Request
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,    
                new Response.Listener<String>() 
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response.toString());
                        // Replies can arrive after the fragment has left its activity; they are
                        // dropped then, because the views and toasts below need it.
                        if (getActivity() == null) // the screen is gone
                            return;
                        pbLoad.setVisibility(View.GONE);
                        
                        // Both list indicators are reset whatever kind of load this was, so
                        // neither the refresh nor the load-more state stays stuck.
                        lvPhotos.finishRefreshing();
                        lvPhotos.onLoadMoreComplete();
                        
                        Gson gson = new Gson();
                        try {
							ArchivesResponse archivesResponse = gson.fromJson(response, ArchivesResponse.class);
							// Only a success value of 1 counts as data; any other value shows the
							// server's error through Utils.showApiError.
							if (archivesResponse.getSuccess() == 1) {
								Archives archives = archivesResponse.getData();
								
								if (refresh) {
									feeds.clear();
									prevPage = 0;
								}
								
								mFound = archives.getFound();
		                        if (mFound == 0) tvNoResult.setVisibility(View.VISIBLE);
		                        else tvNoResult.setVisibility(View.GONE);
		                        
		                        // Paging is only switched on here; the load-more listener switches
		                        // it off once no further page exists.
		                        if (mFound > (prevPage + 1) * perpage)
		                        	lvPhotos.setEnablePaging(true);
								
								feeds.addAll(archives.getArchives());
								mAdapter.notifyDataSetChanged();
		                        
		                        // After a refresh the list jumps back to its first row.
		                        if (refresh)
		                        	lvPhotos.setSelection(0);
							}
							else {
								Utils.showApiError(getActivity(), archivesResponse.getError());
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
                     public void onErrorResponse(VolleyError error) {
                    	 if (getActivity() == null)
                    		 return;
                    	 pbLoad.setVisibility(View.GONE);
                    	 lvPhotos.finishRefreshing();
                    	 lvPhotos.onLoadMoreComplete();
                         Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
                     }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The user's stored language, or "en" if none is stored, is sent in a custom
                // header.
                String lang = MyApplication.sp.getString("USERLANG", "en");
                headers.put("X-ME-Client-Lang", lang);
                return headers;
            }
            
            @Override
             protected Map<String,String> getParams() throws AuthFailureError {  
                     Map<String,String> params = new HashMap<String, String>();  
                     params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));
                     params.put("ProfileID", profile.getProfileID());
                     params.put("Count", String.valueOf(perpage));
                     params.put("Page", String.valueOf(page));
                     
                     // prevPage becomes the number of pages already held, so it equals the page
                     // being requested. With 20 items it is 2; with 25 it is ceil(2.5) = 3.
                     prevPage = (int) Math.ceil((double) mAdapter.getCount() / perpage);
                     return params;  
             }  
        };
        // Adding request to volley request queue
        MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
	}
	
	/**
	 * Needs profile and lvPhotos to exist already, so it must run after onCreateView. The old
	 * profile ID is saved before the bundle overwrites profile.
	 */
	@Override
    public void setParameters(Bundle bundle) {
		if (bundle != null) {
			mProfileID = profile.getProfileID();
			
			profile = (Profile) bundle.getSerializable("Profile");
			refreshArchive = bundle.getBoolean("RefreshArchive");
			mArchive = (Archive) bundle.getSerializable("Archive");
			
			// A different profile gets a new list and adapter, and page 0 is loaded with refresh
			// on.
			if (!mProfileID.equals(profile.getProfileID())) {
				feeds = new ArrayList<Archive>();
		        mAdapter = new ArchiveAdapter(getActivity(), feeds, profile);
		        lvPhotos.setAdapter(mAdapter);
				getArchivePhotos(0, true);
			}
			
			// Every item whose ArchiveID matches takes the new media and title in place; if none
			// matches, the archive is inserted at position 0 as a new post.
			if (mArchive != null) {
				boolean same = false;
				int total = mAdapter.getCount();
				for (int i=0; i<total; i++) {
					if (mAdapter.getItem(i).getArchiveID().equals(mArchive.getArchiveID())) {
						mAdapter.getItem(i).setArchiveMedia(mArchive.getArchiveMedia());
						mAdapter.getItem(i).setArchiveTitle(mArchive.getArchiveTitle());
						same = true;
					}
				}
				
				if (!same)
					mAdapter.addToPos(0, mArchive);
				
				mAdapter.notifyDataSetChanged();
			}
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		// Reports this screen to the global analytics tracker under the name "Photo Archive".
		t.setScreenName("Photo Archive");
		HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
		t.send(builder.build());		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Makes sure a later view recreation reuses the existing adapter and does not start a new
		// first load.
		showedFirst = false;
	}
	
	@Override
    public void onStop() {
		super.onStop();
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

	/**
	 * The fragment registers itself as the list's scroll callbacks but ignores scroll and touch
	 * events.
	 */
	@Override
	public void onScrollChanged(int scrollY) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent() {
	}

	/**
	 * Photo-archive-prefixed counterparts of the three scroll and touch callbacks.
	 */
	public interface PhotoArchiveScrollCallbacks { 
		void onPhotoArchiveScrollChanged(int scrollY);
		void onPhotoArchiveDownMotionEvent();
		void onPhotoArchiveUpOrCancelMotionEvent();
	}
}
