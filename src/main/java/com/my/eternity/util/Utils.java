package com.my.eternity.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.my.eternity.MyApplication;
import com.my.eternity.R;
import com.my.eternity.pojo.Info;
import com.my.eternity.pojo.Response;
import com.my.eternity.view.MEFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	public static final String TAG = "Utils";

	// Shows the fragment class com.my.eternity.<name> in R.id.container, tagged with its TAG, as a step of the back
	// stack, so that Back or popBackStack() returns to the screen it took the place of. A profile page
	// (addToBackStack false) takes the place of the screens opened for a profile on top of the back stack, an
	// earlier page and the forms that lead from it, popped at once. One that the FragmentManager still holds gets
	// the new parameters and is shown again: shown now, its view is rebuilt; held by the back stack, it is popped
	// back to at once, so that no screen between shows meanwhile.
	public static void replaceFragment(String name, Context ctx, Bundle b, boolean addToBackStack) {
		FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
		try {
			Class<?> c = Class.forName("com.my.eternity." + name);
			String tag = (String) c.getField("TAG").get(null);
			int i = fm.getBackStackEntryCount();
			while (!addToBackStack && i > 1 && openedForProfile(fm.findFragmentByTag(fm.getBackStackEntryAt(i - 1).getName())))
				i--;
			if (i < fm.getBackStackEntryCount())
				fm.popBackStackImmediate(fm.getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			MEFragment f = (MEFragment) fm.findFragmentByTag(tag);
			if (f != null && (f.isAdded() || addToBackStack)) {
				f.setParameters(b);
				if (f.isAdded()) {
					// Shown now: rebuild its view with the new parameters.
					fm.beginTransaction().detach(f).attach(f).commit();
					return;
				}
				if (fm.popBackStackImmediate(tag, 0) && f.isAdded())
					return;
			}
			fm.beginTransaction().replace(R.id.container, (Fragment) c.getMethod("newInstance", Bundle.class).invoke(null, b), tag)
					.addToBackStack(tag).commit();
		} catch (Exception e) {
			Log.e(TAG, "replaceFragment " + name, e);
		}
	}

	private static boolean openedForProfile(Fragment f) {
		return f != null && f.getArguments() != null && f.getArguments().containsKey("Profile");
	}

	public static void showPopup(Context ctx, Bundle b) {
		showPopup(ctx, b, null, 0);
	}

	public static void showPopup(Context ctx, Bundle b, PopupFragment.IDialogDataPass listener, int requestCode) {
		if (listener != null)
			b.putInt("pickerId", requestCode);
		PopupFragment popup = new PopupFragment();
		popup.setListener(listener);
		popup.setArguments(b);
		popup.show(((FragmentActivity) ctx).getSupportFragmentManager(), PopupFragment.TAG);
	}

	public static void showApiError(Context ctx, Response.Error error) {
		Bundle b = new Bundle();
		b.putString("text", error.getMessage());
		b.putString("ok", ctx.getString(R.string.ok));
		showPopup(ctx, b);
	}

	public static List<Info> getCountries(Context ctx) {
		Resources res = ctx.getResources();
		List<Info> countries = new ArrayList<Info>();
		for (String code : res.getStringArray(R.array.country_codes)) {
			int stringId = res.getIdentifier("country_" + code, "string", ctx.getPackageName());
			countries.add(new Info(res.getString(stringId), code));
		}
		return countries;
	}

	public static List<Info> getLanguages(Context ctx) {
		String[] codes = ctx.getResources().getStringArray(R.array.language_codes);
		String[] titles = ctx.getResources().getStringArray(R.array.language_titles);
		List<Info> languages = new ArrayList<Info>();
		for (int i = 0; i < codes.length; i++)
			languages.add(new Info(titles[i], codes[i]));
		return languages;
	}

	public static int dpi2pixel(int dp) {
		return (int) (dp * MyApplication.scale + 0.5f);
	}

	public static Drawable circleButton() {
		return circle(0xFF4A90C2, Color.WHITE);
	}

	public static Drawable circleButtonEditProfile() {
		return circle(0xFFE8A33D, Color.WHITE);
	}

	private static Drawable circle(int fill, int stroke) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(fill);
		d.setStroke(dpi2pixel(2), stroke);
		return d;
	}

	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	// A box blur of the given radius, horizontal then vertical.
	public static Bitmap CreateBlurredImage(Context ctx, Bitmap src, int radius) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = new int[w * h];
		int[] turned = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		blurRows(pixels, turned, w, h, radius);
		blurRows(turned, pixels, h, w, radius);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(pixels, 0, w, 0, 0, w, h);
		return b;
	}

	// Blurs each row of in (w by h) and writes it as a column of out (h by w).
	private static void blurRows(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int[] sum = new int[4];
			for (int i = -r; i <= r; i++)
				add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
			for (int x = 0; x < w; x++) {
				out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
				add(sum, in[row + Math.min(x + r + 1, w - 1)], 1);
				add(sum, in[row + Math.max(x - r, 0)], -1);
			}
		}
	}

	private static void add(int[] sum, int p, int sign) {
		sum[0] += sign * (p >>> 24);
		sum[1] += sign * (p >> 16 & 0xff);
		sum[2] += sign * (p >> 8 & 0xff);
		sum[3] += sign * (p & 0xff);
	}

	public static int getExifOrientation(String path) {
		try {
			return degrees(new ExifInterface(path));
		} catch (IOException e) {
			return 0;
		}
	}

	private static int degrees(ExifInterface exif) {
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public static String getExifDate(String path) {
		try {
			return new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap getCorrectlyOrientedImageDim(Context ctx, Uri uri, int maxDim) throws IOException {
		InputStream is = ctx.getContentResolver().openInputStream(uri);
		int orientation = degrees(new ExifInterface(is));
		is.close();
		return getCorrectlyOrientedImageDimOrient(ctx, uri, maxDim, orientation);
	}

	// The image at uri, no side longer than maxDim, turned by orientation degrees.
	public static Bitmap getCorrectlyOrientedImageDimOrient(Context ctx, Uri uri, int maxDim, int orientation) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream is = ctx.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		int sample = 1;
		while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxDim)
			sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		is = ctx.getContentResolver().openInputStream(uri);
		Bitmap b = BitmapFactory.decodeStream(is, null, o);
		is.close();
		Matrix m = new Matrix();
		float f = (float) maxDim / Math.max(b.getWidth(), b.getHeight());
		if (f < 1)
			m.postScale(f, f);
		m.postRotate(orientation);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}
}
