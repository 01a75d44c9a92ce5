/*
 * Tests of how the reader activity opens a publication, run under Robolectric. Each test writes
 * publication XML (and, once, a JSON table of contents) onto the emulated storage and starts the
 * reader through ReaderTestSupport. It then checks the static model the activity fills: articles,
 * views, publication settings and table-of-contents entries. Because that model lives in statics,
 * setUp resets it before every test. String helpers build the XML from pieces, errorShown follows
 * the reader to its error screen and reads the message, and viewTagged finds a rendered element by
 * the class of its tag.
 */
package com.allalin.androidreader;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.TMButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.allalin.androidreader.ReaderTestSupport.images;
import static com.allalin.androidreader.ReaderTestSupport.startReader;
import static com.allalin.androidreader.ReaderTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Opening a publication: where each start finds it, which XML fits the screen, what the model holds, the parse errors. */
@RunWith(RobolectricTestRunner.class)
public class PublicationModelTest {

    /**
     * Runs before every test; without it, articles parsed by an earlier test would still be in the
     * static list that names() reads.
     */
    @Before
    public void setUp() {
        ReaderTestSupport.resetReader();
    }

    /**
     * Resolves a path under the external storage root. The preview start reads viewerapp/<appPath>
     * there, and the kiosk start reads a folder named after the package and issue.
     */
    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** A portrait article of the given pages, each page holding the elements given. */
    private static String article(String name, String... pages) {
        // The name goes into both attributes unescaped, so callers pass plain words. Every page
        // uses p.png as its full and thumb image, so each test writes p.png into its folder.
        StringBuilder xml = new StringBuilder("<article name=\"" + name + "\" title=\"" + name + "\"><portrait>");
        // Each argument becomes one page. For example, article("a", x, "") yields two pages: the
        // first holds x and the second is empty.
        for (String page : pages) xml.append("<page full=\"p.png\" thumb=\"p.png\">").append(page).append("</page>");
        return xml.append("</portrait></article>").toString();
    }

