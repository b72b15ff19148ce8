package com.my.eternity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start (not part of the test run): the app from its launcher against the API stand-in.
 * mvn -B test -Dtest=Start [-Dme.token=TOKEN]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		String token = System.getProperty("me.token", "");
		if (!token.equals("")) signIn(token);
		final Activity a = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		final View root = a.getWindow().getDecorView();
		final String[] last = { "" };
		final long[] since = { System.currentTimeMillis() };
		// loaded: what the screen shows has not changed for a second
		waitUntil(() -> {
			String now = texts(root).toString();
			if (!now.equals(last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 1000;
		});
		System.out.println("== " + a.getClass().getSimpleName() + " shows:");
		for (String s : texts(root)) System.out.println("  " + s);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start.png");
	}
}
