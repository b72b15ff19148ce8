/*
 * A text view that overrides setTypeface to load one of three font files from the app's assets
 * according to the style, ignoring the typeface passed in.
 */
package com.my.eternity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class METextView extends TextView
{
	public METextView(Context context, AttributeSet attrs){
		super(context, attrs);

	}

	public METextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public METextView(Context context){
		super(context);
	}

	@Override
	public void setTypeface(Typeface tf, int style){
		// Bold and italic map to their own files, and any other style, BOLD_ITALIC included, maps
		// to the light file. Each call creates the typeface from the asset again.
		if( style == Typeface.BOLD ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Semibold.ttf"));
		}else if( style == Typeface.ITALIC ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-LightItalic.ttf"));			
		}else{
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf"));
		}
	}
}
