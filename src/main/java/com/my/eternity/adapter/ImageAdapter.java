/*
 * Supplies gallery row views for a list of media items, reusing rows through a holder and loading
 * each thumbnail with the application's shared Volley image loader. Each remote URL is rewritten
 * to ask for a smaller rendition before it is loaded.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.util.Utils;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	/**
	 * The list is kept by reference, so add also changes the caller's list, and
	 * notifyDataSetChanged must follow for the view to redraw.
	 */
	private final List<MediaItem> rows;
	private Context ctx;

	public ImageAdapter(Context context, List<MediaItem> aRows) {
		this.rows = aRows;
		this.ctx = context;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	public void add(MediaItem aMediaItem) {
		this.rows.add(aMediaItem);
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        MediaItem row = rows.get(position);
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;

		// A row is inflated only when no recycled view is passed in. The holder stored as the tag
		// saves the findViewById lookups when a row is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_row, parent, false);
			holder = new ViewHolder();
			holder.ivGalleryImg = (ImageView) convertView.findViewById(R.id.ivGalleryImg);
			holder.pbGallery = (ProgressBar) convertView.findViewById(R.id.pbGallery);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        final Resources res = ctx.getResources();

        // A reused row drops the request of the item it showed before
        if (holder.request != null) {
            holder.request.cancelRequest();
        }
        if (!row.getUrl().equals("")) {
            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
            // Keeps the text before the first hyphen and appends a size suffix. For example, if
            // dpi2pixel(100) returns 200, "abc-full.jpg" becomes "abc-x200.jpg".
            String imgUrl = row.getUrl().substring(0, row.getUrl().indexOf("-"));
            imgUrl += "-x" + Utils.dpi2pixel(100) + ".jpg";

            final ViewHolder finalHolder = holder;

            // Set visible before every request because a recycled row may still have it hidden
            // from an earlier image.
            holder.pbGallery.setVisibility(View.VISIBLE);
            holder.request = imageLoader.get(imgUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    finalHolder.pbGallery.setVisibility(View.GONE);
                    finalHolder.ivGalleryImg.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
                }

                @Override
                public void onResponse(
                        com.android.volley.toolbox.ImageLoader.ImageContainer response,
                        boolean isImmediate) {
                    // Volley can answer first with a null bitmap when the image is not cached. In
                    // that case the progress bar stays until a later call brings the bitmap.
                    if (response.getBitmap() != null) {
                        finalHolder.pbGallery.setVisibility(View.GONE);
                        finalHolder.ivGalleryImg.setImageBitmap(response.getBitmap());
                    }

                }
            });
        } else {
            holder.ivGalleryImg.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
        }

		return convertView;
	}

    static class ViewHolder {
		ProgressBar pbGallery;
		ImageView ivGalleryImg;
		ImageLoader.ImageContainer request;
	}
}
