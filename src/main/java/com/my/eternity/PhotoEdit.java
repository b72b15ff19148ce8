/*
 * A fragment form that creates a new photo archive entry for a profile, or updates an existing
 * one. onCreate reads the Archive, Profile and an optional image Uri from the arguments.
 * onCreateView builds the form, fills the static media list from that Uri or from the archive's
 * media once per set of parameters, and wires the controls. selectPhotos opens a chooser offering
 * camera apps and a multi-image picker, and onActivityResult appends the captured or picked files
 * to the list the thumbnail grid shows. uploadPhoto sends the note, the privacy choice and every
 * media item as one multipart POST, and on success asks Utils to show ProfilePage on its archive
 * tab.
 */
package com.my.eternity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.SimpleMultiPartRequest;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.adapter.ThumbnailAdapter;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.ArchiveResponse;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.FileCache;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MECheckBox;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.MEGridView;
import com.my.eternity.view.MERadioButton;
import com.my.eternity.view.METextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoEdit extends MEFragment implements ThumbnailAdapter.AddNewPhoto {
	public static final String TAG = "PhotoEdit";

	/**
	 * Shown by uploadPhoto while the request runs; both response listeners dismiss it.
	 */
	private ProgressDialog progressDialog;

	private MEButton btnTimeLine;

	private MEButton btnProfile;

	private MEButton btnPhotoArchive;

	private METextView tvAddPhoto;

	private METextView tvCountdownDays;

	private MEEditText etPhotoNote;

	private MEButton btnAddPhoto;

	private MECheckBox cbHidden;

	private MERadioButton rbProfileClosure;

	private MERadioButton rbCountdown;

	private MEEditText etCountdownDays;

	private FrameLayout flCountdownDays;

	private MEGridView gvPhotos;

	private Bitmap bitmap = null;

	private int orientation = 0;

	/**
	 * Static like medias so setMedias can refresh the grid without an instance; each onCreateView
	 * replaces it with an adapter over the current medias.
	 */
	private static ThumbnailAdapter mAdapter;

	/**
	 * The photos the grid shows and uploadPhoto sends; static, so getMediaItems and setMedias
	 * reach the list of the most recently built form.
	 */
	private static EventMedia medias;

	/**
	 * Null means a new archive; when set, the form switches its title, button text and endpoint to
	 * update and sends ArchiveID instead of ProfileID.
	 */
	private Archive archive = null;

	FileCache fileCache;

	/**
	 * A Uri from the arguments; onCreateView resolves it to a file path and adds it as a photo.
	 */
	private Parcelable mImgUri;

	private LinearLayout llHiddenMemory;

	private Profile profile;

	/**
	 * Name of the cache file a camera app is asked to write; set by selectPhotos and read by
	 * onActivityResult for a camera result.
	 */
	private String fileName;

	private Uri outputFileUri;

	/** Set once onCreateView has filled medias for these parameters; setParameters clears it. */
	private boolean filled = false;

	/**
	 * Request code that ties the chooser started in selectPhotos to its result in
	 * onActivityResult.
	 */
	private static final int PHOTO_PICKER_ID = 72;

	/**
	 * The bundle is read in onCreate under the keys "Archive", "Profile" and "ImgUri".
	 */
	public static PhotoEdit newInstance(Bundle args) {
		PhotoEdit f = new PhotoEdit();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			archive = (Archive) getArguments().getSerializable("Archive");
			profile = (Profile) getArguments().getSerializable("Profile");
			mImgUri = getArguments().getParcelable("ImgUri");
		}
		// the camera's file, for a form made again while the camera app is in front
		if (savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("OutputFileUri");
			fileName = savedInstanceState.getString("FileName");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("OutputFileUri", outputFileUri);
		outState.putString("FileName", fileName);
	}

	/**
	 * Inflates and wires the form; medias is replaced and seeded only while filled is false, so
	 * rebuilding the view of the same form keeps its list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.add_new_photo, container, false);
		btnTimeLine = (MEButton) v.findViewById(R.id.btnTimeLine);
		btnProfile = (MEButton) v.findViewById(R.id.btnProfile);
		btnPhotoArchive = (MEButton) v.findViewById(R.id.btnPhotoArchive);
		btnPhotoArchive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_photo_archive_active, 0, 0, 0);

		// Retaining the instance keeps filled, fileName and outputFileUri across a configuration
		// change, which the filled checks below rely on.
		setRetainInstance(true);

		Home.setActionbarTitle(getText(R.string.add_new_photo).toString(), "", 0);

		tvAddPhoto = (METextView) v.findViewById(R.id.tvAddPhoto);
		etPhotoNote = (MEEditText) v.findViewById(R.id.etPhotoNote);
		btnAddPhoto = (MEButton) v.findViewById(R.id.btnAddPhoto);

		fileCache = new FileCache(getActivity());

		gvPhotos = (MEGridView) v.findViewById(R.id.gvPhotos);

		cbHidden = (MECheckBox) v.findViewById(R.id.cbHidden);
		rbProfileClosure = (MERadioButton) v.findViewById(R.id.rbProfileClosure);
		rbCountdown = (MERadioButton) v.findViewById(R.id.rbCountdown);

		tvCountdownDays = (METextView) v.findViewById(R.id.tvCountdownDays);
		etCountdownDays = (MEEditText) v.findViewById(R.id.etCountdownDays);

		llHiddenMemory = (LinearLayout) v.findViewById(R.id.llHiddenMemory);
		flCountdownDays = (FrameLayout) v.findViewById(R.id.flCountdownDays);

		// A retained form keeps its photos when its view is made again after a rotation.
		if (!filled) {
			medias = new EventMedia();
		}

		// The adapter wraps the same medias object, so items added to medias.getItems() appear
		// after notifyDataSetChanged; passing this routes the adapter's add-photo tile to
		// onAddNewPhotoClick.
		mAdapter = new ThumbnailAdapter(getActivity(), medias, this, "PhotoEdit");
		gvPhotos.setAdapter(mAdapter);
		gvPhotos.setExpanded(true);

		// Home.btnCancel is a static button of the hosting screen; here it pops this form off the
		// back stack.
		Home.btnCancel.setVisibility(View.VISIBLE);
		Home.btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// The file name is the text after the last slash, e.g. the path /sdcard/DCIM/a.jpg gives
		// a.jpg.
		if (mImgUri != null && !filled) {
			Uri uri = (Uri) mImgUri;
			String path = getRealPathFromURI(uri);
			String fileName = path.substring(path.lastIndexOf("/") + 1);

			medias.getItems().add(new MediaItem("photo", path, fileName));
			mAdapter.notifyDataSetChanged();
		}

		btnTimeLine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("Profile", profile);
				bundle.putInt("ActiveTab", ProfilePage.TAB_TIMELINE);
				Utils.replaceFragment("ProfilePage", getActivity(), bundle, false);
			}
		});

		btnProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("Profile", profile);
				bundle.putInt("ActiveTab", ProfilePage.TAB_PROFILE);
				Utils.replaceFragment("ProfilePage", getActivity(), bundle, false);
			}
		});

		btnPhotoArchive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		tvAddPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectPhotos();
			}
		});

		btnAddPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadPhoto();
			}
		});

		// Update mode: the form is prefilled from the archive being edited.
		if (archive != null) {
			Home.setActionbarTitle(getText(R.string.update_photo).toString(), "", 0);
			btnAddPhoto.setText(R.string.update_photo);

			etPhotoNote.setText(archive.getArchiveTitle());
			btnAddPhoto.setEnabled(true);

			if (archive.isArchivePrivate()) {
				llHiddenMemory.setVisibility(View.VISIBLE);
				cbHidden.setChecked(true);

				// Zero private days means the memory is revealed at profile closure; any other
				// value selects the countdown and shows that number, e.g. 30 puts "30" in the days
				// field.
				if (archive.getArchivePrivateDays() == 0) {
					rbProfileClosure.setChecked(true);
				} else {
					rbCountdown.setChecked(true);
					tvCountdownDays.setVisibility(View.VISIBLE);
					flCountdownDays.setVisibility(View.VISIBLE);
					etCountdownDays.setText(String.valueOf(archive.getArchivePrivateDays()));
				}
			}

			// The archive's saved media are loaded only on the first fill and only when non-empty,
			// so photos added before the view was rebuilt are not replaced.
			if (archive.getArchiveMedia().getItems().size() > 0 && !filled) {
				medias.setItems(archive.getArchiveMedia().getItems());
				mAdapter.notifyDataSetChanged();
			}
		}

		// The hidden options block follows the checkbox; its radio state is kept while hidden.
		cbHidden.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cbHidden.isChecked()) {
					llHiddenMemory.setVisibility(View.VISIBLE);
				} else {
					llHiddenMemory.setVisibility(View.GONE);
				}
			}
		});

		rbCountdown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rbCountdown.isChecked()) {
					tvCountdownDays.setVisibility(View.VISIBLE);
					flCountdownDays.setVisibility(View.VISIBLE);
				} else {
					tvCountdownDays.setVisibility(View.GONE);
					flCountdownDays.setVisibility(View.GONE);
				}
			}
		});

		// Picking profile closure hides the countdown field.
		rbProfileClosure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rbProfileClosure.isChecked()) {
					tvCountdownDays.setVisibility(View.GONE);
					flCountdownDays.setVisibility(View.GONE);
				}
			}
		});

		filled = true;
		return v;
	}

	/**
	 * Validation gathers messages in crashText, one per line, and shows them in a popup instead of
	 * sending; the only check is that getActiveItems returns at least one item.
	 */
	private void uploadPhoto() {
		String crashText = "";
		if (medias.getActiveItems().size() == 0) {
			crashText += getActivity().getString(R.string.missing_photo) + "\n";
		}

		if (crashText.length() > 0) {
			Bundle b = new Bundle();
			b.putString("text", crashText);
			b.putString("ok", getString(R.string.ok));
			Utils.showPopup(getActivity(), b);
		} else {
			progressDialog = ProgressDialog.show(getActivity(), null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
			String url;
			// A new archive is created; an existing one is updated.
			if (archive == null) {
				url = "https://api.app-host.example/v1/archive/create/";
			} else {
				url = "https://api.app-host.example/v1/archive/update/";
			}

			SimpleMultiPartRequest postRequest = new SimpleMultiPartRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Each listener dismisses the dialog first; an exception from dismiss
							// is printed and the response is still handled.
							if (progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Gson gson = new Gson();
							try {
								ArchiveResponse archiveResponse = gson.fromJson(response, ArchiveResponse.class);
								// On success ProfilePage receives the returned archive, a refresh
								// flag, the profile and the archive tab, then the FileCache that
								// selectPhotos and getRealPathFromURI write into is cleared.
								if (archiveResponse.getSuccess() == 1) {
									Bundle b = new Bundle();
									b.putSerializable("Archive", archiveResponse.getData());
									b.putBoolean("RefreshArchive", true);
									b.putSerializable("Profile", profile);
									b.putInt("ActiveTab", ProfilePage.TAB_ARCHIVE);
									Utils.replaceFragment("ProfilePage", getActivity(), b, false);
									fileCache.clear();
								} else {
									Utils.showApiError(getActivity(), archiveResponse.getError());
								}

							} catch (JsonSyntaxException e) {
								Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					String lang = MyApplication.sp.getString("USERLANG", "en");
					headers.put("X-ME-Client-Lang", lang);
					return headers;
				}
			};

			// The token comes from the USERTOKEN preference and is sent empty when missing.
			postRequest.addMultipartParam("AuthToken", "text/plain", MyApplication.sp.getString("USERTOKEN", ""));
			postRequest.addMultipartParam("ArchiveTitle", "text/plain", etPhotoNote.getText().toString());
			if (archive != null) {
				postRequest.addMultipartParam("ArchiveID", "text/plain", archive.getArchiveID());
			} else {
				postRequest.addMultipartParam("ProfileID", "text/plain", profile.getProfileID());
			}

			// RevealTime is "1" for profile closure and "2" for countdown, with the days text sent
			// as typed; when hidden with neither radio checked, no RevealTime is sent.
			postRequest.addMultipartParam("ArchivePrivate", "text/plain", cbHidden.isChecked() ? "1" : "0");
			if (cbHidden.isChecked()) {
				if (rbProfileClosure.isChecked()) {
					postRequest.addMultipartParam("RevealTime", "text/plain", "1");
				} else if (rbCountdown.isChecked()) {
					postRequest.addMultipartParam("RevealTime", "text/plain", "2");
					postRequest.addMultipartParam("ArchivePrivateDays", "text/plain", etCountdownDays.getText().toString());
				}
			}

			// The index i counts every item, deleted or not, so an item's fields and its file
			// share one index; e.g. the third item sends ArchiveMedia[items][2][...] and
			// ArchiveMediaFiles[2].
			if (medias.getItems().size() > 0) {
				int i = 0;
				for (MediaItem media : medias.getItems()) {
					postRequest.addMultipartParam("ArchiveMedia[items][" + i + "][type]", "text/plain", media.getType());
					// An item with a url is already on the server: its url, delete flag and
					// description are sent.
					if (media.getUrl() != null) {
						postRequest.addMultipartParam("ArchiveMedia[items][" + i + "][url]", "text/plain", media.getUrl());
						postRequest.addMultipartParam("ArchiveMedia[items][" + i + "][delete]", "text/plain", String.valueOf(media.isDelete()));
						Log.d(TAG, "ArchiveMedia[items][" + i + "][url] " + media.getUrl());
						if (media.getDesc() != null) {
							postRequest.addMultipartParam("ArchiveMedia[items][" + i + "][desc]", "text/plain", media.getDesc());
							Log.d(TAG, "ArchiveMedia[items][" + i + "][desc]" + media.getDesc());
						}
					}

					// A local item not marked deleted sends its description and file name and
					// attaches the file itself as a file part.
					if (media.getLocalFileName() != null && ! media.isDelete()) {
						if (media.getDesc() != null) {
							postRequest.addMultipartParam("ArchiveMedia[items][" + i + "][desc]", "text/plain", media.getDesc());
							Log.d(TAG, "ArchiveMedia[items][" + i + "][desc]" + media.getDesc());
						}
						postRequest.addMultipartParam("ArchiveMedia[items][" + i + "][filename]", "text/plain", media.getLocalFileName());
						File file = new File(media.getLocalFileUri());
						postRequest.addFile("ArchiveMediaFiles[" + i + "]", file.getAbsolutePath());
						Log.d(TAG, "ArchiveMedia[items][" + i + "][filename]" + media.getLocalFileName() + " path: " + file.getAbsolutePath());
					}

					i++;
				}
			}

			MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean isCamera;

		switch (requestCode) {
			case PHOTO_PICKER_ID:
				if (resultCode == Activity.RESULT_OK) {
					// A camera given EXTRA_OUTPUT may return no Intent, so a missing one is taken
					// as a camera result.
					if (data == null) {
						isCamera = true;
					} else {
						String action = data.getAction();
						if (action == null) {
							// the picker's answer holds its paths; a camera's has none
							isCamera = !data.hasExtra("all_path");
						} else {
							isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
						}
					}
					if (isCamera) {
						// The captured photo lies at the cache file prepared in selectPhotos,
						// named by fileName.
						medias.getItems().add(new MediaItem("photo", outputFileUri.getPath(), fileName));
					} else {
						// Each picked path is added with its name after the last slash.
						String[] all_path = data.getStringArrayExtra("all_path");
						for (String string : all_path) {
							String filename = string.substring(string.lastIndexOf("/") + 1);
							Log.d(TAG, "filename:" + filename);
							medias.getItems().add(new MediaItem("photo", string, filename));
						}
					}

					mAdapter.notifyDataSetChanged();
				}
				break;
		}
	}

	@Override
	public void setParameters(Bundle bundle) {
		filled = false;
		if (bundle != null) {
			archive = (Archive) bundle.getSerializable("Archive");
			profile = (Profile) getArguments().getSerializable("Profile");
			mImgUri = getArguments().getParcelable("ImgUri");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("Photo Edit");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onAddNewPhotoClick() {
		selectPhotos();
	}

	/**
	 * Each call makes a new cache file name from the current milliseconds, so fileName and
	 * outputFileUri always describe the latest chooser.
	 */
	public void selectPhotos() {

		fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		outputFileUri = Uri.fromFile(fileCache.getFileNoHash(fileName));
		// Offer every camera app alongside the multi-image picker in one chooser
		final List<Intent> cameraIntents = new ArrayList<>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// Each camera activity gets its own copy of the capture intent, pinned to that activity
		// and told to write to outputFileUri.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents.add(intent);
		}

		// The multi-image picker is the chooser's main target; the camera intents are offered
		// beside it as initial intents.
		final Intent galleryIntent = new Intent("MultiImagePicker");
		final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.please_select_a_photo));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
		startActivityForResult(chooserIntent, PHOTO_PICKER_ID);
	}

	/**
	 * Copies each item field by field into a new list, so callers can change the copies without
	 * touching medias.
	 */
	public static ArrayList<MediaItem> getMediaItems() {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		for (MediaItem mediaItem : medias.getItems()) {
			items.add(new MediaItem(mediaItem.getType(), mediaItem.getThumbnail(), mediaItem.getLarge(), mediaItem.getService(), mediaItem.getUrl(),mediaItem.getDesc(), mediaItem.isDelete(), mediaItem.getLocalFileUri(), mediaItem.getLocalFileName(),mediaItem.getId()));
		}
		return items;
	}

	/**
	 * Replaces the shared list's items and refreshes the grid; an onCreateView must already have
	 * set both static fields.
	 */
	public static void setMedias(EventMedia aMedias) {
		medias.setItems(aMedias.getItems());
		mAdapter.notifyDataSetChanged();
	}


	/**
	 * A null cursor yields the Uri's own path; otherwise the DATA column of the first row is used
	 * when it exists.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getActivity().getContentResolver().query(contentURI, null, null, null, null);
		String result = null;
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			if (cursor.moveToFirst() && idx >= 0) {
				result = cursor.getString(idx);
			}
			cursor.close();
		}
		if (result == null) {
			// A provider that names no file: its photo is copied into the cache.
			File file = fileCache.getFileNoHash(System.currentTimeMillis() + ".jpg");
			try {
				InputStream in = getActivity().getContentResolver().openInputStream(contentURI);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns 0 or -1.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			result = file.getPath();
		}
		return result;
	}
}
