/*
 * Copies the asset tree under "magazine" into the app's local publication folder on a background
 * thread, then opens the single-issue reader. doInBackground takes the expected file count from
 * PlistProperties and, when that value is negative, walks the asset tree with countTotalFiles
 * instead. It then calls copyFileOrDir, which recurses through asset directories and hands each
 * leaf to copyFile. Each copied file increments totalCopied and publishes a (copied, total)
 * progress pair. Paths keep the "magazine/" prefix for reading assets, but that prefix is stripped
 * for the destination.
 */
package com.allalin.androidreader.tasks;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AssetsCopyTask extends AsyncTask<Void, Integer, Void> {

	private final Activity context;
	/**
	 * Expected number of files; it is only sent as the second value of each progress update.
	 */
	private int totalItems;
	/**
	 * Counts only copies that finished without throwing.
	 */
	private int totalCopied;
	private final AssetManager assetManager;

	public AssetsCopyTask(Activity context) {
		this.context = context;
		totalItems = 0;
		assetManager = context.getAssets();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Any negative value triggers the recursive count; zero or a positive value is used as it
		// is.
		totalItems = PlistProperties.getAssetFileCount();
		if (totalItems < 0) {
			countTotalFiles("magazine");
		}
		copyFileOrDir("magazine");
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ActivityLauncher.launchSingleIssue(context);
	}

	private void copyFileOrDir(String path) {
		try {
			String assets[] = assetManager.list(path);
			// AssetManager.list returns an empty array for a plain file, so an empty listing is
			// copied as a file.
			if (assets.length == 0) {
				copyFile(path);
			} else {
				File dir = FileLocator.getPathForUrl(getSanitizedFilePathname(path), context, false);
				// The "magazine" root maps to the publication root itself, so it is not created
				// here. mkdir creates only one level, which works because each folder is visited
				// before its children and exists before copyFile writes into it.
				if (!dir.exists() && !path.equals("magazine"))
					dir.mkdir();
				for (String childPath : assets) {
					copyFileOrDir(path + "/" + childPath);
				}
			}
		} catch (IOException ex) {
			TMLog.e(getClass(), "I/O Exception: " + ex);
		}
	}

	/**
	 * Creates a new file on the SD card using an asset
	 */
	private void copyFile(String filename) {
		try {
			// The destination is the root folder plus the asset path without "magazine/": for
			// example, "magazine/a/b.jpg" becomes root + "/a/b.jpg".
			String rootFolder = FileLocator.getPathForUrl("", context).toString();
			String newFileName = rootFolder + "/" + getSanitizedFilePathname(filename);
			TMLog.i(getClass(), "Extracting: " + newFileName);

			try (BufferedInputStream in = new BufferedInputStream(assetManager.open(filename));
				 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newFileName))) {
				int len = 0;
				byte[] buff = new byte[1024 * 32];
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
				}
			}

			// Any exception in this method, including a failed open or write, is logged and the
			// file is not counted.
			totalCopied++;
			publishProgress(totalCopied, totalItems);
		} catch (Exception e) {
			TMLog.e(getClass(), e.getMessage());
		}
	}

	private void countTotalFiles(String path) {
		TMLog.i(getClass(), "Getting file count for: " + path);
		try {
			String assets[] = assetManager.list(path);
			if (assets.length == 0) {
				totalItems++;
			} else {
				for (String childPath : assets) {
					// Images are left out of the count, although copyFileOrDir still copies them.
					if (childPath.toLowerCase().endsWith(".png") || childPath.toLowerCase().endsWith(".jpg")) {
						// Skip PNG|JPG files
					} else {
						countTotalFiles(path + "/" + childPath);
					}
				}
			}
		} catch (IOException ex) {
			TMLog.e(getClass(), "I/O Exception: " + ex);
		}
	}

	private String getSanitizedFilePathname(String filename) {
		// For example, "magazine/page1/img.png" becomes "page1/img.png", while "magazine" has no
		// trailing slash and is returned unchanged.
		return filename.startsWith("magazine/") ? filename.substring("magazine/".length(), filename.length()) : filename;
	}
}
