/*
 * Fills profile photo cells from a Profile list held by reference, so add() also changes the
 * caller's list. getView recycles cells through a ViewHolder that keeps the image view and its
 * pending Volley image request. The cell at position 11 is always drawn as a reload button that
 * calls the RefreshBrowse listener. Every other cell loads that profile's photo and opens
 * ProfilePage for it on click.
 */
package com.my.eternity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.RoundedImageView;

import java.util.ArrayList;

/**
 * Adapter used on the browse page
 */
public class BrowseAdapter extends BaseAdapter {

	private final ArrayList<Profile> rows;
	private Context ctx;
	/**
	 * Set only by the three-argument constructor; the reload cell at position 11 calls it.
	 */
	private RefreshBrowse refreshListener;

	/** Interface to reload profiles on browse page */
	public interface RefreshBrowse {
		public void onRefreshBrowse();
	}

	public BrowseAdapter(Context context, ArrayList<Profile> aRows) {
		this.rows = aRows;
		this.ctx = context;
	}

	public BrowseAdapter(Context context, ArrayList<Profile> aRows,
			RefreshBrowse aListener) {
		this.rows = aRows;
		this.ctx = context;
		this.refreshListener = aListener;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	public void add(Profile aProfile) {
		rows.add(aProfile);
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	/**
	 * Ids are plain positions, so they change whenever rows shift.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Get a reference to the object that holds this row + data
		final Profile row = rows.get(position);

		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.browse_row, parent, false);
			holder = new ViewHolder();
			holder.ivProfileImg = (RoundedImageView) convertView
					.findViewById(R.id.ivProfileImg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Load details into list row
		Resources res = ctx.getResources();
		// Cancels the load started for the row this recycled cell showed before, so a late reply
		// cannot put an old photo into the new row.
		if (holder.request != null) {
			holder.request.cancelRequest();
		}
		// Position 11 ignores the row's own data: for example, with 12 profiles the last one is
		// never shown, and its cell becomes the reload button.
		if (position == 11) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.ivProfileImg.setBackground(res
						.getDrawable(R.drawable.icon_reload_button));
			} else {
				holder.ivProfileImg.setBackgroundDrawable(res
						.getDrawable(R.drawable.icon_reload_button));
			}
			holder.ivProfileImg.setImageDrawable(null);
			holder.ivProfileImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refreshListener.onRefreshBrowse();
				}
			});
		} else {
			// Clears any reload background left on a recycled cell that was last used at position
			// 11.
			holder.ivProfileImg.setBackgroundResource(0);
			if (!row.getProfilePhoto().equals("")) {
				// Get a reference to the imageloader
				ImageLoader imageLoader = MyApplication.getInstance()
						.getImageLoader();

				// Call imageLoader (set a loading image and error image
				// in case the background thread can't load this)
				holder.request = imageLoader
						.get(row.getProfilePhoto(),
								ImageLoader.getImageListener(
										holder.ivProfileImg,
										R.drawable.icon_loading,
										R.drawable.icon_error));
			} else {
				// An empty photo URL shows the loading icon as a placeholder instead of starting a
				// request.
				holder.ivProfileImg.setImageDrawable(res
						.getDrawable(R.drawable.icon_loading));
			}

			holder.ivProfileImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("Profile", row);
					Utils.replaceFragment("ProfilePage", ctx, bundle, false);
				}
			});
		}

		return convertView;
	}

	static class ViewHolder {
		RoundedImageView ivProfileImg;
		/**
		 * Handle to the image load in flight for this cell, kept so the next getView can cancel
		 * it.
		 */
		ImageLoader.ImageContainer request;
	}
}
