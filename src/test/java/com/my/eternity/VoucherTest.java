package com.my.eternity;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import org.junit.Test;

import apistub.ApiServer;

/** Applying a voucher (Voucher) and choosing a profile number (ProfileNumber). */
public class VoucherTest extends Flow {

	void apply(String code) {
		type(R.id.etVoucher, code);
		click(R.id.btnApply);
	}

	@Test
	public void refusedCodeShowsWhyAndCodeWithNumberOpensEditProfile() throws Exception {
		start("gus");
		menu(3);
		waitUntil(() -> top() instanceof Voucher);
		assertEquals("Apply your voucher", text(R.id.tvTopBarTitle));
		apply("NOPE-1");
		assertEquals("This voucher code is not valid", popup());
		answer(true);
		server.vouchers.put("GIFT-7", new ApiServer.Voucher(1, "777777"));
		apply("GIFT-7");
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals("777777", text(R.id.tvLinkId));
		assertEquals("Create profile", text(R.id.tvTopBarTitle));
		type(R.id.etName, "Ida Lind");
		click(R.id.btnEditProfile);
		waitUntil(() -> top() instanceof ProfilePage);
		JsonObject p = profile("gus", 1);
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
		waitUntil(() -> top() instanceof ProfileNumber && text(R.id.tvRandom3).length() > 0);
		assertEquals("Profile number", text(R.id.tvTopBarTitle));
		String[] first = { text(R.id.tvRandom1), text(R.id.tvRandom2), text(R.id.tvRandom3) };
		for (String n : first)
			assertTrue(n, n.matches("[1-9][0-9]{5}"));
		click(R.id.ivRefresh);
		waitUntil(() -> !text(R.id.tvRandom1).equals(first[0]) || !text(R.id.tvRandom2).equals(first[1]));
		// no choice is refused; a taken number is refused by the server
		click(R.id.btnNext);
		assertEquals("Please choose a number.\n", popup());
		answer(true);
		type(R.id.etSelectedNumber, profile("hal", 0).get("LinkID").getAsString());
		click(R.id.btnNext);
		assertEquals("This profile number is not available.", popup());
		answer(true);
		click(R.id.tvRandom2);
		String chosen = text(R.id.tvRandom2);
		assertEquals(chosen, text(R.id.etSelectedNumber));
		click(R.id.btnNext);
		waitUntil(() -> top() instanceof EditProfile);
		assertEquals(chosen, text(R.id.tvLinkId));
		assertFalse(server.vouchers.containsKey("RANK-2"));
	}
}
