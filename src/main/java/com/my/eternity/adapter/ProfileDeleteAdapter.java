/*
 * Shows a flat list of profiles in a settings layout where each row has a delete control. A tap on
 * that control hands the row's position to the Settings fragment's deleteProfileAtIndex, which
 * handles the removal. Rows are bound the same way as profile rows elsewhere: photo, private
 * badge, sponsor ribbon, name, link ID, follower count and dates. In my-profile mode the first row
 * is highlighted by its position, not by its profile type.
 */
package com.my.eternity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.Settings;
import com.my.eternity.pojo.Profile;
import com.my.eternity.view.METextView;
import com.my.eternity.view.RoundedImageView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ProfileDeleteAdapter extends BaseAdapter {
	private final ArrayList<Profile> rows;
	private int lastPosition = -1;
	private Context ctx;
	private boolean isMyProfile = false;
	private boolean forDeletion;
	private Settings fragment;

	/**
	 * isMyProfile stays false with this constructor, so no row is highlighted.
	 */
	public ProfileDeleteAdapter(Context aContext, ArrayList<Profile> aRows, Settings fragment) {
		rows = aRows;
		ctx = aContext;
		this.fragment = fragment;
	}

	public ProfileDeleteAdapter(Context aContext, ArrayList<Profile> aRows, boolean aIsMyProfile, Settings fragment) {
		rows = aRows;
		ctx = aContext;
		isMyProfile = aIsMyProfile;
		this.fragment = fragment;
	}

	public int getCount() {
		return rows.size();
	}

	public void add(Profile aProfile) {
		rows.add(aProfile);
	}

	public Object getItem(int aPosition) {
		return rows.get(aPosition);
	}

	public long getItemId(int aPosition) {
		return aPosition;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Profile row = rows.get(position);
		final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewHolder holder;
		// Every row uses the same layout, so any non-null recycled view can be reused with its
		// existing holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.profile_row_settings, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Resources res = ctx.getResources();

		if (row.getProfileSponsor() == 1) {
			holder.tvLinkId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ribbon_yellow,0, 0, 0);
		} else {
			holder.tvLinkId.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		if (isMyProfile) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.vLine.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			holder.vLine.setLayoutParams(params);

			// The highlight follows position 0 rather than profile type, so it is whatever profile
			// is first in rows.
			if (position == 0) {
				holder.rlProfileRow.setBackgroundColor(res.getColor(R.color.myprofile_first_bg));
				holder.vLine.setVisibility(View.INVISIBLE);
			} else {
				holder.rlProfileRow.setBackgroundColor(res.getColor(R.color.transparent));
				holder.vLine.setVisibility(View.VISIBLE);
			}

		}

		// Clearing the image first keeps a recycled view from briefly showing the previous row's
		// photo while the new one loads.
		holder.ivProfileImg.setImageDrawable(null);
		if (holder.request != null) {
			holder.request.cancelRequest();
		}
		if (!row.getProfilePhoto().equals("")) {
			ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
			holder.request = imageLoader.get(row.getProfilePhoto(),
					ImageLoader.getImageListener(holder.ivProfileImg, R.drawable.icon_loading, R.drawable.icon_error));
		} else {
			holder.ivProfileImg.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
		}

		if (row.isProfilePrivate()) {
			holder.ivPrivateProfile.setVisibility(View.VISIBLE);
		} else {
			holder.ivPrivateProfile.setVisibility(View.INVISIBLE);
		}

		holder.tvProfileName.setText(row.getProfileFullName());

		holder.tvLinkId.setText(NumberFormat.getIntegerInstance().format(Integer.valueOf(row.getLinkID())));
		holder.tvFollowers.setText(NumberFormat.getIntegerInstance().format(row.getProfileFollowerCount()));

		// Dates are parsed as yyyy-MM-dd. An unparseable value blanks its field rather than
		// leaving the old row's date on a recycled view.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try {
			date = sdf.parse(row.getProfileBirthDate());
			holder.tvBirthDate.setText(DateUtils.formatDateTime(ctx, date.getTime(),DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + " - ");
		} catch (ParseException e) {
			holder.tvBirthDate.setText("");
		}

		try {
			date = sdf.parse(row.getProfileDeathDate());
			holder.tvDeathDate.setText(DateUtils.formatDateTime(ctx,date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		} catch (ParseException e) {
			holder.tvDeathDate.setText("");
		}

		// The listener is replaced on every bind because it captures position; without that, a
		// recycled view's delete control would act on the index of the row it showed before.
		holder.llDeleteProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.deleteProfileAtIndex(position);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		RelativeLayout rlProfileRow;
		RoundedImageView ivProfileImg;
		ImageView ivPrivateProfile;
		METextView tvProfileName;
		METextView tvLinkId;
		METextView tvFollowers;
		METextView tvBirthDate;
		METextView tvDeathDate;
		METextView tvDeleteProfile;
		LinearLayout llDeleteProfile;
		View vLine;
		ImageLoader.ImageContainer request;

		/**
		 * Looks up all child views once per inflated row, so that later binds avoid repeated
		 * findViewById calls.
		 */
		public ViewHolder(View convertView) {
			rlProfileRow = (RelativeLayout) convertView.findViewById(R.id.rlProfileRow);
			ivProfileImg = (RoundedImageView) convertView.findViewById(R.id.ivProfileImg);
			ivPrivateProfile = (ImageView) convertView.findViewById(R.id.ivPrivateProfile);
			tvProfileName = (METextView) convertView.findViewById(R.id.tvProfileName);
			tvLinkId = (METextView) convertView.findViewById(R.id.tvLinkId);
			tvFollowers = (METextView) convertView.findViewById(R.id.tvFollowers);
			tvBirthDate = (METextView) convertView.findViewById(R.id.tvBirthDate);
			tvDeathDate = (METextView) convertView.findViewById(R.id.tvDeathDate);
			tvDeleteProfile = (METextView) convertView.findViewById(R.id.tvDeleteProfile);
			llDeleteProfile = (LinearLayout) convertView.findViewById(R.id.llDeleteProfile);
			vLine = convertView.findViewById(R.id.vLine);
		}
	}
}
