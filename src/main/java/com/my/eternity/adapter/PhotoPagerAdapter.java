/*
 * Shows a read-only, swipeable gallery of media items with one zoomable photo per page, loaded at
 * full screen width through the shared Volley loader. Each page can reveal the item's description
 * with a toggle button, and the button is hidden when there is no description.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.METextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
	private Context mContext;
	/**
	 * Held by reference, so add changes the caller's list, and the pager sees new items only after
	 * notifyDataSetChanged.
	 */
	private final List<MediaItem> rows;

	public PhotoPagerAdapter(Context context, List<MediaItem> aRows) {
		mContext = context;
		this.rows = aRows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

    public MediaItem getItem(int position) {
        return rows.get(position);
    }

	public void add(MediaItem aMediaItem) {
		this.rows.add(aMediaItem);
	}

	/**
	 * The page object is the inflated root view, which must be a FrameLayout for this cast and for
	 * the one in destroyItem.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((FrameLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Context context = mContext;
		final MediaItem row = rows.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.photo_row, null);

        final ProgressBar pbPhoto = (ProgressBar) itemView.findViewById(R.id.pbPhoto);
		final ImageViewTouch ivPhoto = (ImageViewTouch) itemView.findViewById(R.id.ivPhoto);

        MEButton btnDesc = (MEButton) itemView.findViewById(R.id.btnDesc);
        final METextView tvPhotoDesc = (METextView) itemView.findViewById(R.id.tvPhotoDesc);

		// Sets fit-to-screen as the photo's starting scale before any zoom.
		ivPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
		final Resources res = context.getResources();
		int itemWidth = MyApplication.SCREEN_WIDTH_FULL;
		// Builds the full-width URL from the text before the first hyphen plus "-w", the width and
		// ".jpg". With a width of 720, "abc-full.jpg" becomes "abc-w720.jpg".
		String imgUrl = row.getUrl().substring(0, row.getUrl().indexOf("-"));
		imgUrl += "-w" + String.valueOf(itemWidth) + ".jpg";

		imageLoader.get(imgUrl, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
                pbPhoto.setVisibility(View.GONE);
				ivPhoto.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley can answer first with a null bitmap for an uncached image, so the
				// progress bar stays until the call that carries the bitmap.
				if (response.getBitmap() != null) {
                    pbPhoto.setVisibility(View.GONE);
					ivPhoto.setImageBitmap(response.getBitmap());
				}
			}
		});

        // Null and empty descriptions are treated the same: the button and the text are both
        // hidden, and the page shows only the photo.
        if (row.getDesc() != null && !row.getDesc().equals("")) {
            tvPhotoDesc.setText(row.getDesc());
            btnDesc.setVisibility(View.VISIBLE);
            btnDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap switches the description between visible and gone.
                    if(tvPhotoDesc.getVisibility() == View.VISIBLE) {
                        tvPhotoDesc.setVisibility(View.GONE);
                    } else {
                        tvPhotoDesc.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            btnDesc.setVisibility(View.GONE);
            tvPhotoDesc.setVisibility(View.GONE);
        }

		((ViewPager) container).addView(itemView, 0);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((FrameLayout) object);
	}
}
