package com.my.eternity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apistub.ApiServer;

/** Job 9: adding a memory (EventEdit); also the helpers of the other classes of jobs 10, 13, 14, 22, 23. */
@Config(qualifiers = "h1500dp")
public class EventEditTest extends AppTest {

	/** waitUntil, with the main looper's clock running too (Volley hands images over after a delay). */
	static void await(Callable<Boolean> c) {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return c.call();
		});
	}

	static String pid(ApiServer s, String token) {
		return s.call("profile/list", "AuthToken", token).getAsJsonObject("Data").getAsJsonArray("Profiles").get(0).getAsJsonObject().get("ProfileID").getAsString();
	}

	/** The app from its start, signed in, on the primary profile's page (its timeline when it has events). */
	static FragmentActivity profile(String token) throws Exception {
		signIn(token);
		Activity a = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		ListView lv = a.findViewById(R.id.lvProfiles);
		await(() -> lv.getChildCount() > 0);
		lv.getChildAt(0).findViewById(R.id.rlProfileRow).performClick();
		await(() -> a.findViewById(R.id.btnPhotoArchive) != null && shown(a, R.id.llAddNewPost, null) != null);
		return (FragmentActivity) a;
	}

	/** The first shown view with that id (any id: 0) whose texts hold that text (any: null). */
	static View shown(Object in, int id, String text) {
		View v = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		if (v == null || !v.isShown()) return null;
		if ((id == 0 || v.getId() == id) && (text == null || texts(v).contains(text))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = shown(((ViewGroup) v).getChildAt(i), id, text);
			if (f != null) return f;
		}
		return null;
	}

	/** The page a pager shows now. */
	static View page(ViewPager vp) {
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
		return null;
	}

	static String text(Object in, int id) {
		return ((TextView) shown(in, id, null)).getText().toString();
	}

	static void type(Object in, int id, String s) {
		((TextView) shown(in, id, null)).setText(s);
	}

	static void tap(Object in, int id) {
		shown(in, id, null).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest popup's text; taps its button (dialogOk or dialogCancel). */
	static String popup(FragmentActivity a, int button) {
		View d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PopupFragment")).getView();
		String s = text(d, R.id.dialogText);
		tap(d, button);
		return s;
	}

	/** Opens the form for a new memory from the timeline. */
	static FragmentActivity form(FragmentActivity a) {
		tap(a, R.id.llAddNewPost);
		await(() -> shown(a, R.id.btnAddEvent, null) != null);
		return a;
	}

	static void date(FragmentActivity a, int y, int m, int d) {
		tap(a, R.id.etEventDate);
		DatePickerDialog p = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("EventEdit")
				.getChildFragmentManager().findFragmentByTag("DatePickerFragment")).getDialog();
		p.updateDate(y, m, d);
		tap(p.getButton(DialogInterface.BUTTON_POSITIVE), 0);
	}

	/** A device image: a MediaStore row and its PNG file. */
	static Uri image(Context c, String name) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		Uri u = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Cursor q = c.getContentResolver().query(u, null, null, null, null);
		q.moveToFirst();
		File f = new File(q.getString(q.getColumnIndex(MediaStore.Images.Media.DATA)));
		q.close();
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return u;
	}

	/** Taps add-photo, opens the chooser's picker, toggles these tiles, taps done, hands the answer back; returns the picker. */
	static Activity pick(FragmentActivity a, int... tiles) throws Exception {
		tap(a, R.id.tvAddPhoto);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent i = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("MultiImagePicker", i.getAction());
		Activity p = launch(i.setComponent(a.getPackageManager().resolveActivity(i, 0).getComponentInfo().getComponentName()));
		GridView g = p.findViewById(R.id.gvImages);
		for (int k : tiles) g.performItemClick(g.getChildAt(k), k, k);
		tap(p, R.id.btnDone);
		shadowOf(a).receiveResult(chooser, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	static JsonObject events(ApiServer s, String pid, int year, int month) {
		return s.call("event/list", "AuthToken", "alice", "ProfileID", pid, "Year", "" + year, "Month", "" + month).getAsJsonObject("Data");
	}

	@Test
	public void newMemoryWithPhotosOpensItsYearWithThePost() throws Exception {
		String pid = pid(server, "alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(profile("alice"));
		assertTrue(text(a, R.id.etEventDate).endsWith("/" + java.time.Year.now())); // today
		date(a, 1999, 2, 4);
		assertTrue(text(a, R.id.etEventDate).endsWith("/1999"));
		image(a, "a.png");
		image(a, "b.png");
		pick(a, 0, 1);
		GridView g = (GridView) shown(a, R.id.gvPhotos, null);
		await(() -> g.getChildCount() == 3); // two thumbnails and the add tile
		ImageView t = g.getChildAt(0).findViewById(R.id.ivThumb);
		await(() -> t.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) t.getDrawable()).getBitmap().getWidth() == 40); // the photo
		type(a, R.id.etEventTitle, "Spring");
		type(a, R.id.etEventNote, "A day");
		type(a, R.id.etEventLocation, "Rome");
		tap(a, R.id.cbImportant);
		tap(a, R.id.btnAddEvent);
		await(() -> shown(a, R.id.vpTimeLine, null) != null && shown(page(a.findViewById(R.id.vpTimeLine)), R.id.rlMonthHeader, "March") != null);
		ViewPager vp = a.findViewById(R.id.vpTimeLine);
		assertEquals("1999", vp.getAdapter().getPageTitle(vp.getCurrentItem()));
		shown(page(vp), R.id.rlMonthHeader, "March").performClick();
		await(() -> shown(page(vp), R.id.llEventRow, "A day") != null);
		assertTrue(texts(shown(page(vp), R.id.llEventRow, "A day")).contains("Spring"));
		JsonObject e = events(server, pid, 1999, 3).getAsJsonArray("Events").get(0).getAsJsonObject();
		assertEquals("Rome", e.get("EventLocationName").getAsString());
		assertEquals(2, e.get("EventPriority").getAsInt());
		assertEquals(2, e.getAsJsonObject("EventMedia").getAsJsonArray("items").size());
	}

	@Test
	public void formRefusesMissingDateFutureDateAndEmptyNoteAndSendsHiddenOptions() throws Exception {
		String pid = pid(server, "alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(profile("alice"));
		tap(a, R.id.btnClearEventDate);
		assertEquals("", text(a, R.id.etEventDate));
		tap(a, R.id.btnAddEvent);
		assertEquals("Please choose a date.\nPlease write a note or add a photo.\n", popup(a, R.id.dialogOk));
		date(a, java.time.Year.now().getValue() + 1, 0, 1);
		image(a, "a.png");
		pick(a, 0);
		tap(a, R.id.btnAddEvent);
		assertEquals("The date of the memory is in the future.\n", popup(a, R.id.dialogOk)); // a photo stands for the note
		assertEquals(1, server.call("event/years", "AuthToken", "alice", "ProfileID", pid).get("Found").getAsInt());

		assertNull(shown(a, R.id.llHiddenMemory, null));
		tap(a, R.id.cbHidden);
		tap(a, R.id.rbCountdown);
		assertNotNull(shown(a, R.id.etCountdownDays, null));
		tap(a, R.id.rbProfileClosure);
		assertNull(shown(a, R.id.etCountdownDays, null));
		date(a, 2001, 4, 7);
		tap(a, R.id.btnAddEvent);
		await(() -> events(server, pid, 2001, 5).get("Found").getAsInt() == 2);
		JsonObject e = events(server, pid, 2001, 5).getAsJsonArray("Events").get(1).getAsJsonObject();
		assertTrue(e.get("EventPrivate").getAsBoolean());
		assertEquals(0, e.get("EventPrivateDays").getAsInt()); // revealed at the profile's closure
	}

	@Test
	public void videoLinkInTheNoteShowsItsThumbnailAndIsSaved() throws Exception {
		String pid = pid(server, "alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(profile("alice"));
		ImageView iv = a.findViewById(R.id.ivPhoto);
		type(a, R.id.etEventNote, "see https://vimeo.com/1234567");
		assertNull(shown(a, R.id.gvPhotos, null));
		assertNull(shown(a, R.id.tvAddPhoto, null));
		await(() -> iv.getDrawable() != null && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 480); // the service's thumbnail
		tap(a, R.id.ivDelPhoto);
		assertNull(shown(a, R.id.flPhoto, null));
		assertNotNull(shown(a, R.id.gvPhotos, null));
		type(a, R.id.etEventNote, "see https://www.youtube.com/watch?v=abcdefghijk now");
		assertNotNull(shown(a, R.id.flPhoto, null));
		await(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 480);
		tap(a, R.id.btnAddEvent);
		java.time.LocalDate d = java.time.LocalDate.now();
		await(() -> events(server, pid, d.getYear(), d.getMonthValue()).get("Found").getAsInt() == 1);
		JsonObject item = events(server, pid, d.getYear(), d.getMonthValue()).getAsJsonArray("Events").get(0).getAsJsonObject()
				.getAsJsonObject("EventMedia").getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals("youtube", item.get("service").getAsString());
		assertEquals("abcdefghijk", item.get("id").getAsString());
	}
}
