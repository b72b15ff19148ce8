/*
 * Full-screen pager for reviewing the event editor's media items. It is opened with an optional
 * start Position and the name of the calling fragment. onCreate puts EventEdit's static media list
 * into a new EventMedia, binds it to a MediaEditorAdapter and pages to the start position. The
 * adapter calls back onMediaDelete and onMediaEditAccept. Both hand the list back through the
 * static EventEdit.setMedias, and accept then closes the activity.
 */
package com.my.eternity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.MediaEditorAdapter;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.METextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MediaEdit extends FragmentActivity implements MediaEditorAdapter.MediaDelete, MediaEditorAdapter.MediaEditAccept {

    public static final String TAG = "MediaEdit";

    /**
     * Start page, taken from the Position extra; it is 0 when there are no extras.
     */
    private int mPosition = 0;
    private MEFragment fragment;
    private MEButton btnAccept, btnClose, btnTrash;
    private ProgressBar progressBar;
    private METextView tvPosition;
    private FrameLayout flPhotos;
    private ImageViewTouch ivPhoto;
    private ViewPager vpPhotos;
    private int current;
    private MediaEditorAdapter mMediaEditorAdapter;
    private EventMedia mMediaItems;
    private String fragmentName;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FragmentName picks which tagged fragment to look up, and other names leave fragment
        // null. When any extras are sent, FragmentName must be present, since equals is called on
        // it.
        if (getIntent().getExtras() != null) {
            mPosition = getIntent().getIntExtra("Position", 0);
            fragmentName = getIntent().getStringExtra("FragmentName");
            FragmentManager fm = getSupportFragmentManager();
            if (fragmentName.equals("EventEdit"))
                fragment = (MEFragment) fm.findFragmentByTag("EventEdit");
            else if (fragmentName.equals("PhotoEdit"))
                fragment = (MEFragment) fm.findFragmentByTag("PhotoEdit");
        }
        setContentView(R.layout.media_editor);

        vpPhotos = (ViewPager) findViewById(R.id.vpPhotos);
        flPhotos = (FrameLayout) findViewById(R.id.flPhotos);
        btnAccept = (MEButton) findViewById(R.id.btnAccept);
        tvPosition = (METextView) findViewById(R.id.tvPosition);
        btnTrash = (MEButton) findViewById(R.id.btnTrash);

        // The adapter works on this EventMedia, and the same object is later handed back to
        // EventEdit.
        mMediaItems = new EventMedia();

        mMediaItems.setItems(EventEdit.getMediaItems());
        // This activity is passed as both the delete listener and the accept listener.
        mMediaEditorAdapter = new MediaEditorAdapter(this, mMediaItems, this, this);

        vpPhotos.setAdapter(mMediaEditorAdapter);

        vpPhotos.setCurrentItem(mPosition, true);
        // All three listener methods are empty, so paging changes no state here.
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
     * Called by the adapter for a delete at position. The pager keeps that index unless it equals
     * the adapter's count, in which case it steps back one: with count 3 and position 3 it selects
     * 2. Setting the adapter again makes the pager rebuild its pages. When the count is 0 the
     * activity finishes. In both cases the list is handed back to EventEdit afterwards.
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
        Log.d(TAG, "onMediaDelete adatok visszaadasa EventEditnek");
        EventEdit.setMedias(mMediaItems);
    }

    @Override
    public void onMediaEditAccept() {
        Log.d(TAG, "onMediaEditAccept adatok visszaadasa EventEditnek: " + mMediaItems.toString());
        EventEdit.setMedias(mMediaItems);
        this.finish();
    }
}
