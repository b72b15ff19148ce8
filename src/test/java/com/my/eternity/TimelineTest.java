/*
 * Checks the timeline tab's year pager, its month headers with counts, the expanded month's paged
 * events, pull to reload, and closing a month. It also checks that tapping a second month while
 * the first one loads shows only the second month's events. `pager`, `year` and `rows` read the
 * current year page through `PageTest.tab` and `list`. Month groups are indexed from January as 0,
 * so March is group 2 and May is group 4.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.util.List;

public class TimelineTest extends PageTest {

	private ViewPager pager() {
		return (ViewPager) tab("TimeLine").getView().findViewById(R.id.vpTimeLine);
	}

	private String year() {
		ViewPager vp = pager();
		return vp.getAdapter().getPageTitle(vp.getCurrentItem()).toString();
	}

	/**
	 * Reads March's child count, group 2 in the expanded list's adapter.
	 */
	private int rows() {
		return list().getExpandableListAdapter().getChildrenCount(2);
	}

	@Test
	public void yearPagesMonthHeadersEventsPagingAndPullReload() throws Exception {
		String anna = profile("alice", "ProfileFullName", "Anna Berg");
		// Twelve March events (days 10 to 21), one in May and one in 2003 give two year pages.
		for (int i = 10; i < 22; i++)
			server.call("event/create", "AuthToken", "alice", "ProfileID", anna, "EventDate", "2001-03-" + i, "EventMessage", "note " + i);
		server.call("event/create", "AuthToken", "alice", "ProfileID", anna, "EventDate", "2001-05-01", "EventMessage", "may");
		server.call("event/create", "AuthToken", "alice", "ProfileID", anna, "EventDate", "2003-07-07", "EventMessage", "july");
		start("alice");
		waitUntil(() -> shown(a, 0, "Anna Berg") != null);
		shown(a, R.id.rlProfileRow, "Anna Berg").performClick();
		waitUntil(() -> tab("TimeLine") != null && pager().getAdapter().getCount() == 2 && list() != null);
		// The timeline opens on the latest year.
		assertEquals("2003", year());
		tab("TimeLine").getView().findViewById(R.id.ivPrev).performClick();
		waitUntil(() -> list() != null);
		assertEquals("2001", year());
		tab("TimeLine").getView().findViewById(R.id.ivNext).performClick();
		assertEquals("2003", year());
		tab("TimeLine").getView().findViewById(R.id.ivPrev).performClick();
		waitUntil(() -> list() != null && shown(list(), 0, "March") != null);
		List<String> t = texts(list());
		// Each month header shows its event count: January 0, March 12, May 1.
		assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("January", "0", "March", "12", "May", "1")));
		shown(list(), R.id.rlMonthHeader, "March").performClick();
		// Opening March loads a first page of 10 events.
		waitUntil(() -> rows() == 10 && shown(list(), 0, "note 10") != null);
		assertTrue(list().isGroupExpanded(2));
		// the end of the list loads the next page
		list().setSelection(list().getCount() - 1);
		waitUntil(() -> rows() == 12);
		assertEquals("note 21", ((com.my.eternity.pojo.Event) list().getExpandableListAdapter().getChild(2, 11)).getEventMessage());
		// pull at the top reloads the first page
		server.call("event/create", "AuthToken", "alice", "ProfileID", anna, "EventDate", "2001-03-01", "EventMessage", "new one");
		list().setSelection(0);
		waitUntil(() -> list().getFirstVisiblePosition() == 0);
		pull(list());
		waitUntil(() -> rows() == 10 && shown(list(), 0, "new one") != null);
		// tapping the open month closes it
		shown(list(), R.id.rlMonthHeader, "March").performClick();
		// Tapping the open month's header collapses it and empties its rows.
		waitUntil(() -> rows() == 0 && !list().isGroupExpanded(2));
		// a month tapped while the one before it loads shows its own memories alone
		shown(list(), R.id.rlMonthHeader, "March").performClick();
		shown(list(), R.id.rlMonthHeader, "May").performClick();
		waitUntil(() -> rows() > 0);
		settle();
		// March's load started first, but only May's single event is shown, and `getChild(4, 0)`
		// confirms it is May's.
		assertEquals(1, rows());
		assertEquals("may", ((com.my.eternity.pojo.Event) list().getExpandableListAdapter().getChild(4, 0)).getEventMessage());
	}

	@Test
	public void profileWithoutEventsShowsItsBirthYear() throws Exception {
		String anna = profile("alice", "ProfileFullName", "Anna Berg", "ProfileBirthDate", "1950-03-04");
		start("alice");
		open("alice", anna);
		// With no events, the pager has a single page titled with the birth year.
		waitUntil(() -> tab("TimeLine") != null && pager().getAdapter().getCount() == 1);
		assertEquals("1950", year());
	}
}
