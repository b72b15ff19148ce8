/*
 * Tests adding and editing memories on a profile's timeline through EventEdit, and holds helpers
 * that other test classes reuse: timeline and form open the editor, image puts an image on the
 * device, pick runs the multi-image picker, and events, save and media read stored memories back
 * from the server. Each test first seeds one memory so the profile's timeline shows its add-post
 * row. Saved memories are looked up with event/list by year and month, using today's date when the
 * form's default date is kept. The 1500dp-tall screen set by @Config lets more rows be laid out,
 * so getChildAt can reach the tiles and rows the tests click.
 */
package com.my.eternity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import apistub.ApiServer;

/** Job 9: adding a memory (EventEdit); also the helpers of the other classes of jobs 10, 13, 14, 22, 23. */
@Config(qualifiers = "h1500dp")
public class EventEditTest extends AppTest {

	/** Waits for the profile page's timeline (of a profile with events). */
	static FragmentActivity timeline(FragmentActivity a) {
		// The add-post row being shown marks the timeline as loaded.
		waitUntil(() -> shown(a, R.id.llAddNewPost) != null);
		return a;
	}

	/** Opens the form for a new memory from the timeline. */
	static FragmentActivity form(FragmentActivity a) {
		tap(timeline(a), R.id.llAddNewPost);
		// The save button appearing marks the form as open.
		waitUntil(() -> shown(a, R.id.btnAddEvent) != null);
		return a;
	}

