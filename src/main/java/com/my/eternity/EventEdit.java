/*
 * Creates a new timeline event, or edits the one passed in its arguments, and posts it as a
 * multipart request. onCreateView wires up the form and prefills it from the Event, or from
 * today's date. It keeps eventDate and eventDateMS in step through the date picker, the clear
 * button and the EXIF dates of picked photos. Photos arrive through selectPhotos and
 * onActivityResult into the static EventMedia list that the grid adapter shows, while a video link
 * typed in the note sets videoService and videoId and shows a preview. uploadEvent validates the
 * form, sends every field and media item, and on success opens the profile timeline.
 */
package com.my.eternity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.SimpleMultiPartRequest;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.adapter.ThumbnailAdapter;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.pojo.EventResponse;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.DatePickerFragment;
import com.my.eternity.util.FileCache;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MECheckBox;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.MEGridView;
import com.my.eternity.view.MERadioButton;
import com.my.eternity.view.METextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also serves as the date picker's listener and as the thumbnail adapter's add-photo callback, so
 * both report back to this fragment.
 */
public class EventEdit extends MEFragment implements DatePickerFragment.OnDatePickerSetListener, ThumbnailAdapter.AddNewPhoto{

	/**
	 * Request code passed to startActivityForResult in selectPhotos and matched in
	 * onActivityResult; results with any other code are ignored.
	 */
	private static final int PHOTO_PICKER_ID = 26;
	private MEButton btnTimeLine, btnProfile, btnPhotoArchive, btnAddEvent;
	private MEGridView gvPhotos;
	/**
	 * Static, so getMediaItems and setMedias reach the list and adapter of the most recently built
	 * view. Both are replaced on every onCreateView, and calling those static methods before the
	 * first onCreateView throws NullPointerException.
	 */
	private static EventMedia medias;
	private static ThumbnailAdapter mAdapter;
	private MEEditText etEventTitle, etEventDate, etEventLocation, etEventNote, etCountdownDays;
	private Button btnClearEventDate;
	private MEButton btnEventDateCal;
	/**
	 * Set to null here and when the preview is deleted; onCreateView shows it in ivPhoto when it
	 * is not null.
	 */
	private Bitmap bitmap = null;
	private ImageView ivPhoto, ivDelPhoto;
	private FrameLayout flPhoto, flCountdownDays;
	private MECheckBox cbImportant, cbHidden;
	private LinearLayout llHiddenMemory;
	private MERadioButton rbProfileClosure, rbCountdown;
	private METextView tvAddPhoto, tvCountdownDays;

	FileCache fileCache;
	private int orientation=0;
	/**
	 * Picker id passed to showDateDialog and checked in onDateSet; results from other ids are
	 * ignored there.
	 */
	private static final int DATE_DIALOG_EVENT = 1;
	/**
	 * eventDate holds yyyy-MM-dd text, and the empty string means no date is chosen. fileName is
	 * the camera output name chosen in selectPhotos and read back in onActivityResult.
	 */
	private String eventDate = "", fileName;
	/**
	 * Milliseconds for eventDate, or 0 when cleared; uploadEvent compares it with the current time
	 * to reject future dates.
	 */
	private long eventDateMS = 0;
	private Event event = null;
	private Profile profile;
	private int currentYear;
    public static final String TAG = "EventEdit";
	private ProgressDialog progressDialog;
	/**
	 * Set by the note watcher when a video link is found and emptied when the preview is deleted or
	 * the link leaves the note; uploadEvent sends a video item only when both are non-empty.
	 */
	private String videoService = "", videoId = "";
    /**
     * File URI handed to camera apps as EXTRA_OUTPUT. The camera branch of onActivityResult reads
     * the photo from it, so selectPhotos must have run first. It and fileName are kept in the saved
     * state, for a fragment that is recreated while the camera app is in front.
     */
    private Uri outputFileUri;


