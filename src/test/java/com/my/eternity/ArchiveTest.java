package com.my.eternity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioButton;
import android.widget.ListView;
import android.view.View;

import com.google.gson.JsonObject;
import com.my.eternity.adapter.ArchiveAdapter;
import com.my.eternity.util.Utils;

import org.junit.Test;

/** The photo archive tab (list, paging, hidden items, share, viewer) and its add/edit form. */
public class ArchiveTest extends Flow {

	/** From My profiles: the primary profile's page, then its archive tab. */
	void openArchive() {
		click(((ListView) v(R.id.lvProfiles)).getChildAt(0).findViewById(R.id.rlProfileRow));
		archiveTab();
	}

	void archiveTab() {
		waitUntil(() -> shown(R.id.btnPhotoArchive));
		click(R.id.btnPhotoArchive);
		waitUntil(() -> shown(R.id.lvPhotos) && !shown(R.id.pbLoad));
	}

	ArchiveAdapter items() {
		return (ArchiveAdapter) ((HeaderViewListAdapter) ((ListView) v(R.id.lvPhotos)).getAdapter()).getWrappedAdapter();
	}

	/** A row of the archive list (the add header being 0). */
	View row(int pos) {
		return row(R.id.lvPhotos, pos);
	}

	@Test
	public void listPagesShowsHiddenSharesAndOpensViewer() throws Exception {
		String pid = profile("ann", 0).get("ProfileID").getAsString();
		for (int i = 0; i < 11; i++)
			server.call("archive/create", "AuthToken", "ann", "ProfileID", pid, "ArchiveTitle", "Photo " + i,
					"ArchiveMedia[items][0][type]", "photo", "ArchiveMedia[items][0][url]", server.base() + "/media/1-full.jpg");
		server.call("archive/create", "AuthToken", "ann", "ProfileID", pid, "ArchiveTitle", "Secret", "ArchivePrivate", "1",
				"RevealTime", "2", "ArchivePrivateDays", "3");
		start("ann");
		openArchive();
		assertFalse(shown(R.id.tvNoResult));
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
		((ListView) v(R.id.lvPhotos)).setSelection(rows(R.id.lvPhotos) - 1);
		waitUntil(() -> items().getCount() == 12);
		assertEquals("Photo 0", items().getItem(11).getArchiveTitle());
		// share sends the item's link
		click(shared.findViewById(R.id.btnPostShare));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://www.memorial-service.example/" + profile("ann", 0).get("LinkID").getAsString() + "/archives/"
				+ items().getItem(1).getArchiveID() + "/", send.getStringExtra(Intent.EXTRA_TEXT));
		// the photo opens the viewer with the item's photos
		click(shared.findViewById(R.id.ivArchiveImg));
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, ((com.my.eternity.pojo.EventMedia) viewer.getSerializableExtra("ArchiveMedia")).getItems().size());
	}

	@Test
	public void photoEditRefusesNoPhotoSavesAndUpdates() throws Exception {
		start("bob");
		String pid = profile("bob", 0).get("ProfileID").getAsString();
		openArchive();
		assertEquals("No photos yet.", text(R.id.tvNoResult));
		assertTrue(shown(R.id.tvNoResult));
		click(R.id.btnAddNewPost);
		waitUntil(() -> top() instanceof PhotoEdit);
		click(R.id.btnAddPhoto);
		assertEquals("Please add a photo.\n", popup());
		answer(true);
		// hidden options: the box shows the choices, the countdown its days
		assertFalse(shown(R.id.llHiddenMemory));
		click(R.id.cbHidden);
		assertTrue(shown(R.id.llHiddenMemory));
		assertFalse(shown(R.id.etCountdownDays));
		click(R.id.rbCountdown);
		assertTrue(shown(R.id.etCountdownDays));
		click(R.id.rbProfileClosure);
		assertFalse(shown(R.id.etCountdownDays));
		click(R.id.rbCountdown);
		type(R.id.etCountdownDays, "3");
		click(R.id.tvAddPhoto);
		assertEquals("MultiImagePicker", ((Intent) shadowOf(a).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		pickResult(new Intent().putExtra("all_path", new String[] { png() }));
		assertEquals(2, ((GridView) v(R.id.gvPhotos)).getAdapter().getCount());
		type(R.id.etPhotoNote, "Letters");
		click(R.id.btnAddPhoto);
		waitUntil(() -> shown(R.id.lvPhotos) && rows(R.id.lvPhotos) == 3);
		assertEquals("This memory will be revealed in 3 days.", text(row(1), R.id.tvArchiveText));
		JsonObject item = data("archive/list", "AuthToken", "bob", "ProfileID", pid).getAsJsonArray("Archives").get(0).getAsJsonObject();
		assertEquals("Letters", item.get("ArchiveTitle").getAsString());
		assertTrue(item.get("ArchivePrivate").getAsBoolean());
		assertEquals(3, item.get("ArchivePrivateDays").getAsInt());
		String url = item.getAsJsonObject("ArchiveMedia").getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString();
		assertTrue(url, url.matches(".*/media/\\d+-full\\.jpg"));

		// edit, as the row's menu opens it: the form shows the item
		Bundle b = new Bundle();
		b.putSerializable("Archive", items().getItem(0));
		b.putSerializable("Profile", pojo(profile("bob", 0)));
		Utils.replaceFragment("PhotoEdit", a, b, true);
		waitUntil(() -> top() instanceof PhotoEdit && shown(R.id.btnAddPhoto));
		assertEquals("Update photo", text(R.id.btnAddPhoto));
		assertEquals("Letters", text(R.id.etPhotoNote));
		assertTrue(((CheckBox) v(R.id.cbHidden)).isChecked());
		assertTrue(((RadioButton) v(R.id.rbCountdown)).isChecked());
		assertEquals("3", text(R.id.etCountdownDays));
		assertEquals(2, ((GridView) v(R.id.gvPhotos)).getAdapter().getCount());
		type(R.id.etPhotoNote, "Old letters");
		click(R.id.cbHidden);
		click(R.id.btnAddPhoto);
		waitUntil(() -> shown(R.id.lvPhotos) && "Old letters".equals(items().getItem(0).getArchiveTitle()));
		assertEquals(1, items().getCount());
		item = data("archive/list", "AuthToken", "bob", "ProfileID", pid).getAsJsonArray("Archives").get(0).getAsJsonObject();
		assertEquals("Old letters", item.get("ArchiveTitle").getAsString());
		assertFalse(item.get("ArchivePrivate").getAsBoolean());
		assertEquals(url, item.getAsJsonObject("ArchiveMedia").getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString());
	}

	@Test
	public void othersArchiveHasNoAddOrMenuAndHidesUntilClosure() throws Exception {
		String pid = data("profile/create", "AuthToken", "lea", "ProfileType", "2", "ProfilePrivate", "false").get("ProfileID").getAsString();
		server.call("archive/create", "AuthToken", "lea", "ProfileID", pid, "ArchiveTitle", "Seen", "ArchiveMedia[items][0][type]", "photo",
				"ArchiveMedia[items][0][url]", server.base() + "/media/1-full.jpg");
		server.call("archive/create", "AuthToken", "lea", "ProfileID", pid, "ArchivePrivate", "1", "RevealTime", "1");
		start("max");
		Bundle b = new Bundle();
		b.putSerializable("Profile", pojo(data("profile", "AuthToken", "max", "ProfileID", pid)));
		Utils.replaceFragment("ProfilePage", a, b, true);
		archiveTab();
		assertEquals(2, items().getCount());
		assertEquals(3, rows(R.id.lvPhotos));
		View hidden = row(0), seen = row(1);
		assertEquals("This memory will be revealed when the profile is closed.", text(hidden, R.id.tvArchiveText));
		assertEquals(View.GONE, hidden.findViewById(R.id.ivArchiveImg).getVisibility());
		assertEquals("Seen", text(seen, R.id.tvArchiveText));
		assertEquals(View.GONE, seen.findViewById(R.id.btnPostMenu).getVisibility());
		assertEquals(View.VISIBLE, seen.findViewById(R.id.btnPostShare).getVisibility());
	}
}
