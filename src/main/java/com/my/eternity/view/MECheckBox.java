/*
 * A check box that ignores the typeface it is given and loads one of three font files from the
 * app's assets instead, picked by the style value.
 */
package com.my.eternity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MECheckBox extends CheckBox{

	public MECheckBox(Context context){
		super(context);
	}

	public MECheckBox(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MECheckBox(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public void setTypeface(Typeface tf, int style){
		// Bold and italic each get their own file. Any other style, including BOLD_ITALIC, uses
		// the light file, and each call reads the asset again.
		if( style == Typeface.BOLD ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Semibold.ttf"));
		}else if( style == Typeface.ITALIC ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-LightItalic.ttf"));			
		}else{
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf"));
		}
	}
}
