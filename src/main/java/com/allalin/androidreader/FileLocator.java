package com.allalin.androidreader;

import android.app.Activity;
import android.os.Environment;

import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.model.Publication;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Resolves files across several storage roots. Later candidates that exist override earlier ones,
 * and the default is the app's external files folder.
 */
public class FileLocator {
    private static File rootFolder;
    private static final String PDF_FOLDER = "external/pdf/";

    /**
     * Depends on ReaderApplication.readeractivity having been set.
     */
    private static Activity getCurrentActivity() {
        return ReaderApplication.readeractivity;
    }

    /**
     * Utility function to get app name from activity
     * @param activity Activity
     * @return app name
     */
    private static String getAppName(Activity activity) {
        // A null activity yields an empty app name.
        if (activity == null) {
            return "";
        }
        int appNameIntID = Resource.getStringInt(activity, "app_name");
        return activity.getResources().getString(appNameIntID);
    }

    /**
     * Get root path for saving
     * @param activity Activity
     * @return root path
     */
    public static File getRootPathForSaving(Activity activity) {
        return activity.getExternalFilesDir(null);
    }

    /**
     * Get publication path
     * @param activity Activity
     * @return root path
     */
    public static File getPublicationpath(Activity activity) {
        // An empty url resolves to the publication folder itself. Explorer mode leaves the cached
        // rootFolder unchanged.
        return getPathForUrl("", activity, true);
    }

    /**
     * Function to get app's current path for given url or pdf filename
     * @param url filename or PDF with this format external/pdf/****.pdf
     * @return the given url file
     */
    public static File getPathForUrl(String url) {
        // Uses non-explorer mode, so this lookup also updates the cached rootFolder.
        return getPathForUrl(url, getCurrentActivity(), false);
    }

    /**
     * Function to get currents given url's path
     * @param url url or file
     * @param activity
     * @return given url file
     */
    public static File getPathForUrl(String url, Activity activity) {
        return getPathForUrl(url, activity, true);
    }
    /**
     * Function to get currents given url's path
     * @param url url or file
     * @param activity
     * @return given url file
     */
    public static File getPathForUrl(String url, Activity activity, boolean explorerMode) {
        // The activity must be non-null, because its external files folder is always read below.
        final File defaultRootFolder; File newAppnameFolder = null; File newBundleIdFolder = null; final File newAppFilesFolder;
        String twixlFolders = "";
        // An empty subPath means no subfolder. Otherwise "/publication/x" becomes
        // "/publication/x/".
        if (ReaderApplication.subPath.equals(""))
            twixlFolders = "";
        else {
            twixlFolders = ReaderApplication.subPath + File.separator;
        }
        if (activity != null) {
            newAppnameFolder = new File(Environment.getExternalStorageDirectory() + File.separator + getAppName(activity) + File.separator + twixlFolders);
            newBundleIdFolder = new File(Environment.getExternalStorageDirectory() + File.separator + activity.getPackageName() + File.separator + twixlFolders);
        }
        newAppFilesFolder = new File(activity.getExternalFilesDir(null) + File.separator + twixlFolders);


        // Priority, lowest first: the app files folder, the app-name folder, the package-name
        // folder, then the preview/kiosk or library folders.
        defaultRootFolder = newAppFilesFolder;
        // set defaults
        File rootFolderTemp = defaultRootFolder;
        File finalPath = new File(rootFolderTemp, url);
        if (newAppnameFolder != null) {
            File pathTemp = new File(newAppnameFolder, url);
            if (pathTemp.exists()) {
                rootFolderTemp = newAppnameFolder;
                finalPath = pathTemp;
            }
        }
        if (newBundleIdFolder != null) {
            File pathTemp = new File(newBundleIdFolder, url);
            if (pathTemp.exists()) {
                rootFolderTemp = newBundleIdFolder;
                finalPath = pathTemp;
            }
        }

        if (ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.kiosk) {
                File twixlPath;
                if (ReaderApplication.appType == Publication.Type.preview) {
                    // check if the file exists with the old preview path.
                    File path = new File(Environment.getExternalStorageDirectory() + File.separator + "viewerapp" + File.separator + twixlFolders);
                    File twixlFile = new File(path, url);
                    if (twixlFile.exists()) {
                        rootFolderTemp = path;
                        finalPath = twixlFile;
                    }
                }
                else {
                    twixlPath = new File(Environment.getExternalStorageDirectory() + File.separator + "twixl_magazines" + File.separator + activity.getPackageName() + File.separator + twixlFolders);

                    // check if the file exists with the old kiosk path.
                    File twixlFile = new File(twixlPath, url);
                    if (twixlFile.exists()) {
                        rootFolderTemp = twixlPath;
                        finalPath = twixlFile;
                    }
                }
        }
        // For library apps the test is whether the folder exists, not the file. The returned path
        // may then not exist.
        if (ReaderApplication.appType == Publication.Type.library) {
            // the old publication folder.
            File twixlFolder = new File(Environment.getExternalStorageDirectory() + File.separator + twixlFolders);
            File twixlFile = new File(twixlFolder, url);
            if (twixlFolder.exists()) {
                rootFolderTemp = twixlFolder;
                finalPath = twixlFile;
            }
        }
        // Only non-explorer lookups change the shared rootFolder.
        if (!explorerMode)
            rootFolder = rootFolderTemp;
        return locateFoundFilePath(finalPath);
    }

    public static File locateFoundFilePath(File path) {
        if (path == null)
            return new File("");
        else if (path == null)
            return null;
        else {

            boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                String parentPath = path.getParentFile().getAbsolutePath();
                String fileName = FilenameUtils.getBaseName(path.getAbsolutePath());
                fileName = fileName.replace("@3x", "");
                fileName = fileName.replace("@2x", "");
                String fileExtension = FilenameUtils.getExtension(path.getAbsolutePath());
                // prefer the highest resolution variant that exists
                File x3Path = new File(parentPath, fileName + "@3x." + fileExtension);
                File x2Path = new File(parentPath, fileName + "@2x." + fileExtension);
                File normalPath = new File(parentPath, fileName + "." + fileExtension);
                if (x3Path.exists())
                    return x3Path;
                else if (x2Path.exists())
                    return x2Path;
                else if (normalPath.exists())
                    return normalPath;
                else
                    return path;
            }
            else
                return path;
        }
    }

    public static File getObbDir(Activity activity) {
        // For example, "<external storage>/Android/obb/<package name>".
        return new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + activity.getPackageName());
    }

    /**
     * Function to get pdf folder within subfolder of FileLocator
     * @return pdf path
     */
    public static File getPdfPath() {
        // Resolved like any other url, so the PDF folder follows the same root priority.
        return getPathForUrl(PDF_FOLDER);
    }

    /**
     * Clears the cached root and subPath, so later lookups use no subfolder.
     */
    public static void reset() {
        rootFolder = null;
        ReaderApplication.subPath = "";
    }

    /**
     * Function to get path of given pdf, given without folder
     * @param pdfFileName
     * @return pdf file path
     */
    public static File getpathForPdf(String pdfFileName) {
        return getPathForUrl(PDF_FOLDER+pdfFileName);
    }
}
