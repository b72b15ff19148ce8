package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.my.eternity.util.PopupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ProfileTest extends PageTest {

	@Test
	public void pageShowsTimelineOfOwnOrFollowedProfileElseDetailsAndTabsSwitch() throws Exception {
		String anna = profile("alice", "ProfileFullName", "Anna Berg");
		server.call("event/create", "AuthToken", "alice", "ProfileID", anna, "EventDate", "2001-03-10");
		String carl = profile("bob", "ProfileFullName", "Carl Dahl");
		home("alice");
		waitUntil(() -> text(root(), "Anna Berg") != null);
		up(text(root(), "Anna Berg"), R.id.rlProfileRow).performClick();
		waitUntil(() -> tab("TimeLine") != null);
		assertTrue(texts(root()).toString(), texts(root()).contains("Anna Berg 100,002"));
		home.findViewById(R.id.btnProfile).performClick();
		waitUntil(() -> tab("ProfileDetails") != null && texts(root()).contains("Profile details"));
		home.findViewById(R.id.btnPhotoArchive).performClick();
		waitUntil(() -> tab("PhotoArchive") != null);
		home.findViewById(R.id.btnTimeLine).performClick();
		waitUntil(() -> tab("TimeLine") != null && texts(root()).contains("March"));
		open("alice", carl);
		waitUntil(() -> tab("ProfileDetails") != null && texts(root()).contains("Carl Dahl"));
		server.call("follow", "AuthToken", "alice", "ProfileID", carl);
		open("alice", carl);
		waitUntil(() -> tab("TimeLine") != null && texts(root()).contains("Carl Dahl 100,004"));
	}

	private String age(String id) {
		return data(server.call("profile", "ProfileID", id)).get("ProfileAge").getAsString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int follows() {
		return data(server.call("follow/list", "AuthToken", "alice")).get("Found").getAsInt();
	}

	@Test
	public void detailsShowFieldsCountryAndAgeAndFollowUnfollowChangesCountAndIcon() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl", "ProfileBirthDate", "1950-03-04",
				"ProfileBirthLocation", "Turku", "ProfileLifeMotto", "Carpe diem", "ProfileIntroduction", "A sailor.",
				"ProfileReligion", "None", "ProfileCountry", "de");
		home("alice");
		open("alice", carl);
		waitUntil(() -> tab("ProfileDetails") != null && texts(root()).contains("Carl Dahl"));
		List<String> t = texts(root());
		for (String s : new String[] { "3/4/1950 (" + age(carl) + ")", "Turku", "Carpe diem", "A sailor.", "None", "Germany", "3/4/1950 - " })
			assertTrue(s + " in " + t, t.contains(s));
		assertEquals(View.GONE, home.findViewById(R.id.llReverence).getVisibility());
		assertEquals(R.drawable.icon_followers_big, icon(R.id.ivFollowers));
		home.findViewById(R.id.ivFollowers).performClick();
		waitUntil(() -> icon(R.id.ivFollowers) == R.drawable.icon_followers_big_un);
		assertEquals("1", ((TextView) home.findViewById(R.id.tvFollowersCount)).getText().toString());
		assertEquals(1, follows());
		home.findViewById(R.id.ivFollowers).performClick();
		waitUntil(() -> icon(R.id.ivFollowers) == R.drawable.icon_followers_big);
		assertEquals("0", ((TextView) home.findViewById(R.id.tvFollowersCount)).getText().toString());
		assertEquals(0, follows());
		// the profile is gone meanwhile: the server's refusal shows, the count stays
		server.call("profile/delete", "AuthToken", "bob", "ProfileID", carl);
		home.findViewById(R.id.ivFollowers).performClick();
		waitUntil(() -> frag(PopupFragment.TAG) != null && texts(frag(PopupFragment.TAG).getView()).contains("This profile does not exist."));
		assertEquals(R.drawable.icon_followers_big, icon(R.id.ivFollowers));
	}

	@Test
	public void reverenceOnClosedProfileRaisesCountAndPlaysItsClip() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl", "ProfileBirthDate", "1950-03-04",
				"ProfileDeathDate", "2010-05-06", "ProfileReverenceType", "3");
		home("alice");
		open("alice", carl);
		waitUntil(() -> tab("ProfileDetails") != null && texts(root()).contains("5/6/2010 (60)"));
		home.findViewById(R.id.llReverence).performClick();
		assertTrue(!home.getActionBar().isShowing());
		home.findViewById(R.id.btnReverence).performClick();
		waitUntil(() -> "1".equals(((TextView) home.findViewById(R.id.tvReverenceCount)).getText().toString()));
		assertEquals(1, data(server.call("profile", "ProfileID", carl)).get("ProfileReverenceCount").getAsInt());
		VideoView v = home.findViewById(R.id.videoReverence);
		assertEquals("android.resource://com.my.eternity/" + R.raw.video_3, shadowOf(v).getVideoURIString());
		assertTrue(v.isPlaying());
	}

	@Test
	public void ownPrivateProfileShowsLockNoFollowersAndItsEditButton() throws Exception {
		home("alice");
		open("alice", data(server.call("profile/list", "AuthToken", "alice")).getAsJsonArray("Profiles").get(0).getAsJsonObject().get("ProfileID").getAsString());
		waitUntil(() -> tab("TimeLine") != null);
		home.findViewById(R.id.btnProfile).performClick();
		waitUntil(() -> tab("ProfileDetails") != null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivPrivateProfile).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.llFollowersReverence).getVisibility());
		assertTrue(texts(root()).contains("Edit my profile"));
		home.findViewById(R.id.btnAddNewProfile).performClick();
		waitUntil(() -> frag("EditProfile") != null);
	}

	@Test
	public void visitorSeesDetailsButCannotFollowOrPayTribute() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl", "ProfileDeathDate", "2010-05-06");
		server.call("follow", "AuthToken", "bob", "ProfileID", carl);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnBrowse).performClick();
		home = (FragmentActivity) follow(main);
		waitUntil(() -> frag("Browse").getView() != null && ((ViewGroup) frag("Browse").getView().findViewById(R.id.gvGrid)).getChildCount() > 0);
		((ViewGroup) frag("Browse").getView().findViewById(R.id.gvGrid)).getChildAt(0).performClick();
		waitUntil(() -> tab("ProfileDetails") != null && texts(root()).contains("Carl Dahl"));
		assertTrue(texts(root()).contains("Profile details"));
		assertFalse(home.findViewById(R.id.ivFollowers).performClick());
		assertFalse(home.findViewById(R.id.llReverence).performClick());
		assertEquals(View.VISIBLE, home.findViewById(R.id.llReverence).getVisibility());
		assertEquals("1", ((TextView) home.findViewById(R.id.tvFollowersCount)).getText().toString());
	}
}
