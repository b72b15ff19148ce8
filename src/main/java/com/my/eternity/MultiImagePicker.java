/*
 * Reads every image path in the MediaStore external table, newest first, into one list of
 * CustomGallery items. That list is the only state: the grid adapter draws from it, a tap flips an
 * item's isSeleted flag and redraws, and done walks it to collect the chosen paths. Thumbnails are
 * decoded from the files on each getView, with no cache.
 */
package com.my.eternity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.my.eternity.pojo.CustomGallery;
import com.my.eternity.view.MEButton;

import java.util.ArrayList;

/**
 * Answers the intent action "MultiImagePicker": a grid of the device's images, a tap toggles one,
 * done returns the chosen paths as the string-array extra "all_path".
 */
public class MultiImagePicker extends Activity {

	public static final String TAG = "MultiImagePicker";

	private ArrayList<CustomGallery> images;
	private GalleryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_picker);

		images = new ArrayList<CustomGallery>();
		// Only the DATA column, the file path, is read; a null cursor leaves the list empty and
		// the grid blank.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = cursor.getString(0);
				images.add(item);
			}
			cursor.close();
		}

		GridView gvImages = (GridView) findViewById(R.id.gvImages);
		mAdapter = new GalleryAdapter();
		gvImages.setAdapter(mAdapter);
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// notifyDataSetChanged redraws the visible cells so the new highlight shows.
				images.get(position).isSeleted = !images.get(position).isSeleted;
				mAdapter.notifyDataSetChanged();
			}
		});

		MEButton btnDone = (MEButton) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paths come in list order, newest first, not in tap order; with nothing chosen
				// the array is empty and the result is still RESULT_OK.
				ArrayList<String> paths = new ArrayList<String>();
				for (CustomGallery item : images) {
					if (item.isSeleted)
						paths.add(item.sdcardPath);
				}
				Intent data = new Intent();
				data.putExtra("all_path", paths.toArray(new String[paths.size()]));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row layout's root must be an ImageView, since recycled and new views are both
			// cast to it.
			ImageView ivImage = (ImageView) convertView;
			if (ivImage == null) {
				ivImage = (ImageView) LayoutInflater.from(MultiImagePicker.this).inflate(R.layout.image_picker_row, parent, false);
			}
			CustomGallery item = images.get(position);

			// a small copy of the image: halve until it is no wider than a third of the screen
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// A file that can't be decoded leaves outWidth at -1, so the sample stays 1 and the
			// cell gets a null bitmap.
			BitmapFactory.decodeFile(item.sdcardPath, o);
			// max(1, …) keeps the target positive; at 0 every quotient would pass and the loop
			// would keep doubling. Example: a 1080 px screen gives target 360; a 4000 px wide
			// image goes 1, 2, 4, 8 and stops since 4000/16 = 250 < 360, so it decodes 500 px
			// wide.
			int target = Math.max(1, MyApplication.SCREEN_WIDTH_FULL / 3);
			o.inSampleSize = 1;
			while (o.outWidth / (o.inSampleSize * 2) >= target)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			ivImage.setImageBitmap(BitmapFactory.decodeFile(item.sdcardPath, o));

			// Both background and alpha are set for every item, selected or not, because cells are
			// recycled and would keep an old highlight.
			ivImage.setBackgroundResource(item.isSeleted ? android.R.color.holo_blue_light : android.R.color.transparent);
			ivImage.setAlpha(item.isSeleted ? 0.6f : 1f);
			return ivImage;
		}
	}
}
