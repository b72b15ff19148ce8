/*
 * Shows a custom alert dialog with a title, text and optional OK and Cancel buttons, all read from
 * the fragment arguments. It reports which button was pressed to an IDialogDataPass listener along
 * with an integer id. The listener can be set before showing; otherwise onAttach takes it from the
 * target fragment or the host activity. onCreateView inflates the layout and wires the buttons,
 * onStart fills in the texts, and onResume puts a blurred screenshot of the activity behind the
 * dialog body.
 */
package com.my.eternity.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.my.eternity.R;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.METextView;

public class PopupFragment extends DialogFragment {

	public static final String TAG = "PopupFragment";
	
	private Bitmap background;
	private LinearLayout llAlertDialog;
	private METextView dialogTitle;
	private METextView dialogText;
	private MEButton dialogOk;
	private MEButton dialogCancel;
	
	private IDialogDataPass listener = null;
	/**
	 * This id is passed back to the listener and stays 0 unless a non-zero "pickerId" argument is
	 * supplied.
	 */
	private int pickerId=0;
	
	public interface IDialogDataPass {
		void onPostiveAnswer(int id);
		void onNegativeAnswer(int id);
	}

	public static PopupFragment newInstance(Bundle args) {
		PopupFragment f = new PopupFragment();
		f.setArguments(args);
		return f;
	}

	public void setListener(IDialogDataPass aListener) {
		this.listener = aListener;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener given through setListener takes precedence, so the lookups below run only
		// when none was set.
		if (listener != null)
			return;
		
		if (getTargetFragment() != null) {
			try {
				listener = (IDialogDataPass) getTargetFragment();
			} catch (ClassCastException e) {
				Log.e(TAG, "Target Fragment does not implement fragment interface!");
			} catch (Exception e) {
				Log.e(TAG, "Unhandled exception!");
				e.printStackTrace();
			}
		} else {
			try {
				listener = (IDialogDataPass) activity;
			} catch (ClassCastException e) {
				Log.e(TAG, "Parent Activity does not implement IDialogDataPass interface!");
			} catch (Exception e) {
				Log.e(TAG, "Unhandled exception!");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.alert_dialog, container, false);
		// The window is made transparent and untitled so that only the inflated layout shows.
		// requestFeature has to run before the dialog's content is set, which is why it is done
		// here.
		getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		llAlertDialog=(LinearLayout) v.findViewById(R.id.llAlertDialog);
        
		dialogTitle = (METextView) v.findViewById(R.id.dialogTitle);
		dialogText = (METextView) v.findViewById(R.id.dialogText);
		dialogOk = (MEButton) v.findViewById(R.id.dialogOk);
		dialogCancel = (MEButton) v.findViewById(R.id.dialogCancel);
        dialogCancel.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Each button reports pickerId as it stands at click time, which onStart may have
 				// replaced from the arguments, and then dismisses the dialog.
 				listener.onNegativeAnswer(pickerId);
 				dismiss();
 			}
 		});
        dialogOk.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				listener.onPostiveAnswer(pickerId);
 				dismiss();
 			}
 		});
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true); //allows DialogFragment to be retained across orientation changes
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		
		// A button is made visible and labelled only when its label argument is non-null. Without
		// a label it keeps whatever visibility the layout gives it.
		if(getArguments()!=null){
			dialogTitle.setText( getArguments().getString("title") ); 
			dialogText.setText( getArguments().getString("text") );
			if( getArguments().getString("ok") != null ){
				dialogOk.setVisibility(View.VISIBLE);
				dialogOk.setText( getArguments().getString("ok") );
			}
			if( getArguments().getString("cancel") != null ){
				dialogCancel.setVisibility(View.VISIBLE);
				dialogCancel.setText( getArguments().getString("cancel") );
			}
			// A pickerId argument of 0 looks the same as a missing one, so it leaves the field at
			// its current value.
			if ( getArguments().getInt("pickerId",0) != 0 ){
				pickerId = getArguments().getInt("pickerId",0);
			}
		}
		
		// The views are filled before super.onStart, which shows the dialog, so the dialog first
		// appears with its texts already set.
		super.onStart();
	}

	// Uses a blurred screenshot of the activity as the dialog background
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		
		super.onResume();

			
		// A zero decor width means the activity has not been laid out yet. In that case no
		// screenshot is taken and the layout keeps its own background.
		if (getActivity().getWindow().getDecorView().getWidth() != 0 ){
			background = Utils.takeScreenShot(getActivity());
			background = Utils.CreateBlurredImage(getActivity(), background, 20);
			Drawable blurredScreen = new BitmapDrawable(getResources(), background);
			Drawable shade = new ColorDrawable(R.color.black);
			Drawable[] layers = { blurredScreen, shade };
			// LayerDrawable draws its layers in array order, so the shade sits on top of the
			// blurred screenshot.
			LayerDrawable layerDraw = new LayerDrawable(layers);

			// setBackgroundDrawable is used below Jelly Bean because setBackground only exists
			// from that level on.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				llAlertDialog.setBackgroundDrawable(layerDraw);
			} else {
				llAlertDialog.setBackground(layerDraw);
			}
		}		
	}

	/**
	 * This and the lifecycle overrides below only call through to the base class.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
