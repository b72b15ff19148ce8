/*
 * Adapts a list of events into an expandable list: one group header per month of a Year, and event
 * rows as children. Each row is rendered by the static ConfigureEventRow. That method picks the
 * date text, formatted message, media thumbnail, privacy state and click targets for the row.
 * Pressing a row's menu button, or long-pressing it, records selectedPosition and opens an action
 * mode offering edit and delete. Delete first shows a PopupFragment confirmation, whose positive
 * answer calls back into this adapter. The adapter then posts the event ID to the delete endpoint
 * and, on success, removes that row from the shared rows list.
 */
package com.my.eternity.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.EventsFragment;
import com.my.eternity.Home;
import com.my.eternity.LandscapeVideoActivy;
import com.my.eternity.MyApplication;
import com.my.eternity.PhotoViewer;
import com.my.eternity.R;
import com.my.eternity.pojo.ArchiveResponse;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.Month;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.Year;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.METextView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lint's NewApi check is suppressed for the whole class. Calls that need a newer platform, such as
 * setBackground, are instead gated at run time on MyApplication.SDK.
 */
@SuppressLint("NewApi")
public class EventAdapter extends BaseExpandableListAdapter implements PopupFragment.IDialogDataPass{

	/**
	 * Event list held by reference from the caller and mutated in place by add, set and a
	 * successful delete; every month group reads children from this same list.
	 */
	private final ArrayList<Event> rows;

	private int lastPosition = -1;
	/**
	 * Child index of the row whose action mode is open, written by the menu-button and long-click
	 * handlers and read later by edit and delete; -1 until a row is picked.
	 */
	private int selectedPosition = -1;
	private Context ctx;
	private Resources res;
	private Profile profile;
	private Year year;
	/**
	 * Non-null while an action mode is showing; the long-click handler checks it so a second mode
	 * is not started, and onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	
	private EventsFragment fragment;
	
	/**
	 * Held in a field because the delete request's success and error callbacks run later and must
	 * dismiss it.
	 */
	private ProgressDialog progressDialog;
	
	public EventAdapter(Context context, ArrayList<Event> aRows, Profile aProfile, Year year, EventsFragment fragment) {
		this.rows = aRows;
		this.ctx = context;
		this.profile = aProfile;
		this.year = year;
		this.fragment = fragment;

		this.res = ctx.getResources();
	}
	
	/**
	 * Leaves profile null; ConfigureEventRow then hides the menu and share buttons, and the
	 * long-click handler refuses to open the action mode.
	 */
	public EventAdapter(Context context, ArrayList<Event> aRows, Year year, EventsFragment fragment) {
		this.rows = aRows;
		this.ctx = context;
		this.year = year;
		this.fragment = fragment;

		this.res = ctx.getResources();
	}
	

	/**
	 * Size of the shared rows list, which getChildrenCount also returns for every group.
	 */
	public int getCount() {
		return rows.size();
	}

	public void add(Event aEvent) {
		rows.add(aEvent);
	}
	
	public void add(int position, Event aEvent){
		rows.add(position, aEvent);
	}
	

	public void set(int position, Event aEvent) {
		rows.set(position, aEvent);
	}
	

	public Object getItem(int position) {
		return rows.get(position);
	}

	/**
	 * Ids are plain positions, which matches hasStableIds returning false.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reached from the delete confirmation popup, which gets this adapter as its listener;
	 * requestCode is not inspected, so any positive answer deletes the row at selectedPosition.
	 */
	@Override
	public void onPostiveAnswer(int requestCode) {
		deleteEventItem();
	}
	
