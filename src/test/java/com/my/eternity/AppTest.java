package com.my.eternity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apistub.ApiServer;

/** Runs the API stand-in on a free loopback port for each test and points the app at it; the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ApiServer server;
	/** The app's activity the test works in (set by start and offline). */
	protected FragmentActivity a;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
		System.setProperty("me.api.base", server.base());
	}

	@After
	public void stopServer() throws Exception {
		// requests still on their way must not answer into the next test
		Field queue = MyApplication.class.getDeclaredField("mRequestQueue");
		queue.setAccessible(true);
		RequestQueue q = (RequestQueue) queue.get(MyApplication.getInstance());
		if (q != null) {
			q.cancelAll(r -> true);
			q.stop();
		}
		System.clearProperty("me.api.base");
		server.stop();
	}

	protected static void signIn(String token) {
		MyApplication.sp.edit().putString("USERTOKEN", token).commit();
	}

	/** Lets the main looper and its clock run (Volley posts its answers there) until the condition holds, for 15 s at most. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the activity an intent names, as the system would after startActivity. */
	protected static Activity launch(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Follows the activities that the given one starts, until one stays. */
	protected static Activity follow(Activity a) throws ClassNotFoundException {
		Intent next;
		while ((next = shadowOf(a).getNextStartedActivity()) != null && next.getComponent() != null) {
			a = launch(next);
		}
		return a;
	}

	/** Signs in and starts the app at MainActivity, which opens Home with My profiles; waits for its rows. */
	FragmentActivity start(String token) throws Exception {
		signIn(token);
		a = (FragmentActivity) follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitUntil(() -> ((ListView) a.findViewById(R.id.lvProfiles)).getChildCount() > 0);
		return a;
	}

	/** Signed out: MainActivity's browse button, to Offline with Browse. */
	FragmentActivity offline() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnBrowse).performClick();
		return a = (FragmentActivity) follow(main);
	}

	/** Starts the app signed in (start) and opens the primary profile's page from My profiles, once its tabs show. */
	FragmentActivity primary(String token) throws Exception {
		start(token);
		click(((ListView) a.findViewById(R.id.lvProfiles)).getChildAt(0).findViewById(R.id.rlProfileRow));
		waitUntil(() -> shown(a, R.id.btnPhotoArchive) != null);
		return a;
	}

	/** Opens an entry of Home's menu as a user does. */
	void menu(int i) {
		click(Home.btnMenu);
		((ListView) a.findViewById(R.id.lvMenu)).performItemClick(null, i, i);
		waitUntil(() -> true);
	}

	/** The answer's Data (the call must have succeeded). */
	static JsonObject data(JsonObject answer) {
		if (answer.get("Success").getAsInt() != 1) throw new AssertionError(answer.toString());
		return answer.getAsJsonObject("Data");
	}

	/** The account's profiles as profile/list gives them, the primary first. */
	JsonObject mine(String token, int i) {
		return data(server.call("profile/list", "AuthToken", token)).getAsJsonArray("Profiles").get(i).getAsJsonObject();
	}

	/** The account's primary profile's id. */
	String pid(String token) {
		return mine(token, 0).get("ProfileID").getAsString();
	}

	/** Creates a public profile of the token's account with the given fields; returns its ProfileID. */
	String profile(String token, String... fields) {
		String[] p = new String[fields.length + 4];
		p[0] = "AuthToken"; p[1] = token; p[2] = "ProfileType"; p[3] = "2";
		System.arraycopy(fields, 0, p, 4, fields.length);
		return data(server.call("profile/create", p)).get("ProfileID").getAsString();
	}

	/** Opens the profile's page as the profile lists do. */
	void open(String token, String id) {
		Bundle b = new Bundle();
		b.putSerializable("Profile", new Gson().fromJson(data(server.call("profile", "AuthToken", token, "ProfileID", id)), Profile.class));
		Utils.replaceFragment("ProfilePage", a, b, false);
	}

	/** The texts of every shown TextView (buttons too) under the view, in order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The view, or the activity's window. */
	static View root(Object in) {
		return in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
	}

	/** The first shown view under in (activity or view) with that id whose texts hold s (any: null); id 0: the TextView whose text is s. */
	static View shown(Object in, int id, String s) {
		View v = root(in);
		if (v == null || !v.isShown()) return null;
		if (id == 0 ? v instanceof TextView && ((TextView) v).getText().toString().equals(s) : v.getId() == id && (s == null || texts(v).contains(s)))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = shown(((ViewGroup) v).getChildAt(i), id, s);
			if (f != null) return f;
		}
		return null;
	}

	static View shown(Object in, int id) {
		return shown(in, id, null);
	}

	/** Waits until a fragment of that class is shown; returns it. */
	@SuppressWarnings("unchecked")
	static <T> T shown(Activity a, Class<T> c) {
		Object[] f = { null };
		waitUntil(() -> {
			for (Fragment x : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
				if (c.isInstance(x) && x.isVisible()) f[0] = x;
			return f[0] != null;
		});
		return (T) f[0];
	}

	static String title(Activity a) {
		return text(a.getActionBar().getCustomView(), R.id.tvTopBarTitle);
	}

	static String text(Object in, int id) {
		return ((TextView) root(in).findViewById(id)).getText().toString();
	}

	static void type(Object in, int id, String s) {
		((TextView) root(in).findViewById(id)).setText(s);
	}

	static void click(View v) {
		v.performClick();
		waitUntil(() -> true);
	}

	/** Taps the shown view with that id. */
	static void tap(Object in, int id) {
		click(shown(in, id));
	}

	/** The page a pager shows now. */
	static View page(ViewPager vp) {
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
		return null;
	}

	/** Waits for a popup and gives its text; taps its button (dialogOk, dialogCancel; 0: none). */
	String popup(int button) {
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(PopupFragment.TAG) != null
				&& a.getSupportFragmentManager().findFragmentByTag(PopupFragment.TAG).getView() != null);
		View d = a.getSupportFragmentManager().findFragmentByTag(PopupFragment.TAG).getView();
		String s = text(d, R.id.dialogText);
		if (button != 0) tap(d, button);
		return s;
	}

	/** Picks a date in the date picker that shows (month from 0). */
	static void pickDate(int y, int m, int d) {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(y, m, d);
		click(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> !dlg.isShowing());
	}

	/** pickDate while the device's locale writes other digits (Arabic). */
	static void pickDateAr(int y, int m, int d) {
		Locale l = Locale.getDefault();
		Locale.setDefault(new Locale("ar"));
		try {
			pickDate(y, m, d);
		} finally {
			Locale.setDefault(l);
		}
	}

	/** Recreates the activity as the system does on a rotation; gives the new one. */
	static FragmentActivity recreate(Activity a) {
		FragmentActivity n = (FragmentActivity) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).recreate().get();
		waitUntil(() -> true);
		return n;
	}

	/** Writes a small (40x30) PNG to the file; gives its path. */
	static String png(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	/** The base of a loopback port where no server listens. */
	static String closed() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/** Lets the main looper run for a second, for answers on their way. */
	static void settle() {
		long t = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > t);
	}

	/** Pulls the list down from its top. */
	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		for (int e : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e, 10, e == 0 ? 5 : 5 + 100 * v.getResources().getDisplayMetrics().density, 0));
	}
}
