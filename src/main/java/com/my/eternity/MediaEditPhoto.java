/*
 * Pager-based media review like the event editor's, but fed from and returned to PhotoEdit's
 * static media list. It is built on a plain Activity and does no caller fragment lookup. onCreate
 * reads the optional Position extra, puts PhotoEdit.getMediaItems into a new EventMedia and binds
 * it to a MediaEditorAdapter, with this activity as both delete and accept listener. Deletes and
 * accepts both push the list back with PhotoEdit.setMedias, and accept also finishes.
 */
package com.my.eternity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.MediaEditorAdapter;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.METextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MediaEditPhoto extends Activity implements MediaEditorAdapter.MediaDelete, MediaEditorAdapter.MediaEditAccept {

    public static final String TAG = "MediaEditPhoto";

    private int mPosition = 0;
    private MEButton btnAccept, btnClose, btnTrash;
    private ProgressBar progressBar;
    private METextView tvPosition;
    private FrameLayout flPhotos;
    private ImageViewTouch ivPhoto;
    private ViewPager vpPhotos;
    private int current;
    private MediaEditorAdapter mMediaEditorAdapter;
    private EventMedia mMediaItems;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Position defaults to 0 when no extras are given.
        if (getIntent().getExtras() != null) {
            mPosition = getIntent().getIntExtra("Position", 0);
        }
        setContentView(R.layout.media_editor);

        vpPhotos = (ViewPager) findViewById(R.id.vpPhotos);
        flPhotos = (FrameLayout) findViewById(R.id.flPhotos);
        btnAccept = (MEButton) findViewById(R.id.btnAccept);
        tvPosition = (METextView) findViewById(R.id.tvPosition);
        btnTrash = (MEButton) findViewById(R.id.btnTrash);

        mMediaItems = new EventMedia();
        mMediaItems.setItems(PhotoEdit.getMediaItems());
        mMediaEditorAdapter = new MediaEditorAdapter(this, mMediaItems, this, this);

        vpPhotos.setAdapter(mMediaEditorAdapter);

        vpPhotos.setCurrentItem(mPosition, true);
        // Page changes are not tracked, because all three callbacks are empty.
        vpPhotos.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports a screen view named after this class's simple name on every resume.
        Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        String screenName = getClass().getSimpleName();
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Keeps the deleted page's index unless it equals the adapter's count, then steps back one:
     * position 2 with count 2 selects 1. Setting the adapter again forces the pager to rebuild,
     * and a count of 0 finishes the activity.
     */
    @Override
    public void onMediaDelete(int position) {
        int count = mMediaEditorAdapter.getCount();
        if (count>0) {
            int i = position;
            if (position == count)
                i = position - 1;

            vpPhotos.setAdapter(mMediaEditorAdapter);
            mMediaEditorAdapter.notifyDataSetChanged();
            vpPhotos.setCurrentItem(i, true);
        }
        else
            this.finish();
        // Runs after either branch, so PhotoEdit gets the list even when the activity is closing.
        PhotoEdit.setMedias(mMediaItems);
    }

    @Override
    public void onMediaEditAccept() {
        PhotoEdit.setMedias(mMediaItems);
        this.finish();
    }
}
