/*
 * Drives the timeline's event rows against the stub API server. Each test seeds memories and
 * archives with server calls, starts the app as an account and opens a profile page. It then
 * expands a month of the shown year page with month() and finds rows with find() and row(), which
 * scroll the expandable list until the wanted text shows. Assertions cover what hidden, revealed
 * and ordinary rows show and what their taps start. Some checks build adapter views directly and
 * pass an earlier view back as convertView, to prove that a reused row drops the state of the row
 * before it.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.my.eternity.adapter.EventAdapter;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.EventMedia;

import org.junit.Test;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

public class EventRowsTest extends PageTest {

	/**
	 * Profile id that event() creates its memories under, so each test sets it before its first
	 * event() call.
	 */
	private String anna;

	/**
	 * Builds the event/create arguments as name/value pairs: the eight fixed entries use the date
	 * as both EventDate and EventMessage, so a row can be found by its date text, and any extra
	 * pairs are appended after them; event("2001-03-14") sends just those four pairs. Returns the
	 * EventID from the reply's data.
	 */
	private String event(String date, String... more) {
		String[] a = new String[8 + more.length];
		System.arraycopy(new String[] { "AuthToken", "alice", "ProfileID", anna, "EventDate", date, "EventMessage", date }, 0, a, 0, 8);
		System.arraycopy(more, 0, a, 8, more.length);
		return data(server.call("event/create", a)).get("EventID").getAsString();
	}

	/** Taps the header of the month on the year page that shows, waits for its rows. */
	private void month(int m) {
		// Month numbers here are 1-based and DateFormatSymbols months are 0-based, so 3 reads
		// index 2; the name comes from the default locale and must match the header's text for
		// find() to locate it.
		String name = new DateFormatSymbols().getMonths()[m - 1];
		// list() stays null until the TimeLine tab and its current page show, so it is checked
		// before the count is read.
		waitUntil(() -> list() != null && list().getCount() > 12);
		find(name, R.id.rlMonthHeader).performClick();
		// Expanding happens asynchronously, so the wait ends only once group 0 has a child;
		// callers then read the month's rows as group 0's children.
		waitUntil(() -> list().getExpandableListAdapter().getChildrenCount(0) > 0);
	}

	/** The list's view with that id that shows the text, scrolled into view. */
	private View find(String text, int id) {
		// One-element array so the lambda can advance the position it selects across retries,
		// since a lambda cannot assign a local variable.
		int[] i = { 0 };
		waitUntil(() -> {
			if (shown(list(), 0, text) != null) return true;
			// While the text is not shown, selecting the next position scrolls the list one row
			// further for the next try; waitUntil keeps calling until this returns true.
			list().setSelection(i[0]++);
			return false;
		});
		return shown(list(), id, text);
	}

	private View row(String text) {
		return find(text, R.id.llEventRow);
	}

	/**
	 * Each call takes the next recorded started activity, so a second call sees the one started
	 * after it.
	 */
	private Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void revealedRowsOpenTheOriginalWhoseButtonGoesToItsYearOrTheArchive() throws Exception {
		anna = profile("alice", "ProfileFullName", "Anna Berg");
		// A private event with RevealTime 2 and no private days, titled so its row can be found;
		// with the private archive below, it gives the loop a month that counts two.
		event("2001-03-12", "EventPrivate", "1", "RevealTime", "2", "EventPrivateDays", "0", "EventTitle", "Surprise");
		server.call("archive/create", "AuthToken", "alice", "ProfileID", anna, "ArchiveTitle", "Old photo",
				"ArchivePrivate", "1", "RevealTime", "2", "ArchivePrivateDays", "0");
		JsonArray years = data(server.call("event/years", "AuthToken", "alice", "ProfileID", anna)).getAsJsonArray("Years");
		// m is the 1-based number of the first month whose Events count is 2 in the second entry
		// of Years, and it stays 0 if none matches; the loop stops as soon as m is set.
		int m = 0;
		for (int i = 0; i < 12 && m == 0; i++)
			if (years.get(1).getAsJsonObject().getAsJsonArray("Months").get(i).getAsJsonObject().get("Events").getAsInt() == 2) m = i + 1;
		start("alice");
		waitUntil(() -> shown(a, 0, "Anna Berg") != null);
		shown(a, R.id.rlProfileRow, "Anna Berg").performClick();
		waitUntil(() -> tab("TimeLine") != null);
		month(m);
		// The revealed archive row offers no share button but shows the revealed notice.
		assertEquals(View.GONE, row("Old photo").findViewById(R.id.btnPostShare).getVisibility());
		assertTrue(texts(row("Old photo")).contains("A hidden memory has been revealed. Tap to view it."));
		// no profile: no menu nor share; a revealed row's view reused for a plain memory opens nothing
		ExpandableListView l = list();
		// The shown list's first child and a plain event parsed from JSON with empty media and
		// origin go into a fresh adapter whose last two arguments are null.
		EventAdapter plain = new EventAdapter(a, new ArrayList<Event>(Arrays.asList((Event) l.getExpandableListAdapter().getChild(0, 0),
				new Gson().fromJson("{EventDate:'2001-03-14 10:00:00',EventMessage:Plain,EventMedia:{},EventOrigin:{}}", Event.class))), null, null);
		View v = plain.getChildView(0, 0, false, null, l);
		// The first row's view is passed as convertView for the plain event, so any click handler
		// left over from the revealed row would make performClick return true.
		assertFalse(plain.getChildView(0, 1, false, v, l).performClick());
		assertEquals(View.GONE, v.findViewById(R.id.btnPostMenu).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.btnPostShare).getVisibility());
		// Tapping the revealed archive opens OnePostReveal; its archive button then leads to
		// PhotoArchive, which takes its place.
		row("Old photo").performClick();
		waitUntil(() -> tab("OnePostReveal") != null && texts(root(a)).contains("Old photo"));
		shown(a, 0, "View the whole archive").performClick();
		waitUntil(() -> tab("PhotoArchive") != null && tab("OnePostReveal") == null);
		a.findViewById(R.id.btnTimeLine).performClick();
		waitUntil(() -> tab("TimeLine") != null);
		// Back on the timeline, the month is expanded again before the event row is looked up.
		month(m);
		row("Surprise").performClick();
		waitUntil(() -> tab("OnePostReveal") != null && texts(root(a)).contains("Surprise"));
		// The reveal page shows the date that event() also used as the message.
		assertTrue(texts(root(a)).contains("2001-03-12"));
		// The full-year button returns to the timeline with the event's year current, checked
		// through the pager's page title.
		shown(a, 0, "View the full year").performClick();
		waitUntil(() -> tab("TimeLine") != null && shown(list(), 0, "March") != null);
		ViewPager vp = tab("TimeLine").getView().findViewById(R.id.vpTimeLine);
		assertEquals("2001", vp.getAdapter().getPageTitle(vp.getCurrentItem()));
	}

	@Test
	public void hiddenRowsShowLockAndTextOthersShareAndOpenTheirPhotoOrVideo() throws Exception {
		anna = profile("alice", "ProfileFullName", "Anna Berg");
		// Private for five more days, so its row reads "revealed in 5 days".
		event("2001-03-10", "EventPrivate", "1", "RevealTime", "2", "EventPrivateDays", "5");
		// RevealTime 1 with no private days yields the "revealed when the profile is closed" text
		// asserted below.
		event("2001-03-11", "EventPrivate", "1", "RevealTime", "1");
		// Photo memory whose media URL points at the stub server; its id is kept for the share
		// link.
		String photo = event("2001-03-12", "EventMedia[items][0][type]", "photo", "EventMedia[items][0][url]", server.base() + "/media/1-full.jpg");
		event("2001-03-13", "EventMedia[items][0][type]", "video", "EventMedia[items][0][service]", "youtube", "EventMedia[items][0][id]", "abc");
		event("2001-03-14");
		start("alice");
		open("alice", anna);
		waitUntil(() -> tab("TimeLine") != null);
		month(3);
		// Both hidden rows must show the lock icon and the hidden text, and must offer no share
		// button.
		for (String s : new String[] { "This memory will be revealed in 5 days.", "This memory will be revealed when the profile is closed." }) {
			View r = row(s);
			assertEquals(R.drawable.icon_lock, shadowOf(((ImageView) r.findViewById(R.id.ivEventImg)).getDrawable()).getCreatedFromResId());
			assertEquals(View.VISIBLE, r.findViewById(R.id.tvEventHiddenText).getVisibility());
			assertEquals(View.GONE, r.findViewById(R.id.btnPostShare).getVisibility());
		}
		row("2001-03-12").findViewById(R.id.btnPostShare).performClick();
		// Sharing goes through a chooser: the started intent wraps the real one in EXTRA_INTENT,
		// whose text is a link built from the profile's LinkID and the event id.
		Intent i = started().getParcelableExtra(Intent.EXTRA_INTENT);
		String link = data(server.call("profile", "ProfileID", anna)).get("LinkID").getAsString();
		assertEquals("https://www.memorial-app.example/" + link + "/memories/" + photo + "/", i.getStringExtra(Intent.EXTRA_TEXT));
		// The photo tap starts PhotoViewer with the event's media, and the video tap starts the
		// video activity with its service and id.
		row("2001-03-12").findViewById(R.id.ivEventImg).performClick();
		i = started();
		assertEquals(PhotoViewer.class.getName(), i.getComponent().getClassName());
		assertEquals(server.base() + "/media/1-full.jpg", ((EventMedia) i.getSerializableExtra("EventMedia")).getItems().get(0).getUrl());
		row("2001-03-13").findViewById(R.id.ivEventImg).performClick();
		i = started();
		assertEquals(LandscapeVideoActivy.class.getName(), i.getComponent().getClassName());
		assertEquals("youtube", i.getStringExtra("VideoService"));
		assertEquals("abc", i.getStringExtra("VideoId"));
		// no media: the image area opens nothing
		assertFalse(row("2001-03-14").findViewById(R.id.ivEventImg).performClick());
		// the photo row's view reused for a hidden memory neither opens the photo nor shows it late
		ExpandableListAdapter ad = list().getExpandableListAdapter();
		// Maps day of month to child position: characters 8 to 10 of "2001-03-12" give 12, and
		// size 15 covers the seeded days 10 to 14.
		int[] at = new int[15];
		for (int j = 0; j < ad.getChildrenCount(0); j++) at[Integer.parseInt(((Event) ad.getChild(0, j)).getEventDate().substring(8, 10))] = j;
		// p is a fresh view for the photo row; q comes from a second fresh photo view that is
		// never reused, and it is used only to learn when its photo load has finished.
		View p = ad.getChildView(0, at[12], false, null, list());
		ImageView q = ad.getChildView(0, at[12], false, null, list()).findViewById(R.id.ivEventImg);
		// The photo's view p is reused for the day-10 hidden memory, whose image must open
		// nothing.
		ImageView img = ad.getChildView(0, at[10], false, p, list()).findViewById(R.id.ivEventImg);
		assertFalse(img.performClick());
		// Once q shows icon_error the photo load is over, so the lock still on the reused view
		// shows the load did not land on it late.
		waitUntil(() -> shadowOf(q.getDrawable()).getCreatedFromResId() == R.drawable.icon_error);
		assertEquals(R.drawable.icon_lock, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void onlyOwnPostsHaveAMenuAndPrivateProfilesPostsNoShare() throws Exception {
		// The account's own profile from pid(): its row shows the menu but offers no share button.
		anna = pid("alice");
		event("2001-03-12");
		start("alice");
		open("alice", anna);
		waitUntil(() -> tab("TimeLine") != null);
		month(3);
		assertEquals(View.VISIBLE, row("2001-03-12").findViewById(R.id.btnPostMenu).getVisibility());
		assertEquals(View.GONE, row("2001-03-12").findViewById(R.id.btnPostShare).getVisibility());
		// A profile with a full name, opened by another account: the row swaps the two, with share
		// shown and the menu hidden.
		anna = profile("alice", "ProfileFullName", "Anna Berg");
		event("2001-03-13");
		start("bob");
		open("bob", anna);
		// Another account's profile opens on ProfileDetails, so the timeline button is tapped to
		// reach the rows.
		waitUntil(() -> tab("ProfileDetails") != null);
		a.findViewById(R.id.btnTimeLine).performClick();
		waitUntil(() -> tab("TimeLine") != null);
		month(3);
		assertEquals(View.GONE, row("2001-03-13").findViewById(R.id.btnPostMenu).getVisibility());
		assertEquals(View.VISIBLE, row("2001-03-13").findViewById(R.id.btnPostShare).getVisibility());
	}
}
