/*
 * Builds paths in an images folder of the app cache, made on construction; getFile names each by
 * name.hashCode(), so "a" maps to file "97" and names with equal hashes share a file. Neither
 * getter creates the file.
 */
package com.my.eternity.util;

import android.content.Context;

import java.io.File;

public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String name) {
		return new File(cacheDir, String.valueOf(name.hashCode()));
	}

	public File getFileNoHash(String name) {
		return new File(cacheDir, name);
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// deleted.
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}
}
