/*
 * A button that replaces any requested typeface with one of three font files from the app's
 * assets, chosen by the style argument. It also moves its drawing sideways so that a single left
 * or right compound drawable stays next to the centred text instead of at the edge.
 */
package com.my.eternity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MEButton extends Button
{
	public MEButton(Context context){
		super(context);
	}

	public MEButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MEButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	// Style 1 is bold, style 2 italic, anything else regular
	@Override
	public void setTypeface(Typeface tf, int style){
		// The passed typeface is ignored and the font asset is loaded again on every call.
		// BOLD_ITALIC matches neither branch, so it gets the light file.
		if( style == Typeface.BOLD ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Semibold.ttf"));
		}else if( style == Typeface.ITALIC ){
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-LightItalic.ttf"));			
		}else{
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf"));
		}
		
	}

	// Shifts the content so that a left or right drawable is centred together with the text
	@Override
	protected void onDraw(Canvas canvas){
		Drawable[] drawables = this.getCompoundDrawables();
		if(drawables != null){
			// Compound drawables come in left, top, right, bottom order. Only the left and right
			// ones are used, and the left one wins when both exist.
			Drawable drawableLeft = drawables[0];
			Drawable drawableRight = drawables[2];
			if(drawableLeft != null || drawableRight != null){
				float textWidth = this.getPaint().measureText( this.getText().toString() );
				int drawableWidth = 0;
				int margin = 0;
				if (drawableLeft != null) {
					drawableWidth = drawableLeft.getIntrinsicWidth(); 
					margin = getPaddingLeft();
				}
				else if (drawableRight != null) {
					drawableWidth = drawableRight.getIntrinsicWidth();
					margin = getPaddingRight();
				}			
				int  bodyWidth ;
				// With text, the shift is half the space the text leaves minus the drawable width:
				// a width of 300, text of 100 and drawable of 40 give (300 - 100) / 2 - 40 = 60
				// pixels. Without text, the drawable itself is centred, less the side padding.
				if( textWidth > 0 ){
					 bodyWidth = (int) ( ( getWidth() - ( textWidth  ) ) / 2 - drawableWidth  );
				}else{
					bodyWidth =  (  this.getWidth() -  drawableWidth ) /2 - margin  ;
				}
				
				// A zero or negative shift, as when the content is wider than the button, leaves
				// the canvas where it is.
				if( bodyWidth > 0 ){
					canvas.translate( bodyWidth , 0);
				}
			}
		}
		super.onDraw(canvas);
	}	
}
