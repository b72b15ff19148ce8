/*
 * Drives the signed-out browse grid and the search screens against the test server: each test
 * seeds profiles with create, opens the app with offline(), and waits with waitUntil for answers
 * before asserting. form and search are static, so other test classes can reuse the path from
 * Browse to SearchForm to Search. matchAndDecoys builds data where exactly one profile meets every
 * criterion and each other profile fails exactly one.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.eternity.pojo.Info;
import com.my.eternity.pojo.Profile;

import org.junit.Test;

/** Jobs 3 and 4: the browse grid and the search form with its results, signed out. */
public class BrowseSearchTest extends AppTest {

	/**
	 * Order matters: create pairs its i-th value with the i-th key, so values must follow this
	 * order and may be fewer than seven, but not more.
	 */
	static final String[] KEYS = { "ProfileFullName", "ProfileGender", "ProfileBirthDate", "ProfileDeathDate",
			"ProfileBirthLocation", "ProfileDeathLocation", "ProfileCountry" };

	/** Creates a public profile of bob's with these values of KEYS; returns its id. */
	String create(String... values) {
		// Keys and values alternate: create("P0", "2") gives {"ProfileFullName", "P0",
		// "ProfileGender", "2"}. An eighth value would index past the end of KEYS.
		String[] p = new String[2 * values.length];
		for (int i = 0; i < values.length; i++) {
			p[2 * i] = KEYS[i];
			p[2 * i + 1] = values[i];
		}
		return profile("bob", p);
	}

	@Test
	public void gridShowsPublicProfilesTwelfthTileReloadsTileOpensPage() throws Exception {
		String gone = create("P0");
		for (int i = 1; i < 12; i++) create("P" + i);
		Activity a = offline();
		GridView grid = a.findViewById(R.id.gvGrid);
		// Both conditions are needed: the count shows the data arrived, and the child count shows
		// the grid laid out tiles that can be clicked.
		waitUntil(() -> grid.getAdapter().getCount() == 12 && grid.getChildCount() > 0);
		// a tile reused for the reload tile shows no photo over it; reused back, no reload background
		ListAdapter ad = grid.getAdapter();
		// Tile 0's view goes back in as convertView for position 11, and that result goes back in
		// for position 0, so reuse is checked in both directions.
		ImageView t = (ImageView) ad.getView(11, ad.getView(0, null, grid), grid);
		assertNull(t.getDrawable());
		assertNull(ad.getView(0, t, grid).getBackground());
		// With one profile deleted on the server, the reload becomes visible: clicking tile 11
		// brings the count from 12 down to 11.
		server.call("profile/delete", "AuthToken", "bob", "ProfileID", gone);
		grid.setSelection(11);
		waitUntil(() -> grid.getLastVisiblePosition() == 11);
		// The grid holds only tiles on screen, so the child index is the position minus the first
		// visible position.
		grid.getChildAt(11 - grid.getFirstVisiblePosition()).findViewById(R.id.ivProfileImg).performClick();
		waitUntil(() -> grid.getAdapter().getCount() == 11);
		grid.setSelection(0);
		waitUntil(() -> grid.getFirstVisiblePosition() == 0);
		// The name is read before the click, so the profile page can be checked for it.
		String name = ((Profile) grid.getAdapter().getItem(0)).getProfileFullName();
		grid.getChildAt(0).findViewById(R.id.ivProfileImg).performClick();
		shown(a, ProfilePage.class);
		waitUntil(() -> texts(a.getWindow().getDecorView()).contains(name));
	}

	/** Opens the search form from Browse and fills name, places and country. */
	static View form(Activity a, String name) {
		shown(a, Browse.class);
		a.findViewById(R.id.btnSearch).performClick();
		View f = shown(a, SearchForm.class).getView();
		assertEquals("Search", title(a));
		((TextView) f.findViewById(R.id.etName)).setText(name);
		return f;
	}

	/** Taps search and waits for the results line. */
	static ListView search(Activity a, View form, String found) {
		form.findViewById(R.id.btnSearch).performClick();
		View s = shown(a, Search.class).getView();
		assertEquals("Search results", title(a));
		waitUntil(() -> ((TextView) s.findViewById(R.id.tvSearchResult)).getText().toString().equals(found));
		return s.findViewById(R.id.lvProfiles);
	}

