package com.my.eternity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Inviting a supervised account (InviteChild) and the settings (Settings). */
public class InviteSettingsTest extends Flow {

	View row(int i) {
		return row(R.id.lvProfiles, i);
	}

	@Test
	public void inviteShowsRefusalsThenListsSupervisedProfile() throws Exception {
		start("ivy");
		click(row(1).findViewById(R.id.btnAddNewProfile));
		waitUntil(() -> top() instanceof InviteChild);
		assertEquals("Add supervised account", text(R.id.tvTopBarTitle));
		String[][] steps = { { "", "", "Please give a name." }, { "Tom", "tom@", "Please give a valid e-mail address." },
				{ "Tom", "tom@example.org", "Please accept the terms." } };
		for (String[] s : steps) {
			type(R.id.etName, s[0]);
			type(R.id.etEmail, s[1]);
			click(R.id.btnSendInvitation);
			assertEquals(s[2], popup());
			answer(true);
		}
		click(R.id.cbAgree);
		click(R.id.btnBirthDateCal);
		pickDate(top(), 2011, 1, 1);
		assertTrue(shown(R.id.btnClearBirthDate) && text(R.id.etBirthDate).contains("2011"));
		click(R.id.btnClearBirthDate);
		assertFalse(shown(R.id.btnClearBirthDate));
		assertEquals("", text(R.id.etBirthDate));
		click(R.id.etBirthDate);
		pickDate(top(), 2012, 6, 15);
		((Spinner) v(R.id.spCountry)).setSelection(5);
		click(R.id.btnSendInvitation);
		assertEquals("Done. A confirmation e-mail has been sent.", popup());
		answer(true);
		JsonObject child = profile("ivy", 1);
		assertTrue(child.get("HasParent").getAsBoolean());
		assertEquals("Tom", child.get("ProfileFullName").getAsString());
		assertEquals("2012-07-15", child.get("ProfileBirthDate").getAsString());
		assertEquals("fr", child.get("ProfileCountry").getAsString());
		// My profiles: primary, "add supervised account", then the supervised profile
		menu(0);
		waitUntil(() -> top() instanceof MyProfiles && rows(R.id.lvProfiles) == 4);
		assertEquals("Add supervised account", text(row(1), R.id.tvAddNewProfile));
		assertEquals("Tom", text(row(2), R.id.tvProfileName));
		assertEquals("Add new profile", text(row(3), R.id.tvAddNewProfile));
	}

	@Test
	public void accountUpdateChecksSavesLanguageAndPushToggleTells() throws Exception {
		start("jo");
		menu(4);
		waitUntil(() -> top() instanceof Settings);
		assertEquals("Settings", text(R.id.tvTopBarTitle));
		type(R.id.etEmail, "jo-at-example");
		type(R.id.etPassword, "abc");
		click(R.id.btnUpdateAccount);
		assertEquals("Please enter a valid e-mail address.\nThe password must be at least 4 characters long.\n", popup());
		answer(true);
		assertEquals("", data("profile/list", "AuthToken", "jo").get("AccountEmail").getAsString());
		click(R.id.chkPushNotification);
		assertEquals("Push notifications are on.", ShadowToast.getTextOfLatestToast());
		click(R.id.chkPushNotification);
		assertEquals("Push notifications are off.", ShadowToast.getTextOfLatestToast());
		type(R.id.etEmail, "jo@example.org");
		type(R.id.etPassword, "secret");
		((Spinner) v(R.id.spLanguage)).setSelection(1);
		click(R.id.btnUpdateAccount);
		assertEquals("Your account has been updated.", popup());
		assertEquals("jo@example.org", data("profile/list", "AuthToken", "jo").get("AccountEmail").getAsString());
		assertEquals("jo@example.org", MyApplication.sp.getString("EMAIL", ""));
		assertEquals("de", MyApplication.sp.getString("USERLANG", ""));
		assertEquals("jo", MyApplication.sp.getString("USERTOKEN", ""));
		assertEquals("de", a.getResources().getConfiguration().locale.getLanguage());
		answer(true);
		assertEquals(Home.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteProfileAndLogoutAskFirst() throws Exception {
		signIn("kim");
		server.call("profile/create", "AuthToken", "kim", "ProfileType", "2", "ProfileFullName", "Old Uncle");
		start("kim");
		menu(4);
		waitUntil(() -> top() instanceof Settings && rows(R.id.lvProfiles) == 2);
		assertEquals("Old Uncle", text(row(1), R.id.tvProfileName));
		click(row(1).findViewById(R.id.llDeleteProfile));
		assertEquals("Are you sure?", popup());
		answer(false);
		assertEquals(2, data("profile/list", "AuthToken", "kim").getAsJsonArray("Profiles").size());
		click(row(1).findViewById(R.id.llDeleteProfile));
		answer(true);
		assertEquals("Done. A confirmation e-mail has been sent.", popup());
		assertEquals(1, data("profile/list", "AuthToken", "kim").getAsJsonArray("Profiles").size());
		answer(true);
		String primary = profile("kim", 0).get("ProfileID").getAsString();
		click(R.id.btnLogout);
		assertEquals("Are you sure?", popup());
		answer(false);
		assertEquals("kim", MyApplication.sp.getString("USERTOKEN", ""));
		click(R.id.btnLogout);
		answer(true);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertFalse(MyApplication.sp.contains("USERTOKEN"));
		assertFalse(MyApplication.sp.contains("PROFILES"));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(launch(main).findViewById(R.id.btnBrowse).isShown());
		// the server forgot the token: using it again is a new account
		assertNotEquals(primary, profile("kim", 0).get("ProfileID").getAsString());
	}
}