	@Override
	public void onNegativeAnswer(int requestCode) {
		
		
	}
	
	
	/**
	 * Sends the POST that deletes the event at selectedPosition. The row is removed locally only
	 * when the server's reply parses with success == 1. Other replies report the API error,
	 * unparseable replies show a generic API toast, and network failures show a connection toast.
	 * Every path dismisses the progress dialog first.
	 */
	private void deleteEventItem(){
		
		
				
		// Shown with no title or message, then its content is swapped for the app's custom
		// progress layout.
		progressDialog = ProgressDialog.show(ctx, null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
		
		String url = "https://api.memorial-app.example/v1/event/delete/";
		
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				
				// The dismiss is wrapped so that a failure to close the dialog does not stop the
				// reply from being processed below.
				if (progressDialog.isShowing()) {
					try{
						progressDialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				Gson gson = new Gson();
				
				try{
					ArchiveResponse r = gson.fromJson(response, ArchiveResponse.class);
					// Removes by index, so selectedPosition must still point at the same row as
					// when the delete was chosen; notifyDataSetChanged then redraws the children.
					if(r.getSuccess() == 1){
						rows.remove(selectedPosition);
						notifyDataSetChanged();
					}else{
						Utils.showApiError(ctx, r.getError());
					}
				}catch(JsonSyntaxException e) {
					Toast.makeText(ctx, R.string.api_error, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog.isShowing()) {
					try{
						progressDialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				Toast.makeText(ctx, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		})   {
			// Tells the server the user's language from shared preferences, falling back to "en"
			// when none is stored.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				  HashMap<String, String> headers = new HashMap<String, String>();
				  String lang = MyApplication.sp.getString("USERLANG", "en");
				  headers.put("X-ME-Client-Lang", lang);
				  return headers;
			}
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {  
				Map<String, String> params = new HashMap<String, String>();  
				params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", "") );
				// Read when Volley builds the request body, so the EventID comes from the row at
				// selectedPosition at send time, alongside the stored auth token (empty string if
				// absent).
				params.put("EventID", rows.get(selectedPosition).getEventID() );
				return params;  
			}

		};
		// Queued under the same tag as the Vimeo thumbnail lookups in ConfigureEventRow.
		MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
		
		
		
	}
	
	// EXPANDABLE LIST IMPLEMENTATION, GROUP BY MONTH
	
	@Override
	public int getGroupCount() {

		// Zero groups when either the year or its month list is null, so the list renders empty
		// rather than failing.
		return (year != null && year.getMonths() != null) ? year.getMonths().size() : 0;
		
	}
	

	@Override
	public int getChildrenCount(int groupPosition) {

		// Every month group reports the whole rows list as its children, regardless of
		// groupPosition.
		return getCount();
	}
	

	@Override
	public Object getGroup(int groupPosition) {

		return year.getMonths().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
	
		// groupPosition is ignored; the child index goes straight into the shared rows list.
		return rows.get(childPosition);
	}
	

	
	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}
	

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		return childPosition;
	}
	

	@Override
	public boolean hasStableIds() {

		// Ids are positions, which change when rows are inserted or removed, so the list may not
		// keep expansion state across such changes.
		return false;
	}
	

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		MonthHeaderHolder holder;
		
		final Month month = (Month)getGroup(groupPosition);

		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.month_header, parent, false);

			holder = new MonthHeaderHolder(convertView);
			convertView.setTag(holder);
		
		} else {
			
			holder = (MonthHeaderHolder)convertView.getTag();
		}
		
		// Month numbers are 1-based and getMonthForInt is 0-based, so March (3) becomes index 2.
		holder.tvMonthName.setText(getMonthForInt(month.getMonth()-1));
		holder.tvNumEvents.setText(String.valueOf(month.getEvents()));
		
