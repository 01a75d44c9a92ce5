package com.allalin.androidreader;

import android.app.Activity;
import android.os.Bundle;

import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.tasks.AssetsCopyTask;
import com.allalin.androidreader.tasks.UnzipTask;

import java.io.File;
import java.io.FileFilter;
import java.util.Observable;
import java.util.Observer;

/**
 * Start screen of the single-issue app. It loads the settings, checks the expiry, puts the
 * publication into its folder and opens it: a publication zip in the OBB folder is extracted,
 * otherwise the bundled "magazine" assets are copied.
 */
public class LandingActivity extends Activity implements Observer {

    /** Left in the publication folder by UnzipTask while it extracts. */
    private static final String UNZIP_MARKER = "finishfile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.readPlist(this);
        if (Util.isPublicationExpired(this)) {
            return;
        }
        setContentView(R.layout.landing);

        File zip = findPublicationZip();
        if (zip == null) {
            new AssetsCopyTask(this).execute();
        } else {
            File destination = FileLocator.getPublicationpath(this);
            if (isPublicationPresent() && !new File(destination, UNZIP_MARKER).exists()) {
                ActivityLauncher.launchSingleIssue(this);
            } else {
                UnzipTask unzipTask = new UnzipTask(zip.getName(), zip.getParentFile(), destination, this);
                unzipTask.addObserver(this);
                unzipTask.unzip();
            }
        }
    }

    /**
     * UnzipTask has ended.
     */
    @Override
    public void update(Observable observable, Object data) {
        ActivityLauncher.launchSingleIssue(this);
    }

    private File findPublicationZip() {
        File[] zips = FileLocator.getObbDir(this).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".zip");
            }
        });
        return zips == null || zips.length == 0 ? null : zips[0];
    }

    /**
     * Whether the publication folder already holds a publication, i.e. an earlier start
     * extracted it.
     */
    private boolean isPublicationPresent() {
        return FileLocator.getPathForUrl(Constants.HPUB_BOOK, this, true).exists() || ActivityLauncher.hasPublicationXml(this);
    }
}
