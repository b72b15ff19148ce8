/*
 * Walks the profile editor through its two modes against the test server: creating a new profile
 * from My profiles, and editing a user's primary profile. Tests fill the form with tap, type and
 * pickDate, save, wait for ProfilePage, and then read the stored profile back with mine to check
 * what was sent. Date checks use NEXT_YEAR, so a future date is refused whatever the current year
 * is. The picker's month argument is zero-based, as the saved dates show.
 */
package com.my.eternity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.my.eternity.pojo.Info;
import com.my.eternity.util.FileCache;

import org.junit.Test;

import java.io.File;
import java.util.Calendar;

/** Creating and editing a profile (EditProfile). */
public class EditProfileTest extends Flow {

	/**
	 * This is computed once, when the class loads; any day of next year lies in the future, so the
	 * past-date check must refuse it.
	 */
	static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

	@Test
	public void createProfileChecksDatesAndOpensDetails() throws Exception {
		start("cy");
		// My profiles: primary, "add supervised account", "add new profile"
		click(((ListView) a.findViewById(R.id.lvProfiles)).getChildAt(2).findViewById(R.id.btnAddNewProfile));
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals("Create profile", text(a, R.id.tvTopBarTitle));
		// A new non-primary profile has no footer and no privacy row, but it keeps the death date
		// row.
		assertNull(shown(a, R.id.incFooter));
		assertNull(shown(a, R.id.llPritvateProfile));
		assertNotNull(shown(a, R.id.llDeathDate));
		// dates in the future are refused, and nothing is sent
		tap(a, R.id.btnBirthDateCal);
		pickDate(NEXT_YEAR, 0, 2);
		tap(a, R.id.btnDeathDateCal);
		pickDate(NEXT_YEAR, 5, 6);
		assertNotNull(shown(a, R.id.btnClearBirthDate));
		tap(a, R.id.btnEditProfile);
		// Both date errors come in one popup, one line each, and each line ends with a newline.
		assertEquals("Please choose a birth date in the past.\nPlease choose a death date in the past.\n", popup(R.id.dialogOk));
		// Only cy's primary profile is listed, so the refused form created nothing.
		assertEquals(1, data(server.call("profile/list", "AuthToken", "cy")).getAsJsonArray("Profiles").size());
		tap(a, R.id.btnClearDeathDate);
		assertEquals("", text(a, R.id.etDeathDate));
		assertNull(shown(a, R.id.btnClearDeathDate));
		// Tapping the date field itself also opens the picker.
		tap(a, R.id.etBirthDate);
		// The month is zero-based: (1931, 2, 4) is saved as "1931-03-04", and (2001, 10, 9) below
		// as "2001-11-09".
		pickDate(1931, 2, 4);
		tap(a, R.id.etDeathDate);
		pickDate(2001, 10, 9);
		// the photo from the picker
		tap(a, R.id.ivProfileImg);
		// The picker's answer carries a file Uri of a PNG written to a temp file; the form shows
		// it as a bitmap and relabels the photo button.
		pickResult(new Intent().setData(Uri.fromFile(new File(png(File.createTempFile("photo", ".png"))))));
		assertTrue(((ImageView) a.findViewById(R.id.ivProfileImg)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Edit photo", text(a, R.id.tvAddorEdit));
		type(a, R.id.etName, "Rosa Berg");
		tap(a, R.id.rbFemale);
		type(a, R.id.etBirthPlace, "Lund");
		type(a, R.id.etDeathPlace, "Malmo");
		type(a, R.id.etLifeMottos1, "Be kind");
		((Spinner) a.findViewById(R.id.spCountry)).setSelection(4);
		tap(a, R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage && shown(a, R.id.tvLcBirthPlace) != null);
		assertEquals("Lund", text(a, R.id.tvLcBirthPlace));
		assertEquals("Be kind", text(a, R.id.tvLifeMottosTexts));
		// Spinner position 4 is shown as "Germany" and saved as "de".
		assertEquals("Germany", text(a, R.id.tvCountryText));
		// Index 1 is read as the profile just created, beside cy's primary profile at 0.
		JsonObject p = mine("cy", 1);
		assertEquals("Rosa Berg", p.get("ProfileFullName").getAsString());
		// Female is stored as 2, and this form saved ProfileType 2 for a profile made from My
		// profiles.
		assertEquals(2, p.get("ProfileGender").getAsInt());
		assertEquals(2, p.get("ProfileType").getAsInt());
		assertEquals("1931-03-04", p.get("ProfileBirthDate").getAsString());
		assertEquals("2001-11-09", p.get("ProfileDeathDate").getAsString());
		assertEquals("Malmo", p.get("ProfileDeathLocation").getAsString());
		assertEquals("de", p.get("ProfileCountry").getAsString());
		assertFalse(p.get("ProfilePrivate").getAsBoolean());
		// The photo was uploaded, so its stored address points under /media/.
		assertTrue(p.get("ProfilePhoto").getAsString().contains("/media/"));
	}

	@Test
	public void primaryProfileHasPrivacyExtraFieldsAndHelp() throws Exception {
		// The primary profile is seeded on the server first, so opening the form checks that each
		// stored field is loaded.
		server.call("profile/update", "AuthToken", "dee", "ProfileID", pid("dee"), "ProfileFullName", "Dee",
				"ProfileGender", "1", "ProfileBirthDate", "1980-04-05", "ProfileCountry", "nl", "ProfileLifeCycle", "Keep");
		primary("dee");
		tap(a, R.id.btnProfile);
		waitUntil(() -> shown(a, R.id.btnAddNewProfile) != null);
		// Here the same button opens the editor of dee's primary profile, titled "Edit profile".
		tap(a, R.id.btnAddNewProfile);
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals("Edit profile", text(a, R.id.tvTopBarTitle));
		// The primary profile has no death date or death place fields.
		assertNull(shown(a, R.id.llDeathDate));
		assertNull(shown(a, R.id.etDeathPlace));
		// the form shows what the profile holds
		assertEquals("Dee", text(a, R.id.etName));
		// Stored gender 1 checks the male button.
		assertTrue(((CompoundButton) a.findViewById(R.id.rbMale)).isChecked());
		assertTrue(shown(a, R.id.btnClearBirthDate) != null && text(a, R.id.etBirthDate).contains("1980"));
		assertEquals("nl", ((Info) ((Spinner) a.findViewById(R.id.spCountry)).getSelectedItem()).getValue());
		assertEquals("Keep", text(a, R.id.etProfileLifeCycle));
		assertNotNull(shown(a, R.id.llPritvateProfile));
		assertEquals("Private profile", text(a, R.id.tvPritvateProfile));
		// One tap turns the private profile public, and the label and description change with it.
		tap(a, R.id.chkPrivateProfile);
		assertEquals("Public profile", text(a, R.id.tvPritvateProfile));
		assertEquals("Everyone can see this profile.", text(a, R.id.tvProfileTypeDesc));
		// help and says are paired by index: each help button must pop up its matching string.
		int[] help = { R.id.btnProfileLifeCycle, R.id.btnProfileAssignees, R.id.btnProfileContacts, R.id.btnLastPost };
		int[] says = { R.string.help_life_cycle, R.string.help_assignees, R.string.help_contacts, R.string.help_last_post };
		for (int i = 0; i < help.length; i++) {
			tap(a, help[i]);
			assertEquals(a.getString(says[i]), popup(R.id.dialogOk));
		}
		tap(a, R.id.btnBirthDateCal);
		pickDate(NEXT_YEAR, 0, 1);
		tap(a, R.id.btnEditProfile);
		// Only the birth date error shows, because this profile has no death date field.
		assertEquals("Please choose a birth date in the past.\n", popup(R.id.dialogOk));
		// A cleared birth date is saved as an empty string.
		tap(a, R.id.btnClearBirthDate);
		type(a, R.id.etName, "Dee Park");
		type(a, R.id.etProfileLifeCycle, "Keep forever");
		type(a, R.id.etProfileAssignees, "Sam");
		type(a, R.id.etProfileContacts, "sam@example.org");
		type(a, R.id.etLastPost, "Goodbye");
		tap(a, R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage && shown(a, R.id.tvLcBirthPlace) != null);
		JsonObject p = mine("dee", 0);
		assertEquals("Dee Park", p.get("ProfileFullName").getAsString());
		assertFalse(p.get("ProfilePrivate").getAsBoolean());
		assertEquals("", p.get("ProfileBirthDate").getAsString());
		assertEquals("Keep forever", p.get("ProfileLifeCycle").getAsString());
		assertEquals("Sam", p.get("ProfileAssignees").getAsString());
		assertEquals("sam@example.org", p.get("ProfileContacts").getAsString());
		assertEquals("Goodbye", p.get("ProfileLastPost").getAsString());
	}

	@Test
	public void unsetGenderStaysUnsetAndDatesKeepLatinDigits() throws Exception {
		primary("eve");
		tap(a, R.id.btnProfile);
		waitUntil(() -> shown(a, R.id.btnAddNewProfile) != null);
		tap(a, R.id.btnAddNewProfile);
		waitUntil(() -> top() instanceof EditProfile);
		// With no gender set, female stays unchecked, and saving keeps gender 0.
		assertFalse(((CompoundButton) a.findViewById(R.id.rbFemale)).isChecked());
		tap(a, R.id.btnBirthDateCal);
		// (1980, 3, 5) is saved as "1980-04-05".
		pickDateAr(1980, 3, 5);
		// A PNG is written to the cache file a camera answer is read from, so an answer with no
		// data still yields a photo.
		png(new FileCache(a).getFile("fromcamera.jpg"));
		tap(a, R.id.ivProfileImg);
		pickResult(new Intent()); // a camera's answer, no action
		assertEquals("Edit photo", text(a, R.id.tvAddorEdit));
		tap(a, R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage && shown(a, R.id.tvLcBirthPlace) != null);
		// mine is called again for each check, so each call reads the stored profile afresh.
		assertEquals(0, mine("eve", 0).get("ProfileGender").getAsInt());
		assertEquals("1980-04-05", mine("eve", 0).get("ProfileBirthDate").getAsString());
		assertTrue(mine("eve", 0).get("ProfilePhoto").getAsString().contains("/media/"));
	}
}
