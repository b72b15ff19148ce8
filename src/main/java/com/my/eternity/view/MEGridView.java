package com.my.eternity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MEGridView extends GridView
{
	private boolean mExpanded = false;

	public MEGridView(Context context){
		super(context);
	}

	public MEGridView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MEGridView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	// Expanded, the grid is as tall as all its rows (it sits inside a scroll view)
	public void setExpanded(boolean expanded){
		mExpanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if( mExpanded ){
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
