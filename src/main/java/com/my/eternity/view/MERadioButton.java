/*
 * A radio button that swaps whatever typeface is requested for a font file from the app's assets,
 * choosing the file from the style argument alone.
 */
package com.my.eternity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MERadioButton extends RadioButton
{

	public MERadioButton(Context context){
		super(context);
	}

	public MERadioButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MERadioButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setTypeface(Typeface tf, int style){
		// The style is compared by exact value, so combined styles such as BOLD_ITALIC get the
		// light file. The asset is loaded fresh on every call.
		if( style == Typeface.BOLD ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Semibold.ttf"));
		}else if( style == Typeface.ITALIC ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-LightItalic.ttf"));			
		}else{
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf"));
		}
	}
}
