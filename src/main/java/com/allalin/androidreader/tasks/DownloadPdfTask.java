/*
 * Downloads a PDF with HTTP GET into the local PDF folder on a background thread, then opens it in
 * the PDF viewer. executeToPool starts the task and records it in a static map keyed by URL, so
 * tasksRunning reports a download for that URL as in progress. onPostExecute removes that entry
 * before launching the viewer. The file name is the last path segment of the URL. On an I/O
 * failure the partial file is deleted and the viewer receives a null file.
 */
package com.allalin.androidreader.tasks;

import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class DownloadPdfTask extends AsyncTask<Void, Integer, Void> {

	public static final String TAG = DownloadPdfTask.class.getName();
	/**
	 * Keyed by the URL string; a second put with the same URL replaces the earlier task.
	 */
	private static final HashMap<String, DownloadPdfTask> runningTasks = new HashMap<String, DownloadPdfTask>();
	private final TwixlReaderAndroidActivity activity;
	/**
	 * Stays null until a name is chosen after connecting, and is reset to null after an
	 * IOException.
	 */
	private File destinationFile;
	private final String urlString;

	public static boolean tasksRunning(String name) {
		return runningTasks.containsKey(name);
	}

	public DownloadPdfTask(TwixlReaderAndroidActivity activity, String urlString) {
		this.activity = activity;
		this.urlString = urlString;
	}

	@Override
	protected Void doInBackground(Void... args) {
		try {
			URL url = new URL(urlString);

			TMLog.i(this.getClass(), "Opening URL: " + urlString);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.setRequestProperty("Accept", "*/*");
			c.connect();

			// FilenameUtils.getName keeps the text after the last separator: for example,
			// "a/b/issue.pdf" gives "issue.pdf".
			String pdfFileName = FilenameUtils.getName(urlString);
			File pdfFolder = FileLocator.getPdfPath();
			// mkdirs does nothing when the folder already exists, so it can run on every download.
			pdfFolder.mkdirs();
			destinationFile = FileLocator.getpathForPdf(pdfFileName);

			try (FileOutputStream fos = new FileOutputStream(destinationFile);
				 InputStream is = c.getInputStream()) {

				// getContentLength returns -1 when the server sends no length.
				int totalSize = c.getContentLength();
				int downloadedSize = 0;
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// read returns -1 at the end of the stream; the loop also stops on a read of 0.
				while ((bufferLength = is.read(buffer)) > 0) {
					fos.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					updateProgress(downloadedSize, totalSize);
				}
			} finally {
				// Runs after try-with-resources has closed both streams, and also when writing
				// fails.
				c.disconnect();
			}

		} catch (ClassCastException e) {
			// Thrown when openConnection returns a connection that is not an HttpURLConnection.
			TMLog.e(this.getClass(), "Error while downloading the PDF file: " + urlString + ", error: " + e);
		} catch (MalformedURLException e) {
			TMLog.e(this.getClass(), "Error while downloading the PDF file: " + urlString + ", error: " + e);
		} catch (IOException e) {
			TMLog.e(this.getClass(), "Error while downloading the PDF file: " + urlString + ", error: " + e);
			// No partial file is kept or shown: the viewer is not started and a later tap downloads
			// again.
			if (destinationFile != null) destinationFile.delete();
			destinationFile = null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		runningTasks.remove(urlString);
		// destinationFile is null after an IOException, or when the failure came before the file
		// was chosen.
		ActivityLauncher.launchPdfViewer(activity, destinationFile);
	}

	private void updateProgress(int downloadedSize, int totalSize) {
	}

	public void executeToPool() {
		// On Kindle Fire, execute() is used; on other devices the shared thread pool lets several
		// downloads run at the same time.
		if (ReaderApplication.isKindleFire)
			execute();
		else
			executeOnExecutor(THREAD_POOL_EXECUTOR);
		// Registered after the start call, keyed by the same URL that onPostExecute removes.
		runningTasks.put(urlString, this);
	}
}
