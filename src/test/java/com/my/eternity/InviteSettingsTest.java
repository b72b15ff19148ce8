/*
 * Drives the supervised-account invite form and the Settings screen as UI flows over the stub
 * server. It checks each refusal popup and what is saved on the server and in MyApplication.sp,
 * and it checks which activities start. Profile list rows come from row(i), which asks the adapter
 * directly so that rows off the screen are reachable. Several checks pass an old row back as
 * convertView to prove that a reused row is reset.
 */
package com.my.eternity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.my.eternity.adapter.ProfileDeleteAdapter;
import com.my.eternity.pojo.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import apistub.ApiServer;

/** Inviting a supervised account (InviteChild) and the settings (Settings). */
public class InviteSettingsTest extends Flow {

	/**
	 * Row i of lvProfiles as its adapter builds it, not as laid out on screen.
	 */
	View row(int i) {
		return row(R.id.lvProfiles, i);
	}

	@Test
	public void inviteShowsRefusalsThenListsSupervisedProfile() throws Exception {
		start("ivy");
		// Row 1 of the first profile list holds the add-supervised-account button.
		click(row(1).findViewById(R.id.btnAddNewProfile));
		waitUntil(() -> top() instanceof InviteChild);
		assertEquals("Add supervised account", text(a, R.id.tvTopBarTitle));
		// Each step expects one refusal: an empty name with an empty e-mail gives the name
		// message, so the name is checked first; then a valid name with "tom@" gives the e-mail
		// message before the terms one.
		String[][] steps = { { "", "", "Please give a name." }, { "Tom", "tom@", "Please give a valid e-mail address." },
				{ "Tom", "tom@example.org", "Please accept the terms." } };
		for (String[] s : steps) {
			type(a, R.id.etName, s[0]);
			type(a, R.id.etEmail, s[1]);
			tap(a, R.id.btnSendInvitation);
			assertEquals(s[2], popup(R.id.dialogOk));
		}
		tap(a, R.id.cbAgree);
		// The calendar button's date fills the field and shows the clear button; clearing hides
		// the button and empties the field.
		tap(a, R.id.btnBirthDateCal);
		pickDate(2011, 1, 1);
		assertTrue(shown(a, R.id.btnClearBirthDate) != null && text(a, R.id.etBirthDate).contains("2011"));
		tap(a, R.id.btnClearBirthDate);
		assertNull(shown(a, R.id.btnClearBirthDate));
		assertEquals("", text(a, R.id.etBirthDate));
		tap(a, R.id.etBirthDate);
		// Tapping the field opens a picker too; month argument 6 is saved as 07 in the birth date
		// below, and country position 5 is saved as "fr".
		pickDateAr(2012, 6, 15);
		((Spinner) a.findViewById(R.id.spCountry)).setSelection(5);
		tap(a, R.id.btnSendInvitation);
		assertEquals("Done. A confirmation e-mail has been sent.", popup(R.id.dialogOk));
		JsonObject child = mine("ivy", 1);
		// The invited profile, read back from the server, is marked as having a parent and keeps
		// the entered name, date and country.
		assertTrue(child.get("HasParent").getAsBoolean());
		assertEquals("Tom", child.get("ProfileFullName").getAsString());
		assertEquals("2012-07-15", child.get("ProfileBirthDate").getAsString());
		assertEquals("fr", child.get("ProfileCountry").getAsString());
		// My profiles: primary, "add supervised account", then the supervised profile
		menu(0);
		// Four rows: the primary, the supervised header, Tom, then the add-new-profile row.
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
		assertEquals("Settings", text(a, R.id.tvTopBarTitle));
		// Both fields invalid at once: the popup lists each problem on its own line, and the
		// server's account e-mail stays empty.
		type(a, R.id.etEmail, "jo-at-example");
		type(a, R.id.etPassword, "abc");
		tap(a, R.id.btnUpdateAccount);
		assertEquals("Please enter a valid e-mail address.\nThe password must be at least 4 characters long.\n", popup(R.id.dialogOk));
		assertEquals("", data(server.call("profile/list", "AuthToken", "jo")).get("AccountEmail").getAsString());
		// The push toggle reports its state only by toast, on then off.
		tap(a, R.id.chkPushNotification);
		assertEquals("Push notifications are on.", ShadowToast.getTextOfLatestToast());
		tap(a, R.id.chkPushNotification);
		assertEquals("Push notifications are off.", ShadowToast.getTextOfLatestToast());
		// A plus sign, subdomains and capitals are accepted and kept exactly as typed, on the
		// server and in preferences.
		type(a, R.id.etEmail, "Jo+1@mail.Example.co.uk");
		type(a, R.id.etPassword, "secret");
		((Spinner) a.findViewById(R.id.spLanguage)).setSelection(1);
		// Language position 1 saves "de" and switches the resources' locale, while the token is
		// kept; closing the popup starts Home.
		tap(a, R.id.btnUpdateAccount);
		assertEquals("Your account has been updated.", popup(0));
		assertEquals("Jo+1@mail.Example.co.uk", data(server.call("profile/list", "AuthToken", "jo")).get("AccountEmail").getAsString());
		assertEquals("Jo+1@mail.Example.co.uk", MyApplication.sp.getString("EMAIL", ""));
		assertEquals("de", MyApplication.sp.getString("USERLANG", ""));
		assertEquals("jo", MyApplication.sp.getString("USERTOKEN", ""));
		assertEquals("de", a.getResources().getConfiguration().locale.getLanguage());
		popup(R.id.dialogOk);
		assertEquals(Home.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteProfileAndLogoutAskFirst() throws Exception {
		signIn("kim");
		// A redeemed voucher lets the account create a second profile with that LinkID and both
		// dates, so Settings lists two profiles.
		server.vouchers.put("GIFT-7", new ApiServer.Voucher(1, "777777"));
		server.call("voucher/redeem", "AuthToken", "kim", "VoucherCode", "GIFT-7");
		server.call("profile/create", "AuthToken", "kim", "ProfileType", "2", "ProfileFullName", "Old Uncle", "LinkID", "777777",
				"ProfileBirthDate", "1945-01-01", "ProfileDeathDate", "2001-07-08");
		start("kim");
		menu(4);
		waitUntil(() -> top() instanceof Settings && rows(R.id.lvProfiles) == 2);
		assertEquals("Old Uncle", text(row(1), R.id.tvProfileName));
		// a reused row shows no ribbon, dates or lock of the profile before (the primary is private)
		ListView lv = a.findViewById(R.id.lvProfiles);
		// The primary's data built into row 1's view must clear the ribbon drawable on tvLinkId
		// and both dates.
		View r = lv.getAdapter().getView(0, row(1), lv);
		assertNull(((TextView) r.findViewById(R.id.tvLinkId)).getCompoundDrawables()[0]);
		assertEquals("", text(r, R.id.tvBirthDate) + text(r, R.id.tvDeathDate));
		// Row 1 built into row 0's view hides the lock again as INVISIBLE.
		assertEquals(View.INVISIBLE, lv.getAdapter().getView(1, row(0), lv).findViewById(R.id.ivPrivateProfile).getVisibility());
		// own profiles: the first row's view reused for another has its divider back
		ProfileDeleteAdapter own = new ProfileDeleteAdapter(a, new ArrayList<Profile>(Arrays.asList(
				(Profile) lv.getAdapter().getItem(0), (Profile) lv.getAdapter().getItem(1))), true, null);
		// An adapter given true as its third argument builds row 1 into row 0's view, and the
		// divider must be visible again.
		assertEquals(View.VISIBLE, own.getView(1, own.getView(0, null, lv), lv).findViewById(R.id.vLine).getVisibility());
		click(row(1).findViewById(R.id.llDeleteProfile));
		// The first delete is cancelled and the server still has both profiles; the second is
		// confirmed and leaves one.
		assertEquals("Are you sure?", popup(R.id.dialogCancel));
		assertEquals(2, data(server.call("profile/list", "AuthToken", "kim")).getAsJsonArray("Profiles").size());
		click(row(1).findViewById(R.id.llDeleteProfile));
		popup(R.id.dialogOk);
		assertEquals("Done. A confirmation e-mail has been sent.", popup(0));
		assertEquals(1, data(server.call("profile/list", "AuthToken", "kim")).getAsJsonArray("Profiles").size());
		popup(R.id.dialogOk);
		// Kept to show, after logout, that the server gives the same token a new primary profile.
		String primary = pid("kim");
		tap(a, R.id.btnLogout);
		assertEquals("Are you sure?", popup(R.id.dialogCancel));
		// A cancelled logout keeps the saved token.
		assertEquals("kim", MyApplication.sp.getString("USERTOKEN", ""));
		tap(a, R.id.btnLogout);
		popup(R.id.dialogOk);
		// Logout finishes asynchronously; once an activity starts, the token and profiles are gone
		// from preferences and MainActivity shows its browse button.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertFalse(MyApplication.sp.contains("USERTOKEN"));
		assertFalse(MyApplication.sp.contains("PROFILES"));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(launch(main).findViewById(R.id.btnBrowse).isShown());
		// the server forgot the token: using it again is a new account
		assertNotEquals(primary, pid("kim"));
	}
}
