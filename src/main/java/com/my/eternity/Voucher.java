/*
 * Lets the user redeem a voucher code. The apply button POSTs the typed code with the stored auth
 * token, and the JSON reply decides the next screen. Success 1 with a non-empty LinkID opens
 * EditProfile for that link, and success 1 with an empty LinkID opens ProfileNumber with the
 * voucher rank and code. Any other success value shows the server's error; unparsable JSON shows
 * an API error toast, and a network failure shows a connection error toast. The progressDialog
 * field is shared by sendVoucher and both listeners, which dismiss it before acting.
 */
package com.my.eternity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.VoucherResponse;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;

import java.util.HashMap;
import java.util.Map;

public class Voucher extends MEFragment {

	/** Fragment tag */
	public static final String TAG = "Voucher";

	private MEButton btnApply;
	private MEEditText etVoucher;
	/**
	 * A new dialog is created on every send and is dismissed only by the response or error
	 * listener, so a second tap replaces this reference.
	 */
	private ProgressDialog progressDialog;

	public static Voucher newInstance(Bundle args) {
		Voucher result = new Voucher();
		result.setArguments(args);
		return result;
	}

	@Override
	public void setParameters(Bundle bundle) {
		// Do nothing
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.voucher, container, false);

		etVoucher = (MEEditText) v.findViewById(R.id.etVoucher);
		btnApply = (MEButton) v.findViewById(R.id.btnApply);

		// The title and cancel button belong to the action bar shared through Home's static
		// members; cancel pops the back stack and so leaves this screen.
		Home.setActionbarTitle(getText(R.string.apply_your_voucher).toString(),
				"", 0);
		Home.btnCancel.setVisibility(View.VISIBLE);
		Home.btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View cancelButton) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVoucher();
			}
		});

		return v;
	}

	private void sendVoucher() {
		// Show the progress dialog
		progressDialog = ProgressDialog.show(getActivity(), null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
		String url = "https://api.memorial-service.example/v1/voucher/redeem/";

		// Request a string response from the provided URL.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismiss the progress dialog
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						Gson gson = new Gson();
						try {
							// Gson maps the raw body; a malformed body throws JsonSyntaxException,
							// which is caught below and shown as an API error toast.
							VoucherResponse voucherResponse = gson.fromJson(
									response, VoucherResponse.class);
							if (voucherResponse.getSuccess() == 1) {
								// If returned LinkID is empty show user a new
								// page to enter extra info
								com.my.eternity.pojo.Voucher voucher = voucherResponse
										.getData();
								// A non-empty LinkID opens EditProfile with a Profile that holds
								// only that LinkID, and the same id is also passed as a separate
								// string argument.
								if (!voucher.getLinkID().equals("")) {

									Bundle bundle = new Bundle();
									Profile profile = new Profile();
									profile.setLinkID(voucher.getLinkID());
									bundle.putSerializable("Profile", profile);
									bundle.putString("LinkID", voucher
											.getLinkID());
									Utils.replaceFragment("EditProfile",
											getActivity(), bundle, true);
								} else {
									// With an empty LinkID, ProfileNumber gets the rank from the
									// reply and the code read again from the input field, which
									// may have changed since the request went out.
									Bundle bundle = new Bundle();
									bundle.putInt("VoucherRank", voucher
											.getVoucherRank());
									bundle.putString("VoucherCode", etVoucher
											.getText().toString());
									Utils.replaceFragment("ProfileNumber",
											getActivity(), bundle, true);
								}

							} else {
								Utils.showApiError(getActivity(),
										voucherResponse.getError());
							}
						} catch (JsonSyntaxException e) {
							Toast.makeText(getActivity(), R.string.api_error,
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Dismiss the progress dialog
						if (progressDialog.isShowing()) {
							// Both listeners dismiss only while the dialog is showing and swallow
							// any exception from dismiss, so the toast that follows still appears.
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Toast.makeText(getActivity(), R.string.connection_error,
								Toast.LENGTH_LONG).show();
					}
				}) {
			/**
			 * Passing some request headers
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The language preference is sent as a header on the call, defaulting to "en" when
				// none is stored.
				String lang = MyApplication.sp.getString("USERLANG", "en");
				headers.put("X-ME-Client-Lang", lang);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the POST body, so the code is read from
				// the field at that moment. AuthToken falls back to an empty string when no token
				// is stored, and LinkID is always sent empty from this screen.
				Map<String, String> params = new HashMap<String, String>();
				params.put("AuthToken", MyApplication.sp.getString("USERTOKEN",
						""));
				params.put("VoucherCode", etVoucher.getText().toString());
				params.put("LinkID", "");
				return params;
			}
		};
		// Add the request to the RequestQueue.
		MyApplication.getInstance().addToRequestQueue(postRequest,
				"ME_CANCEL_HTTP_REQUEST");
	}

	/**
	 * Send screen tracking to Google Analytics
	 */
	@Override
	public void onResume() {
		// Each resume reports one screen view named after this class's simple name.
		super.onResume();

		// Get tracker.
		Tracker t = ((MyApplication) getActivity().getApplication())
				.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
		// Set screen name.
		t.setScreenName(this.getClass().getSimpleName());
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
