/*
 * A scroll view subclass that only forwards the three standard view constructors to ScrollView and
 * adds no behaviour of its own.
 */
package com.my.eternity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MEScrollView extends ScrollView{

	public MEScrollView(Context context){
		super(context);
	}

	public MEScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MEScrollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

}