		// The listener is reattached on every bind because recycled header views would otherwise
		// keep a listener for an older month.
		holder.rlMonthHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				fragment.setSelectedMonth(month);
				
			}
		});
		
		// Background reflects expansion state and is set on every bind; setBackground exists only
		// from Jelly Bean, so older platforms use setBackgroundDrawable.
		if (isExpanded){
			if (MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN){
				holder.rlMonthHeader.setBackgroundDrawable(res.getDrawable(R.drawable.active_month_bg));
			}else{
				holder.rlMonthHeader.setBackground(res.getDrawable(R.drawable.active_month_bg));
			}
		}
		else{
			if (MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN){
				holder.rlMonthHeader.setBackgroundDrawable(res.getDrawable(R.drawable.event_bg));
			}else{
				holder.rlMonthHeader.setBackground(res.getDrawable(R.drawable.event_bg));
			}
		}
		

		return convertView;
	}
	

	@Override
	public void onGroupCollapsed(int groupPosition) {}

	@Override
	public void onGroupExpanded(int groupPosition) {}

	
	/**
	 * Turns a 0-based month index into a name from the default locale's DateFormatSymbols,
	 * capitalised as first letter upper and the rest lower. For example, 0 gives "January" in an
	 * English locale. Indexes outside 0..11 return the literal "wrong".
	 */
	private String getMonthForInt(int num) {
	    String month = "wrong";
	    DateFormatSymbols dfs = new DateFormatSymbols();
	    String[] months = dfs.getMonths();
	    if (num >= 0 && num <= 11 ) {
	        month = months[num].substring(0, 1).toUpperCase() + months[num].substring(1).toLowerCase();
	    }
	    return month;
	}
	
	/**
	 * Caches the three header views in the inflated view's tag so recycled headers skip
	 * findViewById.
	 */
	static class MonthHeaderHolder{
		
		RelativeLayout rlMonthHeader;
		METextView tvMonthName,tvNumEvents;
		
		MonthHeaderHolder(View v){
			
			rlMonthHeader = (RelativeLayout)v.findViewById(R.id.rlMonthHeader);
			tvMonthName = (METextView)v.findViewById(R.id.tvMonthName);
			tvNumEvents = (METextView)v.findViewById(R.id.tvNumEvents);
			
		}
		
	}
	
	
	/**
	 * Drives the contextual action bar opened from a row: it inflates the archive menu and routes
	 * the edit and delete items.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.photo_archive_menu, menu);

			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			
			// The menu never changes after creation, so there is nothing to update here.
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Opens the edit screen with the selected Event and the current Profile as serialized
			// arguments.
			case R.id.edit_archive:
				
				Bundle b = new Bundle();
				Event event = rows.get(selectedPosition);
				b.putSerializable("Event", event);
				b.putSerializable("Profile", profile);
				
				Utils.replaceFragment("EventEdit", ctx, b, true);
				
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.delete_archive:
				
				// Assumes ctx is a FragmentActivity. Any existing fragment tagged
				// "DatePickerFragment" is removed in the same transaction that shows the
				// confirmation.
				FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("DatePickerFragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack("PopupFragment");

				Bundle bundle = new Bundle();
				bundle.putString("text", ctx.getText(R.string.are_you_sure).toString());
				bundle.putString("ok", ctx.getString(R.string.ok));
				bundle.putString("cancel", ctx.getString(R.string.cancel));
				
				PopupFragment popup = new PopupFragment();
				// The popup answers through onPostiveAnswer or onNegativeAnswer on this adapter;
				// only the positive answer triggers the delete request.
				popup.setListener(EventAdapter.this);
				popup.setArguments(bundle);
				popup.show(ft, "PopupFragment");
				
				mode.finish(); // Action picked, so close the CAB
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing this lets the long-click handler open a new action mode again.
			mActionMode = null;
		}
	};
	
	

	// EXPANDABLE LIST CHILD VIEW IMPLEMENTATION
	
	public static void ConfigureEventRow(View convertView, final ViewHolder holder, final Event row, final Profile profile, final Context ctx, Resources res){
		
		// set row default states
		holder.vLine3.setVisibility(View.VISIBLE);
		// ConfigureEventRow is static so other lists can render the same row layout. Because
		// holders are recycled, every view it touches is first reset to its default visibility
		// here before any rule hides it.
		holder.btnPostMenu.setVisibility(View.VISIBLE);
		holder.btnPostShare.setVisibility(View.VISIBLE);
		holder.vLine2.setVisibility(View.VISIBLE);
		
		
		// Menu needs a profile owned by the user; share needs a profile that is not private. A
		// null profile hides both.
		if (profile == null || !profile.isMyProfile()){
			holder.vLine3.setVisibility(View.GONE);
			holder.btnPostMenu.setVisibility(View.GONE);
		}
		if (profile == null || profile.isProfilePrivate()){
			holder.btnPostShare.setVisibility(View.GONE);
			holder.vLine2.setVisibility(View.GONE);
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String dateText = "";
		try {
			// Server dates use "yyyy-MM-dd HH:mm:ss" and are shown date-only in the device's
			// format; if parsing fails the date stays empty and the line starts with a space
			// before the location name.
			dateText = DateUtils.formatDateTime(ctx, sdf.parse(row.getEventDate()).getTime(), DateUtils.FORMAT_SHOW_DATE);
		} catch (ParseException e1) {}
		
		
		holder.tvEventDate.setText(dateText+" "+row.getEventLocationName());
		
		// Private events never show their title, even when one is present.
		if (row.getEventTitle() == null || row.getEventTitle().equals("") || row.isEventPrivate()){
			holder.tvEventTitle.setVisibility(View.GONE);
			holder.tvEventTitle.setText("");
		}else{
			holder.tvEventTitle.setVisibility(View.VISIBLE);
			holder.tvEventTitle.setText(row.getEventTitle());
		}
		
		// Angle brackets are escaped first so user-typed tags show as text. Then *x* becomes bold,
		// _x_ italic, and each line break <br />. Both markers match lazily. For example, "a *b*
		// _c_\nd" becomes "a <b>b</b> <i>c</i><br />d".
		String eventMessage = row.getEventMessage().replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\\*(.*?)\\*", "<b>$1</b>").replaceAll("\\_(.*?)\\_", "<i>$1</i>").replaceAll("(\\r\\n|\\n)", "<br />");
		holder.tvEventText.setText(Html.fromHtml(eventMessage));
		
		
		holder.btnPostShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				
				// The share text is a public link built from the profile's link ID and the event
				// ID.
				String shareBody = "https://www.memorial-app.example/"
						+ profile.getLinkID() + "/memories/"
						+ row.getEventID() + "/";
				
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						shareBody);
				ctx.startActivity(Intent.createChooser(sharingIntent,
						ctx.getString(R.string.share_via)));
			}
		});
		
		// Priority 2 switches the separator lines, footer background and button icons to the
		// important styling; any other priority value gets the normal styling.
		if (row.getEventPriority() == 2) {

			holder.vLine1.setBackgroundColor(res
					.getColor(R.color.important_post_line));
			holder.vLine2.setBackgroundColor(res
					.getColor(R.color.important_post_line));
			holder.vLine3.setBackgroundColor(res
					.getColor(R.color.important_post_line));

			if (MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN){
				holder.llEventFooter
				.setBackgroundDrawable(res
						.getDrawable(R.drawable.important_event_bg));
			}else{
				holder.llEventFooter
				.setBackground(res
						.getDrawable(R.drawable.important_event_bg));
			}
			
			holder.btnPostMenu
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_dots_important, 0, 0, 0);
			holder.btnPostShare
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icon_share_important, 0, 0, 0);

		} else {
			holder.vLine1.setBackgroundColor(res
					.getColor(R.color.post_line));
			holder.vLine2.setBackgroundColor(res
					.getColor(R.color.post_line));
			holder.vLine3.setBackgroundColor(res
					.getColor(R.color.post_line));

			if (MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN){
				holder.llEventFooter
				.setBackgroundDrawable(res
						.getDrawable(R.drawable.normal_event_bg));
			}else{
				holder.llEventFooter
				.setBackground(res
						.getDrawable(R.drawable.normal_event_bg));
			}
			
			holder.btnPostMenu
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dots,
							0, 0, 0);
			holder.btnPostShare
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_share,
							0, 0, 0);
		}

		
		// Cancels any image load still pending for this recycled holder, so an earlier row's
		// picture cannot land in this one.
		if (holder.request != null){
			holder.request.cancelRequest();
		}
		// Only the first media item decides the thumbnail; the count badge is shown only for
		// photos.
		if(row.getEventMedia().getItems().size() > 0){
			
			final ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
		
			if (row.getEventMedia().getItems().get(0).getUrl() != null && !row.getEventMedia().getItems().get(0).getUrl().equals("") && row.getEventMedia().getItems().get(0).getType().equals("photo")) {
			
				// Keeps the URL up to its first "-" and appends a width suffix. For example, with
				// itemWidth 1000, "img/abc-full.jpg" becomes "img/abc-w1000.jpg".
				String imgUrl = row.getEventMedia().getItems().get(0).getUrl().substring(0, row.getEventMedia().getItems().get(0).getUrl().indexOf("-"));
				// Requested width is the full screen width minus 40dp converted to pixels.
				int itemWidth = MyApplication.SCREEN_WIDTH_FULL - Utils.dpi2pixel(40);
				imgUrl += "-w" + String.valueOf(itemWidth) + ".jpg";
				holder.request = imageLoader.get(imgUrl, ImageLoader.getImageListener(holder.ivEventImg, R.drawable.icon_loading, R.drawable.icon_error));
				
				holder.tvEventImgCount.setVisibility(View.VISIBLE);
				holder.tvEventImgCount.setText(String.valueOf(row.getEventMedia().getItems().size()));
			
			}else if("youtube".equals(row.getEventMedia().getItems().get(0).getService())){
				
				holder.ivEventImg.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
				// YouTube thumbnails are fetched directly from the video ID.
				String thumbUrl = "http://i.ytimg.com/vi/"+row.getEventMedia().getItems().get(0).getVideoId()+"/hqdefault.jpg";
				holder.request = imageLoader.get(thumbUrl, ImageLoader.getImageListener(holder.ivEventImg, R.drawable.icon_loading, R.drawable.icon_error));
				
				holder.tvEventImgCount.setVisibility(View.GONE);
				
			}else if("vimeo".equals(row.getEventMedia().getItems().get(0).getService())){
				
				holder.ivEventImg.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
				// Vimeo needs a metadata lookup first; its JSON array's first object supplies
				// thumbnail_large, which is then loaded into the image view.
				String vimeoThumbUrl = "http://vimeo.com/api/v2/video/"+row.getEventMedia().getItems().get(0).getVideoId()+".json";
				
				JsonArrayRequest req = new JsonArrayRequest(vimeoThumbUrl,
				        new Response.Listener<JSONArray>() {
				            @Override
				            public void onResponse(JSONArray response) {
				               
				            	try {

									// A missing "thumbnail_large" key throws JSONException, which
									// is only logged, so the loading icon stays.
									String vimeoThumb = response.optJSONObject(0).get("thumbnail_large").toString();
									imageLoader.get(vimeoThumb, ImageLoader.getImageListener(holder.ivEventImg, R.drawable.icon_loading, R.drawable.icon_error));
								} catch (JSONException e) {
									e.printStackTrace();
								}
				            	
				            }
				        }, new Response.ErrorListener() {
				            @Override
				            public void onErrorResponse(VolleyError error) {
				                
				            }
				        });

				MyApplication.getInstance().addToRequestQueue(req, "ME_CANCEL_HTTP_REQUEST");
				holder.tvEventImgCount.setVisibility(View.GONE);
			}else{
				holder.ivEventImg.setImageDrawable(null);
				holder.tvEventImgCount.setVisibility(View.GONE);
			}
				
		}else{
			holder.ivEventImg.setImageDrawable(null);
			holder.tvEventImgCount.setVisibility(View.GONE);
		}
		
		
		// The privacy block runs after the media block on purpose: for private events it
		// overwrites any thumbnail with a lock, and overwrites the message and share state as
		// well.
		if (row.isEventPrivate()){
			holder.btnPostShare.setVisibility(View.GONE);
			holder.vLine2.setVisibility(View.GONE);
			holder.tvEventHiddenText.setVisibility(View.VISIBLE);
			holder.tvEventRevealedText.setVisibility(View.GONE);
			holder.tvEventText.setGravity(Gravity.CENTER);
			holder.ivEventImg.setImageDrawable(res.getDrawable(R.drawable.icon_lock));
			// Zero remaining days shows the closure message; otherwise the day count is formatted
			// into the countdown string, which may contain HTML.
			if (row.getEventPrivateDays() == 0){
				holder.tvEventText.setText(res.getString(R.string.private_msg_closure));	
			}else{
				String privateMsg = String.format(res.getString(R.string.private_msg_countdown), row.getEventPrivateDays());
				holder.tvEventText.setText(Html.fromHtml(privateMsg));
			}
			
		}else if(row.getEventOrigin().getOriginType() != null){
			// Events with an origin type are shown as a tap-to-view teaser with no menu or share,
			// and an open-lock image.
			holder.vLine3.setVisibility(View.GONE);
			holder.btnPostMenu.setVisibility(View.GONE);
			holder.btnPostShare.setVisibility(View.GONE);
			holder.vLine2.setVisibility(View.GONE);
			holder.tvEventHiddenText.setVisibility(View.GONE);
			holder.tvEventRevealedText.setVisibility(View.VISIBLE);
			holder.tvEventText.setGravity(Gravity.CENTER);
			holder.ivEventImg.setImageDrawable(res.getDrawable(R.drawable.icon_lock_open));
			holder.tvEventText.setText(res.getString(R.string.tap_to_view));
		}else{
			// Plain events undo gravity and hidden/revealed labels that a recycled view may carry
			// from a private or origin row.
			holder.tvEventText.setGravity(Gravity.NO_GRAVITY);
			holder.tvEventHiddenText.setVisibility(View.GONE);
			holder.tvEventRevealedText.setVisibility(View.GONE);
		}
		
		
		// row events
		if (row.getEventOrigin().getOriginType() != null){
			// Origin rows open through EventClickListener on the whole row, and the image is made
			// non-clickable so taps fall through to it.
			holder.llEventRow.setOnClickListener(new EventClickListener(row, ctx));
			holder.ivEventImg.setOnClickListener(null);
			holder.ivEventImg.setClickable(false);
		}else{
			holder.llEventRow.setOnClickListener(null);
			// Private rows and rows without media get no image click handler.
			if (!row.isEventPrivate() && row.getEventMedia().getItems().size() > 0){
				holder.ivEventImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						Intent i = new Intent();
						// A first item with no service, or one other than youtube or vimeo, opens
						// the photo viewer with all the event's media; otherwise the video player
						// gets the service name and video ID.
						if (row.getEventMedia().getItems().get(0).getService() == null || (!row.getEventMedia().getItems().get(0).getService().equals("youtube") && !row.getEventMedia().getItems().get(0).getService().equals("vimeo") )){
							i.setClass(ctx, PhotoViewer.class);
							i.putExtra("EventMedia", row.getEventMedia());
							ctx.startActivity(i);
						}else{
							i.setClass(ctx, LandscapeVideoActivy.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("VideoService", row.getEventMedia().getItems().get(0).getService());
							i.putExtra("VideoId", row.getEventMedia().getItems().get(0).getVideoId());
							ctx.startActivity(i);
						}
					}
				});
			}else{
				holder.ivEventImg.setOnClickListener(null);
			}
		}
			
	}
	
	
	/**
	 * Holds one child row's views plus its pending image request, so a recycled row can cancel
	 * that load.
	 */
	public static class ViewHolder {
		
		METextView tvEventDate, tvEventImgCount, tvEventText, tvEventTitle, tvFooterTitle, tvEventHiddenText, tvEventRevealedText;
		ImageView ivEventImg;
		public MEButton btnPostMenu;
		MEButton btnPostShare;
		LinearLayout llEventRow, llEventFooter;
		View vLine1, vLine2, vLine3;
		/**
		 * Set from each ImageLoader.get call in ConfigureEventRow and cancelled before the holder
		 * is rebound.
		 */
		ImageLoader.ImageContainer request;

		public ViewHolder(View v) {
						
			tvEventDate = (METextView) v.findViewById(R.id.tvEventDate);
			tvEventImgCount = (METextView) v.findViewById(R.id.tvEventImgCount);
			ivEventImg = (ImageView) v.findViewById(R.id.ivEventImg);
			tvEventText = (METextView) v.findViewById(R.id.tvEventText);
			tvEventTitle = (METextView) v.findViewById(R.id.tvEventTitle);
			tvFooterTitle = (METextView) v.findViewById(R.id.tvFooterTitle);
			btnPostShare = (MEButton) v.findViewById(R.id.btnPostShare);
			btnPostMenu = (MEButton) v.findViewById(R.id.btnPostMenu);
			llEventRow = (LinearLayout) v.findViewById(R.id.llEventRow);
			llEventFooter = (LinearLayout) v.findViewById(R.id.llEventFooter);
			tvEventHiddenText = (METextView) v.findViewById(R.id.tvEventHiddenText);
			tvEventRevealedText = (METextView) v.findViewById(R.id.tvEventRevealedText);
			vLine1 = v.findViewById(R.id.vLine1);
			vLine2 = v.findViewById(R.id.vLine2);
			vLine3 = v.findViewById(R.id.vLine3);
		}
	}
	
	
	/**
	 * Binds the child from the shared rows list, reusing the recycled view's ViewHolder tag. It
	 * then adds the two handlers that open the action mode; these capture this row's position.
	 */
	@Override
	@SuppressLint("NewApi")
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		final Event row = rows.get(childPosition);

		ViewHolder holder;
		

		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
	
			convertView = inflater.inflate(R.layout.event_row, parent,false);

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		
		} else {
			
			holder = (ViewHolder)convertView.getTag();
		}
		
		
			
		// Rendering is shared with other lists through the static method; only the action-mode
		// handlers below need this adapter's state.
		ConfigureEventRow(convertView, holder, row, profile, ctx, res);

		
		holder.btnPostMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
								
				// Unlike long-press, the menu button does not check mActionMode first. It relies
				// on ctx being a Home activity, and records this child as the target of edit and
				// delete.
				mActionMode  = ((Home)ctx).startActionMode(mActionModeCallback);
				view.setSelected(true);	
				selectedPosition = childPosition;
				
			}
		});
		
		holder.llEventRow.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {

				// Long-press opens the action mode only when none is showing, the profile is the
				// user's own, and the event has no origin type; returning false otherwise lets the
				// press pass through.
				if (mActionMode == null && profile != null && profile.isMyProfile() && row.getEventOrigin().getOriginType() == null) {
					
					mActionMode  = ((Home)ctx).startActionMode(mActionModeCallback);
					view.setSelected(true);	
					selectedPosition = childPosition;
					
					return true;
				}else{			
					return false;
				}

			}
		});
			

		return convertView;
	}
	

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children never report as selectable, so taps are handled only by the listeners attached
		// in ConfigureEventRow and getChildView.
		return false;
	}
	
	

}