	/** A match ("Ann Lee") and a decoy per criterion; opens the form with every criterion but gender and dates filled. */
	View matchAndDecoys(Activity a) {
		// Entries follow KEYS order; other differs from match in every field, giving one decoy per
		// criterion.
		String[] match = { "Ann Lee", "2", "1950-03-04", "2010-05-06", "Oslo", "Bergen", "de" };
		String[] other = { "Bo Lee", "1", "1950-03-05", "2010-05-07", "Rome", "Rome", "us" };
		// Each d from 0 to 6 makes decoy d, taking only field d from other and adding " d" to the
		// name; d equal to 7 makes the match. For d 0 the suffixed name is then overwritten,
		// giving "Bo Lee"; for d 4 the result is "Ann Lee 4", born in Rome.
		for (int d = 0; d <= 7; d++) {
			String[] v = match.clone();
			if (d < 7) {
				v[0] += " " + d;
				v[d] = other[d];
			}
			create(v);
		}
		View f = form(a, "ann");
		((TextView) f.findViewById(R.id.etBirthPlace)).setText("oslo");
		((TextView) f.findViewById(R.id.etDeathPlace)).setText("Bergen");
		// The country is chosen by its Info value, not by position, so the spinner's order does
		// not matter.
		Spinner country = f.findViewById(R.id.spCountry);
		for (int i = 0; i < country.getCount(); i++)
			if (((Info) country.getItemAtPosition(i)).getValue().equals("de")) country.setSelection(i);
		return f;
	}

	@Test
	public void formSendsEveryCriterionWithDatesFromPicker() throws Exception {
		Activity a = offline();
		View f = matchAndDecoys(a);
		f.findViewById(R.id.cbFemale).performClick();
		tap(f, R.id.btnBirthDateCal);
		pickDateAr(1950, 2, 4);
		tap(f, R.id.btnDeathDateCal);
		pickDateAr(2010, 4, 6);
		assertFalse(((TextView) f.findViewById(R.id.etDeathDate)).getText().toString().isEmpty());
		// Only "Ann Lee" passes: name, female, both dates, both places and country each rule out
		// one decoy.
		ListView lv = search(a, f, "1 result");
		waitUntil(() -> texts(lv).contains("Ann Lee"));
	}

	@Test
	public void bothGenderBoxesMeanAnyAndClearButtonsDropDates() throws Exception {
		Activity a = offline();
		View f = matchAndDecoys(a);
		// With both boxes ticked, gender stops filtering, and once both dates are cleared 4
		// results remain: the match and decoys 1, 2 and 3. "Bo Lee" fails the name, and decoys 4
		// to 6 fail a place or the country.
		f.findViewById(R.id.cbFemale).performClick();
		f.findViewById(R.id.cbMale).performClick();
		// Each row holds the calendar button, the clear button and the date field of one date.
		for (int[] d : new int[][] { { R.id.btnBirthDateCal, R.id.btnClearBirthDate, R.id.etBirthDate },
				{ R.id.btnDeathDateCal, R.id.btnClearDeathDate, R.id.etDeathDate } }) {
			tap(f, d[0]);
			pickDate(1950, 2, 4);
			assertEquals(View.VISIBLE, f.findViewById(d[1]).getVisibility());
			f.findViewById(d[1]).performClick();
			assertEquals(View.GONE, f.findViewById(d[1]).getVisibility());
			assertEquals("", ((TextView) f.findViewById(d[2])).getText().toString());
		}
		search(a, f, "4 results");
	}

	@Test
	public void resultsPageOnAtListEndAndReloadOnPull() throws Exception {
		// Twenty-five matches; the list is expected to fill in pages of 10, so the count goes 10,
		// 20, then 25.
		for (int i = 0; i < 25; i++) create("Smith " + i);
		Activity a = offline();
		ListView lv = search(a, form(a, "Smith"), "25 results");
		waitUntil(() -> lv.getAdapter().getCount() == 10);
		for (int n : new int[] { 20, 25 }) {
			// Selecting the last row reaches the end of the list, which asks for the next page.
			lv.setSelection(lv.getAdapter().getCount() - 1);
			waitUntil(() -> lv.getAdapter().getCount() == n);
		}
		// A 26th match added after the last page shows whether pulling asks the server again.
		create("Smith 25");
		lv.setSelection(0);
		waitUntil(() -> lv.getFirstVisiblePosition() == 0);
		pull(lv);
		TextView found = a.findViewById(R.id.tvSearchResult);
		// A refresh starts again from the first page: the total becomes 26, but only 10 rows are
		// held, with "Smith 0" among them.
		waitUntil(() -> found.getText().toString().equals("26 results") && lv.getAdapter().getCount() == 10);
		assertTrue(texts(lv).contains("Smith 0"));
	}
}
