/*
 * Drives a swipeable editor over an event's active media items, where each page shows one photo,
 * an editable note, a page counter and accept and trash buttons. Remote photos load through the
 * shared Volley loader and local files through Universal Image Loader, which the constructor
 * configures. Note edits and delete flags are written straight into the MediaItem objects, and the
 * accept and delete callbacks hand control back to the owner. Because rows is re-read from
 * eventMedia on every notifyDataSetChanged, the EventMedia decides the page list.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.METextView;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class MediaEditorAdapter extends PagerAdapter {
    private Context mContext;
    private List<MediaItem> rows;
    /**
     * Source of the page list. The constructor and notifyDataSetChanged both reassign rows from
     * its getActiveItems.
     */
    private EventMedia eventMedia;
    private MediaDelete deleteListener;
    private MediaEditAccept acceptListener;
    /**
     * Universal Image Loader singleton, used here only for local files.
     */
    ImageLoader imageLoader;

    public interface MediaDelete {
        void onMediaDelete(int pos);
    }

    public interface MediaEditAccept {
        void onMediaEditAccept();
    }

    public MediaEditorAdapter(Context context, EventMedia aRows, MediaDelete aListener,
            MediaEditAccept mListener) {
        mContext = context;
        deleteListener = aListener;
        acceptListener = mListener;
        eventMedia = aRows;
        this.rows = eventMedia.getActiveItems();

        Log.d("MediaEditorAdapter", "eventMedia: " + eventMedia.toString());

        // Images are cached in memory and on disc, scaled exactly to the view, and decoded as
        // RGB_565, which takes two bytes per pixel instead of four.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .delayBeforeLoading(0).cacheOnDisc(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Caps the memory cache at 2 * 1024 * 1024 bytes. The configuration goes to the shared
        // singleton from getInstance, not to a private loader.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(mContext)
                .defaultDisplayImageOptions(defaultOptions).memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024);
        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    /**
     * Refreshes rows from eventMedia before notifying the pager. This way getCount and
     * instantiateItem see the list as it stands after changes such as the trash button's delete
     * flag.
     */
    @Override
    public void notifyDataSetChanged() {
        this.rows = eventMedia.getActiveItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged, so a trashed page leaves the pager and the
     * others show their new positions.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public MediaItem getItem(int position) {
        return rows.get(position);
    }

    /**
     * Appends to the list last returned by getActiveItems. The next notifyDataSetChanged replaces
     * that reference with a new call.
     */
    public void add(MediaItem aMediaItem) {
        this.rows.add(aMediaItem);
    }

    /**
     * Pages are identified by their root view, so the root of media_editor_row must be a
     * FrameLayout for this cast.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((FrameLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Context context = mContext;
        final MediaItem row = rows.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.media_editor_row, null);

        final ProgressBar pbPhoto = (ProgressBar) itemView.findViewById(R.id.pbPhoto);
        final ImageView ivPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);

        final MEEditText etEventNote = (MEEditText) itemView.findViewById(R.id.etEventNote);
        final LinearLayout llEditButtons = (LinearLayout) itemView.findViewById(R.id.llEditButtons);
        final LinearLayout llEventNote = (LinearLayout) itemView.findViewById(R.id.llEventNote);

        MEButton btnAccept = (MEButton) itemView.findViewById(R.id.btnAccept);
        METextView tvPosition = (METextView) itemView.findViewById(R.id.tvPosition);
        MEButton btnTrash = (MEButton) itemView.findViewById(R.id.btnTrash);

        // The note is filled before the TextWatcher is attached, so this first text is not written
        // back into the item.
        etEventNote.setText(row.getDesc());

        // Shows a one-based position, so the third page of five reads "3/5".
        tvPosition.setText((position + 1) + "/" + getCount());

        final Resources res = context.getResources();

        // A non-empty remote URL takes priority; the local file is used only when there is no URL.
        if (row.getUrl() != null && !row.getUrl().equals("")) {
            com.android.volley.toolbox.ImageLoader volleyImageLoader = MyApplication.getInstance().getImageLoader();
            int itemWidth = MyApplication.SCREEN_WIDTH_FULL;
            // Builds the full-width rendition from the text before the first hyphen. With a width
            // of 1080, "abc-full.jpg" becomes "abc-w1080.jpg".
            String imgUrl = row.getUrl().substring(0, row.getUrl().indexOf("-"));
            imgUrl += "-w" + String.valueOf(itemWidth) + ".jpg";

            volleyImageLoader.get(imgUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    pbPhoto.setVisibility(View.GONE);
                    ivPhoto.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
                }

                @Override
                public void onResponse(
                        com.android.volley.toolbox.ImageLoader.ImageContainer response,
                        boolean isImmediate) {
                    // A first callback with a null bitmap means the image is not cached yet, so
                    // the progress bar stays up until the bitmap arrives.
                    if (response.getBitmap() != null) {
                        pbPhoto.setVisibility(View.GONE);
                        ivPhoto.setImageBitmap(response.getBitmap());
                    }
                }
            });
        } else if (row.getLocalFileUri() != null && !row.getLocalFileUri().equals("")) {
            try {
                imageLoader.displayImage("file://"+row.getLocalFileUri(), ivPhoto, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        ivPhoto.setImageResource(R.drawable.icon_loading);
                        super.onLoadingStarted(imageUri, view);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        etEventNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Every keystroke copies the whole text into the item, so the edited note lives in the
            // MediaItem with no separate save step.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                row.setDesc(s.toString());
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptListener.onMediaEditAccept();
            }
        });

        // Sets the delete flag and refreshes the list before telling the owner. The owner receives
        // the position this page had when it was created.
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.setDelete(true);
                MediaEditorAdapter.this.notifyDataSetChanged();
                deleteListener.onMediaDelete(position);
            }
        });

        // Tapping the photo shows or hides the buttons and the note together, based on the
        // buttons' current visibility.
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llEditButtons.getVisibility() == View.VISIBLE) {
                    llEditButtons.setVisibility(View.GONE);
                    llEventNote.setVisibility(View.GONE);
                } else {
                    llEditButtons.setVisibility(View.VISIBLE);
                    llEventNote.setVisibility(View.VISIBLE);
                }
            }
        });

        ((ViewPager) container).addView(itemView, 0);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((FrameLayout) object);
    }
}
