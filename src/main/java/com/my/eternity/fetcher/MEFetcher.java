/*
 * Sends a POST form request through the application's Volley queue, shows a progress dialog until
 * it finishes, and turns the JSON body into a Response subclass with Gson. The callback is called
 * only when the parsed success field is 1, or with null when no response class is given; API
 * errors, bad JSON and network failures are shown to the user instead. Every request carries a
 * language header and the stored auth token.
 */
package com.my.eternity.fetcher;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.Response;
import com.my.eternity.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MEFetcher {
	public static final String TAG = "MEFetcher";


	public static <T extends Response> void fetchData(final Context progressContext,String url,final Map<String, String> requestParams,final Class<T> responseClazz,final MEFetcherCallback<T> callback){

		// progressContext must be able to show a dialog; it is dismissed in both the success and
		// the error listener.
		final ProgressDialog progressDialog=ProgressDialog.show(progressContext, null, null);
		progressDialog.setContentView(R.layout.progress_dialog);

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Dismissal is wrapped so an exception there is printed and handling of the
				// response continues.
				if (progressDialog.isShowing())
					try {progressDialog.dismiss();} catch (Exception e) {e.printStackTrace();}
					Gson gson = new Gson();
					try{
						// callback may be null
						if( responseClazz!=null){
							T data = gson.fromJson(response, responseClazz);

							// Any success value other than 1 shows the server's error and skips
							// the callback.
							if (data.getSuccess() == 1) {
								if (callback != null)
									callback.OnResponse(data);
							}else{
								Utils.showApiError(progressContext, data.getError());
							}
						}else{
							if (callback != null)
								callback.OnResponse(null);
						}
					}catch(JsonSyntaxException e){
						Toast.makeText(progressContext, R.string.api_error, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

			}
		}, 
		new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog.isShowing())
					try {progressDialog.dismiss();} catch (Exception e) {e.printStackTrace();}
					// On a network or HTTP failure the callback is never called.
					Toast.makeText(progressContext, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		}
				) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				String lang = MyApplication.sp.getString("USERLANG", "en");
				params.put("X-ME-Client-Lang", lang);
				return params;
			}
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The caller's map is used as is, so AuthToken is written into it; a new map is
				// made only when none was passed.
				Map<String, String> params=requestParams;
				if(params==null)
					params= new HashMap<String, String>();
				// Falls back to an empty token when none is stored.
				params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));
				return params;
			}



		};
		// The shared tag lets all such requests be cancelled together.
		MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
	}
	
	/**
	 * Same request with no extra form parameters.
	 */
	public static <T extends Response> void fetchData(final Context progressContext,String url,final Class<T> responseClazz,final MEFetcherCallback<T> callback) {
		MEFetcher.fetchData(progressContext, url, null, responseClazz, callback);
	}

}
