/*
 * Collects search criteria (name, gender checkboxes, birth and death dates, places and country)
 * and opens the Search screen with them in a bundle. Dates are chosen in a child
 * DatePickerFragment, and onDateSet stores the chosen date as an ISO yyyy-MM-dd string for the
 * request while showing a short localized date in the field. The birthDate and deathDate fields
 * carry the chosen values between the picker callback, the clear buttons and the search button. An
 * empty string means no date.
 */
package com.my.eternity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.MESpinnerAdapter;
import com.my.eternity.pojo.Info;
import com.my.eternity.util.DatePickerFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MECheckBox;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SearchForm extends MEFragment implements DatePickerFragment.OnDatePickerSetListener{
	public static final String TAG = "SearchForm";
	/**
	 * Picker ids passed to the date dialog and compared in onDateSet to decide which field to
	 * fill.
	 */
	private static final int DATE_DIALOG_BIRTH = 1;
	private static final int DATE_DIALOG_DEATH = 2;
	private MEEditText etName;
	private MECheckBox  cbMale, cbFemale;
	private MEEditText etBirthDate;
	private MEEditText etDeathDate;
	private MEButton btnBirthDateCal, btnDeathDateCal;
	private Button btnClearBirthDate,btnClearDeathDate;
	private MEEditText etBirthPlace;
	private MEEditText etDeathPlace;
	private MEButton btnSearch;
	private MEEditText etNationality;
	private Spinner spCountry;
	private MESpinnerAdapter countrySpinnerAdapter;

	/**
	 * Gender code sent to Search: 0 for any gender, 1 for male, 2 for female. It is recomputed on
	 * every search tap.
	 */
	private int gender = 0;
	/**
	 * ISO dates sent as criteria; they stay empty until a date is picked and become empty again
	 * when cleared.
	 */
	private String birthDate = "";
	private String deathDate = "";

	public SearchForm()
	{

	}
	
	public static SearchForm newInstance(Bundle args) {
		SearchForm result = new SearchForm();
		result.setArguments(args);
		return result;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.search_form, container, false);

		etName = (MEEditText) v.findViewById(R.id.etName);
		cbMale = (MECheckBox) v.findViewById(R.id.cbMale);
		cbFemale = (MECheckBox) v.findViewById(R.id.cbFemale);
		etBirthDate = (MEEditText) v.findViewById(R.id.etBirthDate);
		etDeathDate = (MEEditText) v.findViewById(R.id.etDeathDate);
		btnBirthDateCal = (MEButton) v.findViewById(R.id.btnBirthDateCal);
		btnDeathDateCal = (MEButton) v.findViewById(R.id.btnDeathDateCal);
		btnClearBirthDate = (Button) v.findViewById(R.id.btnClearBirthDate);
		btnClearDeathDate = (Button) v.findViewById(R.id.btnClearDeathDate);
		etBirthPlace = (MEEditText) v.findViewById(R.id.etBirthPlace);
		etDeathPlace = (MEEditText) v.findViewById(R.id.etDeathPlace);
		btnSearch = (MEButton) v.findViewById(R.id.btnSearch);
		spCountry = (Spinner) v.findViewById(R.id.spCountry);
		
		// The blank first entry is the no-country choice, and its empty value is sent when no
		// other country is selected.
		ArrayList<Info> countries = new ArrayList<Info>();
		countries.add(new Info("", ""));
		countries.addAll(Utils.getCountries(getActivity()));
		countrySpinnerAdapter = new MESpinnerAdapter(getActivity(), R.layout.spinner_item_text, countries);
		spCountry.setAdapter(countrySpinnerAdapter);

		// Below API 17 the checkbox text is moved right by 40 density-independent pixels, rounded
		// to the nearest pixel. At scale 2.0 this adds (int)(80.5) = 80 pixels to the existing
		// left padding.
		if(MyApplication.SDK < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			int lp = cbMale.getPaddingLeft() + (int)(40 * MyApplication.scale + 0.5f);
			cbMale.setPadding(lp, 0, 0, 0);

			lp = cbFemale.getPaddingLeft() + (int)(40 * MyApplication.scale + 0.5f);
			cbFemale.setPadding(lp, 0, 0, 0);
		}
		
		// Uses the same token test as the results screen: signed-in users get the Home bar, and
		// everyone else gets the Offline bar with a menu route to Browse.
		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")){
			Home.setActionbarTitle(getText(R.string.search).toString(),"",0);
			Home.btnCancel.setVisibility(View.VISIBLE);
			Home.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});

		}
		else
		{
			Offline.setActionbarTitle(getText(R.string.search).toString());
			Offline.btnCancel.setVisibility(View.VISIBLE);
			Offline.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
			Offline.btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					Utils.replaceFragment("Browse", getActivity(), b, true);
				}
			});
		}


		//calendar
		btnBirthDateCal.setOnClickListener(new View.OnClickListener() {
			// Tapping the calendar button or the field itself opens the birth picker, passing the
			// current ISO value, which is empty when no date is held.
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_BIRTH, birthDate);
			}
		});
		
		etBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_BIRTH, birthDate);
			}
		});
		
		// The clear button is shown only when a birth date is already held, such as when this same
		// fragment rebuilds its view.
		if(birthDate.length() > 0)
			btnClearBirthDate.setVisibility(View.VISIBLE);
		// Clearing empties both the shown text and the value sent with the search.
		btnClearBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etBirthDate.setText("");
				birthDate = "";
				btnClearBirthDate.setVisibility(View.GONE);
			}
		});
		
		btnDeathDateCal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_DEATH, deathDate);
			}
		});
		
		etDeathDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_DEATH, deathDate);
			}
		});
		
		if(deathDate.length() > 0)
			btnClearDeathDate.setVisibility(View.VISIBLE);
		btnClearDeathDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etDeathDate.setText("");
				deathDate = "";
				btnClearDeathDate.setVisibility(View.GONE);
			}
		});
		
		//search
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Both boxes checked or neither checked means no gender filter (0); exactly one
				// checked gives 1 for male or 2 for female.
				if((cbMale.isChecked() && cbFemale.isChecked()) || (!cbMale.isChecked() && !cbFemale.isChecked()))
					gender = 0;
				else if(cbMale.isChecked())
					gender = 1;
				else if(cbFemale.isChecked())
					gender = 2;
				
				// These keys must match the ones Search reads in onCreate and setParameters;
				// Gender is an int and the rest are strings.
				Bundle b = new Bundle();
				b.putString("Name",etName.getText().toString());
				b.putInt("Gender",gender);
				b.putString("BirthDate",birthDate);
				b.putString("DeathDate",deathDate);
				b.putString("BirthPlace",etBirthPlace.getText().toString());
				b.putString("DeathPlace",etDeathPlace.getText().toString());
				// The selected Info's value is sent as the country, so the blank first entry sends
				// an empty string.
				b.putString("Country", ((Info)spCountry.getSelectedItem()).getValue());

				Utils.replaceFragment("Search", getActivity(), b, true);
			}
		});


		return v;
	}
	
	/**
	 * Any picker still registered under the tag is removed in the same transaction, so only one
	 * picker is shown. The transaction goes on the back stack, and this form, which implements the
	 * picker listener, is set as the target fragment.
	 */
	private void showDateDialog(int pikerId, String initDate) {
		FragmentManager fm = getChildFragmentManager();// Fragment-->getChildFragmentManager() ; Activity --> getSupportFragmentManager() 
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("DatePickerFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		Bundle b = new Bundle();
		b.putInt("PickerID",pikerId);
		b.putString("InitDate",initDate);

		DatePickerFragment newFragment = DatePickerFragment.newInstance(b);

		newFragment.setTargetFragment(this, 22);
		newFragment.show(ft, "DatePickerFragment");
	}
	

	
	/**
	 * Calendar months are zero-based, so year 1950, month 2, day 7 formats as 1950-03-07.
	 * Locale.US keeps the ISO string in ASCII digits whatever the device locale, while the field
	 * shows an abbreviated month with the year. When showDate is false, nothing is stored or
	 * shown.
	 */
	@Override
	public void onDateSet(int picker, int year, int month, int day, boolean showDate) {
		
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String isoDate = sdf.format(c.getTime());
	
		if(picker==DATE_DIALOG_BIRTH){
			if(showDate)
			{
				birthDate = isoDate;
				etBirthDate.setText(DateUtils.formatDateTime(getActivity(), c.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
					
				btnClearBirthDate.setVisibility(View.VISIBLE);
			}

		}else if(picker==DATE_DIALOG_DEATH){
			if(showDate){
				deathDate = isoDate;
				etDeathDate.setText(DateUtils.formatDateTime(getActivity(), c.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
				btnClearDeathDate.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Records this screen name with the global analytics tracker on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// [ANALYTICS SCREEN]
		MyApplication application = (MyApplication) getActivity().getApplication();
		Tracker t = application.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	/**
	 * Left empty, so any bundle passed here is ignored; the form starts from its own defaults.
	 */
	@Override
	public void setParameters(Bundle bundle) {

	}
}