    /**
	 * Create a new instance of EventEdit, providing "Event"
	 * as an argument.
	 */
	public static EventEdit newInstance(Bundle args) {
		EventEdit f = new EventEdit();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional. Without them event stays null, the screen acts as a create form,
		// and currentYear stays 0.
		if(getArguments() != null) {
			event = (Event)getArguments().getSerializable("Event");
            profile = (Profile)getArguments().getSerializable("Profile");
            currentYear = getArguments().getInt("CurrentYear");
            Log.d(TAG, "currentYear: "+currentYear);
		}
		if(savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("OutputFileUri");
			fileName = savedInstanceState.getString("FileName");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("OutputFileUri", outputFileUri);
		outState.putString("FileName", fileName);
	}

    @Override
    public void setParameters(Bundle bundle) {
        // Refills the fragment from a new bundle. It reads the year under the key "Year", whereas
        // onCreate reads it under "CurrentYear".
        event = (Event)bundle.getSerializable("Event");
        profile = (Profile) bundle.getSerializable("Profile");
        currentYear = bundle.getInt("Year");
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_new_event, container, false);
        fileCache = new FileCache(getActivity());
		Home.setActionbarTitle(getActivity().getString(R.string.add_new_event), "", 0);
		
		btnTimeLine = (MEButton)v.findViewById(R.id.btnTimeLine);
		btnProfile = (MEButton)v.findViewById(R.id.btnProfile);
		btnPhotoArchive = (MEButton)v.findViewById(R.id.btnPhotoArchive);
		btnTimeLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_timeline_active, 0, 0, 0);
		
		etEventTitle = (MEEditText)v.findViewById(R.id.etEventTitle);
		etEventDate = (MEEditText)v.findViewById(R.id.etEventDate);
		btnEventDateCal = (MEButton)v.findViewById(R.id.btnEventDateCal);
		btnClearEventDate = (Button)v.findViewById(R.id.btnClearEventDate);
		etEventLocation = (MEEditText)v.findViewById(R.id.etEventLocation);
		tvAddPhoto = (METextView)v.findViewById(R.id.tvAddPhoto);
		flPhoto = (FrameLayout)v.findViewById(R.id.flPhoto);
		ivPhoto = (ImageView)v.findViewById(R.id.ivPhoto);
		ivDelPhoto = (ImageView)v.findViewById(R.id.ivDelPhoto);
		etEventNote = (MEEditText)v.findViewById(R.id.etEventNote);
		btnAddEvent = (MEButton)v.findViewById(R.id.btnAddEvent);
		cbImportant = (MECheckBox)v.findViewById(R.id.cbImportant);
		cbHidden = (MECheckBox)v.findViewById(R.id.cbHidden);
		
		rbProfileClosure = (MERadioButton)v.findViewById(R.id.rbProfileClosure);
		rbCountdown = (MERadioButton)v.findViewById(R.id.rbCountdown);
		tvCountdownDays = (METextView)v.findViewById(R.id.tvCountdownDays);
		etCountdownDays = (MEEditText)v.findViewById(R.id.etCountdownDays);

		llHiddenMemory = (LinearLayout)v.findViewById(R.id.llHiddenMemory);
        flCountdownDays = (FrameLayout)v.findViewById(R.id.flCountdownDays);
        
        gvPhotos = (MEGridView)v.findViewById(R.id.gvPhotos);
        // A fresh EventMedia and adapter replace the static ones each time the view is built, and
        // the adapter gets this fragment as its add-photo callback.
        medias = new EventMedia();
        mAdapter = new ThumbnailAdapter(getActivity(), medias, EventEdit.this, "EventEdit");
        gvPhotos.setAdapter(mAdapter);
		gvPhotos.setExpanded(true);

