package com.my.eternity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Job 24 (and Browse's and Search's refusals): what the app shows when the server refuses, is away or answers no JSON. */
public class ErrorsTest extends AppTest {

	private HttpServer other;

	/** Points the app at a server in the test that gives every request this answer. */
	void answerAll(String body) throws Exception {
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", x -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		other.start();
		System.setProperty("me.api.base", "http://127.0.0.1:" + other.getAddress().getPort());
	}

	@After
	public void stopOther() {
		if (other != null) other.stop(0);
	}

	@Test
	public void refusalsShowTheServersMessageInAPopup() throws Exception {
		String id = profile("bob");
		Activity a = offline();
		GridView grid = a.findViewById(R.id.gvGrid);
		waitUntil(() -> grid.getChildCount() == 1);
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
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("me.api.base", "http://127.0.0.1:" + closed.getLocalPort());
		offline();
		waitUntil(() -> "The server could not be reached. Please check your connection.".equals(ShadowToast.getTextOfLatestToast()));
		answerAll("Service unavailable, try later");
		offline();
		waitUntil(() -> "The server sent an answer that could not be read.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
