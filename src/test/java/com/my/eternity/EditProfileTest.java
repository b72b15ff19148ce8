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

import org.junit.Test;

import java.io.File;
import java.util.Calendar;

/** Creating and editing a profile (EditProfile). */
public class EditProfileTest extends Flow {

	static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

	@Test
	public void createProfileChecksDatesAndOpensDetails() throws Exception {
		start("cy");
		// My profiles: primary, "add supervised account", "add new profile"
		click(((ListView) v(R.id.lvProfiles)).getChildAt(2).findViewById(R.id.btnAddNewProfile));
		waitUntil(() -> top() instanceof EditProfile);
		EditProfile form = (EditProfile) top();
		assertEquals("Create profile", text(R.id.tvTopBarTitle));
		assertFalse(shown(R.id.incFooter));
		assertFalse(shown(R.id.llPritvateProfile));
		assertTrue(shown(R.id.llDeathDate));
		// dates in the future are refused, and nothing is sent
		click(R.id.btnBirthDateCal);
		pickDate(form, NEXT_YEAR, 0, 2);
		click(R.id.btnDeathDateCal);
		pickDate(form, NEXT_YEAR, 5, 6);
		assertTrue(shown(R.id.btnClearBirthDate));
		click(R.id.btnEditProfile);
		assertEquals("Please choose a birth date in the past.\nPlease choose a death date in the past.\n", popup());
		answer(true);
		assertEquals(1, data("profile/list", "AuthToken", "cy").getAsJsonArray("Profiles").size());
		click(R.id.btnClearDeathDate);
		assertEquals("", text(R.id.etDeathDate));
		assertFalse(shown(R.id.btnClearDeathDate));
		click(R.id.etBirthDate);
		pickDate(form, 1931, 2, 4);
		click(R.id.etDeathDate);
		pickDate(form, 2001, 10, 9);
		// the photo from the picker
		click(R.id.ivProfileImg);
		pickResult(new Intent().setData(Uri.fromFile(new File(png()))));
		assertTrue(((ImageView) v(R.id.ivProfileImg)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Edit photo", text(R.id.tvAddorEdit));
		type(R.id.etName, "Rosa Berg");
		click(R.id.rbFemale);
		type(R.id.etBirthPlace, "Lund");
		type(R.id.etDeathPlace, "Malmo");
		type(R.id.etLifeMottos1, "Be kind");
		((Spinner) v(R.id.spCountry)).setSelection(4);
		click(R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage && shown(R.id.tvLcBirthPlace));
		assertEquals("Lund", text(R.id.tvLcBirthPlace));
		assertEquals("Be kind", text(R.id.tvLifeMottosTexts));
		assertEquals("Germany", text(R.id.tvCountryText));
		JsonObject p = profile("cy", 1);
		assertEquals("Rosa Berg", p.get("ProfileFullName").getAsString());
		assertEquals(2, p.get("ProfileGender").getAsInt());
		assertEquals(2, p.get("ProfileType").getAsInt());
		assertEquals("1931-03-04", p.get("ProfileBirthDate").getAsString());
		assertEquals("2001-11-09", p.get("ProfileDeathDate").getAsString());
		assertEquals("Malmo", p.get("ProfileDeathLocation").getAsString());
		assertEquals("de", p.get("ProfileCountry").getAsString());
		assertFalse(p.get("ProfilePrivate").getAsBoolean());
		assertTrue(p.get("ProfilePhoto").getAsString().contains("/media/"));
	}

	@Test
	public void primaryProfileHasPrivacyExtraFieldsAndHelp() throws Exception {
		server.call("profile/update", "AuthToken", "dee", "ProfileID", profile("dee", 0).get("ProfileID").getAsString(), "ProfileFullName", "Dee",
				"ProfileGender", "1", "ProfileBirthDate", "1980-04-05", "ProfileCountry", "nl", "ProfileLifeCycle", "Keep");
		start("dee");
		click(((ListView) v(R.id.lvProfiles)).getChildAt(0).findViewById(R.id.rlProfileRow));
		waitUntil(() -> shown(R.id.btnProfile));
		click(R.id.btnProfile);
		waitUntil(() -> shown(R.id.btnAddNewProfile));
		click(R.id.btnAddNewProfile);
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals("Edit profile", text(R.id.tvTopBarTitle));
		assertFalse(shown(R.id.llDeathDate));
		assertFalse(shown(R.id.etDeathPlace));
		// the form shows what the profile holds
		assertEquals("Dee", text(R.id.etName));
		assertTrue(((CompoundButton) v(R.id.rbMale)).isChecked());
		assertTrue(shown(R.id.btnClearBirthDate) && text(R.id.etBirthDate).contains("1980"));
		assertEquals("nl", ((Info) ((Spinner) v(R.id.spCountry)).getSelectedItem()).getValue());
		assertEquals("Keep", text(R.id.etProfileLifeCycle));
		assertTrue(shown(R.id.llPritvateProfile));
		assertEquals("Private profile", text(R.id.tvPritvateProfile));
		click(R.id.chkPrivateProfile);
		assertEquals("Public profile", text(R.id.tvPritvateProfile));
		assertEquals("Everyone can see this profile.", text(R.id.tvProfileTypeDesc));
		int[] help = { R.id.btnProfileLifeCycle, R.id.btnProfileAssignees, R.id.btnProfileContacts, R.id.btnLastPost };
		int[] says = { R.string.help_life_cycle, R.string.help_assignees, R.string.help_contacts, R.string.help_last_post };
		for (int i = 0; i < help.length; i++) {
			click(help[i]);
			assertEquals(a.getString(says[i]), popup());
			answer(true);
		}
		click(R.id.btnBirthDateCal);
		pickDate(top(), NEXT_YEAR, 0, 1);
		click(R.id.btnEditProfile);
		assertEquals("Please choose a birth date in the past.\n", popup());
		answer(true);
		click(R.id.btnClearBirthDate);
		type(R.id.etName, "Dee Park");
		type(R.id.etProfileLifeCycle, "Keep forever");
		type(R.id.etProfileAssignees, "Sam");
		type(R.id.etProfileContacts, "sam@example.org");
		type(R.id.etLastPost, "Goodbye");
		click(R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage && shown(R.id.tvLcBirthPlace));
		JsonObject p = profile("dee", 0);
		assertEquals("Dee Park", p.get("ProfileFullName").getAsString());
		assertFalse(p.get("ProfilePrivate").getAsBoolean());
		assertEquals("", p.get("ProfileBirthDate").getAsString());
		assertEquals("Keep forever", p.get("ProfileLifeCycle").getAsString());
		assertEquals("Sam", p.get("ProfileAssignees").getAsString());
		assertEquals("sam@example.org", p.get("ProfileContacts").getAsString());
		assertEquals("Goodbye", p.get("ProfileLastPost").getAsString());
	}
}
