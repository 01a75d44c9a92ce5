/*
 * Extracts a zip archive with zip4j into a destination folder on a background AsyncTask. Progress
 * is shown in a system notification and, when the landing activity has the views, in its progress
 * bar and text view. unzip starts the inner task with the archive and the destination. A Timer
 * polls zip4j's progress monitor every 500 ms and passes the percentage through publishProgress.
 * When the task ends, after success or failure, the notification is cleared and the Observers are
 * notified; setChanged must come before notifyObservers, or no observer is called.
 */
package com.allalin.androidreader.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.io.FileUtils;

public class UnzipTask extends Observable {

	private static final String TAG = "com.allalin.androidreader.tasks.Unzip";

	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;

	private String mFileName;
	private File mFilePath;
	private File mDestinationPath;
	private LandingActivity activity = null;

	private static final int REFRESH_INTERVAL = 500;
	Context mContext;
	/**
	 * Fixed id used by every notify and cancel call, so each update replaces the same
	 * notification.
	 */
	int notification_id = 789456;

	public UnzipTask(String fileName, File filePath, File destinationPath, LandingActivity landingActivity) {
		super();

		mFileName = fileName;
		mFilePath = filePath;
		mDestinationPath = destinationPath;
		activity = landingActivity;
		// The constructor dereferences landingActivity, so it must be non-null. The application
		// context is used for notifications.
		mContext = activity.getApplicationContext();

	}

	public void unzip() {
		// The archive is mFilePath joined with mFileName; it becomes params[0] and the destination
		// becomes params[1].
		new UnZipTask().execute(new File(mFilePath, mFileName), mDestinationPath);
	}

	private class UnZipTask extends AsyncTask<File, Integer, Boolean> {

		ProgressBar progressbar;
		TextView tvProgress;
		/**
		 * Created in initUnzipProgress and cancelled either by its own task when polling ends or
		 * in the finally block of doInBackground.
		 */
		Timer timer;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				// Views are looked up by resource name; later code checks them for null before
				// use.
				progressbar = ((ProgressBar) activity.findViewById(Resource.getIdInt(activity, "copybar")));
				tvProgress = ((TextView) activity.findViewById(Resource.getIdInt(activity, "tvProgress")));
			}
			createNotification();
		}

		@SuppressWarnings("deprecation")
		private void createNotification() {
			// Prepare intent which is triggered if the notification is
			// selected
			mBuilder = new NotificationCompat.Builder(mContext);

			Intent intent = new Intent();
			PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

			mBuilder.setContentIntent(pIntent);

			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder.setContentTitle("Unzipping the publication");
			mBuilder.setContentText("Copying the content to the SD Card");
			int appicon = Resource.getDrawableInt(activity, "app_icon");
			mBuilder.setSmallIcon(appicon);
			mNotificationManager.notify(notification_id, mBuilder.build());
		}

		@Override
		protected Boolean doInBackground(File... params) {

			File filePath = params[0];
			File destinationPath = params[1];

			try {
				TMLog.i(this.getClass(), "Unzipping: " + filePath);
				// mkdirs also creates any missing parent folders.
				if (!destinationPath.exists()) destinationPath.mkdirs();
				ZipFile zipfile = new ZipFile(filePath);

				initUnzipProgress(zipfile, filePath);

				// Marker file that exists while the extraction is in progress
				File finishFile = new File(destinationPath, "finishfile");
				// The marker is created before extraction and deleted only after extractAll
				// returns, so it stays in place if extraction throws.
				finishFile.createNewFile();
				// byteCountToDisplaySize rounds down to whole units: for example, 1,500,000 bytes
				// is shown as "1 MB".
				final String title = "Extracting Publication... (" + FileUtils.byteCountToDisplaySize(zipfile.getFile().length()) + ")";
				mBuilder.setContentTitle(title);

				if (tvProgress != null) {
					final TextView progressView = tvProgress;
					// post runs the text update on the view's thread, because doInBackground runs
					// off the main thread.
					progressView.post(new Runnable() {
						@Override
						public void run() {
							progressView.setText(title);
						}
					});
				}
				// extractAll blocks until it finishes, while the timer publishes percentages in
				// the meantime.
				zipfile.extractAll(destinationPath.getAbsolutePath());
				finishFile.delete();

				clearNotifications();
			} catch (Exception e) {
				TMLog.e(this.getClass(), "Error while extracting file " + filePath + ": " + e);
				return false;
			} finally {
				// The monitor may never show 100 percent, so polling ends with the extraction.
				if (timer != null) timer.cancel();
			}

			return true;
		}

		private void initUnzipProgress(ZipFile zipfile, File zipPath) {
			final ProgressMonitor progress = zipfile.getProgressMonitor();
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// A null monitor or 100 percent ends polling: the notification is finalised
					// and the timer stops itself. Otherwise the percentage reaches
					// onProgressUpdate: for example, 42 sets the bars to 42 of 100.
					if (progress != null && progress.getPercentDone() != 100) {
						publishProgress(progress.getPercentDone());
					} else {
						clearNotifications();
						timer.cancel();
					}
				}
			}, 0, REFRESH_INTERVAL);
		}

		private void clearNotifications() {
			if (mBuilder != null && mNotificationManager != null) {
				mBuilder.setContentTitle("Publication unzipping done.");
				// setProgress(0, 0, false) removes the bar from the notification; it is posted
				// once more and then cancelled.
				mBuilder.setProgress(0, 0, false);
				mNotificationManager.notify(notification_id, mBuilder.build());
				mNotificationManager.cancel(notification_id);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			RelativeLayout rlCopy = null;
			if (activity != null) {
				rlCopy = ((RelativeLayout) activity.findViewById(Resource.getIdInt(activity, "rlCopyLayout")));
			}

			if (mBuilder != null) {
				// A maximum of 100 matches the monitor's percentage scale.
				mBuilder.setProgress(100, values[0], false);
				mNotificationManager.notify(notification_id, mBuilder.build());
			}
			if (progressbar != null) {
				progressbar = (ProgressBar) rlCopy.findViewById(Resource.getIdInt(activity, "copybar"));
				progressbar.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Also after a failure, and after progress that was still on its way.
			clearNotifications();
			setChanged();
			notifyObservers();
		}

	}

}
