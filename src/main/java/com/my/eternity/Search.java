/*
 * Runs a people lookup against a remote API and lists the matching profiles with a result count.
 * It pages in more results on load-more and starts again from page 0 on pull-to-refresh. Search
 * criteria arrive in the argument bundle or through setParameters and are sent as POST form fields
 * by getSearchResult. Its response listener appends profiles to the feeds list behind mAdapter.
 * The showedFirst flag separates the first view creation, which builds a fresh list and fires the
 * first request behind a progress dialog, from later recreations after onPause, which reattach the
 * existing adapter and show the last count again.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import com.my.eternity.view.METextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Search extends MEFragment{
	public static final String TAG = "Search";
	private ProgressDialog progressDialog;
	private MEListView lvProfiles;
	private ArrayList<Profile> feeds;
	private LookupResponse lookupResponse;
	private METextView tvSearchResult;
	
	//search param
	private String Name;
	private int Gender;
	private String BirthDate;
	private String DeathDate;
	private String BirthPlace;
	private String DeathPlace;
	private String Country;
	/**
	 * Zero-based index of the page last requested. getParams sets it from the adapter's item
	 * count, a successful refresh resets it to 0, and load-more asks for prevPage + 1.
	 */
	private Integer prevPage = 0;
	private int perpage = 10;
	/**
	 * True until the first request goes out or the fragment pauses; while it is true, onCreateView
	 * starts a new search and getSearchResult opens the progress dialog.
	 */
	private boolean showedFirst = true;
	private ListView actualListView;
	protected ProfileAdapter mAdapter;

	/**
	 * Data from the last successful response, kept so a recreated view can show the found count
	 * without a new request.
	 */
	Lookup lastLookup;

	public Search()
	{
		
	}

	/**
	 * A null bundle leaves the criteria unchanged, and a missing Gender reads as 0, which
	 * getParams sends as an empty value.
	 */
	@Override
	public void setParameters(Bundle bundle) {
		if(bundle != null){
			Name = bundle.getString("Name");
			Gender = bundle.getInt("Gender");
			BirthDate = bundle.getString("BirthDate");
			DeathDate = bundle.getString("DeathDate");
			BirthPlace = bundle.getString("BirthPlace");
			DeathPlace = bundle.getString("DeathPlace");
			Country = bundle.getString("Country");
		}
	}
	
	public static Search newInstance(Bundle args) {
		Search result = new Search();
		result.setArguments(args);
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The criteria are read again from the arguments set by newInstance each time the fragment
		// is created.
		if (getArguments() != null) {
			Name =  getArguments().getString("Name");
			Gender = getArguments().getInt("Gender");
			BirthDate = getArguments().getString("BirthDate");
			DeathDate = getArguments().getString("DeathDate");
			BirthPlace = getArguments().getString("BirthPlace");
			DeathPlace = getArguments().getString("DeathPlace");
			Country = getArguments().getString("Country");
		}

	}	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.search, container, false);

		// A stored user token selects the signed-in Home action bar; an empty or missing token
		// selects the Offline bar, whose menu button goes to Browse.
		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")){
			Home.setActionbarTitle(getText(R.string.search_results).toString(),"",0);
			Home.btnCancel.setVisibility(View.VISIBLE);
			Home.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
		else
		{
			Offline.setActionbarTitle(getText(R.string.search_results).toString());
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

		//profile list
		lvProfiles = (MEListView) v.findViewById(R.id.lvProfiles);
		tvSearchResult = (METextView) v.findViewById(R.id.tvSearchResult);
		
		// On the first view a new empty list is bound and page 0 is requested. On later views the
		// earlier adapter still holds the loaded profiles, so it is reattached and no request is
		// made.
		if(showedFirst)
		{
			feeds = new ArrayList<Profile>();
			
			mAdapter = new ProfileAdapter(getActivity(),feeds);
			lvProfiles.setAdapter(mAdapter);			
			getSearchResult(0, false);
		}
		else
		{
			lvProfiles.setAdapter(mAdapter);
			if(lastLookup != null)
			{
				String found = lastLookup.getFound() + " ";
				// Any count of 1 or less takes the singular string, so 0 matches also reads with
				// the singular word.
				if(lastLookup.getFound() > 1)
					found += getActivity().getString(R.string.results);
				else
					found += getActivity().getString(R.string.result);
				
				tvSearchResult.setText(found);
			}
		}
		
		//pull and load
		lvProfiles.setRefreshListener(new MEListView.OnRefreshListener() {
			@Override
			public void onRefresh(MEListView listView) {
				// Requests page 0 with refresh set, so the listener replaces the list instead of
				// extending it.
				getSearchResult(0, true);
			}
		});

		// Load-more asks for the page after prevPage; for example, prevPage 1 requests page 2.
		lvProfiles.setOnLoadMoreListener(new MEListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Do the work to load more items at the end of list here
				getSearchResult(prevPage + 1, false);
			}
		});

		return v;
	}
	
	/**
	 * Posts one lookup for the given zero-based page. If refresh is set the answer replaces feeds;
	 * otherwise it is appended.
	 */
	private void getSearchResult(final Integer page, final boolean refresh) {
		if(showedFirst)
		{
			//loading
			progressDialog = ProgressDialog.show(getActivity(), null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
		}
		showedFirst = false;

		String url = "https://api.service.example/v1/lookup/";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
			// The dialog is the one opened by the first request, so later requests find it already
			// dismissed. It is dismissed before the activity check so a detached fragment does not
			// leave it on screen.
			@Override
			public void onResponse(String response) {
				// response
				if (Search.this.progressDialog.isShowing()){
					try{
						Search.this.progressDialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				if (getActivity() == null) // the screen is gone
					return;
				// Both list indicators are stopped on success and on error, so neither
				// pull-to-refresh nor load-more keeps spinning.
				lvProfiles.finishRefreshing();
				lvProfiles.onLoadMoreComplete();

				Gson gson = new Gson();
				try{
					lookupResponse = gson.fromJson(response, LookupResponse.class);

					// Only a success value of 1 is accepted; any other value shows the server's
					// error message in a popup and leaves the list untouched.
					if(lookupResponse.getSuccess() == 1)
					{
						lastLookup = lookupResponse.getData();
						// The list is cleared only once a successful answer arrives, so a failed
						// refresh keeps the old rows.
						if(refresh)
						{
							feeds.clear();
							prevPage = 0;
						}
						String found = lastLookup.getFound() + " ";
						if(lastLookup.getFound() > 1)
							found += getActivity().getString(R.string.results);
						else
							found += getActivity().getString(R.string.result);
						
						tvSearchResult.setText(found);
						
						feeds.addAll(lastLookup.getProfiles());
						mAdapter.notifyDataSetChanged();
					}
					else
					{
						Bundle b = new Bundle();
						b.putString("text", lookupResponse.getError().getMessage());
						b.putString("ok", getString(R.string.ok));
						Utils.showPopup(getActivity(), b);
					}	

				}catch(JsonSyntaxException e)
				{
					// Malformed JSON shows a generic API error toast and leaves the list as it
					// was.
					Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// error
				if (progressDialog.isShowing()){
					try{
						progressDialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				if (getActivity() == null)
					return;
				lvProfiles.finishRefreshing();
				lvProfiles.onLoadMoreComplete();
				// Connection failures only show a toast; feeds stays as it was.
				Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();

			}
		}
				){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The language header falls back to en when no user language is stored.
				String lang = MyApplication.sp.getString("USERLANG","en");
				headers.put("X-ME-Client-Lang", lang);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));
				params.put("Name", Name);
				// Gender 0 means no filter and is sent empty; 1 and 2 are sent as digits.
				params.put("Gender", (Gender != 0 ? String.valueOf(Gender) : ""));
				params.put("BirthDate", BirthDate);
				params.put("DeathDate", DeathDate);
				params.put("BirthLocation", BirthPlace);
				params.put("DeathLocation", DeathPlace);
				params.put("Country", Country);
				
				// Count must equal perpage, because the page arithmetic below divides by perpage.
				params.put("Count", String.valueOf(perpage));
				params.put("Page", String.valueOf(page));

				// Runs when the request body is built, before this page's profiles are added, so
				// it counts the pages already held. For example, 10 profiles give ceil(10/10) = 1
				// and 15 give 2.
				prevPage = (int) Math.ceil((double)mAdapter.getCount()/(double)perpage);
				
				return params;
			}
		};
		MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
	}
	
	/**
	 * Reports this screen to the global analytics tracker under TAG on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// [ANALYTICS SCREEN]
		MyApplication application = (MyApplication) getActivity().getApplication();
		Tracker t = application.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	/**
	 * Clearing the flag makes the next onCreateView reuse the loaded list instead of starting a
	 * new search.
	 */
	@Override
	public void onPause() {
		super.onPause();
		showedFirst = false;
	}
}
