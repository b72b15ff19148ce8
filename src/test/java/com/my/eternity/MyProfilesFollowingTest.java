/*
 * Checks the MyProfiles and Following lists against the stub server. shown(tag) returns a
 * fragment's view only while that fragment is resumed, so a wait ends only on the screen in front.
 * add() finds a header by its text and taps the add button in the same parent. One test compares
 * the texts of MyProfiles in order for three account states, and the others check that a pull
 * reloads Following and that a reused row drops the previous profile's dates, lock and ribbon.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

@Config(qualifiers = "h1000dp")
public class MyProfilesFollowingTest extends PageTest {

	private View shown(String tag) {
		Fragment f = frag(tag);
		return f != null && f.isResumed() ? f.getView() : null;
	}

	/** Taps the add button beside the header text. */
	private void add(String header) {
		((View) shown(shown("MyProfiles"), 0, header).getParent()).findViewById(R.id.btnAddNewProfile).performClick();
	}

	@Test
	public void myProfilesShowPrimaryThenSupervisedThenOtherProfilesUnderTheirHeaders() throws Exception {
		// One created profile plus an invited supervised account: primary row, supervised header
		// and its row, then the other-profiles header and its row.
		profile("alice", "ProfileFullName", "Anna Berg");
		server.call("account/invite", "AuthToken", "alice", "Name", "Ben Berg", "Email", "ben@mail.example", "Terms", "1");
		start("alice");
		waitUntil(() -> shown("MyProfiles") != null && shown(shown("MyProfiles"), 0, "Anna Berg") != null);
		List<String> t = texts(shown("MyProfiles"));
		assertEquals(Arrays.asList("100,001", "0", "Add supervised account", "Open", "Ben Berg", "100,003", "0",
				"Add new profile", "Open", "Anna Berg", "100,002", "0"), t);
		add("Add supervised account");
		waitUntil(() -> shown("InviteChild") != null);
		// Popping the back stack returns to MyProfiles before the second add.
		a.getSupportFragmentManager().popBackStack();
		waitUntil(() -> shown("MyProfiles") != null && shown(shown("MyProfiles"), 0, "Add new profile") != null);
		add("Add new profile");
		waitUntil(() -> shown("EditProfile") != null);
		// The edit form opens marked as a new profile.
		assertTrue(frag("EditProfile").getArguments().getBoolean("NewProfile"));
		// without a primary profile the list starts with the headers
		server.call("profile/delete", "AuthToken", "alice", "ProfileID", pid("alice"));
		start("alice");
		waitUntil(() -> shown("MyProfiles") != null && shown(shown("MyProfiles"), 0, "Anna Berg") != null);
		// With the primary deleted, the texts are the first list minus its first two entries, the
		// primary row's "100,001" and "0".
		assertEquals(t.subList(2, t.size()), texts(shown("MyProfiles")));
		// an account without profiles: the two headers alone
		server.call("profile/delete", "AuthToken", "zed", "ProfileID", pid("zed"));
		start("zed");
		waitUntil(() -> shown("MyProfiles") != null && shown(shown("MyProfiles"), 0, "Add new profile") != null);
		assertEquals(Arrays.asList("Add supervised account", "Open", "Add new profile", "Open"), texts(shown("MyProfiles")));
	}

	@Test
	public void followingListsFollowedProfilesAndReloadsOnPull() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl");
		String dora = profile("bob", "ProfileFullName", "Dora Dahl");
		String eva = profile("bob", "ProfileFullName", "Eva Dahl");
		server.call("follow", "AuthToken", "alice", "ProfileID", carl);
		server.call("follow", "AuthToken", "alice", "ProfileID", dora);
		start("alice");
		menu(1);
		waitUntil(() -> shown("Following") != null && shown(shown("Following"), 0, "Dora Dahl") != null);
		assertTrue(texts(root(a)).containsAll(Arrays.asList("Following", "Carl Dahl", "Dora Dahl")));
		// The server changes after the list loaded, one profile unfollowed and one followed, so
		// only a reload shows it.
		server.call("follow/delete", "AuthToken", "alice", "ProfileID", carl);
		server.call("follow", "AuthToken", "alice", "ProfileID", eva);
		View l = shown("Following").findViewById(R.id.lvProfiles);
		// a pull that fails lets the next pull reload
		System.setProperty("me.api.base", closed());
		// With the API base at closed() the first pull fails with the connection toast; after the
		// base is restored the next pull reloads.
		pull(l);
		waitUntil(() -> "The server could not be reached. Please check your connection.".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("me.api.base", server.base());
		pull(l);
		// After the reload the newly followed profile shows, the unfollowed one is gone and the
		// kept one remains.
		waitUntil(() -> shown(l, 0, "Eva Dahl") != null);
		assertEquals(null, shown(l, 0, "Carl Dahl"));
		assertTrue(shown(l, 0, "Dora Dahl") != null);
	}

	@Test
	public void reusedFollowingRowShowsNoDatesLockOrRibbonOfTheProfileBefore() throws Exception {
		server.vouchers.put("GIFT-7", new ApiServer.Voucher(1, "777777"));
		server.call("voucher/redeem", "AuthToken", "bob", "VoucherCode", "GIFT-7");
		// The first followed profile has a voucher LinkID, is private and has both dates, so its
		// row shows ribbon, lock and dates.
		String carl = profile("bob", "LinkID", "777777", "ProfileFullName", "Carl Dahl", "ProfilePrivate", "1",
				"ProfileBirthDate", "1945-01-01", "ProfileDeathDate", "2001-07-08");
		String dora = profile("bob", "ProfileFullName", "Dora Dahl");
		server.call("follow", "AuthToken", "alice", "ProfileID", carl);
		start("alice");
		menu(1);
		waitUntil(() -> shown("Following") != null && shown(shown("Following"), 0, "Carl Dahl") != null);
		server.call("follow/delete", "AuthToken", "alice", "ProfileID", carl);
		server.call("follow", "AuthToken", "alice", "ProfileID", dora);
		View l = shown("Following").findViewById(R.id.lvProfiles);
		pull(l);
		waitUntil(() -> shown(l, 0, "Dora Dahl") != null);
		// The row now showing the second profile must have empty dates, an INVISIBLE lock and no
		// left drawable on tvLinkId.
		View r = shown(l, R.id.rlProfileRow, "Dora Dahl");
		assertEquals("", text(r, R.id.tvBirthDate) + text(r, R.id.tvDeathDate));
		assertEquals(View.INVISIBLE, r.findViewById(R.id.ivPrivateProfile).getVisibility());
		assertEquals(null, ((TextView) r.findViewById(R.id.tvLinkId)).getCompoundDrawables()[0]);
	}
}
