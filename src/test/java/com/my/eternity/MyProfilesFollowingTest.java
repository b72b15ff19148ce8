package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "h1000dp")
public class MyProfilesFollowingTest extends PageTest {

	private View shown(String tag) {
		Fragment f = frag(tag);
		return f != null && f.isResumed() ? f.getView() : null;
	}

	/** Taps the add button beside the header text. */
	private void add(String header) {
		((View) text(shown("MyProfiles"), header).getParent()).findViewById(R.id.btnAddNewProfile).performClick();
	}

	@Test
	public void myProfilesShowPrimaryThenSupervisedThenOtherProfilesUnderTheirHeaders() throws Exception {
		profile("alice", "ProfileFullName", "Anna Berg");
		server.call("account/invite", "AuthToken", "alice", "Name", "Ben Berg", "Email", "ben@mail.example", "Terms", "1");
		home("alice");
		waitUntil(() -> shown("MyProfiles") != null && text(shown("MyProfiles"), "Anna Berg") != null);
		List<String> t = texts(shown("MyProfiles"));
		assertEquals(Arrays.asList("100,001", "0", "Add supervised account", "Open", "Ben Berg", "100,003", "0",
				"Add new profile", "Open", "Anna Berg", "100,002", "0"), t);
		add("Add supervised account");
		waitUntil(() -> shown("InviteChild") != null);
		home.getSupportFragmentManager().popBackStack();
		waitUntil(() -> shown("MyProfiles") != null && text(shown("MyProfiles"), "Add new profile") != null);
		add("Add new profile");
		waitUntil(() -> shown("EditProfile") != null);
		assertTrue(frag("EditProfile").getArguments().getBoolean("NewProfile"));
	}

	@Test
	public void followingListsFollowedProfilesAndReloadsOnPull() throws Exception {
		String carl = profile("bob", "ProfileFullName", "Carl Dahl");
		String dora = profile("bob", "ProfileFullName", "Dora Dahl");
		String eva = profile("bob", "ProfileFullName", "Eva Dahl");
		server.call("follow", "AuthToken", "alice", "ProfileID", carl);
		server.call("follow", "AuthToken", "alice", "ProfileID", dora);
		home("alice");
		Home.btnMenu.performClick();
		shadowOf((ListView) home.findViewById(R.id.lvMenu)).performItemClick(1);
		waitUntil(() -> shown("Following") != null && text(shown("Following"), "Dora Dahl") != null);
		assertTrue(texts(root()).containsAll(Arrays.asList("Following", "Carl Dahl", "Dora Dahl")));
		server.call("follow/delete", "AuthToken", "alice", "ProfileID", carl);
		server.call("follow", "AuthToken", "alice", "ProfileID", eva);
		View l = shown("Following").findViewById(R.id.lvProfiles);
		pull(l);
		waitUntil(() -> text(l, "Eva Dahl") != null);
		assertEquals(null, text(l, "Carl Dahl"));
		assertTrue(text(l, "Dora Dahl") != null);
	}
}
