/*
 * Opens a PDF link. Remote web links are downloaded once to a local file and opened from there,
 * while file URIs and other non-web strings go straight to the viewer. A download already running
 * for the same URL blocks both reopening and a second download, and the user is told by a short
 * toast.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.tasks.DownloadPdfTask;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class PdfUtil {
    public static void handlePdf(final TwixlReaderAndroidActivity activity, final String pdfToOpen) {
        //is a file uri?
        Uri pdfUri = Uri.parse(pdfToOpen);
        //only external urls
        boolean isWebUrl = TwixlElement.isValidWebUrl(pdfToOpen) && !"file".equalsIgnoreCase(pdfUri.getScheme());


        if (isWebUrl) {
            String filename = FilenameUtils.getName(pdfToOpen); //only filename
            File targetFile = FileLocator.getpathForPdf(filename); //download location for this pdf
            boolean downloadInProgress = DownloadPdfTask.tasksRunning(pdfToOpen);
            // A file that exists while its download is still running may be partial, so it is
            // opened only when no task for this URL is running.
            if (targetFile.exists() && !downloadInProgress) {
                //pdf existing but not downloading? open!
                ActivityLauncher.launchPdfViewer(activity, targetFile);
            } else {
                if (downloadInProgress) {
                    //notify user that a download is in progress
                    Toast.makeText(activity, activity.getString(Resource.getStringInt(activity, "pdfDownloadBusy")), Toast.LENGTH_SHORT).show();
                } else {
                    //not downloaded or in progress, start
                    new DownloadPdfTask(activity, pdfToOpen).executeToPool();
                    // The toast comes after the task start, so the user sees it only once the
                    // download has been queued.
                    Toast.makeText(activity, activity.getString(Resource.getStringInt(activity, "pdfDownloadStarted")), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            //open directly
            ActivityLauncher.launchPdfViewer(activity, pdfToOpen);
        }
    }
}
