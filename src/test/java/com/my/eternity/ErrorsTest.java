/*
 * Checks what the app shows when the API refuses, cannot be reached, or answers with something
 * that is not JSON, and that late answers to screens already left do no harm. answerAll starts a
 * second HTTP server on a free loopback port and points the me.api.base property at it; stopOther
 * shuts it down after each test. The last test asserts nothing: it passes if no answer that
 * arrives after its screen is gone throws.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.my.eternity.pojo.Profile;
import com.my.eternity.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Job 24 (and Browse's and Search's refusals): what the app shows when the server refuses, is away or answers no JSON. */
public class ErrorsTest extends AppTest {

	/**
	 * The server started by answerAll; it stays null when a test never calls it.
	 */
	private HttpServer other;

	/** Points the app at a server in the test that gives every request this answer. */
	void answerAll(String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets status 200 and the same body, so the app's reaction depends only on what
		// the body says.
		other.createContext("/", x -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		other.start();
		// The property is set after start, so requests only go to a server that is already
		// listening.
		System.setProperty("me.api.base", "http://127.0.0.1:" + other.getAddress().getPort());
	}

	@After
	public void stopOther() {
		// stop(0) closes at once, without waiting for open exchanges.
		if (other != null) other.stop(0);
	}

	@Test
	public void refusalsShowTheServersMessageInAPopup() throws Exception {
		String id = profile("bob");
		Activity a = offline();
		GridView grid = a.findViewById(R.id.gvGrid);
		waitUntil(() -> grid.getChildCount() == 1);
		// The grid has already loaded this profile, so the click asks for one the server no longer
		// has.
		server.call("profile/delete", "AuthToken", "bob", "ProfileID", id);
		grid.getChildAt(0).findViewById(R.id.ivProfileImg).performClick();
		assertEquals("This profile does not exist.", popup(R.id.dialogOk));
		// Browse's and Search's own refusals
		answerAll("{\"Success\":0,\"Error\":{\"Message\":\"Searching is paused.\"}}");
		Offline.btnMenu.performClick();
		shown(a, Browse.class);
		assertEquals("Searching is paused.", popup(R.id.dialogOk));
		a.findViewById(R.id.btnSearch).performClick();
		((TextView) shown(a, SearchForm.class).getView().findViewById(R.id.etName)).setText("Ann");
		a.findViewById(R.id.btnSearch).performClick();
		shown(a, Search.class);
		assertEquals("Searching is paused.", popup(R.id.dialogOk));
	}

	@Test
	public void unreachableServerAndNonJsonAnswerShowTheirMessages() throws Exception {
		// Binding to port 0 and then closing frees a port where nothing listens, so connections to
		// it fail.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("me.api.base", "http://127.0.0.1:" + closed.getLocalPort());
		offline();
		waitUntil(() -> "The server could not be reached. Please check your connection.".equals(ShadowToast.getTextOfLatestToast()));
		// This body is not JSON, so the app cannot read it.
		answerAll("Service unavailable, try later");
		offline();
		waitUntil(() -> "The server sent an answer that could not be read.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the screen as the menu does; leaves it at once, before its answer comes (pop), and lets the answer come. */
	void open(String name, Bundle b, boolean pop) {
		// executePendingTransactions runs the replacement now, so the screen starts its request
		// before the optional pop.
		Utils.replaceFragment(name, a, b, true);
		a.getSupportFragmentManager().executePendingTransactions();
		if (pop) a.getSupportFragmentManager().popBackStackImmediate();
		settle();
	}

	@Test
	public void answersToAScreenLeftOrStoppedMeanwhileBreakNothing() throws Exception {
		start("alice");
		String id = profile("alice");
		server.call("event/create", "AuthToken", "alice", "ProfileID", id, "EventDate", "2001-03-10");
		Bundle p = new Bundle();
		// The page is handed the server's own record, parsed by Gson into a Profile.
		p.putSerializable("Profile", new Gson().fromJson(data(server.call("profile", "AuthToken", "alice", "ProfileID", id)), Profile.class));
		open("ProfilePage", p, true);
		// the tabs' answers come after the page is gone
		open("ProfilePage", p, false);
		waitUntil(() -> shown(a, R.id.rlMonthHeader, "March") != null);
		// From here on, the month and tab requests go to a closed port, so they fail while the
		// page is shown.
		System.setProperty("me.api.base", closed());
		shown(a, R.id.rlMonthHeader, "March").performClick();
		for (int t : new int[] { R.id.btnTimeLine, R.id.btnPhotoArchive }) {
			a.findViewById(t).performClick();
			// Runs the tab switch now, so each tab starts its request before the page is popped.
			a.getSupportFragmentManager().findFragmentByTag(ProfilePage.TAG).getChildFragmentManager().executePendingTransactions();
		}
		a.getSupportFragmentManager().popBackStackImmediate();
		settle();
		Bundle b = new Bundle();
		b.putString("Name", "Ann");
		for (String s : new String[] { "Browse", "Following", "Search" }) open(s, b, true);
		answerAll("{\"Success\":0,\"Error\":{\"Message\":\"Searching is paused.\"}}");
		for (String s : new String[] { "Browse", "Following", "Search" }) open(s, b, true);
		// the shown page, opened again, has its answer come while the app is in the background
		System.setProperty("me.api.base", server.base());
		open("ProfilePage", p, false);
		Utils.replaceFragment("ProfilePage", a, p, true);
		a.getSupportFragmentManager().executePendingTransactions();
		// onSaveInstanceState is protected on Activity, so it is called by reflection; the pending
		// answer then arrives after the state is saved.
		ReflectionHelpers.callInstanceMethod(a, "onSaveInstanceState", ClassParameter.from(Bundle.class, new Bundle()));
		settle();
	}
}
