package com.my.eternity;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.PopupFragment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** Steps the screen tests share: the app started signed in, taps, typing, popups, pickers. */
abstract class Flow extends AppTest {
	FragmentActivity a;

	/** Signs in as a new account and starts the app at MainActivity, which opens Home with My profiles. */
	void start(String token) throws Exception {
		signIn(token);
		a = (FragmentActivity) follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitUntil(() -> ((ListView) v(R.id.lvProfiles)).getChildCount() > 0);
	}

	JsonObject data(String path, String... nv) {
		return server.call(path, nv).getAsJsonObject("Data");
	}

	/** The account's profiles as profile/list gives them, the primary first. */
	JsonObject profile(String token, int i) {
		return data("profile/list", "AuthToken", token).getAsJsonArray("Profiles").get(i).getAsJsonObject();
	}

	static Profile pojo(JsonObject o) {
		return new Gson().fromJson(o, Profile.class);
	}

	View v(int id) {
		return a.findViewById(id);
	}

	boolean shown(int id) {
		return v(id) != null && v(id).isShown();
	}

	void click(int id) {
		click(v(id));
	}

	static void click(View view) {
		view.performClick();
		waitUntil(() -> true);
	}

	void type(int id, String s) {
		((TextView) v(id)).setText(s);
	}

	String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	/** Row i of a list as its adapter makes it (rows off the screen too). */
	View row(int list, int i) {
		ListView lv = (ListView) v(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	int rows(int list) {
		ListView lv = (ListView) v(list);
		return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	Fragment top() {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Opens an entry of Home's menu as a user does. */
	void menu(int i) {
		click(Home.btnMenu);
		ListView m = (ListView) v(R.id.lvMenu);
		m.performItemClick(null, i, i);
		waitUntil(() -> true);
	}

	/** Waits for a popup and gives its text. */
	String popup() {
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(PopupFragment.TAG) != null);
		Fragment p = a.getSupportFragmentManager().findFragmentByTag(PopupFragment.TAG);
		return ((TextView) p.getView().findViewById(R.id.dialogText)).getText().toString();
	}

	/** Answers the shown popup with its OK (or Cancel) button. */
	void answer(boolean ok) {
		popup();
		click(a.getSupportFragmentManager().findFragmentByTag(PopupFragment.TAG).getView().findViewById(ok ? R.id.dialogOk : R.id.dialogCancel));
	}

	/** Picks a date in the DatePickerFragment that the form opened in its child FragmentManager. */
	static void pickDate(Fragment form, int y, int m, int d) {
		waitUntil(() -> form.getChildFragmentManager().findFragmentByTag("DatePickerFragment") != null);
		DatePickerDialog dlg = (DatePickerDialog) ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("DatePickerFragment")).getDialog();
		dlg.updateDate(y, m, d);
		click(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Answers the picker the app started for a result with the given data. */
	void pickResult(Intent data) {
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, FragmentActivity.RESULT_OK, data);
		waitUntil(() -> true);
	}

	/** A small PNG file. */
	static String png() throws Exception {
		File f = File.createTempFile("photo", ".png");
		f.deleteOnExit();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}
}
