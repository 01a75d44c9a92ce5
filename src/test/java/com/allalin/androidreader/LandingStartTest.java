/*
 * Tests the app's start path under Robolectric: the landing activity prepares a publication and
 * then opens the reader activity. Each test first writes fixtures, either as files in the
 * publication folder or as an issue.zip in the package's OBB folder on external storage. It then
 * launches the landing activity from the package's own launch intent, settles queued work, and
 * builds the reader from the intent the landing activity started. Assertions read the static state
 * that the reader fills, such as articles, currentArticle, appType and publicationsettings. That
 * is why setUp resets it before every test.
 */
package com.allalin.androidreader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.TextView;

import com.allalin.androidreader.model.Publication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.allalin.androidreader.ReaderTestSupport.publicationFolder;
import static com.allalin.androidreader.ReaderTestSupport.settle;
import static com.allalin.androidreader.ReaderTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The single-issue app's start: the launcher prepares the publication and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetListShadow.class)
public class LandingStartTest {

    @Before
    public void setUp() {
        // Clears the static reader state so that articles and positions left by an earlier test
        // cannot satisfy this one's assertions.
        ReaderTestSupport.resetReader();
    }

    /** Starts the manifest's launcher as Android does and returns the activity it starts next. */
    static Intent launch() {
        // The intent comes from the package manager, so this checks the manifest's real launcher
        // entry and not a hand-built intent.
        Context context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LandingActivity.class.getName(), start.getComponent().getClassName());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, start).setup().get();
        // Settling runs the landing activity's queued preparation, which has to end before it
        // finishes and starts the next activity.
        settle();
        // The landing activity finishes itself once it hands over, so the next started activity is
        // where the publication opens.
        assertTrue(landing.isFinishing());
        return shadowOf(landing).getNextStartedActivity();
    }

    /**
     * Requires an intent aimed at the reader activity; setup runs it through create, start and
     * resume, and settle lets parsing finish before the statics are read.
     */
    private static TwixlReaderAndroidActivity open(Intent intent) {
        assertEquals(TwixlReaderAndroidActivity.class.getName(), intent.getComponent().getClassName());
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        settle();
        return reader;
    }

    /**
     * Arguments alternate entry name and UTF-8 content, so ("a.html", "<p>a</p>") makes one entry;
     * an odd count throws ArrayIndexOutOfBoundsException on the missing content.
     */
    private static void obbZip(String... namesAndContents) throws IOException {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + RuntimeEnvironment.getApplication().getPackageName());
        // The folder must exist before the stream opens, or FileOutputStream throws
        // FileNotFoundException.
        obb.mkdirs();
        // The try block closes the zip, which writes the archive's central directory; without that
        // the file cannot be read as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obb, "issue.zip")))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Uses the shipped assets, with no fixture written, so whatever opens comes from the bundled
     * files that AssetListShadow lists.
     */
    @Test
    public void copiesBundledAssetsAndOpensFirstArticleWithShippedSettings() {
        // Clears earlier logs so the version message checked at the end can only come from this
        // launch.
        ShadowLog.clear();
        Intent next = launch();
        assertEquals("single", next.getStringExtra("appType"));
        // A nested asset being present shows the copy keeps subfolders.
        assertTrue(new File(publicationFolder(), "story/p2.png").exists());

        TwixlReaderAndroidActivity reader = open(next);
        assertEquals("intro", TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName());
        assertEquals(0, ReaderApplication.getCurrentPagePosition());
        // settings.plist reaches the reader: its navigation bar colour, and its version (4.0.8 < the bundled 5.1)
        assertEquals(0xFF1F2A36, ((ColorDrawable) reader.findViewById(R.id.rlButtonBar).getBackground()).getColor());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("5.1 while the reader is 4.0.8")));
    }

    @Test
    public void reExtractsObbZipAfterInterruptedExtractionAndOpensIt() throws IOException {
        // Pairs a truncated publication.xml with an existing finishfile, the state an interrupted
        // extraction leaves behind.
        write(publicationFolder(), "publication.xml", "<publication");   // left half-written
        write(publicationFolder(), "finishfile", "");
        // The zip holds a one-article, one-page publication named "zipped" and its one-byte image.
        obbZip("publication.xml", "<publication name=\"Zipped\" orientation=\"portrait\"><article name=\"zipped\"><portrait>"
                + "<page full=\"z.png\" thumb=\"z.png\"/></portrait></article></publication>", "z.png", "x");

        Intent next = launch();
        assertEquals("single", next.getStringExtra("appType"));
        // The old finishfile is gone after launch, so the zip was extracted again instead of the
        // broken folder being reused.
        assertFalse(new File(publicationFolder(), "finishfile").exists());
        open(next);
        // Article 0 being "zipped" shows the half-written XML was replaced by the zip's copy.
        assertEquals("zipped", TwixlReaderAndroidActivity.articles.get(0).getName());
    }

    /**
     * The zip holds book.json and no publication.xml, and the test expects it to open as hpub.
     */
    @Test
    public void zippedHpubBookOpensAsHpubWithProgressShown() throws Exception {
        obbZip("book.json", "{\"title\":\"Baked\",\"contents\":[\"a.html\"]}", "a.html", "<p>a</p>");

        Context context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Built by hand, not through launch(), because the landing activity is still extracting
        // after the first settle and its progress text is checked mid-way.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, start).setup().get();
        settle();
        assertTrue(((TextView) landing.findViewById(R.id.tvProgress)).getText().toString().startsWith("Extracting Publication... ("));
        // A real 700 ms wait, then a second settle, gives the extraction time to end before the
        // notification and the next activity are checked.
        Thread.sleep(700);
        settle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A progress notification still posted would show that the extraction had not stopped.
        assertTrue("the progress stops with the extraction", shadowOf(notifications).getAllNotifications().isEmpty());
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals("hpub", next.getStringExtra("appType"));
        open(next);
        assertEquals(Publication.Type.hpub, ReaderApplication.appType);
        assertEquals("Baked", TwixlReaderAndroidActivity.publicationsettings.getName());
    }

    /**
     * The XML stops inside an article tag, so parsing fails.
     */
    @Test
    public void unparsablePublicationEndsOnErrorScreenWithSettingsColours() throws IOException {
        write(publicationFolder(), "publication.xml", "<publication><article");
        // Starts the reader directly with app type "single", skipping the landing activity.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.startReader("single", null).get();
        // A parse failure finishes the reader and hands over to ErrorActivity, as the next started
        // activity shows.
        assertTrue(reader.isFinishing());
        Intent error = shadowOf(reader).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(screen.getString(R.string.errorwhileparsing), ((TextView) screen.findViewById(R.id.errorLayoutMessage)).getText().toString());
        // This is the same colour the button bar gets in the first test, so the shipped settings
        // also style the error screen.
        assertEquals(0xFF1F2A36, ((ColorDrawable) screen.findViewById(R.id.errorTopbar).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.errorTopbarAppName)).getCurrentTextColor());
    }
}
