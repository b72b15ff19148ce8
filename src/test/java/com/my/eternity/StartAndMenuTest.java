/*
 * Starts `MainActivity` signed out and signed in, then follows the activity it opens to check the
 * header title, the cancel button and each entry of Home's menu. The header buttons are static
 * fields on `Offline` and `Home`, so the tests press them directly.
 */
package com.my.eternity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Jobs 1 and 2: the start signed out and in, Home's menu, the header and its buttons. */
public class StartAndMenuTest extends AppTest {

	@Test
	public void signedOutOpensOfflineBrowseWhoseHomeButtonReturns() throws Exception {
		// Signed out, the start screen offers Browse, which opens `Offline` on the Browse screen.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.findViewById(R.id.btnBrowse).isShown());
		main.findViewById(R.id.btnBrowse).performClick();
		Activity off = follow(main);
		assertTrue(off instanceof Offline);
		shown(off, Browse.class);
		assertEquals("Browse", title(off));
		assertEquals(View.INVISIBLE, Offline.btnCancel.getVisibility());
		Offline.btnMenu.performClick();
		Intent home = shadowOf(off).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The home button restarts `MainActivity` with exactly `FLAG_ACTIVITY_CLEAR_TOP` and no
		// other flags.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		off.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(off).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInOpensHomeWhoseMenuOpensEachScreen() throws Exception {
		signIn("alice");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = follow(main);
		// Signed in, `MainActivity` hands over to `Home` and finishes itself.
		assertTrue(home instanceof Home && main.isFinishing());
		shown(home, MyProfiles.class);
		assertEquals("My profiles", title(home));
		ListView menu = home.findViewById(R.id.lvMenu);
		Class<?>[] screens = { MyProfiles.class, Following.class, Browse.class, Voucher.class, Settings.class };
		String[] titles = { "My profiles", "Following", "Browse", "Apply your voucher", "Settings" };
		for (int i = 0; i < screens.length; i++) {
			Home.btnMenu.performClick();
			// The menu lays out its five entries only after it opens, so the test waits for them
			// before reading their titles.
			waitUntil(() -> menu.getChildCount() == 5);
			assertEquals(Arrays.asList(titles), texts(menu));
			menu.performItemClick(menu.getChildAt(i), i, i);
			assertEquals(View.GONE, menu.getVisibility());
			shown(home, screens[i]);
			assertEquals(titles[i], title(home));
			// Only the voucher screen, index 3, shows the cancel button, and pressing it leads to
			// Browse.
			assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE, Home.btnCancel.getVisibility());
			if (i == 3) {
				Home.btnCancel.performClick();
				shown(home, Browse.class);
				assertEquals("Browse", title(home));
			}
		}
	}
}
