/*
 * Shows a date picker dialog whose starting date comes from the fragment arguments and reports the
 * chosen date to a listener together with a picker id. The listener can be set through
 * setListener, but a successful cast in onAttach, to the target fragment if one is set and
 * otherwise to the host activity, replaces it. onCreateDialog reads "PickerID" and "InitDate"
 * before building the dialog. The id comes back unchanged, so one listener can tell several
 * pickers apart.
 */
package com.my.eternity.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	public static final String TAG = "DatePickerFragment";
	
	/**
	 * The month is zero-based, as Calendar.MONTH returns it, so January is 0.
	 */
	int year;
	int month;
	int day;

	private OnDatePickerSetListener listener = null;
	private int pickerId;
	private String initDate="";
	private boolean showDate=true;

	public static DatePickerFragment newInstance(Bundle args) {
		DatePickerFragment f = new DatePickerFragment();
		f.setArguments(args);
		return f;
	}

	public void setListener(OnDatePickerSetListener aListener) { 
		this.listener = aListener;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (getTargetFragment() != null) {
			try {
				listener = (OnDatePickerSetListener) getTargetFragment();
			}
			catch (ClassCastException e) {
				Log.e(TAG, "Target Fragment does not implement fragment interface!");
			}
			catch (Exception e) {
				Log.e(TAG, "Unhandled exception!");
				e.printStackTrace();
			}			
		}
		else {
			try {
				listener = (OnDatePickerSetListener) activity;
			}
			catch (ClassCastException e) {
				Log.e(TAG, "Parent Activity does not implement IDialogDataPass interface!");
			}
			catch (Exception e) {
				Log.e(TAG, "Unhandled exception!");
				e.printStackTrace();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		pickerId=getArguments().getInt("PickerID");
		initDate=getArguments().getString("InitDate");
		
		final Calendar c = Calendar.getInstance();		
		// An empty InitDate means today. Otherwise it must parse as yyyy-MM-dd, so a month part of
		// 03 becomes index 2. A parse failure also falls back to today, because c still holds the
		// current time.
		if(initDate.equals("")){
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
			try {
				Date date = sdf.parse(initDate);
				c.setTime(date);
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
			}
		}
		
		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog datepicker = new DatePickerDialog(getActivity(), this, year, month, day);
		
		showDate=true;

		return datepicker;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Do something with the date chosen by the user
		listener.onDateSet(pickerId,year, month, day, showDate);
	}

	public interface OnDatePickerSetListener {
		void onDateSet(int id, int year, int month, int day, boolean change);
	}
}
