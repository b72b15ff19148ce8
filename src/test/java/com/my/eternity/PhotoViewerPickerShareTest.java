/*
 * Covers three flows against the stub server: PhotoViewer opened from an archive row, the
 * multi-image picker started from the memory form, and an image shared into the app with
 * ACTION_SEND. The viewer test keeps the pager and the gallery strip in step both ways and toggles
 * the description and the strip. The picker test taps images to toggle them and reads the returned
 * paths. The share test launches the activity resolved for the send intent and saves the photo to
 * the primary profile's archive, once from a file URI and once from a content provider.
 */
package com.my.eternity;

import static com.my.eternity.EventEditTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Gallery;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.my.eternity.pojo.CustomGallery;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;

/** Jobs 14 (PhotoViewer), 22 (the multi-image picker) and 23 (a photo shared into the app). */
@Config(qualifiers = "h1500dp")
public class PhotoViewerPickerShareTest extends AppTest {

	@Test
	public void viewerPagesAndStripFollowEachOtherDescriptionTogglesAndCloses() throws Exception {
		String pid = pid("alice"), m = server.base() + "/media/";
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid, "EventDate", "2001-05-06", "EventMessage", "hello");
		// An archive of three photos, only the first with a description.
		server.call("archive/create", "AuthToken", "alice", "ProfileID", pid, "ArchiveTitle", "Trip",
				"ArchiveMedia[items][0][type]", "photo", "ArchiveMedia[items][0][url]", m + "1-full.jpg", "ArchiveMedia[items][0][desc]", "Beach",
				"ArchiveMedia[items][1][type]", "photo", "ArchiveMedia[items][1][url]", m + "2-full.jpg",
				"ArchiveMedia[items][2][type]", "photo", "ArchiveMedia[items][2][url]", m + "3-full.jpg");
		FragmentActivity a = timeline(primary("alice"));
		tap(a, R.id.btnPhotoArchive);
		waitUntil(() -> shown(a, R.id.llArchiveRow, "Trip") != null);
		tap(shown(a, R.id.llArchiveRow, "Trip"), R.id.ivArchiveImg);
		// Tapping the archive image starts the viewer, which is launched from the recorded intent.
		Activity v = launch(shadowOf(a).getNextStartedActivity());
		assertTrue(v instanceof PhotoViewer);
		ViewPager vp = v.findViewById(R.id.vpPhotos);
		Gallery strip = v.findViewById(R.id.gallery);
		waitUntil(() -> page(vp) != null);
		assertEquals(3, vp.getAdapter().getCount());
		assertEquals(3, strip.getCount());

		assertEquals("Beach", text(page(vp), R.id.tvPhotoDesc));
		// The description text is set but hidden until the Info button toggles it.
		assertNull(shown(page(vp), R.id.tvPhotoDesc)); // hidden until Info reveals it
		tap(page(vp), R.id.btnDesc);
		assertNotNull(shown(page(vp), R.id.tvPhotoDesc, "Beach"));
		tap(page(vp), R.id.btnDesc);
		assertNull(shown(page(vp), R.id.tvPhotoDesc));

		// Moving the pager selects the same item in the strip, and setting the strip's selection
		// moves the pager back.
		vp.setCurrentItem(2, false);
		waitUntil(() -> strip.getSelectedItemPosition() == 2);
		// The third photo has no description, so both its button and its text stay hidden.
		assertNull(shown(page(vp), R.id.btnDesc)); // no description: no button, no text
		assertNull(shown(page(vp), R.id.tvPhotoDesc));
		strip.setSelection(1);
		waitUntil(() -> vp.getCurrentItem() == 1);

