/*
 * Drives the media editor from the memory form and from the archive photo form. Images are picked
 * into a form's grid, editor() taps a thumbnail and launches the editor activity it starts, and
 * at() reads the "n/total" position of the shown page. noted() tells whether a grid thumbnail
 * shows the note mark. Each test writes notes, trashes pages and accepts, then checks the grid and
 * what the server saved.
 */
package com.my.eternity;

import static com.my.eternity.EventEditTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.my.eternity.adapter.ThumbnailAdapter;
import com.my.eternity.pojo.EventMedia;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 10: the media editor (MediaEdit for a memory, MediaEditPhoto for an archive item) and the form it returns to. */
@Config(qualifiers = "h1500dp")
public class MediaEditTest extends AppTest {

	/** Taps the form's thumbnail at i; returns the editor it starts, showing its first page. */
	static Activity editor(FragmentActivity a, int i, Class<?> c) throws Exception {
		// The thumbnail is taken with getChildAt, so it must already be laid out; the started
		// intent must name class c, and the editor is returned only once its pager has a page.
		GridView g = (GridView) shown(a, R.id.gvPhotos);
		g.getChildAt(i).findViewById(R.id.ivThumb).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		Activity m = launch(in);
		ViewPager vp = m.findViewById(R.id.vpPhotos);
		waitUntil(() -> page(vp) != null);
		return m;
	}

	static String at(Activity m) {
		return text(page((ViewPager) m.findViewById(R.id.vpPhotos)), R.id.tvPosition);
	}

	/**
	 * A thumbnail counts as noted only while its ivDesc mark is shown.
	 */
	static boolean noted(FragmentActivity a, int i) {
		return shown(((GridView) shown(a, R.id.gvPhotos)).getChildAt(i), R.id.ivDesc) != null;
	}

	@Test
	public void memoryEditorSwipesNotesTrashesAndAccepts() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		// Three images are made on the device, and the picker taps all three.
		for (String n : new String[] { "a.png", "b.png", "c.png" }) image(a, n);
		pick(a, 0, 1, 2);
		// built without a form's name, a thumbnail opens no editor
		EventMedia em = new EventMedia();
		em.setItems(EventEdit.getMediaItems());
		while (shadowOf(a).getNextStartedActivity() != null);
		// Every intent started so far was drained just above, so the null check sees only what
		// this tap starts.
		new ThumbnailAdapter(a, em).getView(0, null, (GridView) shown(a, R.id.gvPhotos)).findViewById(R.id.ivThumb).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		Activity m = editor(a, 0, MediaEdit.class);
		ViewPager vp = m.findViewById(R.id.vpPhotos);
		// The editor opens on the tapped first thumbnail as 1/3.
		assertEquals("1/3", at(m));
		vp.setCurrentItem(1, false);
		waitUntil(() -> "2/3".equals(at(m)));
		// The note goes on page 2, then page 3 is trashed, so the position becomes 2/2 and the
		// shown page is the noted one.
		type(page(vp), R.id.etEventNote, "Us");
		vp.setCurrentItem(2, false);
		waitUntil(() -> "3/3".equals(at(m)));
		tap(page(vp), R.id.btnTrash);
		waitUntil(() -> "2/2".equals(at(m)));
		assertEquals("Us", text(page(vp), R.id.etEventNote));
		tap(page(vp), R.id.btnAccept);
		assertTrue(m.isFinishing());
		GridView g = (GridView) shown(a, R.id.gvPhotos);
		// Only the second thumbnail carries the note mark, so the note stays with its photo after
		// trashing.
		waitUntil(() -> g.getChildCount() == 3); // two photos and the add tile
		assertFalse(noted(a, 0));
		assertTrue(noted(a, 1));
		tap(a, R.id.btnAddEvent);
		// The saved memory is looked up under the current year and month, not the seeded 2001
		// date; each item's desc holds its note, empty for the first.
		waitUntil(() -> events(server, pid, java.time.Year.now().getValue(), java.time.LocalDate.now().getMonthValue()).get("Found").getAsInt() == 1);
		JsonArray items = events(server, pid, java.time.Year.now().getValue(), java.time.LocalDate.now().getMonthValue()).getAsJsonArray("Events")
				.get(0).getAsJsonObject().getAsJsonObject("EventMedia").getAsJsonArray("items");
		assertEquals(2, items.size());
		assertEquals("", items.get(0).getAsJsonObject().get("desc").getAsString());
		assertEquals("Us", items.get(1).getAsJsonObject().get("desc").getAsString());
	}

	@Test
	public void archiveEditorClosesWhenTheLastIsTrashedAndKeepsTheNote() throws Exception {
		String pid = pid("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		// The archive flow runs from the photo archive through a new post to the photo form.
		FragmentActivity a = timeline(primary("alice"));
		tap(a, R.id.btnPhotoArchive);
		waitUntil(() -> shown(a, R.id.lvPhotos) != null);
		tap(a, R.id.llAddNewPost);
		waitUntil(() -> shown(a, R.id.btnAddPhoto) != null);
		image(a, "a.png");
		image(a, "b.png");
		pick(a, 0, 1);
		// Tapping the second thumbnail opens the editor on it, at 2/2.
		Activity m = editor(a, 1, MediaEditPhoto.class);
		ViewPager vp = m.findViewById(R.id.vpPhotos);
		assertEquals("2/2", at(m)); // opens on the tapped photo
		// Trashing down to zero closes the editor and leaves only the add tile.
		tap(page(vp), R.id.btnTrash);
		waitUntil(() -> "1/1".equals(at(m)));
		tap(page(vp), R.id.btnTrash);
		assertTrue(m.isFinishing());
		GridView g = (GridView) shown(a, R.id.gvPhotos);
		waitUntil(() -> g.getChildCount() == 1); // the add tile only

		// A single photo gets the note "Sea", and after saving the archive's one item carries it
		// as desc.
		pick(a, 0);
		Activity m2 = editor(a, 0, MediaEditPhoto.class);
		type(page((ViewPager) m2.findViewById(R.id.vpPhotos)), R.id.etEventNote, "Sea");
		tap(page((ViewPager) m2.findViewById(R.id.vpPhotos)), R.id.btnAccept);
		assertTrue(m2.isFinishing());
		waitUntil(() -> g.getChildCount() == 2 && noted(a, 0));
		tap(a, R.id.btnAddPhoto);
		waitUntil(() -> data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).get("Found").getAsInt() == 1);
		JsonArray items = data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).getAsJsonArray("Archives")
				.get(0).getAsJsonObject().getAsJsonObject("ArchiveMedia").getAsJsonArray("items");
		assertEquals(1, items.size());
		assertEquals("Sea", items.get(0).getAsJsonObject().get("desc").getAsString());
	}
}
