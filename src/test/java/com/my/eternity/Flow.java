package com.my.eternity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

/** What the form tests (archive, profile form, voucher, invite and settings) alone use: lists, the shown screen, picker answers. */
abstract class Flow extends AppTest {

	/** Row i of a list as its adapter makes it (rows off the screen too). */
	View row(int list, int i) {
		ListView lv = a.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	int rows(int list) {
		ListView lv = a.findViewById(list);
		return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	Fragment top() {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Answers the picker the app started for a result with the given data. */
	void pickResult(Intent data) {
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, FragmentActivity.RESULT_OK, data);
		waitUntil(() -> true);
	}
}
