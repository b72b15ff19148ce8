package com.my.eternity;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import org.junit.Test;

import apistub.ApiServer;

/** Applying a voucher (Voucher) and choosing a profile number (ProfileNumber). */
public class VoucherTest extends Flow {

	void apply(String code) {
		type(a, R.id.etVoucher, code);
		tap(a, R.id.btnApply);
	}

	@Test
	public void refusedCodeShowsWhyAndCodeWithNumberOpensEditProfile() throws Exception {
		start("gus");
		menu(3);
		waitUntil(() -> top() instanceof Voucher);
		assertEquals("Apply your voucher", text(a, R.id.tvTopBarTitle));
		apply("NOPE-1");
		assertEquals("This voucher code is not valid", popup(R.id.dialogOk));
		server.vouchers.put("GIFT-7", new ApiServer.Voucher(1, "777777"));
		apply("GIFT-7");
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals("777777", text(a, R.id.tvLinkId));
		assertEquals("Create profile", text(a, R.id.tvTopBarTitle));
		type(a, R.id.etName, "Ida Lind");
		tap(a, R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage);
		JsonObject p = mine("gus", 1);
		assertEquals("777777", p.get("LinkID").getAsString());
		assertEquals("Ida Lind", p.get("ProfileFullName").getAsString());
	}

	@Test
	public void codeWithoutNumberOffersFreeNumbers() throws Exception {
		start("hal");
		server.vouchers.put("RANK-2", new ApiServer.Voucher(2, ""));
		menu(3);
		waitUntil(() -> top() instanceof Voucher);
		apply("RANK-2");
		waitUntil(() -> top() instanceof ProfileNumber && text(a, R.id.tvRandom3).length() > 0);
		assertEquals("Profile number", text(a, R.id.tvTopBarTitle));
		String[] first = { text(a, R.id.tvRandom1), text(a, R.id.tvRandom2), text(a, R.id.tvRandom3) };
		for (String n : first)
			assertTrue(n, n.matches("[1-9][0-9]{5}"));
		tap(a, R.id.ivRefresh);
		waitUntil(() -> !text(a, R.id.tvRandom1).equals(first[0]) || !text(a, R.id.tvRandom2).equals(first[1]));
		// no choice is refused; a taken number is refused by the server
		tap(a, R.id.btnNext);
		assertEquals("Please choose a number.\n", popup(R.id.dialogOk));
		type(a, R.id.etSelectedNumber, mine("hal", 0).get("LinkID").getAsString());
		tap(a, R.id.btnNext);
		assertEquals("This profile number is not available.", popup(R.id.dialogOk));
		tap(a, R.id.tvRandom2);
		String chosen = text(a, R.id.tvRandom2);
		assertEquals(chosen, text(a, R.id.etSelectedNumber));
		tap(a, R.id.btnNext);
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals(chosen, text(a, R.id.tvLinkId));
		assertFalse(server.vouchers.containsKey("RANK-2"));
	}
}
