/*
 * Checks the action-mode menu on the user's own posts: edit opens the filled form and saves
 * through the server, and delete asks first and only removes after the OK. The tests run with a
 * 1500dp-tall screen qualifier. `menu` and `month` are static and take the activity as a
 * parameter, so other test classes reuse them (`ArchiveTest` does). The `events` reader comes from
 * `EventEditTest`.
 */
package com.my.eternity;

import static com.my.eternity.EventEditTest.*;
import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the action-mode menu of an own post: edit opens its form, delete asks and then removes it. */
@Config(qualifiers = "h1500dp")
public class PostMenuTest extends AppTest {

	/** Opens the menu of the row with that text and taps the menu entry. */
	static void menu(FragmentActivity a, int rowId, String text, int entry) {
		// Finds the shown row that holds `text`, presses its menu button, and waits until the
		// entry is shown before tapping it. Tapping earlier would find nothing.
		shown(a, rowId, text).findViewById(R.id.btnPostMenu).performClick();
		waitUntil(() -> shown(a, entry) != null);
		tap(a, entry);
	}

	/** The timeline's month with that name, opened. */
	static View month(FragmentActivity a, String name) {
		// Works on the timeline pager's current year page and expands the month with that header.
		// It returns the page so callers can look for event rows inside it.
		View p = page((ViewPager) a.findViewById(R.id.vpTimeLine));
		shown(p, R.id.rlMonthHeader, name).performClick();
		return p;
	}

	@Test
	public void editOpensTheFilledFormAndSavesTheUpdate() throws Exception {
		String pid = pid("alice");
		// The priority set here is expected to show as a checked Important box, and to stay 2
		// after the update.
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventTitle", "Old",
				"EventMessage", "hello", "EventPriority", "2");
		FragmentActivity a = timeline(primary("alice"));
		View p = month(a, "May");
		waitUntil(() -> shown(p, R.id.llEventRow, "hello") != null);
		menu(a, R.id.llEventRow, "hello", R.id.edit_archive);
		waitUntil(() -> shown(a, R.id.btnAddEvent) != null);
		assertEquals("Update memory", text(a, R.id.btnAddEvent));
		assertEquals("Old", text(a, R.id.etEventTitle));
		assertEquals("hello", text(a, R.id.etEventNote));
		// Only the year is checked; the day and month part of the shown date is not asserted.
		assertTrue(text(a, R.id.etEventDate).endsWith("/2001"));
		assertTrue(((CheckBox) shown(a, R.id.cbImportant)).isChecked());
		type(a, R.id.etEventNote, "hello again");
		tap(a, R.id.btnAddEvent);
		// After saving, the timeline comes back on the event's year, 2001, with the May header
		// shown.
		waitUntil(() -> shown(a, R.id.vpTimeLine) != null && shown(a, R.id.rlMonthHeader, "May") != null);
		ViewPager vp = a.findViewById(R.id.vpTimeLine);
		assertEquals("2001", vp.getAdapter().getPageTitle(vp.getCurrentItem()));
		JsonObject d = events(server, pid, 2001, 5);
		assertEquals(1, d.get("Found").getAsInt());
		assertEquals("hello again", d.getAsJsonArray("Events").get(0).getAsJsonObject().get("EventMessage").getAsString());
		assertEquals(2, d.getAsJsonArray("Events").get(0).getAsJsonObject().get("EventPriority").getAsInt());
	}

	@Test
	public void deleteAsksThenRemovesTheEventAndTheArchiveItem() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		server.call("archive/create", "AuthToken", "alice", "ProfileID", pid, "ArchiveTitle", "Old photo");
		FragmentActivity a = timeline(primary("alice"));
		View p = month(a, "May");
		waitUntil(() -> shown(p, R.id.llEventRow, "hello") != null);
		menu(a, R.id.llEventRow, "hello", R.id.delete_archive);
		// `popup` returns the dialog's text and presses Cancel.
		assertEquals("Are you sure?", popup(R.id.dialogCancel));
		// No progress dialog means no request went out, and the server still has the event.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // nothing sent
		assertEquals(1, events(server, pid, 2001, 5).get("Found").getAsInt());
		menu(a, R.id.llEventRow, "hello", R.id.delete_archive);
		popup(R.id.dialogOk);
		waitUntil(() -> shown(p, R.id.llEventRow, "hello") == null);
		assertEquals(0, events(server, pid, 2001, 5).get("Found").getAsInt());

		// The same menu entry id deletes from the archive list too, after the same confirmation.
		tap(a, R.id.btnPhotoArchive);
		waitUntil(() -> shown(a, R.id.llArchiveRow, "Old photo") != null);
		menu(a, R.id.llArchiveRow, "Old photo", R.id.delete_archive);
		assertEquals("Are you sure?", popup(R.id.dialogOk));
		waitUntil(() -> shown(a, R.id.llArchiveRow) == null);
		// The server's `Found` count of 0 proves the item was removed on the server, not only
		// hidden from the list.
		assertEquals(0, data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).get("Found").getAsInt());
	}
}
