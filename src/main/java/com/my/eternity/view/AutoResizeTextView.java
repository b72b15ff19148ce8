package com.my.eternity.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView
{
	private float mMaxTextSize;

	public AutoResizeTextView(Context context){
		super(context);
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	// Fits the text to the width that the parent offers before measuring it
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if( MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ){
			fitText(MeasureSpec.getSize(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Shrinks the text size, starting from the original one, until the text fits one line
	private void fitText(int width){
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if( available <= 0 || mMaxTextSize <= 0 ){
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while( size > 1 && paint.measureText(text) > available ){
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
