/*
 * Lists one profile's events for a single selected month of a year, as a paged, pull-to-refresh
 * expandable list. The Year and Profile come in through the arguments bundle. setSelectedMonth
 * chooses the month, expands its group and reloads from page 0. getEvents posts the request and
 * appends or replaces results in the shared feeds list behind eventAdapter. Paging state
 * (prevPage, mFound, perpage) is updated partly when the request body is built and partly in the
 * response, and onLoadMore reads it to decide whether another page exists. setParameters receives
 * an edited Event from another screen and patches it in, or reloads.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.os.Bundle;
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
import com.my.eternity.adapter.EventAdapter;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.Events;
import com.my.eternity.pojo.EventsResponse;
import com.my.eternity.pojo.Month;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.Year;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEExpandableListView;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.METextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventsFragment extends MEFragment implements MEExpandableListView.ScrollCallbacks {

	public static final String TAG = "EventsFragment";	
	private LinearLayout llAddNewPost;
	private METextView tvNewPost;
	private MEButton btnAddNewPost;
	private ArrayList<Event> feeds;
	private EventAdapter eventAdapter;
	private MEExpandableListView lvEvents;
	private ProgressDialog progressDialog;
	private ProgressBar pbLoad;
	private Year year;
	private Month selectedMonth;
	private Profile profile;
	private Event mEvent;
	private String profileID;
	/**
	 * Index of the last page loaded. It is recomputed from the adapter's item count in getParams
	 * and reset to 0 on refresh or month change.
	 */
	private Integer prevPage = 0;
	private int perpage = 10;
	/**
	 * True only until the first view has been built or the fragment has paused. It decides whether
	 * to create a new list and adapter, and whether to show pbLoad.
	 */
	private boolean showedFirst = true;
	/**
	 * Total event count reported by the server for the current month, used with prevPage and
	 * perpage to decide whether more pages exist.
	 */
	private Integer mFound = 0;
	/**
	 * Counts the loads of page 0, each of which starts the list anew; an answer to a request sent before
	 * the latest of them is dropped.
	 */
	private int mLoad = 0;
	
	public static EventsFragment newInstance(Year year, Profile aProfile) {
		EventsFragment fragment = new EventsFragment();
		Bundle args = new Bundle();
		args.putSerializable("year", year);
		args.putSerializable("Profile", aProfile);
		fragment.setArguments(args);
		return fragment;
	}
	
	public EventsFragment(){}
	
	public void setSelectedMonth(Month m){
		// Months are compared by reference. Selecting the month that is already selected clears
		// the selection, which leaves the list empty because getEvents sends no request when
		// selectedMonth is null.
		if (selectedMonth == m){
			selectedMonth = null;
		}
		else
			selectedMonth = m;
		feeds.clear();
		mFound = 0;
		prevPage = 0;
		showedFirst = false;
		// Collapses every group and remembers where the selected month sits; j stays -1 when
		// nothing is selected. Group i is expected to be the i-th entry of year.getMonths().
		int i = 0;
		int j = -1;
		for (Month month : year.getMonths()) {		
			if (month == selectedMonth)
				j = i;
			lvEvents.collapseGroup(i);
			i++;
		}
		if (j != -1)
			lvEvents.expandGroup(j);
		// Setting showedFirst to false above keeps pbLoad hidden for this reload, since the list
		// itself now shows the month.
		getEvents(0, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		year = (Year) getArguments().getSerializable("year");
		// No month is selected at first, so the initial getEvents call in onCreateView only clears
		// the loading indicators and sends no request.
		selectedMonth = null;
		profile = (Profile) getArguments().getSerializable("Profile");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_list,
				container, false);
		
		View listHeader = View.inflate(getActivity(), R.layout.add_post, null);		
		llAddNewPost = (LinearLayout) listHeader.findViewById(R.id.llAddNewPost);
		tvNewPost = (METextView) listHeader.findViewById(R.id.tvNewPost);
		btnAddNewPost = (MEButton) listHeader.findViewById(R.id.btnAddNewPost);

		tvNewPost.setText(R.string.add_new_memory);
		llAddNewPost.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Bundle b = new Bundle();
		    	b.putSerializable("Profile", profile);
		    	b.putSerializable("Year", year);
		    	b.putInt("CurrentYear", year.getYear());
		        Utils.replaceFragment("EventEdit", getActivity(), b, true);
		    }
		});
		
		btnAddNewPost.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Bundle b = new Bundle();
		    	b.putSerializable("Profile", profile);
		    	b.putSerializable("Year", year);
		    	b.putInt("CurrentYear", year.getYear());
		        Utils.replaceFragment("EventEdit", getActivity(), b, true);
		    }
		});
		
		pbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);
		lvEvents = (MEExpandableListView) view.findViewById(R.id.lvEvents);
		lvEvents.setCallbacks(this);
		// The "add new memory" header, which opens EventEdit for this profile and year, is
		// attached only when the profile is the user's own.
		if (profile.isMyProfile()) { //only add header for my profile
			lvEvents.addHeaderView(listHeader);
		}

		// An empty TextView used as a selectable footer, appended after the events.
		View footer =  new TextView(getActivity());		
		lvEvents.addFooterView(footer, null, true);		
		
		// On the first view build a new list and adapter are created. When the view is rebuilt
		// later, the existing adapter is reattached so loaded events survive.
		if (showedFirst) {
			feeds = new ArrayList<Event>();
			eventAdapter = new EventAdapter(getActivity(), feeds, profile, year, this);
			lvEvents.setAdapter(eventAdapter);
			
			getEvents(0, false);//Initial refreshing
			showedFirst = false;
		} else {
			lvEvents.setAdapter(eventAdapter);
		}
		
		lvEvents.setRefreshListener(new MEExpandableListView.OnRefreshListener() {
			@Override
			public void onRefresh(MEExpandableListView listView) {
				getEvents(0, true);//Refreshing
			}    	
	    });

		lvEvents.setOnLoadMoreListener(new MEExpandableListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// With mFound 25 and perpage 10: after page 0 (10 items), 25 > 10 requests page 1.
				// After page 1 (20 items), 25 > 20 requests page 2. After page 2, 25 > 30 fails
				// and paging is turned off.
				if (mFound > (prevPage + 1) * perpage)
					getEvents(prevPage + 1, false);//Loading more
				else
					lvEvents.setEnablePaging(false);
			}
		});

		return view;
	}
	
	public void getEvents(final Integer page, final boolean refresh) {
		final int load = page == 0 ? ++mLoad : mLoad;
		final Month month = selectedMonth;
		// Without a month there is nothing to query, so the refresh and load-more indicators are
		// closed and the list is left as it is.
		if (selectedMonth == null) {
			pbLoad.setVisibility(View.GONE);
			lvEvents.finishRefreshing();
			lvEvents.onLoadMoreComplete();
		} else {
			if(showedFirst)
				pbLoad.setVisibility(View.VISIBLE);
			String url = "https://api.memorial-app.example/v1/event/list/";
			StringRequest postRequest = new StringRequest(Request.Method.POST, url,
	                new Response.Listener<String>()
	                {
	                    @Override
	                    public void onResponse(String response) {
	                    	if (load != mLoad || getActivity() == null)
	                    		return;
	                    	pbLoad.setVisibility(View.GONE);
	                    	lvEvents.finishRefreshing();
	                    	lvEvents.onLoadMoreComplete();
	                        Gson gson = new Gson();
	                        try {
	                        	EventsResponse eventsResponse = gson.fromJson(response, EventsResponse.class);
	                        	if (eventsResponse.getSuccess() == 1) {
	                        		Events events = eventsResponse.getData();
	                        		// On refresh the list is replaced. prevPage, which getParams
	                        		// had set from the old item count, is forced back to 0 so the
	                        		// paging check below reflects a single loaded page.
	                        		if (refresh){
	                        			feeds.clear();
	                        			prevPage = 0;
	                        		}
	                        		mFound = events.getFound();
	                        		// Paging stays enabled only while the server reports more
	                        		// items than the pages loaded so far hold. For example, 12
	                        		// found with prevPage 0 gives 12 > 10, so paging stays on.
	                        		if (mFound <= (prevPage + 1) * perpage)
	                        			lvEvents.setEnablePaging(false);
	                        		else
	                        			lvEvents.setEnablePaging(true);
	                        		feeds.addAll(events.getEvents());
	                        		eventAdapter.notifyDataSetChanged();	
	            	        	} else {
	            	        		Utils.showApiError(getActivity(), eventsResponse.getError());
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
	                    	if (load != mLoad || getActivity() == null)
	                    		return;
	                    	pbLoad.setVisibility(View.GONE);
	                    	lvEvents.finishRefreshing();
	                    	lvEvents.onLoadMoreComplete();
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
	                params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", "")); 
	                params.put("Year", String.valueOf(year.getYear()));
	                params.put("Month", String.valueOf(month.getMonth()));
	                params.put("ProfileID", profile.getProfileID());
	                params.put("Count", String.valueOf(perpage));//no. of items per page
	                params.put("Page", String.valueOf(page));
	                // Records the page count already shown, as ceil(items / perpage), for example
	                // 10 items gives 1 and 15 gives 2. Because this runs when the request body is
	                // built, prevPage changes before the response arrives.
	                prevPage = (int) Math.ceil((double) eventAdapter.getCount() / perpage);
	                return params;
	            }

	        };

	        MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
		          MyApplication.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("Events");
        t.send(new HitBuilders.AppViewBuilder().build());
	}


	@Override
	public void onScrollChanged(int deltaY) {		
		
	}


	@Override
	public void onDownMotionEvent() {		
	}

	@Override
	public void onUpOrCancelMotionEvent() {
	}

	@Override
	public void setParameters(Bundle bundle) {
		// Expects an "Event" entry. A bundle without one leaves the list untouched.
		mEvent = (Event) bundle.getSerializable("Event");
		if (mEvent != null) {
			boolean match = false;
			int i = 0;
			int count = eventAdapter.getCount();
			// Every loaded event whose ID equals the incoming one is replaced through
			// eventAdapter.set; the loop does not stop at the first match.
			while(i<count){
				//Update the changed event otherwise add a new event
				if (((Event) eventAdapter.getItem(i)).getEventID().equals(mEvent.getEventID())){
					eventAdapter.set(i, mEvent);
					match = true;
				}
				eventAdapter.notifyDataSetChanged();
				i++;
			}
			
			// When no loaded event has that ID, a new list and adapter are built and page 0 is
			// reloaded, so the event appears in server order.
			if(!match){
				feeds = new ArrayList<Event>();
				eventAdapter = new EventAdapter(getActivity(), feeds, profile, year, this);
				lvEvents.setAdapter(eventAdapter);
				getEvents(0, false);//Refreshing
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing clears showedFirst, so a later onCreateView reuses the existing adapter instead
		// of reloading.
		showedFirst = false;
	}
}
