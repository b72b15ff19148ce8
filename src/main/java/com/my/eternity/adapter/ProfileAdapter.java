/*
 * Backs a profile list in one of two modes: as a plain list of the given profiles, or, for the
 * user's own profiles, as a sectioned list. In the sectioned mode the rows are split into a
 * primary profile, child profiles (those with a parent) and secondary profiles, with two "add"
 * header rows between them. The split is built in the constructor and rebuilt in
 * notifyDataSetChanged. getCount and getView both depend on it, so changes to the shared rows list
 * only show in that mode after notifyDataSetChanged. Header rows and profile rows use different
 * layouts and holders, and a recycled view is re-inflated when its tag holds the wrong holder
 * type.
 */
package com.my.eternity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.METextView;
import com.my.eternity.view.RoundedImageView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileAdapter extends BaseAdapter {
	private final ArrayList<Profile> rows;
	private int lastPosition = -1;
	private Context ctx;
	private boolean isMyProfile = false;
	private final List<Profile> childProfiles;
	private final List<Profile> secondaryProfiles;
	private Profile primary;

	public ProfileAdapter(Context aContext, ArrayList<Profile> aRows) {
		this(aContext, aRows, false);
	}

	/**
	 * Profiles without a parent whose type is neither 1 nor 2 go into no group, so the sectioned
	 * list does not show them. If several have type 1, the last one becomes the primary.
	 */
	public ProfileAdapter(Context aContext, ArrayList<Profile> aRows, boolean isMyProfile) {
		rows = aRows;
		if (isMyProfile) {
			Profile primaryProfile = null;
			final List<Profile> children = new ArrayList<Profile>();
			final List<Profile> secondary = new ArrayList<Profile>();

			for (Profile p : aRows) {
				if (p.hasParent()) {
					children.add(p);
				} else {
					switch (p.getProfileType()) {
					case 1:
						primaryProfile = p;
						break;
					case 2:
						secondary.add(p);
						break;
					}
				}
			}
			primary = primaryProfile;
			childProfiles = children;
			secondaryProfiles = secondary;
		} else {
			primary = null;
			childProfiles = null;
			secondaryProfiles = null;
		}

		ctx = aContext;
		this.isMyProfile = isMyProfile;
	}

	@Override
	public void notifyDataSetChanged() {
		// The split lists are final, so they are cleared and refilled in place rather than
		// replaced. This runs before super so that getCount already reflects the new split when
		// the list view asks for it.
		if (isMyProfile) {
			Profile primaryProfile = null;
			final List<Profile> children = childProfiles;
			final List<Profile> secondary = secondaryProfiles;
			children.clear();
			secondary.clear();
			for (Profile p : rows) {
				if (p.hasParent()) {
					children.add(p);
				} else {
					switch (p.getProfileType()) {
					case 1:
						primaryProfile = p;
						break;
					case 2:
						secondary.add(p);
						break;
					}
				}
			}
			primary = primaryProfile;
		}
		super.notifyDataSetChanged();
	}

	// Own profiles: primary row (if there is one), two "add" headers, children and secondary profiles
	public int getCount() {
		return isMyProfile ?childProfiles.size() + (primary == null ? 2 : 3) + secondaryProfiles.size() : rows.size();
	}

	/**
	 * Only appends to the shared rows; in sectioned mode the new profile is not counted until
	 * notifyDataSetChanged rebuilds the split.
	 */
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
	private View configureHeaderView(boolean children, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HeaderViewHolder holder;
		// A recycled view tagged with a profile-row ViewHolder has the wrong layout, so a header
		// layout is inflated instead of reusing it.
		if (convertView == null || convertView.getTag() instanceof ViewHolder) {
			convertView = inflater.inflate(R.layout.profile_add_new, parent, false);
			holder = new HeaderViewHolder();
			holder.tvAddNewProfile = (METextView) convertView.findViewById(R.id.tvAddNewProfile);
			holder.btnAddNewProfile = (MEButton) convertView.findViewById(R.id.btnAddNewProfile);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		final Resources res = ctx.getResources();

		if (children) {
			holder.tvAddNewProfile.setText(res.getString(R.string.add_supervised_account));
			holder.btnAddNewProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final Bundle b = new Bundle();
					Utils.replaceFragment("InviteChild", ctx, b, true);
				}
			});
		} else {
			holder.tvAddNewProfile.setText(res.getString(R.string.add_new_profile));
			holder.btnAddNewProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// New Profile Page
					final Bundle bundle = new Bundle();
					final Profile profile = new Profile();
					bundle.putSerializable("Profile", profile);
					bundle.putBoolean("NewProfile", true);
					Utils.replaceFragment("EditProfile", ctx, bundle, true);
				}
			});
		}
		// setBackground only exists from Jelly Bean on, so older devices use the deprecated
		// setter; this is also why NewApi lint is suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			holder.btnAddNewProfile.setBackgroundDrawable(Utils.circleButton());
		} else {
			holder.btnAddNewProfile.setBackground(Utils.circleButton());
		}
		return convertView;
	}

	private View configureProfileRowWithProfile(Profile row, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		// This mirrors the header check: a recycled header view is replaced with a freshly
		// inflated profile row.
		if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
			convertView = inflater.inflate(R.layout.profile_row, parent, false);
			holder = new ViewHolder();
			holder.rlProfileRow = (RelativeLayout) convertView.findViewById(R.id.rlProfileRow);
			holder.ivProfileImg = (RoundedImageView) convertView.findViewById(R.id.ivProfileImg);
			holder.ivPrivateProfile = (ImageView) convertView.findViewById(R.id.ivPrivateProfile);
			holder.tvProfileName = (METextView) convertView.findViewById(R.id.tvProfileName);
			holder.tvLinkId = (METextView) convertView.findViewById(R.id.tvLinkId);
			holder.tvFollowers = (METextView) convertView.findViewById(R.id.tvFollowers);
			holder.tvBirthDate = (METextView) convertView.findViewById(R.id.tvBirthDate);
			holder.tvDeathDate = (METextView) convertView.findViewById(R.id.tvDeathDate);
			holder.tvNewEvent = (METextView) convertView.findViewById(R.id.tvNewEvent);
			holder.vLine = convertView.findViewById(R.id.vLine);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Resources res = ctx.getResources();

		// Recycled views may still carry the sponsor ribbon from an earlier row, so the drawable
		// is cleared before it is set again for a sponsored profile.
		holder.tvLinkId.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (row.getProfileSponsor() == 1) {
			holder.tvLinkId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ribbon_yellow,0, 0, 0);
		}

		// In sectioned mode the divider spans the full width, and the type 1 (primary) row gets
		// its own background with the divider hidden.
		if (isMyProfile) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.vLine.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			holder.vLine.setLayoutParams(params);

			if (row.getProfileType() == 1) {
				holder.rlProfileRow.setBackgroundColor(res.getColor(R.color.myprofile_first_bg));
				holder.vLine.setVisibility(View.INVISIBLE);
			} else {
				holder.rlProfileRow.setBackgroundColor(res.getColor(R.color.transparent));
				holder.vLine.setVisibility(View.VISIBLE);
			}
		}

		// Cancels the image load started for the row this view showed before, so a late response
		// cannot fill a reused view with the wrong photo.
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

		holder.ivPrivateProfile.setVisibility(View.INVISIBLE);
		if (row.isProfilePrivate()) {
			holder.ivPrivateProfile.setVisibility(View.VISIBLE);
		}
		
		if (row.getNewEvent() != null && !row.getNewEvent().equals("0")) {
			holder.tvNewEvent.setVisibility(View.VISIBLE);
			holder.tvNewEvent.setText(row.getNewEvent());
		} else {
			holder.tvNewEvent.setVisibility(View.INVISIBLE);
		}

		holder.tvProfileName.setText(row.getProfileFullName());
		// The link ID goes through Integer.valueOf and is formatted with the locale's digit
		// grouping, so 1234567 shows as 1,234,567 in an English locale.
		holder.tvLinkId.setText(NumberFormat.getIntegerInstance().format(
				Integer.valueOf(row.getLinkID())));
		holder.tvFollowers.setText(NumberFormat.getIntegerInstance().format(
				row.getProfileFollowerCount()));

		// Both dates are expected as yyyy-MM-dd. The birth date gets a trailing " - " so that it
		// runs into the death date, and a date that fails to parse leaves its field blank.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try {
			date = sdf.parse(row.getProfileBirthDate());
			holder.tvBirthDate.setText(DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + " - ");
		} catch (ParseException e) {
			holder.tvBirthDate.setText("");
		}

		try {
			date = sdf.parse(row.getProfileDeathDate());
			holder.tvDeathDate.setText(DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		} catch (ParseException e) {
			holder.tvDeathDate.setText("");
		}

		holder.rlProfileRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final Bundle b = new Bundle();
                b.putSerializable("Profile", row);
                Utils.replaceFragment("ProfilePage", ctx,b, false);
            }
		});

		return convertView;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Profile row;
		if (!isMyProfile) {
			row = rows.get(position);
			convertView = configureProfileRowWithProfile(row, convertView,parent);
		} else {
			// Logical positions are: 0 primary, 1 supervised header, 2 to c+1 children, c+2
			// new-profile header, and secondaries after that, where c is the child count. Without
			// a primary the position is shifted up by one so that slot 0 is skipped. With c=2 and
			// a primary, position 5 maps to secondaryProfiles.get(5-3-2), which is index 0.
			// Without a primary, adapter position 0 becomes the supervised header.
			if (primary == null) {
				position++;
			}
			if (position == 0) {
				row = primary;
			} else {
				row = null;
			}
			
			if (position == 1) {
				convertView = configureHeaderView(true, convertView, parent);
			} else if (position == childProfiles.size() + 2) {
				convertView = configureHeaderView(false, convertView, parent);
			} else {
				if (position > 1 && position <= childProfiles.size() + 1) {
					row = childProfiles.get(position - 2);
				}
				
				if (position > childProfiles.size() + 2) {
					row = secondaryProfiles.get(position - 3 - childProfiles.size());
				}
				convertView = configureProfileRowWithProfile(row, convertView,parent);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout rlProfileRow;
		RoundedImageView ivProfileImg;
		ImageView ivPrivateProfile;
		METextView tvProfileName;
		METextView tvNewEvent;
		METextView tvLinkId;
		METextView tvFollowers;
		METextView tvBirthDate;
		METextView tvDeathDate;
		View vLine;
		/**
		 * The pending photo load for this row, kept so that it can be cancelled when the view is
		 * rebound.
		 */
		ImageLoader.ImageContainer request;
	}

	static class HeaderViewHolder {
		METextView tvAddNewProfile;
		MEButton btnAddNewProfile;
	}
}
