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

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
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
