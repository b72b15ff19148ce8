package com.my.eternity.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.Home;
import com.my.eternity.MyApplication;
import com.my.eternity.PhotoViewer;
import com.my.eternity.R;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.ArchiveResponse;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.METextView;
import com.my.eternity.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArchiveAdapter extends BaseAdapter implements
		PopupFragment.IDialogDataPass {

	private final ArrayList<Archive> rows;
	private Context ctx;
	private int lastPosition = -1;
	private Profile profile;
	private Resources res;
	private ActionMode mActionMode;
	private int selectedPosition = -1;
	private ProgressDialog progressDialog;

	public ArchiveAdapter(Context context, ArrayList<Archive> aRows) {
		this.rows = aRows;
		this.ctx = context;
		res = ctx.getResources();
	}

	public ArchiveAdapter(Context context, ArrayList<Archive> aRows,
			Profile aProfile) {
		this.rows = aRows;
		this.ctx = context;
		this.profile = aProfile;
		res = ctx.getResources();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	public void add(Archive aArchive) {
		rows.add(aArchive);
	}

	public void addToPos(int index, Archive aArchive) {
		rows.add(index, aArchive);
	}

	@Override
	public Archive getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Creates or reuses a view from archive_row.xml for the given position
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Get a reference to the object that holds this row
		final Archive row = rows.get(position);
		ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// Since convertView is null (no row at this position) we need to
			// inflate convertView and populate the ViewHolder with references
			// to the child views inside it
			convertView = inflater.inflate(R.layout.archive_row, parent, false);
			holder = new ViewHolder(convertView);
			// The view has a tag so next time we can reuse the same holder with
			// the same references
			convertView.setTag(holder);
		} else {
			// There is a ViewHolder associated with this View, so there is no
			// reason to create another one. We just grab the associated
			// ViewHolder
			holder = (ViewHolder) convertView.getTag();
		}

		// Do all the formatting/styling/configuring in a static function
		ConfigureArchiveRow(convertView, holder, row, profile, ctx, res);

		// Open the contextual action bar (CAB) from the row's menu button or
		// by a long click on the row
		holder.btnPostMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Start the CAB using the ActionMode.Callback defined below
				mActionMode = ((Home) ctx)
						.startActionMode(mActionModeCallback);
				v.setSelected(true);

				selectedPosition = position;
			}
		});

		holder.llArchiveRow.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mActionMode == null && profile != null && profile.isMyProfile()) {
					// Start the CAB using the ActionMode.Callback defined below
					mActionMode = ((Home) ctx)
							.startActionMode(mActionModeCallback);
					v.setSelected(true);

					selectedPosition = position;

					return true;
				}
				return false;
			}
		});

		return convertView;
	}

	/**
	 * 
	 * Defines callbacks for CAB that is opened on clicking CAB menu button
	 * 
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.photo_archive_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but may be called multiple times if the mode is
		// invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.edit_archive:
				Bundle b = new Bundle();
				Archive archive = rows.get(selectedPosition);
				b.putSerializable("Archive", archive);
				b.putSerializable("Profile", profile);
				Utils.replaceFragment("PhotoEdit", ctx, b, true);
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.delete_archive:

				FragmentManager fm = ((FragmentActivity) ctx)
						.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("DatePickerFragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack("PopupFragment");
				Bundle bundle = new Bundle();
				bundle.putString("text",
						ctx.getText(R.string.are_you_sure).toString());
				bundle.putString("ok", ctx.getString(R.string.ok));
				bundle.putString("cancel", ctx.getString(R.string.cancel));
				PopupFragment popup = new PopupFragment();
				popup.setListener(ArchiveAdapter.this);
				popup.setArguments(bundle);
				popup.show(ft, "PopupFragment");

				mode.finish(); // Action picked, so close the CAB
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};

	@Override
	public void onPostiveAnswer(int requestCode) {
		deleteArchiveItem();
	}

	@Override
	public void onNegativeAnswer(int requestCode) {
		// Do nothing
	}

	/**
	 * Send a request to the API through HTTP POST to delete the selected
	 * archive item
	 */
	private void deleteArchiveItem() {
		// Show the progress dialog
		progressDialog = ProgressDialog.show(ctx, null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
		String url = "https://api.memorial-service.example/v1/archive/delete/";

		// Request a string response from the provided URL.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismiss the progress dialog
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						Gson gson = new Gson();
						try {
							ArchiveResponse archiveResponse = gson.fromJson(
									response, ArchiveResponse.class);
							if (archiveResponse.getSuccess() == 1) {

								// Remove row and notify adapter
								rows.remove(selectedPosition);
								notifyDataSetChanged();
							} else {
								Utils.showApiError(ctx,
										archiveResponse.getError());
							}
						} catch (JsonSyntaxException e) {
							Toast.makeText(ctx, R.string.api_error,
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Dismiss the progress dialog
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Toast.makeText(ctx, R.string.connection_error,
								Toast.LENGTH_LONG).show();
					}
				}) {
			/**
			 * Passing some request headers
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				String lang = MyApplication.sp.getString("USERLANG", "en");
				headers.put("X-ME-Client-Lang", lang);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("AuthToken", MyApplication.sp.getString("USERTOKEN",
						""));
				params.put("ArchiveID", rows.get(selectedPosition)
						.getArchiveID());

				return params;
			}
		};
		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(postRequest,
				"ME_CANCEL_HTTP_REQUEST");
	}

	/**
	 * Every time we need to populate (inflating a layout implies populating it)
	 * the archive_row.xml layout with data, this method will be called
	 */
	@SuppressLint("NewApi")
	public static void ConfigureArchiveRow(View convertView, ViewHolder holder,
			final Archive row, final Profile profile, final Context ctxLoc,
			Resources resLoc) {

		// Do not show the menu button on other users' profiles (or without a profile)
		if (profile == null || !profile.isMyProfile()) {
			holder.vLine3.setVisibility(View.GONE);
			holder.btnPostMenu.setVisibility(View.GONE);
		}

		// If archive has media items then show number of media items
		// and first item
		holder.ivArchiveImg.setImageDrawable(null);
		holder.tvArchiveImgCount.setVisibility(View.GONE);
		if (holder.request != null) {
			holder.request.cancelRequest();
		}
		if (row.getArchiveMedia().getItems().size() > 0) {

			// Get a reference to the imageloader
			ImageLoader imageLoader = MyApplication.getInstance()
					.getImageLoader();

			// Call imageLoader (set a loading image and error image
			// in case the background thread can't load this)
			if (row.getArchiveMedia().getItems().get(0).getUrl() != null
					&& !row.getArchiveMedia().getItems().get(0).getUrl()
							.equals("")) {

				// Build the URL of the image scaled to the row width
				String imgUrl = row
						.getArchiveMedia()
						.getItems()
						.get(0)
						.getUrl()
						.substring(
								0,
								row.getArchiveMedia().getItems().get(0)
										.getUrl().indexOf("-"));
				int itemWidth = MyApplication.SCREEN_WIDTH_FULL
						- Utils.dpi2pixel(40);
				imgUrl = imgUrl + "-w" + String.valueOf(itemWidth) + ".jpg";
				Log.d("ArchiveAdapter", "imgUrl: " + imgUrl);

				holder.request = imageLoader
						.get(imgUrl,
								ImageLoader.getImageListener(
										holder.ivArchiveImg,
										R.drawable.icon_loading,
										R.drawable.icon_error));

				holder.tvArchiveImgCount.setVisibility(View.VISIBLE);
				holder.tvArchiveImgCount.setText(String.valueOf(row
						.getArchiveMedia().getItems().size()));
			}
		}

		// Click event for btnPostShare button
		holder.btnPostShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = "https://www.memorial-service.example/" + profile.getLinkID()
						+ "/archives/" + row.getArchiveID() + "/";
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				ctxLoc.startActivity(Intent.createChooser(sharingIntent,
						ctxLoc.getString(R.string.share_via)));
			}
		});

		// Click event for ivArchiveImg button
		holder.ivArchiveImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Show big image in a viewer
				Intent intent = new Intent();
				intent.setClass(ctxLoc, PhotoViewer.class);
				intent.putExtra("ArchiveMedia", row.getArchiveMedia());
				ctxLoc.startActivity(intent);
			}
		});

		// Private archives
		if (!row.isRevealed()) {

			// Hide share button
			holder.btnPostShare.setVisibility(View.GONE);
			holder.vLine2.setVisibility(View.GONE);

			holder.tvArchiveHiddenText.setVisibility(View.VISIBLE);

			// Show the private message text
			holder.tvArchiveText.setVisibility(View.VISIBLE);
			holder.tvArchiveText.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);

			// Show lock image
			holder.ivArchiveLockImg.setVisibility(View.VISIBLE);
			holder.ivArchiveLockImg.setImageDrawable(resLoc
					.getDrawable(R.drawable.icon_lock));

			// Hide number of images
			holder.tvArchiveImgCount.setVisibility(View.GONE);

			// Hide big archive image
			holder.ivArchiveImg.setVisibility(View.GONE);

			// Set background of ArchiveRow
			if (MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN) {
				holder.rlArchive.setBackgroundDrawable(resLoc
						.getDrawable(R.drawable.archive_private_bg));
			} else {
				holder.rlArchive.setBackground(resLoc
						.getDrawable(R.drawable.archive_private_bg));
			}

			// Show the number of days the archive is private for
			if (row.getArchivePrivateDays() == 0) {
				holder.tvArchiveText.setText(resLoc
						.getString(R.string.private_msg_closure));
			} else {
				String privateMsg = String.format(
						resLoc.getString(R.string.private_msg_countdown),
						row.getArchivePrivateDays());
				holder.tvArchiveText.setText(Html.fromHtml(privateMsg));
			}

		} else {

			// Show image and share button (if there is a profile to link),
			// hide private texts, lock and background
			holder.tvArchiveText.setGravity(Gravity.NO_GRAVITY);
			holder.tvArchiveText.setVisibility(View.GONE);
			holder.tvArchiveHiddenText.setVisibility(View.GONE);
			holder.ivArchiveLockImg.setVisibility(View.GONE);
			holder.ivArchiveImg.setVisibility(View.VISIBLE);
			holder.btnPostShare.setVisibility(profile != null ? View.VISIBLE : View.GONE);
			holder.vLine2.setVisibility(profile != null ? View.VISIBLE : View.GONE);
			holder.rlArchive.setBackgroundResource(0);

		}

		// if the title field is not empty and it is not private
		// show the archive title
		if (!row.getArchiveTitle().equals("") && !row.isArchivePrivate()) {

			String archiveMessage = row.getArchiveTitle()
					.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
					.replaceAll("\\*(.*?)\\*", "<b>$1</b>")
					.replaceAll("\\_(.*?)\\_", "<i>$1</i>")
					.replaceAll("(\\r\\n|\\n)", "<br />");

			holder.tvArchiveText.setVisibility(View.VISIBLE);
			holder.tvArchiveText.setText(Html.fromHtml(archiveMessage));
		}

	}

	/**
	 * View holder pattern, it is like creating a unique cache from each view in
	 * a list so each view doesn't need to be recreated every time it is to be
	 * shown, we keep a reference to the inflated/populated version of each row
	 * 
	 */
	public static class ViewHolder {
		RoundedImageView ivArchiveImg;
		ImageView ivArchiveLockImg;
		METextView tvArchiveText;
		METextView tvArchiveHiddenText;
		MEButton btnPostShare;
		public MEButton btnPostMenu;
		View vLine1, vLine2, vLine3;
		LinearLayout llArchiveRow;
		RelativeLayout rlArchive;
		METextView tvArchiveImgCount;
		ImageLoader.ImageContainer request;

		public ViewHolder(View v) {
			ivArchiveImg = (RoundedImageView) v.findViewById(R.id.ivArchiveImg);
			ivArchiveLockImg = (ImageView) v
					.findViewById(R.id.ivArchiveLockImg);
			tvArchiveText = (METextView) v.findViewById(R.id.tvArchiveText);
			tvArchiveHiddenText = (METextView) v
					.findViewById(R.id.tvArchiveHiddenText);
			btnPostShare = (MEButton) v.findViewById(R.id.btnPostShare);
			btnPostMenu = (MEButton) v.findViewById(R.id.btnPostMenu);
			vLine1 = v.findViewById(R.id.vLine1);
			vLine2 = v.findViewById(R.id.vLine2);
			vLine3 = v.findViewById(R.id.vLine3);
			llArchiveRow = (LinearLayout) v.findViewById(R.id.llArchiveRow);
			rlArchive = (RelativeLayout) v.findViewById(R.id.rlArchive);
			tvArchiveImgCount = (METextView) v
					.findViewById(R.id.tvArchiveImgCount);

		}
	}

}
