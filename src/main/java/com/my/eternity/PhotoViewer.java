/*
 * A full-screen activity that shows media items in a swipeable pager with a thumbnail gallery
 * strip kept in step with it. The items come from the "ArchiveMedia" extra when present, otherwise
 * from "EventMedia", and both adapters get that same list. Selecting a thumbnail moves the pager,
 * swiping the pager moves the gallery selection, tapping the photo frame shows or hides the
 * gallery, and the close button finishes the activity.
 */
package com.my.eternity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.ImageAdapter;
import com.my.eternity.adapter.PhotoPagerAdapter;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.view.MEButton;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.List;

public class PhotoViewer extends Activity {
	public static final String TAG = "PhotoViewer";

	private ImageViewTouch ivPhoto;

	private ProgressBar progressBar;

	private EventMedia mEventMedia;

	private EventMedia mArchiveMedia;

	private FrameLayout flPhotos;

	private Gallery mGallery;

	private ImageAdapter mAdapter;

	private MEButton btnClose;

	private ViewPager vpPhotos;

	private PhotoPagerAdapter mPhotoPageAdapter;

	private List<MediaItem> mMediaItems;

	private int current;

    /**
     * The last position the gallery selected; onPageSelected compares against it so a page change
     * started by the gallery is not sent back to the gallery.
     */
    private int galleryPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ArchiveMedia is read second, so it wins when both extras are present; with neither,
		// mMediaItems stays null and goes to both adapters as such.
		if (getIntent().getExtras() != null) {
			mEventMedia = (EventMedia) getIntent().getSerializableExtra("EventMedia");
            if (mEventMedia != null) {
                mMediaItems = mEventMedia.getItems();
            }
            mArchiveMedia = (EventMedia) getIntent().getSerializableExtra("ArchiveMedia");
            if (mArchiveMedia != null) {
                mMediaItems = mArchiveMedia.getItems();
            }
		}

		setContentView(R.layout.photo_viewer);

		btnClose = (MEButton) findViewById(R.id.btnClose);
		mGallery = (Gallery) findViewById(R.id.gallery);
		vpPhotos = (ViewPager) findViewById(R.id.vpPhotos);
        flPhotos = (FrameLayout) findViewById(R.id.flPhotos);

        mPhotoPageAdapter = new PhotoPagerAdapter(this, mMediaItems);
        vpPhotos.setAdapter(mPhotoPageAdapter);

        mAdapter = new ImageAdapter(this, mMediaItems);
		mGallery.setAdapter(mAdapter);

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                galleryPosition = pos;
                vpPhotos.setCurrentItem(pos, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        vpPhotos.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // E.g. swiping from page 3 to 4 sets the gallery to 4, whose onItemSelected stores
                // 4 and asks the pager for the page it already shows.
                if (galleryPosition != position) {
                    mGallery.setSelection(position, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tapping the photo area toggles the thumbnail strip between visible and gone.
        flPhotos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mGallery.getVisibility() == View.VISIBLE) {
                    mGallery.setVisibility(View.GONE);
                } else {
                    mGallery.setVisibility(View.VISIBLE);
                }
            }
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sends a view hit named after this class to the global analytics tracker.
		Tracker t = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName(getClass().getSimpleName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}


}