		// The shared cancel button in the Home activity is shown and rebound here, so it pops this
		// fragment off the back stack.
		Home.btnCancel.setVisibility(View.VISIBLE);
		Home.btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		etEventNote.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				// Runs on every change to the note text. The first pattern finds a YouTube link
				// and captures its 11-character id in group 1. The thumbnail is then loaded
				// straight into ivPhoto, the grid is hidden and the single preview frame is shown.
				public void onTextChanged(CharSequence s, int start, int before, int count){
                    // A video found before is dropped with its preview, as the preview's delete
                    // does; it comes back below while its link is still in the note.
                    if(!videoId.equals("")) ivDelPhoto.performClick();
                    // detect youtube
                    Pattern compiledPattern = Pattern.compile("[http://|https://]{0,1}(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
                    Matcher youtube = compiledPattern.matcher(s);
                    ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

                    if (youtube.find()) {
                        videoService = "youtube";
                        videoId = youtube.group(1);
                        String thumbUrl = "http://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
                        imageLoader.get(thumbUrl, ImageLoader.getImageListener(ivPhoto, R.drawable.icon_loading, R.drawable.icon_error));
                        gvPhotos.setVisibility(View.GONE);
                        flPhoto.setVisibility(View.VISIBLE);
                        tvAddPhoto.setVisibility(View.GONE);
                        setDeleteButtonPosition();
                    }

                    // The Vimeo pattern captures a numeric id of 6 to 11 digits. Because it runs
                    // after the YouTube check, text holding both kinds of link ends with
                    // videoService set to vimeo.
                    Matcher vimeo = Pattern.compile("[http://|https://]{0,1}vimeo.com/([0-9]{6,11})[?]?.*", Pattern.CASE_INSENSITIVE).matcher(s);
                    if (vimeo.find()) {
                        videoService = "vimeo";
                        videoId = vimeo.group(1);
                        String vimeoThumbUrl = "http://vimeo.com/api/v2/video/"+videoId+".json";
                        // Vimeo thumbnails need a lookup first. The first object of the JSON array
                        // reply carries thumbnail_large, which is loaded into ivPhoto before the
                        // delete icon is repositioned.
                        JsonArrayRequest req = new JsonArrayRequest(vimeoThumbUrl, new Response.Listener<JSONArray>() {
                                    @Override
                                    public void onResponse(JSONArray response) {
                                        try {
                                            String vimeoThumb = response.optJSONObject(0).get("thumbnail_large").toString();
                                            imageLoader.get(vimeoThumb, ImageLoader.getImageListener(ivPhoto, R.drawable.icon_loading, R.drawable.icon_error));
                                            setDeleteButtonPosition();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    // Failures are ignored, leaving whatever the image listener
                                    // last put in ivPhoto.
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }
                        );
                        // Tagged so it can be cancelled together with other requests that share
                        // this tag.
                        MyApplication.getInstance().addToRequestQueue(req, "ME_CANCEL_HTTP_REQUEST");
                        gvPhotos.setVisibility(View.GONE);
                        flPhoto.setVisibility(View.VISIBLE);
                        tvAddPhoto.setVisibility(View.GONE);
                        // ivPhoto may still have no drawable at this point, and then
                        // setDeleteButtonPosition does nothing until the response callback calls
                        // it again.
                        setDeleteButtonPosition();
                    }

                }
	    });

		etEventDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no date chosen, the picker opens on January 1 of currentYear; otherwise it
				// opens on the chosen date.
				showDateDialog(DATE_DIALOG_EVENT, (eventDate.equals("")) ? currentYear+"-01-01" : eventDate);
			}
		});

		btnEventDateCal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_EVENT, (eventDate.equals("")) ? currentYear+"-01-01" : eventDate);
			}
		});
		

		btnClearEventDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing empties both the text and the backing fields, so uploadEvent reports a
				// missing date.
				etEventDate.setText("");
				eventDate = "";
				eventDateMS = 0;
				btnClearEventDate.setVisibility(View.GONE);
			}
		});
		
		btnTimeLine.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		btnProfile.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	            Bundle bundle = new Bundle();
	            bundle.putSerializable("Profile", profile);
	            bundle.putInt("ActiveTab", ProfilePage.TAB_PROFILE);
	            // The profile and archive buttons replace this screen with ProfilePage on the
	            // matching tab, and any unsaved input is dropped.
	            Utils.replaceFragment("ProfilePage", EventEdit.this.getActivity(), bundle, false);				
			}
	    });

		btnPhotoArchive.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	            Bundle bundle = new Bundle();
	            bundle.putSerializable("Profile", profile);
	            bundle.putInt("ActiveTab", ProfilePage.TAB_ARCHIVE);
	            Utils.replaceFragment("ProfilePage", EventEdit.this.getActivity(), bundle, false);				
			}
	    });

        tvAddPhoto.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                selectPhotos();
            }
        });

		btnAddEvent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				uploadEvent();
			}
		});

		// Hides the single preview and shows the grid and the add-photo text again; videoService
		// and videoId are emptied, so no video is sent.
		ivDelPhoto.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				flPhoto.setVisibility(View.GONE);
				tvAddPhoto.setVisibility(View.VISIBLE);
                gvPhotos.setVisibility(View.VISIBLE);
				bitmap = null;
				videoService = "";
				videoId = "";
			}
	    });

		if(bitmap!=null){
			tvAddPhoto.setVisibility(View.GONE);
			flPhoto.setVisibility(View.VISIBLE);
			ivPhoto.setImageBitmap(bitmap);		
        }

		// Dates are stored as yyyy-MM-dd. An existing event's date is parsed into eventDateMS and
		// shown in the device's numeric format. If parsing fails, eventDate stays set but
		// eventDateMS stays 0 and the field stays blank. New events, and events with an empty
		// date, start at today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		if(event!=null && !event.getEventDate().equals("")){
			eventDate = event.getEventDate();
			try {
				Date date = sdf.parse(event.getEventDate());
				eventDateMS = date.getTime();
			    etEventDate.setText(DateUtils.formatDateTime(getActivity(), date.getTime(), DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_YEAR));
		    } catch (ParseException e) {
		    }
        }else{
        	Date date = new Date();
            eventDate = sdf.format(new Date());
			eventDateMS = date.getTime();
            etEventDate.setText(DateUtils.formatDateTime(getActivity(), date.getTime(), DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_YEAR));
        }
        // Shown in both branches, since a date is always prefilled.
        btnClearEventDate.setVisibility(View.VISIBLE);
	    
	    // Edit mode: switches the title and button to the update text and copies the event's
	    // fields into the form.
	    if(event!=null){
            Home.setActionbarTitle(getActivity().getString(R.string.update_event), "", 0);
		    btnAddEvent.setText(R.string.update_event);
		    etEventLocation.setText(event.getEventLocationName());
		    etEventNote.setText(event.getEventMessage());
		    etEventTitle.setText(event.getEventTitle());

            // Priority 2 means important. uploadEvent sends 2 or 1 from this checkbox, so the
            // value round-trips.
            if(event.getEventPriority()==2) cbImportant.setChecked(true);
		    if(event.isEventPrivate()){
		    	llHiddenMemory.setVisibility(View.VISIBLE);
		    	cbHidden.setChecked(true);
		    	// Zero private days means reveal at profile closure. Any other count selects the
		    	// countdown option and fills in its day count.
		    	if(event.getEventPrivateDays()==0) rbProfileClosure.setChecked(true);
		    	else{
		    		rbCountdown.setChecked(true);
		    		tvCountdownDays.setVisibility(View.VISIBLE);
		    		flCountdownDays.setVisibility(View.VISIBLE);
		    		etCountdownDays.setText(String.valueOf(event.getEventPrivateDays()));
		    	}
		    }

		    btnAddEvent.setEnabled(true);

		    // megrjelentem a mar meglevo kepeket a gridviewben
			if(event.getEventMedia().getItems().size()>0){
				// Existing media is shown in the grid. These items carry a url and are sent back
				// with their delete flag in uploadEvent.
				medias.setItems(event.getEventMedia().getItems());
				mAdapter.notifyDataSetChanged();
			}
	    }
	
		// Shows or hides the hidden-memory options with the checkbox. Unchecking only hides them;
		// the radio choice stays but uploadEvent ignores it while cbHidden is off.
		cbHidden.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(cbHidden.isChecked()) llHiddenMemory.setVisibility(View.VISIBLE);
				else llHiddenMemory.setVisibility(View.GONE);
			}
	    });

		// The day-count field is visible only while the countdown option is selected.
		rbCountdown.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(rbCountdown.isChecked()){
					tvCountdownDays.setVisibility(View.VISIBLE);
					flCountdownDays.setVisibility(View.VISIBLE);
				}else{
					tvCountdownDays.setVisibility(View.GONE);
					flCountdownDays.setVisibility(View.GONE);
				}
			}
	    });

		rbProfileClosure.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(rbProfileClosure.isChecked()){
					tvCountdownDays.setVisibility(View.GONE);
					flCountdownDays.setVisibility(View.GONE);
				}
			}
	    });
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports a screen view to the analytics tracker each time the fragment resumes.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("Event Edit");
		t.send(new HitBuilders.AppViewBuilder().build());

	}	
	
	/**
	 * Validates the form and, if it passes, posts the event to the create or update endpoint
	 * depending on whether event is null. Each failed check appends one message line, and all
	 * lines are shown together in one popup. For example, an empty date field plus an empty note
	 * with no photos gives two lines and no request is sent.
	 */
	private void uploadEvent(){
		String crashText = "";
		if(etEventDate.getText().toString().equals("")) crashText += getActivity().getString(R.string.missing_event_date)+"\n";
		if(eventDateMS>System.currentTimeMillis()) crashText += getActivity().getString(R.string.event_date_is_in_the_future)+"\n";
        // A note is required only when getActiveItems() is empty.
        if(etEventNote.getText().toString().equals("") && medias.getActiveItems().size()==0) crashText += getActivity().getString(R.string.missing_note)+"\n";

		if(crashText.length()>0){
			Bundle b = new Bundle();
			b.putString("text", crashText);
			b.putString("ok", getString(R.string.ok));
			Utils.showPopup(getActivity(), b);
		}else{
	    	// Blocking progress dialog with a custom layout; both response listeners dismiss it if
	    	// it is still showing.
	    	progressDialog = ProgressDialog.show(getActivity(), null, null);
	        progressDialog.setContentView(R.layout.progress_dialog);
            String url;
            if(event==null) url = "https://api.memorial.example/v1/event/create/";
            else url = "https://api.memorial.example/v1/event/update/";
	        SimpleMultiPartRequest postRequest = new SimpleMultiPartRequest(Request.Method.POST, url, new Response.Listener<String>() {
	        	@Override
	        	public void onResponse(String response) {
        			// The reply is parsed as an EventResponse. A success value of 1 opens the
        			// profile timeline, any other value goes to showApiError, and malformed JSON
        			// shows a toast.
        			if(progressDialog.isShowing()){
        				try{
        					progressDialog.dismiss();
        				}catch(Exception e){
        					e.printStackTrace();
        				}
        			}
                    Gson gson = new Gson();
                    try{
                        EventResponse eventResponse = gson.fromJson(response, EventResponse.class);
                        if(eventResponse.getSuccess()==1){
                            // On success the cached toapi.png is deleted, and after navigation the
                            // whole file cache is cleared.
                            File filename = fileCache.getFileNoHash("toapi.png");
                            filename.delete();
                            Bundle b = new Bundle();
                            // Passes the first four characters of the yyyy-MM-dd text, the year,
                            // so the timeline opens on that year. The saved event is handed over
                            // together with a refresh flag.
                            b.putString("CurrentYear", eventDate.substring(0, 4));
                            b.putSerializable("Profile", profile);
                            b.putInt("ActiveTab", ProfilePage.TAB_TIMELINE);
                            b.putBoolean("RefreshTimeLine", true);
                            b.putSerializable("Event", eventResponse.getData());
                            Utils.replaceFragment("ProfilePage", EventEdit.this.getActivity(), b, false);
                            fileCache.clear();

                        }else{
                            Utils.showApiError(EventEdit.this.getActivity(), eventResponse.getError());
                        }
                    }catch(JsonSyntaxException e){
                        Toast.makeText(EventEdit.this.getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }           
	        	}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
    			// On a network or HTTP failure, only the dialog is closed and a connection-error
    			// toast shown; the form input stays for a retry.
    			if(progressDialog.isShowing()){
    				try{
    					progressDialog.dismiss();
    				}catch(Exception e){
    					e.printStackTrace();
    				}
    			}
                Toast.makeText(EventEdit.this.getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }){
        	 @Override
             public Map<String, String> getHeaders() throws AuthFailureError {
                 HashMap<String, String> headers = new HashMap<String, String>();
        		 String lang = MyApplication.sp.getString("USERLANG", "en");
                 headers.put("X-ME-Client-Lang", lang);
                 return headers;
             }
        };

        // The auth token comes from shared preferences; an empty string is sent when none is
        // stored.
        postRequest.addMultipartParam("AuthToken", "text/plain", MyApplication.sp.getString("USERTOKEN", ""));
        postRequest.addMultipartParam("EventDate", "text/plain", eventDate);
        postRequest.addMultipartParam("EventLocationName", "text/plain", etEventLocation.getText().toString());
        postRequest.addMultipartParam("EventMessage", "text/plain", etEventNote.getText().toString());
        // EventPriority sends 2 for important and 1 otherwise, EventPrivate sends 1 for hidden and
        // 0 otherwise, and EventType is always 1.
        postRequest.addMultipartParam("EventPriority", "text/plain", (cbImportant.isChecked()) ? "2" : "1");
        postRequest.addMultipartParam("EventType", "text/plain", "1");
        postRequest.addMultipartParam("EventTitle", "text/plain", etEventTitle.getText().toString());
        postRequest.addMultipartParam("EventPrivate", "text/plain", (cbHidden.isChecked()) ? "1" : "0");

        Log.d(TAG, "etEventNote: "+etEventNote.getText().toString());

        // RevealTime is sent only for hidden events: 1 for profile closure, or 2 for a countdown
        // together with the typed day count, such as "30". With neither option selected, no
        // RevealTime is sent.
        if(cbHidden.isChecked()){
        	if(rbProfileClosure.isChecked())postRequest.addMultipartParam("RevealTime", "text/plain", "1");
        	else if(rbCountdown.isChecked()){
                postRequest.addMultipartParam("RevealTime", "text/plain", "2");
                postRequest.addMultipartParam("EventPrivateDays", "text/plain", etCountdownDays.getText().toString());
        	}
        }

        // The video found in the note is always written at index 0 of the EventMedia items.
        if(!videoService.equals("") && !videoId.equals("")){
            postRequest.addMultipartParam("EventMedia[items][0][type]", "text/plain", "video");
            postRequest.addMultipartParam("EventMedia[items][0][service]", "text/plain", videoService);
            postRequest.addMultipartParam("EventMedia[items][0][id]", "text/plain", videoId);
        }

		// Updates identify the event by EventID, while creates attach it to the profile by
		// ProfileID, so profile must be set when event is null.
		if(event!=null){
            postRequest.addMultipartParam("EventID", "text/plain", event.getEventID());
        }else{
            postRequest.addMultipartParam("ProfileID", "text/plain", profile.getProfileID());
        }

		// Each media item gets the index of its position in the list, counted from 1 when the note's
		// video takes index 0, because i advances for every item whatever its type. For example, with
		// no video in the note, a server photo and a new photo get indices 0 and 1, and the file part
		// is named EventMediaFiles[1]. A saved video is sent again, at index 0, only while the note
		// still links it.
		if(medias.getItems().size()>0){
			int i = videoId.equals("") ? 0 : 1;
			for(MediaItem media : medias.getItems()){
                if(media.getType().equals("photo")){
                    // A photo already on the server is sent by url together with its delete flag.
                    if(media.getUrl()!=null){ // server fele
                        postRequest.addMultipartParam("EventMedia[items]["+i+"][type]", "text/plain", media.getType());
                        postRequest.addMultipartParam("EventMedia[items]["+i+"][url]", "text/plain", media.getUrl());
                        postRequest.addMultipartParam("EventMedia[items]["+i+"][delete]", "text/plain", String.valueOf(media.isDelete()));
                        if(media.getDesc()!=null){
                            postRequest.addMultipartParam("EventMedia[items]["+i+"][desc]", "text/plain", media.getDesc());
                            Log.d(TAG, "EventMedia[items]["+i+"][desc]"+media.getDesc());
                        }
                        Log.d(TAG, "EventMedia[items]["+i+"][url] "+media.getUrl());
                    }
                    // A newly picked photo is uploaded as a file part unless it is marked deleted,
                    // in which case it is left out.
                    if(media.getLocalFileName()!=null && !media.isDelete()){ // uj allomanyok feltoltese
                        postRequest.addMultipartParam("EventMedia[items]["+i+"][type]", "text/plain", media.getType());
                        postRequest.addMultipartParam("EventMedia[items]["+i+"][filename]", "text/plain", media.getLocalFileName());
                        if(media.getDesc()!=null){
                            postRequest.addMultipartParam("EventMedia[items]["+i+"][desc]", "text/plain", media.getDesc());
                            Log.d(TAG, "EventMedia[items]["+i+"][desc]"+media.getDesc());
                        }
                        File file = new File(media.getLocalFileUri());
                        postRequest.addFile("EventMediaFiles["+i+"]", file.getAbsolutePath());
                        Log.d(TAG, "EventMedia[items]["+i+"][filename]"+media.getLocalFileName()+" path: "+file.getAbsolutePath());
                    }
                }
                if(media.getType().equals("video") && videoId.equals(media.getVideoId())){
                    postRequest.addMultipartParam("EventMedia[items][0][type]", "text/plain", media.getType());
                    postRequest.addMultipartParam("EventMedia[items][0][service]", "text/plain", media.getService());
                    postRequest.addMultipartParam("EventMedia[items][0][id]", "text/plain", media.getVideoId());
                }
                i++;
	        }
		}

        Log.d(TAG, "postRequest: "+postRequest.toString());
        // Uses the same cancel tag as the Vimeo lookup.
        MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
		}
	}

    /**
     * Handles the chooser result. Cancelled results and other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case PHOTO_PICKER_ID:
                if(resultCode == Activity.RESULT_OK){
                    final boolean isCamera;
                    // A camera writing to EXTRA_OUTPUT may return no intent, so null data counts
                    // as camera. An intent with no action counts as the multi-image picker when it
                    // holds the picker's paths, else as camera; otherwise the action decides.
                    if(data == null) {
                        isCamera = true;
                    } else {
                        final String action = data.getAction();
                        if(action == null) {
                            isCamera = !data.hasExtra("all_path");
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }

                    if(isCamera) {
                        // The camera photo is read from outputFileUri under the fileName chosen in
                        // selectPhotos. No EXIF date is taken from it.
                        medias.getItems().add(new MediaItem("photo", outputFileUri.getPath(), fileName));
                    } else {
                        // The picker returns its selection as a string-array extra of file paths.
                        // Each path becomes a photo item named by the text after its last slash,
                        // so a path ending in /a.jpg gives a.jpg.
                        final String[] all_path = data.getStringArrayExtra("all_path");
                        for (String string : all_path) {
                            String fileName = string.substring(string.lastIndexOf("/")+1);
                            Log.d(TAG, "filename:"+fileName);
                            medias.getItems().add(new MediaItem("photo", string, fileName));

                            //adatum beallitasa, ha ez az elso feltoltott kep
                            if(medias.getActiveItems().size()==1){
                                // EXIF dates use the form yyyy:MM:dd HH:mm:ss and are rewritten as
                                // yyyy-MM-dd. This runs only while getActiveItems() holds exactly
                                // one item, so later photos in the same batch do not override the
                                // date. A missing or unparsable EXIF date leaves the current date.
                                String exifDate = Utils.getExifDate(string);
                                Log.d(TAG, "exifDate:"+exifDate);
                                if(exifDate!=null && !exifDate.equals("")){
                                    Log.d(TAG, "exifDate nem ures");
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                                    try {
                                        Date date = sdf.parse(exifDate);
                                        Log.d(TAG, "sdf parse: "+date.getTime());
                                        eventDateMS = date.getTime();
                                        eventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                                        etEventDate.setText(DateUtils.formatDateTime(getActivity(), date.getTime(), DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_YEAR));
                                    } catch (ParseException e) {
                                    }
                                }
                            }
                        }
                    }
                    // Refreshes the grid once, after all new items are added.
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Opens a DatePickerFragment through the child fragment manager. Any picker already shown
     * under the same tag is removed in the same transaction, so only one exists. The picker id and
     * starting date travel in its arguments, and the result returns through onDateSet because this
     * fragment is set as the target.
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
		
		DatePickerFragment newFragment = DatePickerFragment.newInstance(b);
		newFragment.setTargetFragment(this, 23);
		newFragment.show(ft, "DatePickerFragment");
	}
	
	@Override
	public void onDateSet(int picker, int year, int month, int day, boolean showDate) {
        // Calendar.getInstance starts at the current moment, so the chosen date keeps the current
        // time of day. month is passed straight to Calendar.set, which counts months from 0.
        Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String isoDate = sdf.format(c.getTime());
        
		// Results from other pickers, or with showDate false, leave the date fields untouched.
		if(picker==DATE_DIALOG_EVENT && showDate){
			eventDate = isoDate;
			eventDateMS = c.getTimeInMillis();
		    etEventDate.setText(DateUtils.formatDateTime(getActivity(), c.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_YEAR));
	        btnClearEventDate.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Places the delete icon so its top sits 25 dp above the bottom of the preview, using the
	 * drawable's intrinsic height. For example, a 480 px high image puts it at 480 minus the pixel
	 * value of 25 dp. Does nothing until ivPhoto has a drawable.
	 */
	private void setDeleteButtonPosition(){
		if(ivPhoto!=null && ivPhoto.getDrawable()!=null){

			Drawable drawable = ivPhoto.getDrawable();
			int bitmapHeight = drawable.getIntrinsicHeight(); 
		    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ivDelPhoto.getLayoutParams();
		    params.topMargin = bitmapHeight - Utils.dpi2pixel(25);
		    ivDelPhoto.setLayoutParams(params);
		    ivDelPhoto.setVisibility(View.VISIBLE);
		}
	}	

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onAddNewPhotoClick() {
        selectPhotos();
    }

    /**
     * Picks a new cache file named from the current time in milliseconds. It then offers a chooser
     * whose main target is the "MultiImagePicker" action, plus one entry per installed camera app,
     * each told to write to that file. Each call overwrites fileName and outputFileUri, so only
     * the latest call's camera file is read back.
     */
    public void selectPhotos(){
        fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";      // image file name
        outputFileUri = Uri.fromFile(fileCache.getFileNoHash(fileName));

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        final Intent multiImagePicker = new Intent("MultiImagePicker");

        final Intent chooserIntent = Intent.createChooser(multiImagePicker, getResources().getString(R.string.please_select_a_photo));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, PHOTO_PICKER_ID);
    }

    /**
     * Returns a new list of new MediaItem objects built field by field from the shared list,
     * including items marked for deletion.
     */
    public static ArrayList<MediaItem> getMediaItems(){
    	ArrayList<MediaItem> items= new ArrayList<MediaItem>();
    	for(MediaItem mediaItem : medias.getItems()){
    		items.add(new MediaItem(mediaItem.getType(), mediaItem.getThumbnail(), mediaItem.getLarge(), mediaItem.getService(), mediaItem.getUrl(), mediaItem.getDesc(), mediaItem.isDelete(), mediaItem.getLocalFileUri(), mediaItem.getLocalFileName(), mediaItem.getId()));
    	}
        return items;
    }

    /**
     * Replaces the shared list's items and refreshes the grid. A view must have been built first,
     * since medias and mAdapter are null before that.
     */
    public static void setMedias(EventMedia aMedias){
        medias.setItems(aMedias.getItems());
        mAdapter.notifyDataSetChanged();
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	
}
