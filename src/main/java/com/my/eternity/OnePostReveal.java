/*
 * Shows one post of a profile, either an event or an archive photo, inside a parent fragment, and
 * lets the user jump from it to the full timeline or archive tab. The profile, event and photo
 * arrive as serializable arguments from newInstance and are read again by onCreate and
 * setParameters under the same three keys. onCreateView fills the matching row through the
 * adapter's static configure method and shows only that row. The click handlers cast the parent to
 * ProfilePage, so this fragment must be hosted as a child of that page.
 */
package com.my.eternity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.ArchiveAdapter;
import com.my.eternity.adapter.EventAdapter;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEFragment;

public class OnePostReveal extends MEFragment {
	
	public static final String TAG = "OnePostReveal";
	private MEButton btnViewFull;
	private Profile mProfile;
	private Event mEvent;
	private Archive mPhoto;
	/**
	 * Set in onCreateView from getParentFragment, and used by the view-full handlers to pop the
	 * parent's child stack and switch its tab.
	 */
	private MEFragment parentFragment;
	
	private View vEventRow;
	private View vPhotoRow;
	
	/**
     * Returns a new instance of this fragment showing the given event or photo.
     */
    public static OnePostReveal newInstance(Profile profile, Event event, Archive photo) {
    	OnePostReveal fragment = new OnePostReveal();
        Bundle args = new Bundle();
        args.putSerializable("Profile", profile);
        args.putSerializable("Event", event);
        args.putSerializable("Archive", photo);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void setParameters(Bundle bundle) {
    	// Lets the host swap in new content; the fields change here, but the rows are only rebuilt
    	// on the next onCreateView.
    	mEvent = (Event) bundle.getSerializable("Event");
    	mPhoto = (Archive) bundle.getSerializable("Archive");
    	mProfile = (Profile) bundle.getSerializable("Profile");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfile = (Profile) getArguments().getSerializable("Profile");
        mEvent = (Event) getArguments().getSerializable("Event");
        mPhoto = (Archive) getArguments().getSerializable("Archive");
    }
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.one_post_reveal, container, false);
		
		btnViewFull = (MEButton) v.findViewById(R.id.btnViewFull);
		
		vEventRow = v.findViewById(R.id.llEventRow);
		vPhotoRow = v.findViewById(R.id.vPhotoRow);
		
		// A parent that is not a ProfilePage only fails later, at the cast inside a click handler.
		parentFragment = (MEFragment) getParentFragment();
		
		// An event wins when both an event and a photo were passed; if both are null, neither
		// row's visibility is set and the button gets no listener.
		if (mEvent != null) {
			// The holder is stored as the row's tag, as a list adapter would, so ConfigureEventRow
			// can work on this standalone row the same way.
			EventAdapter.ViewHolder holder = new EventAdapter.ViewHolder(vEventRow);
			vEventRow.setTag(holder);
			
			EventAdapter.ConfigureEventRow(vEventRow, holder, mEvent, mProfile, getActivity(), getActivity().getResources());
			
			vEventRow.setVisibility(View.VISIBLE);
			vPhotoRow.setVisibility(View.GONE);
			
			btnViewFull.setText(R.string.view_full_year);
			btnViewFull.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pops the top of the parent's child back stack synchronously, then opens the
					// timeline at the year taken from the first four characters of the event date,
					// e.g. "2014-06-30" gives "2014"; a date shorter than four characters throws.
					parentFragment.getChildFragmentManager().popBackStackImmediate();
					((ProfilePage) parentFragment).showTimeLineTab(mEvent.getEventDate().substring(0,4));
				}
			});
			
			holder.btnPostMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The edit screen gets the event and profile under the same keys this fragment
					// uses for its own arguments.
					Bundle b = new Bundle();
			    	b.putSerializable("Event", mEvent);
			    	b.putSerializable("Profile", mProfile);
					Utils.replaceFragment("EventEdit", getActivity(), b, true);
				}
			});
		}
		else if (mPhoto != null) {
			vEventRow.setVisibility(View.GONE);
			vPhotoRow.setVisibility(View.VISIBLE);
			
			btnViewFull.setText(R.string.view_all_archive);
			
			ArchiveAdapter.ViewHolder holder = new ArchiveAdapter.ViewHolder(vPhotoRow);
			vPhotoRow.setTag(holder);
			
			ArchiveAdapter.ConfigureArchiveRow(vPhotoRow, holder, mPhoto, mProfile, getActivity(), getActivity().getResources());
			
			btnViewFull.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same synchronous pop as the event case, followed by a switch to the archive
					// tab with no year filter.
					parentFragment.getChildFragmentManager().popBackStackImmediate();
					((ProfilePage) parentFragment).showArchiveTab();
				}
			});
			
			holder.btnPostMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The photo goes under the "Archive" key, so the edit screen receives the
					// existing item rather than starting a new one.
					Bundle b = new Bundle();
			    	b.putSerializable("Archive", mPhoto);
			    	b.putSerializable("Profile", mProfile);
					Utils.replaceFragment("PhotoEdit", getActivity(), b, true);
				}
			});
		}
			
        return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen name "Events" for both event and photo posts.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("Events");
		HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
		t.send(builder.build());		
	}
}