    /**
     * The publication is always named "Test" and portrait. The attributes are pasted in raw, so ""
     * only leaves a harmless extra space. With no articles it yields an empty publication, which
     * the error test uses.
     */
    private static String publication(String attributes, String... articles) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><publication name=\"Test\" orientation=\"portrait\" " + attributes + ">"
                + String.join("", articles) + "</publication>";
    }

    /**
     * Returns the names in the order of the reader's static article list, which after a split
     * holds one entry per page.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Article article : TwixlReaderAndroidActivity.articles) names.add(article.getName());
        return names;
    }

    /**
     * Returns the first portrait page of the first article. It throws if parsing produced no
     * articles.
     */
    private static Page firstPage() {
        return TwixlReaderAndroidActivity.articles.get(0).getPortpages().get(0);
    }

    /** The message the error screen the reader went to shows, or null when it stayed open. */
    private static String errorShown(ActivityController<TwixlReaderAndroidActivity> reader) {
        // The shadow hands out each started intent once, so a second call returns the next intent
        // or null.
        Intent next = shadowOf(reader.get()).getNextStartedActivity();
        if (next == null) return null;
        // Any other started activity fails the test here rather than passing as "no error".
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // Builds the error screen from the same intent, so the message it renders comes from the
        // extras the reader set.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        return ((TextView) error.findViewById(R.id.errorLayoutMessage)).getText().toString();
    }

    /**
     * Searches depth-first, testing the view itself before its children. It returns the first
     * match in child order, or null when none matches.
     */
    private static View viewTagged(View view, Class<?> type) {
        // The class must match exactly, so a tag whose class is a subclass of type does not count.
        if (view.getTag() != null && view.getTag().getClass() == type) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewTagged(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void previewOpensPublicationAndKeepsOnlyValidElements() throws Exception {
        // A preview start with appPath "spring" reads this folder.
        File folder = storage("viewerapp/spring");
        // Only these files exist. missing.mp3 and none.png are left out on purpose, so the
        // elements pointing to them must be dropped.
        images(folder, "p.png", "a.png", "b.png", "btn.png", "scroll.png", "seq_000.png");
        write(folder, "clip.mp4", "x");
        write(folder, "voice.mp3", "x");
        write(folder, "WebResources/w.html", "<html></html>");
        // Written with single quotes for readability and turned into double quotes before writing.
        // The second weblink has w=0, and the last weblink sits inside an unknown element; the
        // assertions below show that neither reaches the model.
        String elements = "<weblink x='10' y='10' w='100' h='50' url='http://example.com'/>"
                + "<weblink x='10' y='10' w='0' h='50' url='http://example.com/nosize'/>"
                + "<pagelink x='200' y='900' w='300' h='80' article='story' page='2'/>"
                + "<movie id='5' x='10' y='100' w='300' h='200' url='clip.mp4'/>"
                + "<sound id='6' x='400' y='100' w='50' h='50' url='voice.mp3'/>"
                + "<sound id='7' x='400' y='100' w='50' h='50' url='missing.mp3'/>"
                + "<multistate id='10' x='10' y='400' w='300' h='200' initialSlide='b' interval='2000'>"
                + "<state name='a' file='a.png'/><state name='b' file='b.png'/><state name='c' file='none.png'/></multistate>"
                + "<button x='400' y='400' w='50' h='60' normal='btn.png'><action widget='slideshow' option='next' slideshow='10'/></button>"
                + "<scrollable x='500' y='500' w='200' h='200' file='scroll.png' contentW='400' contentH='400'/>"
                + "<webviewer x='10' y='650' w='300' h='100' url='webresource://w.html'/>"
                + "<weboverlay x='400' y='650' w='100' h='100' url='http://example.com' popupW='400' popupH='300'/>"
                + "<imagesequence x='600' y='10' w='100' h='100' basepath='seq' format='png' count='1'/>"
                + "<unknown x='1' y='1' w='5' h='5'><weblink x='1' y='1' w='5' h='5' url='http://example.org'/></unknown>";
        // "intro" gets two pages, the first holding every element and the second empty. "story"
        // gets two empty pages, so its page 2 exists for the pagelink.
        write(folder, "publication.xml", publication("", article("intro", elements.replace('\'', '"'), ""), article("story", "", "")));

        ActivityController<TwixlReaderAndroidActivity> reader = startReader("preview", "spring");

        assertNull(errorShown(reader));
        assertEquals("Test", TwixlReaderAndroidActivity.publicationsettings.getName());
        assertEquals(List.of("intro", "story"), names());
        // The count matches the two articles here.
        assertEquals(2, TwixlReaderAndroidActivity.views.size());
        Page page = firstPage();
        assertEquals("http://example.com", page.getWeblinks().get(0).getUrl());
        // Only one weblink remains, because the zero-width one and the one nested in the unknown
        // element are both absent.
        assertEquals(1, page.getWeblinks().size());
        // A pagelink prints as article/page, so this shows it kept both its target article and
        // page 2.
        assertEquals("story/2", page.getPagelinks().get(0).toString());
        assertEquals(5, page.getMovies().get(0).getId());
        assertEquals(1, page.getMovies().size());
        assertEquals(6, page.getSounds().get(0).getId());
        // Sound 7 points at a file that was never written, so only sound 6 remains.
        assertEquals(1, page.getSounds().size());
        Multistate multistate = page.getMultistates().get(0);
        // State c names none.png, which does not exist, so only a and b remain; the initial slide
        // "b" survives because its state does.
        assertEquals(2, multistate.getStates().size());
        assertEquals("b", multistate.getInitialSlide());
        TMButton button = page.getButtons().get(0);
        // The action keeps its slideshow target as the string "10", the id of the multistate
        // above.
        assertEquals("10", button.getActions().get(0).getSlideshow());
        // The action element has no h attribute; 60 is the button's height, so the action takes
        // the button's geometry.
        assertEquals(60, button.getActions().get(0).getH(), 0);
        assertEquals(1, page.getScrollables().size());
        assertEquals(1, page.getWebviewers().size());
        assertEquals(1, page.getWeboverlays().size());
        assertEquals(1, page.getImagessequences().size());
    }

    @Test
    public void eachParsingErrorShowsItsMessage() throws Exception {
        // A single-issue start reads publication.xml from the app's external files folder.
        File folder = ReaderTestSupport.publicationFolder();
        images(folder, "p.png");
        // Each row pairs the content to write (null means no file at all) with the expected
        // message. The rows are: a missing file, whose message is formatted with the folder path;
        // truncated XML; a publication without articles; and orientation "both" when the article
        // only has a portrait part.
        String[][] cases = {
                {null, RuntimeEnvironment.getApplication().getString(R.string.errorPublicationNotFound, folder.getPath())},
                {"<publication><article name=\"a\">", RuntimeEnvironment.getApplication().getString(R.string.errorwhileparsing)},
                {publication(""), RuntimeEnvironment.getApplication().getString(R.string.noarticlesfound)},
                {"<publication orientation=\"both\">" + article("a", "") + "</publication>",
                        RuntimeEnvironment.getApplication().getString(R.string.incorrectorientations)},
        };
        // Each case resets the statics and deletes the previous file first, so no case reads an
        // earlier case's publication.
        for (String[] c : cases) {
            ReaderTestSupport.resetReader();
            new File(folder, "publication.xml").delete();
            if (c[0] != null) write(folder, "publication.xml", c[0]);
            // c[0] serves as the assertion message to identify a failing case; for the
            // missing-file case it is null, so there is no message.
            assertEquals(c[0], c[1], errorShown(startReader("single", null)));
        }
    }

    /** Phone, tablet and 1024x768 layouts side by side; each names its only article after itself. */
    private static void threeLayouts() throws Exception {
        // Files named publication_WxH.xml give layouts for those sizes, and plain publication.xml
        // serves as the 1024x768 one. Each layout holds one weblink at x=10, so the parsed x shows
        // any scaling.
        File folder = storage("viewerapp/sizes");
        images(folder, "p.png");
        String link = "<weblink x=\"10\" y=\"10\" w=\"100\" h=\"50\" url=\"http://example.com\"/>";
        write(folder, "publication_568x320.xml", publication("", article("phone", link)));
        write(folder, "publication_1280x800.xml", publication("", article("tablet", link)));
        write(folder, "publication.xml", publication("", article("ipad", link)));
        startReader("preview", "sizes");
    }

    /** 720x1280 px: the 1280x800 layout fits best, but a phone takes a phone layout, at twice its units. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void phoneTakesNearestPhoneLayoutScaled() throws Exception {
        // xhdpi at 360x640 dp is 720x1280 px.
        threeLayouts();
        assertEquals(List.of("phone"), names());
        // The phone layout's x=10 is doubled: 10 × 2 = 20.
        assertEquals(20, firstPage().getWeblinks().get(0).getX(), 0);
    }

    /** 640x1136 px: the 568x320 phone layout fits exactly, but a tablet takes the nearest tablet layout, unscaled. */
    @Test
    @Config(qualifiers = "w640dp-h1136dp-port-mdpi")
    public void tabletTakesNearestTabletLayout() throws Exception {
        threeLayouts();
        assertEquals(List.of("ipad"), names());
        // x stays at 10, so the tablet layout is used without scaling.
        assertEquals(10, firstPage().getWeblinks().get(0).getX(), 0);
    }

    @Test
    public void horizontalOnlySplitsPagesAndPagelinkReachesSplitArticle() throws Exception {
        File folder = ReaderTestSupport.publicationFolder();
        images(folder, "p.png");
        // The pagelink covers the whole 768x1024 page, so a click on its view lands, and it
        // targets page 2 of "story".
        String link = "<pagelink x=\"0\" y=\"0\" w=\"768\" h=\"1024\" article=\"story\" page=\"2\"/>";
        write(folder, "publication.xml", publication("dataModel=\"3\" horizontalOnly=\"true\"", article("intro", link, ""), article("story", "", "")));

        ActivityController<TwixlReaderAndroidActivity> reader = startReader("single", null);

        assertNull(errorShown(reader));
        // With horizontalOnly, each two-page article is split into one article per page, suffixed
        // _1001 and _1002 in page order. Two articles of two pages give four.
        assertEquals(List.of("intro_1001", "intro_1002", "story_1001", "story_1002"), names());
        // Finds the view rendered for the pagelink by the class of its tag.
        View pagelink = viewTagged(reader.get().getWindow().getDecorView(), Pagelink.class);
        assertNotNull(pagelink);
        pagelink.performClick();
        ReaderTestSupport.settle();
        // Story page 2 becomes index 3 in the split list (intro_1001=0, intro_1002=1,
        // story_1001=2, story_1002=3), and both the app's current article and the pager must agree
        // on it.
        assertEquals(3, ReaderApplication.currentArticle);
        assertEquals(3, reader.get().myPager.getCurrentItem());

        // With a table of contents, it is split in step: entry i is article i.
        ReaderTestSupport.resetReader();
        // A template for one entry's two pages. %s is replaced per article ("i" or "s"), so every
        // thumb name differs and shows where it came from.
        String pages = "{\"title\": \"T\", \"pages\": [{\"thumb\": \"%s1.png\", \"number\": 1}, {\"thumb\": \"%s2.png\", \"number\": 2}]}";
        write(folder, "publication.json", "[{\"name\": \"intro\", \"portrait\": " + pages.replace("%s", "i")
                + "}, {\"name\": \"story\", \"portrait\": " + pages.replace("%s", "s") + "}]");
        startReader("single", null);
        // Two entries of two pages become four, matching the split articles.
        assertEquals(4, TwixlReaderAndroidActivity.json_articles.size());
        // Entry 3 is story page 2, whose only detail page keeps the thumb s2.png.
        assertEquals("s2.png", TwixlReaderAndroidActivity.json_articles.get(3).getPages().getDetailPages().get(0).getThumb());
    }

    @Test
    public void kioskFindsPublicationUnderItsIdentifier() throws Exception {
        // A kiosk start with appPath "issue7" reads the publication folder inside this issue's
        // folder, under a folder named after the package.
        File folder = storage("twixl_magazines/" + RuntimeEnvironment.getApplication().getPackageName() + "/issue7/publication");
        images(folder, "p.png");
        write(folder, "publication.xml", publication("", article("kiosk", "")));

        ActivityController<TwixlReaderAndroidActivity> reader = startReader("kiosk", "issue7");

        assertNull(errorShown(reader));
        // The reader must stay open, not finish, once it finds the issue.
        assertFalse(reader.get().isFinishing());
        assertEquals(List.of("kiosk"), names());
    }
}
