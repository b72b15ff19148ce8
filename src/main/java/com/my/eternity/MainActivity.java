/*
 * Launch gate: with a stored USERTOKEN it forwards to Home and finishes, so Back does not return
 * here; otherwise it shows the main layout, whose browse button opens Offline.
 */
package com.my.eternity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.my.eternity.view.MEButton;

public class MainActivity extends Activity {

	public static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
			Intent i = new Intent();
			i.setClass(MainActivity.this, Home.class);
			startActivity(i);
			// finish takes this screen off the task and return skips building its layout.
			finish();
			return;
		}

		setContentView(R.layout.main);
		MEButton btnBrowse = (MEButton) findViewById(R.id.btnBrowse);
		btnBrowse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, Offline.class);
				startActivity(i);
			}
		});
	}

}
