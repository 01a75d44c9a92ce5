package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.allalin.androidreader.Constants;
import com.allalin.androidreader.ErrorActivity;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.TwixlElement;

import java.io.File;

/**
 * Starts the app's own screens and other apps.
 */
public class ActivityLauncher {

    /** Authority of the FileProvider declared in the manifest. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.allalin.androidreader.fileprovider";

    private static final String PDF_MIME_TYPE = "application/pdf";

    /**
     * Opens the mail app for a mailto: url.
     */
    public static void launchMail(Activity activity, String mailtoUrl) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TMLog.e(ActivityLauncher.class, "No mail app for " + mailtoUrl);
            Toast.makeText(activity, R.string.noMailApp, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the url in the device's browser.
     */
    public static void launchBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a local PDF in a viewer app; does nothing for null (a failed download).
     */
    public static void launchPdfViewer(Activity activity, File file) {
        if (file == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, PDF_MIME_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startPdfViewer(activity, intent);
    }

    /**
     * Opens a PDF given as a file:// url, a web url or a path relative to the publication folder.
     */
    public static void launchPdfViewer(Activity activity, String url) {
        if (url.startsWith("file://")) {
            launchPdfViewer(activity, new File(Uri.parse(url).getPath()));
        } else if (TwixlElement.isValidWebUrl(url)) {
            startPdfViewer(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            launchPdfViewer(activity, FileLocator.getPathForUrl(url, activity));
        }
    }

    private static void startPdfViewer(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TMLog.e(ActivityLauncher.class, "No PDF viewer for " + intent.getData());
            Toast.makeText(activity, R.string.noPdfViewer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a text, with an image when one is given, through the system's chooser.
     */
    public static void launchShare(Activity activity, String chooserTitle, Uri imageOrNull, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (imageOrNull != null) {
            Uri image = imageOrNull;
            if ("file".equals(image.getScheme())) {
                // other apps may not read file:// urls of this app
                image = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(image.getPath()));
            }
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, image);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Opens the publication of a single-issue app, as an hpub book when its folder holds a
     * book.json and no publication xml, and finishes the calling activity.
     */
    public static void launchSingleIssue(Activity activity) {
        boolean hpub = FileLocator.getPathForUrl(Constants.HPUB_BOOK, activity, true).exists() && !hasPublicationXml(activity);
        Intent intent = new Intent(activity, TwixlReaderAndroidActivity.class);
        intent.putExtra("appType", hpub ? "hpub" : "single");
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Whether the publication folder holds one of the publication xml files.
     */
    public static boolean hasPublicationXml(Activity activity) {
        for (String publicationXml : Constants.publicationXmls) {
            if (FileLocator.getPathForUrl(publicationXml, activity, true).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the error screen with the message.
     */
    public static void launchError(Activity activity, String message) {
        ErrorActivity.start(activity, message);
    }
}
