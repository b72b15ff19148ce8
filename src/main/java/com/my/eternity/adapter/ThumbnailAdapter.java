/*
 * Supplies grid cells for the active media items of an EventMedia, followed by one extra cell that
 * acts as an "add new" button, so the count is the item count plus one and getView sends the last
 * position to addNewPhotoButton. Item cells load a remote image through the application's Volley
 * image loader when a URL is set, and otherwise a local file through the Universal Image Loader
 * set up in the four-argument constructor. Tapping a thumbnail opens an edit activity chosen by
 * fragmentName, and tapping the button calls the AddNewPhoto listener. notifyDataSetChanged
 * re-reads the item list from eventMedia before redrawing.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.my.eternity.MediaEdit;
import com.my.eternity.MediaEditPhoto;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.EventMedia;
import com.my.eternity.pojo.MediaItem;
import com.my.eternity.util.Utils;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends BaseAdapter{

	/**
	 * Current snapshot of eventMedia's active items; the trailing button cell has no entry here.
	 */
	private List<MediaItem> rows;
	private Context ctx;
	Resources res;
	private AddNewPhoto clickListener;
	/**
	 * Universal Image Loader instance, assigned only in the four-argument constructor and used for
	 * local-file thumbnails.
	 */
	ImageLoader imageLoader;
	private EventMedia eventMedia;

	/**
	 * Decides which activity a thumbnail tap opens; when null, taps do nothing.
	 */
	private String fragmentName;


	public ThumbnailAdapter(Context context,EventMedia aRows){

		eventMedia=aRows;
		rows = eventMedia.getActiveItems();
		ctx = context;
		res=ctx.getResources();

	}

	public ThumbnailAdapter(Context context,ArrayList<MediaItem> aRows,AddNewPhoto aListener ){

	}

	public ThumbnailAdapter(Context context,EventMedia aRows,AddNewPhoto aListener,String frgName){

		eventMedia=aRows;
		rows = eventMedia.getActiveItems();
		ctx = context;
		clickListener=aListener;
		res=ctx.getResources();
		fragmentName=frgName;

		// Local images are cached on disk, scaled to an exact size and decoded as RGB_565, which
		// uses two bytes per pixel instead of four.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
				
		// A weak-reference memory cache lets decoded bitmaps be dropped under memory pressure.
		ImageLoaderConfiguration.Builder builder=new ImageLoaderConfiguration.Builder(ctx)
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCache(new WeakMemoryCache());

		ImageLoaderConfiguration config = builder.build();
		// getInstance returns a process-wide singleton, so this init configures the loader for
		// every user of it.
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(config);


	}
	
	
	@Override
	public void notifyDataSetChanged() {
		// Re-read before notifying so the count and positions match the media's current active
		// items.
		rows = eventMedia.getActiveItems();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra position for the add-new button.
		return rows.size()+1;
	}
	
	public interface AddNewPhoto {

		void onAddNewPhotoClick();

	}
	
	
	/**
	 * Appends to the current list without notifying; notifyDataSetChanged must be called to
	 * redraw.
	 */
	public void add(MediaItem aMediaItem){
		rows.add(aMediaItem);
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView ivThumb;
		ImageView ivDesc;
		/**
		 * Pending Volley image request for this cell, cancelled when the view is bound to another
		 * item.
		 */
		com.android.volley.toolbox.ImageLoader.ImageContainer request;

	}
	static class ButtonViewHolder {
		ImageView ivThumb;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Position rows.size() is the last one and is always the add-new button.
		if(position==rows.size()){
			return addNewPhotoButton(convertView, parent);
		}
		else{
			MediaItem row=rows.get(position);
			return thumbnailItems(position, row,convertView, parent);
		}
	}
	private View thumbnailItems(final int position,MediaItem row,View convertView, ViewGroup parent) {
		final ViewHolder holder;
		LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both cell kinds inflate the same layout but tag different holder types, so a recycled
		// button view is inflated again rather than cast to ViewHolder.
		if(convertView==null || convertView.getTag() instanceof ButtonViewHolder) {
			convertView = vi.inflate(R.layout.thumbnail_row, parent, false);			
			holder = new ViewHolder();
			holder.ivThumb = (ImageView)convertView.findViewById(R.id.ivThumb);
			holder.ivDesc = (ImageView)convertView.findViewById(R.id.ivDesc);

			convertView.setTag(holder);
		}
		else
			holder=(ViewHolder)convertView.getTag();

		// Width left after subtracting 40, 20 and 10 dp; each thumbnail is a square a third of it,
		// e.g. 900 px left gives 300 by 300 px.
		int itemWidth=MyApplication.SCREEN_WIDTH_FULL-Utils.dpi2pixel(40)-Utils.dpi2pixel(20)-Utils.dpi2pixel(10);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.height = itemWidth/3;
		layoutParams.width = itemWidth/3;

		holder.ivThumb.setLayoutParams(layoutParams);

		// Cancelling the previous request stops an image for an old position from landing in this
		// reused view.
		if(holder.request!=null)
			holder.request.cancelRequest();
		if(row.getUrl()!=null&& !row.getUrl().equals("")){

			com.android.volley.toolbox.ImageLoader imgLoader=MyApplication.getInstance().getImageLoader();
			// The server URL is cut at its first dash and given a size suffix, e.g. "abc-orig.jpg"
			// with a 300 px thumbnail becomes "abc-x300.jpg".
			String imgUrl=row.getUrl().substring(0, row.getUrl().indexOf("-"));
			imgUrl+="-x"+(itemWidth/3) + ".jpg";
			holder.request=imgLoader.get(imgUrl, com.android.volley.toolbox.ImageLoader.getImageListener(holder.ivThumb, R.drawable.icon_loading, R.drawable.icon_error));
		}
		else if(row.getLocalFileUri()!=null&& !row.getLocalFileUri().equals("")){
			try {
				imageLoader.displayImage("file://"+row.getLocalFileUri(), holder.ivThumb, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// Shows the loading icon while the file is decoded, so a recycled view
						// does not keep showing its previous image.
						holder.ivThumb.setImageResource(R.drawable.icon_loading);
						super.onLoadingStarted(imageUri, view);
					}

				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// With neither a URL nor a local file, the loading icon stays as a placeholder.
			holder.ivThumb.setImageDrawable(res.getDrawable(R.drawable.icon_loading));
		}

		// The description marker shows only when the item has non-empty text.
		if(row.getDesc()!=null && !row.getDesc().equals(""))
			holder.ivDesc.setVisibility(View.VISIBLE);
		else
			holder.ivDesc.setVisibility(View.GONE);

		holder.ivThumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(fragmentName==null)
					return;
				Intent i=new Intent();
				// MediaEdit is the default target; only "PhotoEdit" switches to MediaEditPhoto,
				// and any other name keeps the default.
				i.setClass(ctx, MediaEdit.class);
				
				if(fragmentName.equals("EventEdit")){
					i.setClass(ctx, MediaEdit.class);
				}else if(fragmentName.equals("PhotoEdit")){
					i.setClass(ctx, MediaEditPhoto.class);
				}

				// The edit screen receives the item's position in the active list and the fragment
				// name.
				i.putExtra("Position", position);
				i.putExtra("FragmentName", fragmentName);
				ctx.startActivity(i);
			}
		});
		return convertView;
	}
	private View addNewPhotoButton(View convertView, ViewGroup parent) {

		ButtonViewHolder holder;
		LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled item view is inflated again for the same reason as in thumbnailItems.
		if(convertView==null || convertView.getTag() instanceof ViewHolder) {
			convertView = vi.inflate(R.layout.thumbnail_row, parent, false);			
			holder = new ButtonViewHolder();
			holder.ivThumb = (ImageView)convertView.findViewById(R.id.ivThumb);
			convertView.setTag(holder);
		}
		else
			holder=(ButtonViewHolder)convertView.getTag();

		holder.ivThumb.setImageDrawable(res.getDrawable(R.drawable.icon_add_new));

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The button is a 60 dp square with 15 dp margins on every side, unlike item thumbnails
		// sized from the screen width.
		layoutParams.bottomMargin = Utils.dpi2pixel(15);
		layoutParams.leftMargin = Utils.dpi2pixel(15);
		layoutParams.rightMargin = Utils.dpi2pixel(15);
		layoutParams.topMargin = Utils.dpi2pixel(15);
		holder.ivThumb.setLayoutParams(layoutParams);
		holder.ivThumb.getLayoutParams().height = Utils.dpi2pixel(60);
		holder.ivThumb.getLayoutParams().width = Utils.dpi2pixel(60);


		holder.ivThumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Without a listener the button does nothing.
				if(clickListener!=null){
					clickListener.onAddNewPhotoClick();
				}
			}
		});



		return convertView;
	}

}