		// Tapping the photo area hides the strip, and tapping again shows it.
		tap(v, R.id.flPhotos);
		assertNull(shown(v, R.id.gallery));
		tap(v, R.id.flPhotos);
		assertNotNull(shown(v, R.id.gallery));
		tap(v, R.id.btnClose);
		assertTrue(v.isFinishing());
	}

	@Test
	public void pickerListsTheDeviceImagesTogglesThemAndReturnsTheChosenPaths() throws Exception {
		server.call("event/create", "AuthToken", "alice", "ProfileID", pid("alice"), "EventDate", "2001-05-06", "EventMessage", "hello");
		FragmentActivity a = form(primary("alice"));
		for (String n : new String[] { "a.png", "b.png", "c.png" }) image(a, n);
		// Taps 0, 2, then 0 again; the second tap on 0 unselects it, so all_path holds only item
		// 2's path, returned with RESULT_OK and no action.
		Activity p = pick(a, 0, 2, 0);
		GridView g = p.findViewById(R.id.gvImages);
		assertEquals(3, g.getCount());
		// A chosen image is drawn with alpha below 1, an unchosen one fully opaque.
		waitUntil(() -> g.getChildAt(0).getAlpha() == 1f && g.getChildAt(2).getAlpha() < 1f);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertNull(shadowOf(p).getResultIntent().getAction());
		assertArrayEquals(new String[] { ((CustomGallery) g.getAdapter().getItem(2)).sdcardPath },
				shadowOf(p).getResultIntent().getStringArrayExtra("all_path"));
		GridView form = (GridView) shown(a, R.id.gvPhotos);
		waitUntil(() -> form.getChildCount() == 2); // the chosen photo and the add tile
	}

	@Test
	public void sharedImageOpensTheAddPhotoFormOfThePrimaryProfilesArchive() throws Exception {
		String pid = pid("alice");
		start("alice");
		Uri u = image(a, "shared.png");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, u);
		// The component is whatever the package manager resolves for an image/png send, so the
		// test launches the activity the app declares for shares, which must be Home.
		send.setComponent(a.getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
		FragmentActivity h = (FragmentActivity) launch(send);
		assertTrue(h instanceof Home);
		// Home opens the add-photo form with the shared image in its grid; saving stores it under
		// a -full.jpg URL.
		waitUntil(() -> shown(h, R.id.btnAddPhoto) != null);
		GridView g = (GridView) shown(h, R.id.gvPhotos);
		waitUntil(() -> g.getChildCount() == 2); // the shared photo and the add tile
		tap(h, R.id.btnAddPhoto);
		waitUntil(() -> data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).get("Found").getAsInt() == 1);
		JsonObject item = data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).getAsJsonArray("Archives")
				.get(0).getAsJsonObject().getAsJsonObject("ArchiveMedia").getAsJsonArray("items").get(0).getAsJsonObject();
		assertTrue(item.get("url").getAsString().endsWith("-full.jpg"));

		// a provider that names no file, only the photo's name
		Uri p = Uri.parse("content://shares/p.png");
		// The provider's query gives a cursor with only a _display_name column and no rows; the
		// photo's bytes come from the input stream registered on the resolver for that URI.
		ShadowContentResolver.registerProviderInternal("shares", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] c, String s, String[] a, String o) { return new MatrixCursor(new String[] { "_display_name" }); }
			public String getType(Uri u) { return "image/png"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		shadowOf(h.getContentResolver()).registerInputStream(p, new FileInputStream(png(File.createTempFile("photo", ".png"))));
		FragmentActivity h2 = (FragmentActivity) launch(send.putExtra(Intent.EXTRA_STREAM, p));
		waitUntil(() -> shown(h2, R.id.btnAddPhoto) != null);
		tap(h2, R.id.btnAddPhoto);
		// The second save raises the archive count to 2.
		waitUntil(() -> data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).get("Found").getAsInt() == 2);
		item = data(server.call("archive/list", "AuthToken", "alice", "ProfileID", pid)).getAsJsonArray("Archives")
				.get(0).getAsJsonObject().getAsJsonObject("ArchiveMedia").getAsJsonArray("items").get(0).getAsJsonObject();
		assertTrue(item.get("url").getAsString().endsWith("-full.jpg"));
	}
}
