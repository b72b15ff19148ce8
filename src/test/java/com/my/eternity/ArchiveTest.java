/*
 * Drives the photo archive tab and its add and edit form against the test server, reading results
 * both from the screen and from `archive/list` calls. Each test seeds data with `server.call`,
 * opens a profile with the inherited helpers, then calls `archiveTab` before it reads the list.
 * `archiveTab`, `items` and `row` share the activity field `a`. The list has an add header, so a
 * `row` position is one more than the matching `items` index: `row(2)` shows `items().getItem(1)`.
 */
package com.my.eternity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ListView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.Profile;
import com.my.eternity.adapter.ArchiveAdapter;
import com.my.eternity.util.Utils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The photo archive tab (list, paging, hidden items, share, viewer) and its add/edit form. */
public class ArchiveTest extends Flow {

	/**
	 * Waits for the tab button, taps it, then waits until the list shows and the progress bar is
	 * gone, so callers only ever read a loaded first page.
	 */
	void archiveTab() {
		waitUntil(() -> shown(a, R.id.btnPhotoArchive) != null);
		tap(a, R.id.btnPhotoArchive);
		waitUntil(() -> shown(a, R.id.lvPhotos) != null && shown(a, R.id.pbLoad) == null);
	}

	/**
	 * The list wraps its adapter in a `HeaderViewListAdapter` because of the header and footer
	 * rows, so this unwraps it to reach the archive items themselves; its counts and indexes leave
	 * those extra rows out.
	 */
	ArchiveAdapter items() {
		return (ArchiveAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lvPhotos)).getAdapter()).getWrappedAdapter();
	}

	/** A row of the archive list (the add header being 0). */
	View row(int pos) {
		// Goes through `Flow.row`, which builds the row from the adapter with no recycled view, so
		// rows that are not on the screen can be checked as well.
		return row(R.id.lvPhotos, pos);
	}

	@Test
	public void listPagesShowsHiddenSharesAndOpensViewer() throws Exception {
		// Eleven photos plus one hidden item make twelve items, and the first page is expected to
		// hold only ten, which leaves two for the second page.
		String pid = pid("ann");
		for (int i = 0; i < 11; i++)
			server.call("archive/create", "AuthToken", "ann", "ProfileID", pid, "ArchiveTitle", "Photo " + i,
					"ArchiveMedia[items][0][type]", "photo", "ArchiveMedia[items][0][url]", server.base() + "/media/1-full.jpg");
		server.call("archive/create", "AuthToken", "ann", "ProfileID", pid, "ArchiveTitle", "Secret", "ArchivePrivate", "1",
				"RevealTime", "2", "ArchivePrivateDays", "3");
		primary("ann");
		archiveTab();
		assertNull(shown(a, R.id.tvNoResult));
		// Only the first page has loaded at this point: 10 of the 12 items.
		assertEquals(10, items().getCount());
		// newest first: the hidden one shows its lock and countdown, no title, no share
		View hidden = row(1);
		assertEquals(View.VISIBLE, hidden.findViewById(R.id.ivArchiveLockImg).getVisibility());
		assertEquals(View.GONE, hidden.findViewById(R.id.btnPostShare).getVisibility());
		assertEquals("This memory will be revealed in 3 days.", text(hidden, R.id.tvArchiveText));
		View shared = row(2);
		assertEquals("Photo 10", text(shared, R.id.tvArchiveText));
		assertEquals(View.GONE, shared.findViewById(R.id.ivArchiveLockImg).getVisibility());
		// the end of the list loads the next page
		((ListView) a.findViewById(R.id.lvPhotos)).setSelection(rows(R.id.lvPhotos) - 1);
		waitUntil(() -> items().getCount() == 12);
		// Index 11 is the last of the 12 items and holds "Photo 0", the first one created, which
		// confirms newest-first order across both pages.
		assertEquals("Photo 0", items().getItem(11).getArchiveTitle());
		// share sends the item's link
		click(shared.findViewById(R.id.btnPostShare));
		// Share starts a chooser whose `EXTRA_INTENT` holds the actual `ACTION_SEND` intent.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text joins the profile's `LinkID` with the `ArchiveID` of item 1, which is
		// the item behind `row(2)`.
		assertEquals("https://www.memorial-service.example/" + mine("ann", 0).get("LinkID").getAsString() + "/archives/"
				+ items().getItem(1).getArchiveID() + "/", send.getStringExtra(Intent.EXTRA_TEXT));
		// the photo opens the viewer with the item's photos
		click(shared.findViewById(R.id.ivArchiveImg));
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		// Each seeded photo has exactly one media item, so the viewer gets a media list of size 1.
		assertEquals(1, ((com.my.eternity.pojo.EventMedia) viewer.getSerializableExtra("ArchiveMedia")).getItems().size());
		// a reused row keeps no hidden background, photo, count or late answer of the item before; no profile: no menu, no share
		ListView lv = a.findViewById(R.id.lvPhotos);
		// This adapter has no profile and holds three items: the hidden one, "Photo 10", and a
		// note with empty media. Reusing one view across them shows whether state from the earlier
		// item is left behind.
		ArchiveAdapter plain = new ArchiveAdapter(a, new ArrayList<Archive>(Arrays.asList(items().getItem(0), items().getItem(1),
				new Gson().fromJson("{ArchiveTitle:Note,IsRevealed:true,ArchiveMedia:{}}", Archive.class))));
		// `v` is first made for the hidden item, then reused below for item 1 and then item 2.
		View v = plain.getView(0, null, lv);
		// Reused for the shared item, the row must drop the hidden item's background.
		assertNull(plain.getView(1, v, lv).findViewById(R.id.rlArchive).getBackground());
		assertEquals(View.GONE, v.findViewById(R.id.btnPostShare).getVisibility());
		// With no profile given, both share and menu stay hidden, even for a shared item.
		assertEquals(View.GONE, v.findViewById(R.id.btnPostMenu).getVisibility());
		// `w` is a fresh row for item 1, whose image load is expected to end in `icon_error`.
		// `img` is `v`'s image view, which first started that same load and is now reused for the
		// note, which has no media.
		ImageView w = plain.getView(1, null, lv).findViewById(R.id.ivArchiveImg), img = plain.getView(2, v, lv).findViewById(R.id.ivArchiveImg);
		assertNull(img.getDrawable());
		assertEquals(View.GONE, v.findViewById(R.id.tvArchiveImgCount).getVisibility());
		// Once `w` has its answer, the load that `v` started for item 1 has had time to finish
		// too, so the next check shows that a late result did not land on the reused view.
		waitUntil(() -> shadowOf(w.getDrawable()).getCreatedFromResId() == R.drawable.icon_error);
		assertNull(img.getDrawable());
	}

	@Test
	public void photoEditRefusesNoPhotoSavesAndUpdates() throws Exception {
		// Bob starts with an empty archive, so the empty text must show.
		primary("bob");
		String pid = pid("bob");
		archiveTab();
		assertEquals("No photos yet.", text(a, R.id.tvNoResult));
		assertNotNull(shown(a, R.id.tvNoResult));
		tap(a, R.id.btnAddNewPost);
		waitUntil(() -> top() instanceof PhotoEdit);
		tap(a, R.id.btnAddPhoto);
		// Saving with no photo shows this message and is expected to leave the form open.
		assertEquals("Please add a photo.\n", popup(R.id.dialogOk));
		// hidden options: the box shows the choices, the countdown its days
		assertNull(shown(a, R.id.llHiddenMemory));
		tap(a, R.id.cbHidden);
		assertNotNull(shown(a, R.id.llHiddenMemory));
		assertNull(shown(a, R.id.etCountdownDays));
		tap(a, R.id.rbCountdown);
		assertNotNull(shown(a, R.id.etCountdownDays));
		tap(a, R.id.rbProfileClosure);
		assertNull(shown(a, R.id.etCountdownDays));
		tap(a, R.id.rbCountdown);
		type(a, R.id.etCountdownDays, "3");
		tap(a, R.id.tvAddPhoto);
		// The photo tap opens a chooser whose wrapped intent has the picker action.
		assertEquals("MultiImagePicker", ((Intent) shadowOf(a).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picker answers with one file path in the `all_path` extra.
		pickResult(new Intent().putExtra("all_path", new String[] { png(File.createTempFile("photo", ".png")) }));
		tap(a, R.id.tvAddPhoto);
		// An empty answer with no action is handled as a camera shot. The test then writes a real
		// image to the second media item's local file so that the upload has data.
		pickResult(new Intent()); // a camera's answer, no action
		png(new File(PhotoEdit.getMediaItems().get(1).getLocalFileUri()));
		// Recreating the activity must keep the picked photos. The grid is expected to have 3
		// cells afterwards.
		a = recreate(a); // a rotation keeps the photos
		assertEquals(3, ((GridView) a.findViewById(R.id.gvPhotos)).getAdapter().getCount());
		type(a, R.id.etPhotoNote, "Letters");
		tap(a, R.id.btnAddPhoto);
		// `rows` counts the list's extra rows as well as the saved item, so the save is seen by
		// the list reaching 3 rows.
		waitUntil(() -> shown(a, R.id.lvPhotos) != null && rows(R.id.lvPhotos) == 3);
		assertEquals("This memory will be revealed in 3 days.", text(row(1), R.id.tvArchiveText));
		JsonObject item = data(server.call("archive/list", "AuthToken", "bob", "ProfileID", pid)).getAsJsonArray("Archives").get(0).getAsJsonObject();
		assertEquals("Letters", item.get("ArchiveTitle").getAsString());
		assertTrue(item.get("ArchivePrivate").getAsBoolean());
		assertEquals(3, item.get("ArchivePrivateDays").getAsInt());
		String url = item.getAsJsonObject("ArchiveMedia").getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString();
		// The server stores the upload under a numbered media path. This URL is kept so the edit
		// below can show the untouched photo is not sent again.
		assertTrue(url, url.matches(".*/media/\\d+-full\\.jpg"));

		// edit, as the row's menu opens it: the form shows the item
		Bundle b = new Bundle();
		b.putSerializable("Archive", items().getItem(0));
		b.putSerializable("Profile", new Gson().fromJson(mine("bob", 0), Profile.class));
		Utils.replaceFragment("PhotoEdit", a, b, true);
		waitUntil(() -> top() instanceof PhotoEdit && shown(a, R.id.btnAddPhoto) != null);
		assertEquals("Update photo", text(a, R.id.btnAddPhoto));
		assertEquals("Letters", text(a, R.id.etPhotoNote));
		assertTrue(((CheckBox) a.findViewById(R.id.cbHidden)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.rbCountdown)).isChecked());
		assertEquals("3", text(a, R.id.etCountdownDays));
		assertEquals(3, ((GridView) a.findViewById(R.id.gvPhotos)).getAdapter().getCount());
		// Opens the media editor on photo index 1. Trash removes it, and the pager's counter drops
		// to "1/1" before the edit is accepted.
		Activity m = MediaEditTest.editor(a, 1, MediaEditPhoto.class); // the second goes
		tap(page((ViewPager) m.findViewById(R.id.vpPhotos)), R.id.btnTrash);
		waitUntil(() -> "1/1".equals(MediaEditTest.at(m)));
		tap(page((ViewPager) m.findViewById(R.id.vpPhotos)), R.id.btnAccept);
		type(a, R.id.etPhotoNote, "Old letters");
		// Unchecking hidden makes the item public, which the server's `ArchivePrivate` confirms
		// below.
		tap(a, R.id.cbHidden);
		tap(a, R.id.btnAddPhoto);
		// The wait checks the title because the list may still show the old item for a moment
		// after the save.
		waitUntil(() -> shown(a, R.id.lvPhotos) != null && items().getCount() > 0 && "Old letters".equals(items().getItem(0).getArchiveTitle()));
		assertEquals(1, items().getCount());
		item = data(server.call("archive/list", "AuthToken", "bob", "ProfileID", pid)).getAsJsonArray("Archives").get(0).getAsJsonObject();
		assertEquals("Old letters", item.get("ArchiveTitle").getAsString());
		assertFalse(item.get("ArchivePrivate").getAsBoolean());
		assertEquals(1, item.getAsJsonObject("ArchiveMedia").getAsJsonArray("items").size());
		// The photo that stayed keeps its first URL, so it was not uploaded again.
		assertEquals(url, item.getAsJsonObject("ArchiveMedia").getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString());
	}

	@Test
	public void othersArchiveHasNoAddOrMenuAndHidesUntilClosure() throws Exception {
		// Lea owns the profile and Max only visits it, so the tab shows no add header and no row
		// menus.
		String pid = profile("lea");
		server.call("archive/create", "AuthToken", "lea", "ProfileID", pid, "ArchiveTitle", "Seen", "ArchiveMedia[items][0][type]", "photo",
				"ArchiveMedia[items][0][url]", server.base() + "/media/1-full.jpg");
		// This hidden item is expected to read as revealed at the profile's closure, not as a
		// countdown.
		server.call("archive/create", "AuthToken", "lea", "ProfileID", pid, "ArchivePrivate", "1", "RevealTime", "1");
		start("max");
		open("max", pid);
		archiveTab();
		assertEquals(2, items().getCount());
		// There is one row more than the two items. It is not the add header, since `row(0)` below
		// is already the newest item.
		assertEquals(3, rows(R.id.lvPhotos));
		View hidden = row(0), seen = row(1);
		assertEquals("This memory will be revealed when the profile is closed.", text(hidden, R.id.tvArchiveText));
		// A hidden item shows no image to a visitor.
		assertEquals(View.GONE, hidden.findViewById(R.id.ivArchiveImg).getVisibility());
		assertEquals("Seen", text(seen, R.id.tvArchiveText));
		assertEquals(View.GONE, seen.findViewById(R.id.btnPostMenu).getVisibility());
		// A visitor can still share a shared item but has no menu for it.
		assertEquals(View.VISIBLE, seen.findViewById(R.id.btnPostShare).getVisibility());
	}

	@Test
	public void savedThenDeletedPhotoStaysGoneAfterATabSwitch() throws Exception {
		primary("bob");
		archiveTab();
		tap(a, R.id.btnAddNewPost);
		waitUntil(() -> top() instanceof PhotoEdit);
		tap(a, R.id.tvAddPhoto);
		pickResult(new Intent().putExtra("all_path", new String[] { png(File.createTempFile("photo", ".png")) }));
		type(a, R.id.etPhotoNote, "Letters");
		tap(a, R.id.btnAddPhoto);
		waitUntil(() -> shown(a, R.id.llArchiveRow, "Letters") != null);
		// Deletes through the row's action-mode menu, and the `dialogOk` answer confirms it.
		PostMenuTest.menu(a, R.id.llArchiveRow, "Letters", R.id.delete_archive);
		popup(R.id.dialogOk);
		waitUntil(() -> shown(a, R.id.llArchiveRow) == null);
		// Leaving for the timeline and coming back reloads the tab, and the deleted item must not
		// come back.
		tap(a, R.id.btnTimeLine);
		archiveTab();
		assertNull(shown(a, R.id.llArchiveRow));
	}
}
