/*
 * Shows a form for inviting a supervised account, with name, birth date, email, country and a
 * terms checkbox. onCreateView inflates the layout, binds the views, sets the cancel button of the
 * shared Home action bar to pop the back stack, and wires the date and send buttons. The birth
 * date is picked in a child DatePickerFragment. Its onDateSet callback stores an ISO yyyy-MM-dd
 * string in birthDate and shows a localized numeric form in the text field. sendInvitation gathers
 * the fields into a map, posts it through MEFetcher, and on a response shows a confirmation popup
 * that reports back through the IDialogDataPass callbacks.
 */
package com.my.eternity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.MESpinnerAdapter;
import com.my.eternity.fetcher.MEFetcher;
import com.my.eternity.fetcher.MEFetcherCallback;
import com.my.eternity.pojo.Info;
import com.my.eternity.pojo.Response;
import com.my.eternity.util.DatePickerFragment;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MECheckBox;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;
import com.my.eternity.view.METextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InviteChild extends MEFragment implements DatePickerFragment.OnDatePickerSetListener, PopupFragment.IDialogDataPass {

	public static final String TAG = "InviteChild";

	/**
	 * Request code for the birth date picker. It is passed as PickerID and as the target request
	 * code, and onDateSet checks it to route the result.
	 */
	private final static int DATE_DIALOG_BIRTH = 1;

	/**
	 * ISO yyyy-MM-dd birth date that is sent to the server; empty means none has been chosen. It
	 * is kept apart from the field text, which holds a locale-formatted display version.
	 */
	private String birthDate = "";

	private METextView tvNameLabel, tvBirthDateLabel, tvEmailLabel;
	private MEEditText etName, etBirthDate, etEmail;
	private MEButton btnBirthDateCal, btnSendInvitation;
	private MECheckBox cbAgree;
	private Button btnClearBirthDate;
	private Spinner spCountry;
	private MESpinnerAdapter countrySpinnerAdapter;

	public static InviteChild newInstance(Bundle b) {
		InviteChild frg = new InviteChild();
		frg.setArguments(b);
		return frg;
	}

	public InviteChild() {

	}

	@Override
	public void setParameters(Bundle b) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.invite_child, container, false);
		findControls(v);
		// Home's title and cancel button are reached statically and shared, so this fragment sets
		// them up each time its view is created.
		Home.setActionbarTitle(getText(R.string.add_supervised_account).toString(), "", 0);
		Home.btnCancel.setVisibility(View.VISIBLE);
		Home.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the form by popping the top entry off the activity's back stack.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		setUpBirthDateControls();
		// Country choices come from Utils.getCountries. sendInvitation casts the selected item to
		// Info, so the list must hold Info objects.
		countrySpinnerAdapter = new MESpinnerAdapter(getActivity(), R.layout.spinner_item_text, Utils.getCountries(getActivity()));
		spCountry.setAdapter(countrySpinnerAdapter);

		btnSendInvitation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendInvitation();
			}
		});

		return v;
	}

	private void findControls(View v) {
		tvNameLabel = (METextView) v.findViewById(R.id.tvNameLabel);
		etName = (MEEditText) v.findViewById(R.id.etName);

		tvBirthDateLabel = (METextView) v.findViewById(R.id.tvBirthDate);
		etBirthDate = (MEEditText) v.findViewById(R.id.etBirthDate);
		btnBirthDateCal = (MEButton) v.findViewById(R.id.btnBirthDateCal);
		btnClearBirthDate = (Button) v.findViewById(R.id.btnClearBirthDate);

		tvEmailLabel = (METextView) v.findViewById(R.id.tvEmailLabel);
		etEmail = (MEEditText) v.findViewById(R.id.etEmail);
		spCountry = (Spinner) v.findViewById(R.id.spCountry);
		cbAgree = (MECheckBox) v.findViewById(R.id.cbAgree);

		btnSendInvitation = (MEButton) v.findViewById(R.id.btnSendInvitation);

	}

	/**
	 * The calendar button and the date field both open the same picker, seeded with the current
	 * birthDate so it can start at the chosen date.
	 */
	private void setUpBirthDateControls() {
		btnBirthDateCal.setOnClickListener(new View.OnClickListener() {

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

		// The clear button is shown only when a date is already held, for example when the view is
		// recreated while the fragment keeps its birthDate.
		if (birthDate.length() > 0)
			btnClearBirthDate.setVisibility(View.VISIBLE);

		btnClearBirthDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing resets both the display text and the ISO value, so an empty BirthDate
				// is sent.
				etBirthDate.setText("");
				birthDate = "";
				btnClearBirthDate.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Opens the date picker as a dialog in the child fragment manager. Any earlier picker under
	 * the same tag is removed in the same transaction, so only one is shown. The transaction is
	 * added to the back stack so Back dismisses the dialog. The target fragment and request code
	 * let the picker call onDateSet here.
	 */
	private void showDateDialog(int pikerId, String initDate) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("DatePickerFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		Bundle b = new Bundle();
		b.putInt("PickerID", pikerId);
		b.putString("InitDate", initDate);

		DatePickerFragment newFragment = DatePickerFragment.newInstance(b);
		newFragment.setTargetFragment(this, pikerId);
		newFragment.show(ft, "DatePickerFragment");
	}

	/**
	 * Builds the invite fields. Terms is 1 when the checkbox is ticked and 0 otherwise. No field
	 * is checked here, so empty text or an empty BirthDate is sent as it is.
	 */
	private void sendInvitation() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Email", etEmail.getText().toString());
		params.put("Name", etName.getText().toString());
		params.put("BirthDate", birthDate);
		params.put("Terms", cbAgree.isChecked() ? "1" : "0");
		params.put("Country", ((Info) spCountry.getSelectedItem()).getValue());

		// The response data is not inspected. OnResponse shows a confirmation popup with
		// POPUP_DIALOG_CONFIRMATION as its request code.
		MEFetcher.fetchData(getActivity(), "https://api.memorial-app.example/v1/account/invite/", params, Response.class, new MEFetcherCallback<Response>() {

			@Override
			public void OnResponse(Response data) {
				Bundle b = new Bundle();
				b.putString("text", getString(R.string.confirmation_email_sent));
				b.putString("ok", getString(R.string.ok));
				b.putInt("pickerId", POPUP_DIALOG_CONFIRMATION);
				Utils.showPopup(getActivity(), b, InviteChild.this, POPUP_DIALOG_CONFIRMATION);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports a screen view under a fixed screen name each time the fragment resumes.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		t.setScreenName("Invite Supervised Profile");
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	public void hideSoftKeyboard() {
		// Does nothing when no view has focus, since the window token is taken from the focused
		// view.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The view is focused before the input method is asked to show the keyboard for it.
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}

	/**
	 * Turns the picked year, month and day into ISO text. Calendar months are zero-based, so year
	 * 2001, month 0 and day 5 give 2001-01-05, and Locale.US keeps the digits ASCII. The result is
	 * stored only when picker is the birth date id and showDate is true; otherwise the call
	 * changes nothing.
	 */
	@Override
	public void onDateSet(int picker, int year, int month, int day, boolean showDate) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String isoDate = sdf.format(c.getTime());

		if (picker == DATE_DIALOG_BIRTH) {
			if (showDate) {
				birthDate = isoDate;
				// The display text uses the device's localized numeric date format, including the
				// year.
				etBirthDate.setText(DateUtils.formatDateTime(getActivity(), c.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR));
				btnClearBirthDate.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Request code for the confirmation popup. Its value equals DATE_DIALOG_BIRTH, but the two are
	 * used by different callbacks.
	 */
	private static final int POPUP_DIALOG_CONFIRMATION = 1;

	/**
	 * Popup answers are ignored, so confirming does not leave the form.
	 */
	@Override
	public void onPostiveAnswer(int requestCode) {

	}

	@Override
	public void onNegativeAnswer(int requestCode) {

	}

}
