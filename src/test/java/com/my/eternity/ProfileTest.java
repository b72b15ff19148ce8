/*
 * Checks the profile page. The owner or a follower lands on the timeline, anyone else lands on the
 * details, and the tabs switch between them. It also covers the details fields, follow and
 * unfollow, the reverence clip on a closed profile, and a visitor's read-only view. It checks that
 * a page opened from Browse, or from a new or edited profile, is the only screen in the container.
 * The tests lean on `PageTest.tab`, which returns a child fragment only once it is resumed with a
 * view, and on helpers that read values back from the server.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.my.eternity.pojo.Profile;
import com.my.eternity.util.PopupFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileTest extends PageTest {

	@Test
	public void pageShowsTimelineOfOwnOrFollowedProfileElseDetailsAndTabsSwitch() throws Exception {
		String anna = profile("alice", "ProfileFullName", "Anna Berg");
		server.call("event/create", "AuthToken", "alice", "ProfileID", anna, "EventDate", "2001-03-10");
		String carl = profile("bob", "ProfileFullName", "Carl Dahl");
		start("alice");
		waitUntil(() -> shown(a, 0, "Anna Berg") != null);
		shown(a, R.id.rlProfileRow, "Anna Berg").performClick();
		// The owner's page opens on the timeline, whose March header comes from the one seeded
		// event.
		waitUntil(() -> tab("TimeLine") != null && texts(root(a)).contains("March"));
		assertTrue(texts(root(a)).toString(), texts(root(a)).contains("Anna Berg 100,002"));
		a.findViewById(R.id.btnProfile).performClick();
		waitUntil(() -> tab("ProfileDetails") != null && texts(root(a)).contains("Profile details"));
		a.findViewById(R.id.btnPhotoArchive).performClick();
		waitUntil(() -> tab("PhotoArchive") != null);
		a.findViewById(R.id.btnTimeLine).performClick();
		waitUntil(() -> tab("TimeLine") != null && texts(root(a)).contains("March"));
		open("alice", carl);
		// Carl's profile belongs to Bob, so before Alice follows it, it opens on the details tab.
		waitUntil(() -> tab("ProfileDetails") != null && texts(root(a)).contains("Carl Dahl"));
		server.call("follow", "AuthToken", "alice", "ProfileID", carl);
		open("alice", carl);
		// Once followed, the same profile opens on its timeline.
		waitUntil(() -> tab("TimeLine") != null && texts(root(a)).contains("Carl Dahl 100,004"));
	}

	/**
	 * Takes the age from the server, so the expected text does not depend on today's date.
	 */
	private String age(String id) {
		return data(server.call("profile", "ProfileID", id)).get("ProfileAge").getAsString();
	}

	/**
	 * Returns the resource id the image's drawable was created from, which tells the follow and
	 * unfollow icons apart.
	 */
	private int icon(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int follows() {
		return data(server.call("follow/list", "AuthToken", "alice")).get("Found").getAsInt();
	}

	@Test
	public void detailsShowFieldsCountryAndAgeAndFollowUnfollowChangesCountAndIcon() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl", "ProfileBirthDate", "1950-03-04",
				"ProfileBirthLocation", "Turku", "ProfileLifeMotto", "Carpe diem", "ProfileIntroduction", "A sailor.",
				"ProfileReligion", "None", "ProfileCountry", "de");
		start("alice");
		open("alice", carl);
		waitUntil(() -> tab("ProfileDetails") != null && texts(root(a)).contains("Carl Dahl"));
		List<String> t = texts(root(a));
		// Dates show as month/day/year, so 1950-03-04 reads "3/4/1950". The country code `de`
		// shows as "Germany". With no death date, the life span ends in "3/4/1950 - ".
		for (String s : new String[] { "3/4/1950 (" + age(carl) + ")", "Turku", "Carpe diem", "A sailor.", "None", "Germany", "3/4/1950 - " })
			assertTrue(s + " in " + t, t.contains(s));
		// This profile has no death date, and the reverence row is expected to be gone.
		assertEquals(View.GONE, a.findViewById(R.id.llReverence).getVisibility());
		assertEquals(R.drawable.icon_followers_big, icon(R.id.ivFollowers));
		a.findViewById(R.id.ivFollowers).performClick();
		// Following swaps the icon to the unfollow one, raises the count to 1, and adds one follow
		// on the server.
		waitUntil(() -> icon(R.id.ivFollowers) == R.drawable.icon_followers_big_un);
		assertEquals("1", ((TextView) a.findViewById(R.id.tvFollowersCount)).getText().toString());
		assertEquals(1, follows());
		a.findViewById(R.id.ivFollowers).performClick();
		waitUntil(() -> icon(R.id.ivFollowers) == R.drawable.icon_followers_big);
		assertEquals("0", ((TextView) a.findViewById(R.id.tvFollowersCount)).getText().toString());
		assertEquals(0, follows());
		// the profile is gone meanwhile: the server's refusal shows, the count stays
		server.call("profile/delete", "AuthToken", "bob", "ProfileID", carl);
		a.findViewById(R.id.ivFollowers).performClick();
		waitUntil(() -> frag(PopupFragment.TAG) != null && texts(frag(PopupFragment.TAG).getView()).contains("This profile does not exist."));
		assertEquals(R.drawable.icon_followers_big, icon(R.id.ivFollowers));
	}

	@Test
	public void reverenceOnClosedProfileRaisesCountAndPlaysItsClip() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl", "ProfileBirthDate", "1950-03-04",
				"ProfileDeathDate", "2010-05-06", "ProfileReverenceType", "3");
		start("alice");
		open("alice", carl);
		// Death 2010-05-06 after a March 1950 birth gives the age 60 shown next to the date.
		waitUntil(() -> tab("ProfileDetails") != null && texts(root(a)).contains("5/6/2010 (60)"));
		a.findViewById(R.id.llReverence).performClick();
		// Tapping the reverence row hides the action bar.
		assertTrue(!a.getActionBar().isShowing());
		a.findViewById(R.id.btnReverence).performClick();
		waitUntil(() -> "1".equals(((TextView) a.findViewById(R.id.tvReverenceCount)).getText().toString()));
		assertEquals(1, data(server.call("profile", "ProfileID", carl)).get("ProfileReverenceCount").getAsInt());
		VideoView v = a.findViewById(R.id.videoReverence);
		// The clip played is the raw video resource numbered like the profile's reverence type, 3.
		assertEquals("android.resource://com.my.eternity/" + R.raw.video_3, shadowOf(v).getVideoURIString());
		assertTrue(v.isPlaying());
	}

	@Test
	public void ownPrivateProfileShowsLockNoFollowersAndItsEditButton() throws Exception {
		start("alice");
		// Alice's first profile is her own and is expected to be private, so the page shows the
		// lock and no followers or reverence block.
		open("alice", pid("alice"));
		waitUntil(() -> tab("TimeLine") != null);
		a.findViewById(R.id.btnProfile).performClick();
		waitUntil(() -> tab("ProfileDetails") != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivPrivateProfile).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.llFollowersReverence).getVisibility());
		assertTrue(texts(root(a)).contains("Edit my profile"));
		a.findViewById(R.id.btnAddNewProfile).performClick();
		waitUntil(() -> frag("EditProfile") != null);
	}

	@Test
	public void visitorSeesDetailsButCannotFollowOrPayTribute() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl", "ProfileDeathDate", "2010-05-06");
		server.call("follow", "AuthToken", "bob", "ProfileID", carl);
		offline();
		// Signed out, the first Browse tile opens Carl's page.
		waitUntil(() -> frag("Browse").getView() != null && ((ViewGroup) frag("Browse").getView().findViewById(R.id.gvGrid)).getChildCount() > 0);
		((ViewGroup) frag("Browse").getView().findViewById(R.id.gvGrid)).getChildAt(0).performClick();
		waitUntil(() -> tab("ProfileDetails") != null && texts(root(a)).contains("Carl Dahl"));
		assertTrue(texts(root(a)).contains("Profile details"));
		// `performClick` returns false when there is no click listener, so a visitor can neither
		// follow nor pay tribute.
		assertFalse(a.findViewById(R.id.ivFollowers).performClick());
		assertFalse(a.findViewById(R.id.llReverence).performClick());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llReverence).getVisibility());
		// The count still shows Bob's own follow.
		assertEquals("1", ((TextView) a.findViewById(R.id.tvFollowersCount)).getText().toString());
	}

	/** The screens that show in the activity's container. */
	private List<String> screens() {
		// Collects the class names of the visible fragments in the activity's container, so a test
		// can assert that one screen shows alone.
		List<String> s = new ArrayList<String>();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f != null && f.isVisible() && f.getId() == R.id.container) s.add(f.getClass().getSimpleName());
		return s;
	}

	/** Taps the Browse tile of the profile with that name; waits until its page shows it. */
	private void tile(String name) {
		GridView g = shown(a, Browse.class).getView().findViewById(R.id.gvGrid);
		// The tiles come in shuffled order, so the test waits for a finished layout and then
		// searches by name.
		waitUntil(() -> g.getChildCount() > 1 && !g.isLayoutRequested()); // the tiles show the shuffled answer
		for (int i = 0; i < g.getChildCount(); i++)
			if (((Profile) g.getAdapter().getItem(g.getFirstVisiblePosition() + i)).getProfileFullName().equals(name)) {
				click(g.getChildAt(i).findViewById(R.id.ivProfileImg));
				break;
			}
		waitUntil(() -> tab("ProfileDetails") != null && shown(a, 0, name) != null);
		// The page must replace Browse, not sit on top of it.
		assertEquals(Arrays.asList("ProfilePage"), screens());
	}

	@Test
	public void pageOpensAloneForItsProfileAndBackOrSaveLeadOutAlone() throws Exception {
		profile("bob", "ProfileFullName", "Otto Berg", "ProfileBirthDate", "1940-01-02", "ProfileCountry", "de");
		String ivo = profile("bob", "ProfileFullName", "Ivo Dahl");
		offline();
		tile("Otto Berg");
		click(Offline.btnMenu);
		tile("Ivo Dahl");
		click(Offline.btnCancel);
		// Leaving the page through the offline header's cancel button shows Browse alone again.
		assertEquals(Arrays.asList("Browse"), screens());
		start("alice");
		menu(2);
		tile("Otto Berg");
		click(Home.btnCancel);
		assertEquals(Arrays.asList("Browse"), screens());
		menu(2);
		tile("Ivo Dahl");
		List<String> t = texts(root(a));
		// The second page must show nothing left over from the first profile.
		assertFalse(t.toString(), t.contains("Otto Berg") || t.contains("Germany") || t.contains("1/2/1940 - "));
		click(a.findViewById(R.id.ivFollowers));
		// Waits for both the server's follow list and the shown count, because the count only
		// changes after the answer.
		waitUntil(() -> follows() == 1 && text(a, R.id.tvFollowersCount).equals("1")); // the answer shows
		assertEquals(ivo, data(server.call("follow/list", "AuthToken", "alice")).getAsJsonArray("Profiles").get(0).getAsJsonObject().get("ProfileID").getAsString());
		// a new profile, then edited: the page shows alone with what was saved, and Back leads out to My profiles
		menu(0);
		assertEquals(Arrays.asList("MyProfiles"), screens());
		ListView mine = a.findViewById(R.id.lvProfiles);
		waitUntil(() -> mine.getChildCount() > 2);
		// Child 2 of My profiles holds the add-new-profile button.
		click(mine.getChildAt(2).findViewById(R.id.btnAddNewProfile));
		type(a, R.id.etName, "Rosa Berg");
		tap(a, R.id.btnEditProfile);
		waitUntil(() -> tab("ProfileDetails") != null && shown(a, 0, "Rosa Berg") != null);
		tap(a, R.id.btnAddNewProfile);
		type(a, R.id.etName, "Rosa Lind");
		tap(a, R.id.btnEditProfile);
		waitUntil(() -> tab("ProfileDetails") != null && shown(a, 0, "Rosa Lind") != null);
		// After the edit, only the page shows, with the saved name.
		assertEquals(Arrays.asList("ProfilePage"), screens());
		a.onBackPressed();
		waitUntil(() -> true);
		// Back from the edited page leads out to My profiles alone.
		assertEquals(Arrays.asList("MyProfiles"), screens());
	}
}
