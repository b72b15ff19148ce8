package com.my.eternity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView
{
	private static final float RADIUS_DP = 6;

	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context){
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	// Clips the image to a rectangle with rounded corners
	@Override
	protected void onDraw(Canvas canvas){
		float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		mRect.set(0, 0, getWidth(), getHeight());
		mPath.reset();
		mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