	/** A device image: a MediaStore row and its PNG file. */
	static Uri image(Context c, String name) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		// The insert returns the row's Uri; the row's DATA column then gives the file path the PNG
		// is written to.
		Uri u = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Cursor q = c.getContentResolver().query(u, null, null, null, null);
		// moveToFirst moves the cursor onto the row the Uri names; without it, getString would
		// fail.
		q.moveToFirst();
		File f = new File(q.getString(q.getColumnIndex(MediaStore.Images.Media.DATA)));
		q.close();
		png(f);
		return u;
	}

	/** Taps add-photo, opens the chooser's picker, toggles these tiles, taps done, hands the answer back; returns the picker. */
	static Activity pick(FragmentActivity a, int... tiles) throws Exception {
		tap(a, R.id.tvAddPhoto);
		// The app starts a chooser for a result; its EXTRA_INTENT holds the picker intent, whose
		// action is checked here.
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent i = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("MultiImagePicker", i.getAction());
		// The picker's component is resolved so it can be launched as an activity of its own.
		Activity p = launch(i.setComponent(a.getPackageManager().resolveActivity(i, 0).getComponentInfo().getComponentName()));
		GridView g = p.findViewById(R.id.gvImages);
		// Item clicks toggle tiles, so passing the same tile twice would leave it unselected.
		for (int k : tiles) g.performItemClick(g.getChildAt(k), k, k);
		tap(p, R.id.btnDone);
		// The picker's result code and data go back to the app as the chooser's answer.
		shadowOf(a).receiveResult(chooser, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		waitUntil(() -> true);
		return p;
	}

	/**
	 * Always queried with alice's token, so pid must be one of alice's profiles.
	 */
	static JsonObject events(ApiServer s, String pid, int year, int month) {
		return data(s.call("event/list", "AuthToken", "alice", "ProfileID", pid, "Year", "" + year, "Month", "" + month));
	}

	@Test
	public void newMemoryWithPhotosOpensItsYearWithThePost() throws Exception {
		String pid = pid("alice");
		// The seeded memory gives the profile a timeline, so the add-post row appears.
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		// The form starts at today's date, whose text ends in the current year.
		assertTrue(text(a, R.id.etEventDate).endsWith("/" + java.time.Year.now())); // today
		tap(a, R.id.etEventDate);
		pickDate(1999, 2, 4);
		assertTrue(text(a, R.id.etEventDate).endsWith("/1999"));
		tap(a, R.id.etEventDate);
		// After this second pick the memory is still saved in March 1999, as the checks below
		// show.
		pickDateAr(1999, 2, 4);
		image(a, "a.png");
		image(a, "b.png");
		pick(a, 0, 1);
		tap(a, R.id.tvAddPhoto);
		// This add-photo tap starts another activity; answering it with RESULT_OK and an empty
		// intent takes the camera path and adds a third media item.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()); // a camera's, no action
		// The third item's local file is written as a PNG so its thumbnail can load.
		png(new File(EventEdit.getMediaItems().get(2).getLocalFileUri()));
		GridView g = (GridView) shown(a, R.id.gvPhotos);
		waitUntil(() -> g.getChildCount() == 4); // three thumbnails and the add tile
		ImageView t = g.getChildAt(0).findViewById(R.id.ivThumb);
		waitUntil(() -> t.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) t.getDrawable()).getBitmap().getWidth() == 40); // the photo
		type(a, R.id.etEventTitle, "Spring");
		type(a, R.id.etEventNote, "A day");
		type(a, R.id.etEventLocation, "Rome");
		tap(a, R.id.cbImportant);
		tap(a, R.id.btnAddEvent);
		// Saving returns to the timeline on the memory's year, and the wait lasts until its March
		// header text contains "1".
		waitUntil(() -> shown(a, R.id.vpTimeLine) != null && shown(page(a.findViewById(R.id.vpTimeLine)), R.id.rlMonthHeader, "March") != null
				&& texts(shown(page(a.findViewById(R.id.vpTimeLine)), R.id.rlMonthHeader, "March")).contains("1")); // the new memory's year
		ViewPager vp = a.findViewById(R.id.vpTimeLine);
		// Month index 2 from pickDate is March, so both the page title and the event/list query
		// use March 1999.
		assertEquals("1999", vp.getAdapter().getPageTitle(vp.getCurrentItem()));
		shown(page(vp), R.id.rlMonthHeader, "March").performClick();
		waitUntil(() -> shown(page(vp), R.id.llEventRow, "A day") != null);
		assertTrue(texts(shown(page(vp), R.id.llEventRow, "A day")).contains("Spring"));
		JsonObject e = events(server, pid, 1999, 3).getAsJsonArray("Events").get(0).getAsJsonObject();
		assertEquals("Rome", e.get("EventLocationName").getAsString());
		// Ticking important stores priority 2.
		assertEquals(2, e.get("EventPriority").getAsInt());
		// Three items: the two picked images and the camera shot.
		assertEquals(3, e.getAsJsonObject("EventMedia").getAsJsonArray("items").size());
	}

	@Test
	public void formRefusesMissingDateFutureDateAndEmptyNoteAndSendsHiddenOptions() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		tap(a, R.id.btnClearEventDate);
		assertEquals("", text(a, R.id.etEventDate));
		// The date was cleared, and there is no note and no photo, so both errors come in one
		// popup.
		tap(a, R.id.btnAddEvent);
		assertEquals("Please choose a date.\nPlease write a note or add a photo.\n", popup(R.id.dialogOk));
		tap(a, R.id.etEventDate);
		pickDate(java.time.Year.now().getValue() + 1, 0, 1);
		image(a, "a.png");
		pick(a, 0);
		tap(a, R.id.btnAddEvent);
		// event/years still finds only one year, the seeded memory's, so the refused form saved
		// nothing.
		assertEquals("The date of the memory is in the future.\n", popup(R.id.dialogOk)); // a photo stands for the note
		assertEquals(1, server.call("event/years", "AuthToken", "alice", "ProfileID", pid).get("Found").getAsInt());

		// The hidden options appear only after cbHidden is ticked.
		assertNull(shown(a, R.id.llHiddenMemory));
		tap(a, R.id.cbHidden);
		// Countdown shows its days field; profile closure hides it again.
		tap(a, R.id.rbCountdown);
		assertNotNull(shown(a, R.id.etCountdownDays));
		tap(a, R.id.rbProfileClosure);
		assertNull(shown(a, R.id.etCountdownDays));
		tap(a, R.id.etEventDate);
		// (2001, 4, 7) is 7 May 2001, the month of the seeded memory, so May 2001 then holds 2
		// memories.
		pickDate(2001, 4, 7);
		tap(a, R.id.btnAddEvent);
		waitUntil(() -> events(server, pid, 2001, 5).get("Found").getAsInt() == 2);
		// Index 1 is taken as the new memory, and index 0 as the seeded one.
		JsonObject e = events(server, pid, 2001, 5).getAsJsonArray("Events").get(1).getAsJsonObject();
		assertTrue(e.get("EventPrivate").getAsBoolean());
		assertEquals(0, e.get("EventPrivateDays").getAsInt()); // revealed at the profile's closure
	}

	@Test
	public void videoLinkInTheNoteShowsItsThumbnailAndIsSaved() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		image(a, "a.png");
		pick(a, 0);
		ImageView iv = a.findViewById(R.id.ivPhoto);
		// A video link in the note replaces the photo grid and the add button with a single
		// preview.
		type(a, R.id.etEventNote, "see https://vimeo.com/1234567");
		assertNull(shown(a, R.id.gvPhotos));
		assertNull(shown(a, R.id.tvAddPhoto));
		waitUntil(() -> iv.getDrawable() != null && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 480); // the service's thumbnail
		// Deleting the preview brings the photo grid back.
		tap(a, R.id.ivDelPhoto);
		assertNull(shown(a, R.id.flPhoto));
		assertNotNull(shown(a, R.id.gvPhotos));
		// A second link, in the middle of the sentence, brings the preview back.
		type(a, R.id.etEventNote, "see https://www.youtube.com/watch?v=abcdefghijk now");
		assertNotNull(shown(a, R.id.flPhoto));
		waitUntil(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 480);
		tap(a, R.id.btnAddEvent);
		// The date was left at today, so the memory is looked up in today's month.
		java.time.LocalDate d = java.time.LocalDate.now();
		waitUntil(() -> events(server, pid, d.getYear(), d.getMonthValue()).get("Found").getAsInt() == 1);
		JsonObject item = events(server, pid, d.getYear(), d.getMonthValue()).getAsJsonArray("Events").get(0).getAsJsonObject()
				.getAsJsonObject("EventMedia").getAsJsonArray("items").get(0).getAsJsonObject();
		// Item 0 is the video parsed from the link, stored as its service and id.
		assertEquals("youtube", item.get("service").getAsString());
		assertEquals("abcdefghijk", item.get("id").getAsString());
		assertEquals("photo", media(pid).get(1).getAsJsonObject().get("type").getAsString()); // the picked photo too
	}

	@Test
	public void cameraAnswerReachesTheFormRecreatedMeanwhile() throws Exception {
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid("alice"), "EventDate", "2001-05-06", "EventMessage", "hello");
		tap(form(primary("alice")), R.id.tvAddPhoto);
		// recreate gives a new activity, and its EventEdit is handed the result with request code
		// 26 and no data. getMediaItems is static, so the count is read from the class after the
		// recreation.
		shown(recreate(a), EventEdit.class).onActivityResult(26, Activity.RESULT_OK, null);
		assertEquals(1, EventEdit.getMediaItems().size());
	}

	/** Saves the form; gives the media items of the one memory saved today. */
	JsonArray save(FragmentActivity a, String pid) {
		// Waits until today's month holds exactly one memory, so this suits only tests that keep
		// today's date and seed their other memory in another month.
		tap(a, R.id.btnAddEvent);
		java.time.LocalDate d = java.time.LocalDate.now();
		waitUntil(() -> events(server, pid, d.getYear(), d.getMonthValue()).get("Found").getAsInt() == 1);
		return media(pid);
	}

	/** The media items of the one memory saved today. */
	JsonArray media(String pid) {
		java.time.LocalDate d = java.time.LocalDate.now();
		// Reads Events index 0, so today's month must hold only the memory the test saved.
		return events(server, pid, d.getYear(), d.getMonthValue()).getAsJsonArray("Events").get(0).getAsJsonObject()
				.getAsJsonObject("EventMedia").getAsJsonArray("items");
	}

	@Test
	public void deletedVideoPreviewIsNotSaved() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		// Typing the link makes a preview; deleting it and changing the note must leave no media
		// to save.
		type(a, R.id.etEventNote, "see https://www.youtube.com/watch?v=abcdefghijk");
		tap(a, R.id.ivDelPhoto);
		type(a, R.id.etEventNote, "no video after all");
		JsonArray items = save(a, pid);
		assertEquals(0, items.size());
	}

	@Test
	public void editedMemoryKeepsOneVideo() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		type(a, R.id.etEventNote, "clip https://youtu.be/bbbbbbbbbbb");
		// The link alone gives one media item.
		assertEquals(1, save(a, pid).size());
		// The English month name finds the month header by its text.
		String month = java.time.LocalDate.now().getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
		waitUntil(() -> shown(a, R.id.vpTimeLine) != null && shown(a, R.id.rlMonthHeader, month) != null);
		View p = PostMenuTest.month(a, month);
		waitUntil(() -> shown(p, R.id.llEventRow, "clip https://youtu.be/bbbbbbbbbbb") != null);
		// The edit item of the row's menu reopens this memory in the form.
		PostMenuTest.menu(a, R.id.llEventRow, "clip https://youtu.be/bbbbbbbbbbb", R.id.edit_archive);
		waitUntil(() -> shown(a, R.id.btnAddEvent) != null);
		type(a, R.id.etEventTitle, "Song");
		// Changing only the title must keep the single video.
		tap(a, R.id.btnAddEvent);
		waitUntil(() -> shown(a, R.id.vpTimeLine) != null && shown(a, R.id.rlMonthHeader, month) != null);
		assertEquals(1, media(pid).size());
		// a new link in the note, then none: the saved video follows the note
		String note = "clip https://youtu.be/bbbbbbbbbbb";
		for (String next : new String[] { "clip https://youtu.be/ccccccccccc", "clip" }) {
			// n is a copy because note is reassigned below, and a lambda may only capture
			// effectively final locals.
			String n = note;
			View q = PostMenuTest.month(a, month);
			waitUntil(() -> shown(q, R.id.llEventRow, n) != null);
			PostMenuTest.menu(a, R.id.llEventRow, n, R.id.edit_archive);
			waitUntil(() -> shown(a, R.id.btnAddEvent) != null);
			// note is updated here, so the next pass finds the row by its new text.
			type(a, R.id.etEventNote, note = next);
			tap(a, R.id.btnAddEvent);
			waitUntil(() -> shown(a, R.id.vpTimeLine) != null && shown(a, R.id.rlMonthHeader, month) != null);
			JsonArray m = media(pid);
			// Plain "clip" has no link, so it gives 0 items; the ccc link gives 1, and the new
			// video replaces the old one.
			assertEquals(next.equals("clip") ? 0 : 1, m.size());
			if (m.size() > 0) assertEquals("ccccccccccc", m.get(0).getAsJsonObject().get("id").getAsString());
		}
	}
}
