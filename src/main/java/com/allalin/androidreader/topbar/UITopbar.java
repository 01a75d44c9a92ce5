/*
 * Runs the reader's top and bottom bars and the table-of-contents panel laid over the page view.
 * The constructor finds the views inside the given root layout, tints them from plist colors,
 * loads bookmark state and leaves the bars hidden; show, hideEverything and toggle then switch
 * them. The TOC button, the two tabs and the search box rebuild a TOCAdapter from the activity's
 * static json_articles list, and each open or close path sets mActivity.closeActionbar to match.
 * BookmarkHandler holds bookmarks by article index and page, and the bookmark icon and list are
 * refreshed from it. Sharing fills placeholders in store-specific text and hands the result to
 * ActivityLauncher.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.TocElement;

import java.io.File;
import java.util.ArrayList;

/**
 * Listens to its own buttons and acts as the adapter's TocListener, so a tapped list entry comes
 * back through onJsonArticleSelected.
 */
public class UITopbar implements View.OnClickListener, TOCAdapter.TocListener {

    private TwixlReaderAndroidActivity mActivity;
    private RelativeLayout mRoot;
    private ImageButton bToc, bBackgroundMusicIndicator;
    private ImageButton ivBookmark;
    private TOCAdapter tocadapter;
    private SearchView actionbar_search;
    private RelativeLayout topbar, bottombar;
    private LinearLayout rlToc;
    private ListView lvToc;
    private Button bTocTab, bFavoritesTab;
    private TextView topbarApplicationName;
    private BookmarkHandler bookmarkhandler;

    public static boolean jsonFound = false;

    /**
     * Order matters here: showIsBookmarked needs both ivBookmark from initGui and the
     * BookmarkHandler, and actionbar_search is only set in the last call, so the show and TOC
     * methods that use it work only after construction.
     */
    public UITopbar(TwixlReaderAndroidActivity activity, RelativeLayout root) {
        mActivity = activity;
        mRoot = root;

        initGui();
        bookmarkhandler = new BookmarkHandler(mActivity);
        showIsBookmarked();

        // The bars start INVISIBLE, which isVisible reports as hidden, so the first toggle shows
        // them.
        setBarVisibility(View.INVISIBLE);
        setQueryListenersToSearchview();

    }

    /**
     * topbar, bottombar and bBackgroundMusicIndicator are null-checked before use, but the other
     * views are used directly, so the layout must contain them.
     */
    private void initGui() {

        // Find all the views and save them
        topbar = (RelativeLayout) mRoot.findViewById(R.id.rlTopbar);
        bottombar = (RelativeLayout) mRoot.findViewById(R.id.bottom_bar);
        rlToc = (LinearLayout) mRoot.findViewById(R.id.rlTOC);
        topbarApplicationName = (TextView) mRoot.findViewById(R.id.topbarApplicationName);
        bToc = (ImageButton) mRoot.findViewById(R.id.bTOC);
        ivBookmark = (ImageButton) mRoot.findViewById(R.id.ivBookmark);
        bBackgroundMusicIndicator = (ImageButton) mRoot.findViewById(R.id.bBackgroundMusicIndicator);
        ImageButton bShare = (ImageButton) mRoot.findViewById(R.id.bShare);
        View topbarBackground = mRoot.findViewById(R.id.rlButtonBar);

        //Topbar background color
        String backgroundColorString = PlistProperties.getNavigationBarBackgroundColor();
        String foregroundColorString = PlistProperties.getNavigationBarForegroundColor();

        // Both colors are parsed at full opacity (1.0), whatever the plist strings hold.
        int backgroundColor = Util.getColorFromStringWithOpacity(backgroundColorString, 1.0);
        int foregroundColor = Util.getColorFromStringWithOpacity(foregroundColorString, 1.0);

        bToc.setColorFilter(foregroundColor);
        ivBookmark.setColorFilter(foregroundColor);
        bShare.setColorFilter(foregroundColor);

        topbarBackground.setBackgroundColor(backgroundColor);


        if (bottombar != null) {
            bottombar.setBackgroundColor(backgroundColor);
            // On tablets the bottom bar is set GONE here, and setBarVisibility never changes it
            // afterwards.
            boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
            bottombar.setVisibility(isTablet ? View.GONE : View.VISIBLE);
        }

        // Share is wired only when settings are loaded, the publication allows sharing and the
        // store's share text is non-empty. Otherwise it becomes INVISIBLE, which keeps its slot in
        // the layout.
        if (TwixlReaderAndroidActivity.publicationsettings != null && TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() && isShareEnabledByProperties()) {
            bShare.setOnClickListener(this);
        } else {
            bShare.setVisibility(View.INVISIBLE);
        }

        lvToc = (ListView) mRoot.findViewById(R.id.lvTOC);
        bTocTab = (Button) mRoot.findViewById(R.id.bTocTab);
        bTocTab.setOnClickListener(this);
        bFavoritesTab = (Button) mRoot.findViewById(R.id.bFavoritesTab);
        bFavoritesTab.setOnClickListener(this);
        if (bBackgroundMusicIndicator != null) {
            bBackgroundMusicIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIBackgroundMusic.mediaButtonClicked();
                }
            });
        }

        // Set "title" of the publication:
        String applicationName = "";
        if (TwixlReaderAndroidActivity.publicationsettings != null) {
            applicationName = TwixlReaderAndroidActivity.publicationsettings.getName();
        }
        topbarApplicationName.setText(applicationName);
        // The size scales with ReaderApplication.scale; for example, a scale of 1.5 gives 27sp.
        topbarApplicationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (18.0 * ReaderApplication.scale));
        topbarApplicationName.setTextColor(Util.getColorFromStringWithOpacity(foregroundColorString, 1.0));

        // Set the onClick to the TOC button and the bookmark iv
        bToc.setOnClickListener(this);
        ivBookmark.setOnClickListener(this);

    }

    /**
     * Unlike initGui, this does not null-check publicationsettings, so it must run only after the
     * settings exist.
     */
    public void updateTitle() {
        // Set "title" of the publication:
        String applicationName = TwixlReaderAndroidActivity.publicationsettings.getName();
        topbarApplicationName.setText(applicationName);
    }

    // This method can show/hide the scrubber button
    public void setTocVisibility(int visibility) {
        if (bToc != null) bToc.setVisibility(visibility);
    }

    /**
     * Picks the Amazon text on Kindle Fire and the Google Play text elsewhere, the same choice
     * sharePage makes; an empty string turns sharing off.
     */
    private boolean isShareEnabledByProperties() {
        if (ReaderApplication.isKindleFire) {
            if (mActivity.properties.getShareTextAmazon().equals("")) {
                return false;
            } else {
                return true;
            }
        } else {
            if (mActivity.properties.getShareTextGooglePlay().equals("")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Either bar may be absent from the layout, so both are null-checked. Tablets keep the bottom
     * bar gone, as initGui leaves it.
     */
    private void setBarVisibility(int visibility) {
        if (topbar != null) topbar.setVisibility(visibility);
        if (bottombar != null && !mActivity.getResources().getBoolean(R.bool.isTablet)) bottombar.setVisibility(visibility);
    }

    /**
     * The TOC button shows only when json_articles has entries. The bookmark icon is refreshed
     * because the current page may have changed while the bars were hidden.
     */
    public void show() {
        setBarVisibility(View.VISIBLE);
        boolean showTocButton = (TwixlReaderAndroidActivity.json_articles != null && !TwixlReaderAndroidActivity.json_articles.isEmpty());
        setTocVisibility(showTocButton ? View.VISIBLE : View.INVISIBLE);

        showIsBookmarked();
    }


    /**
     * Opens the panel on the favorites tab after hiding the keyboard. With no json_articles, the
     * bars still show and closeActionbar is still cleared, but the panel stays closed.
     */
    public void showBookmarks() {
        setBarVisibility(View.VISIBLE);
        mActivity.closeActionbar = false;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
        if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
            rlToc.setVisibility(View.VISIBLE);
            initTOCAdapter(true);
        }
    }

    /**
     * The adapter is built before setQuery, so the query-change listener filters the new adapter
     * and not an earlier one.
     */
    public void showSearch(String searchText) {
        setBarVisibility(View.VISIBLE);
        mActivity.closeActionbar = false;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
        if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
            rlToc.setVisibility(View.VISIBLE);
            initTOCAdapter(false);
            actionbar_search.setQuery(searchText, true);
        }
    }

    /**
     * Closes only the panel and leaves the bars as they are; the query and focus are reset so the
     * next opening starts unfiltered.
     */
    public void hideTOC() {
        mActivity.closeActionbar = true;
        rlToc.setVisibility(View.GONE);
        clearSearchView();
    }

    private void clearSearchView() {
        if (actionbar_search != null) {
            actionbar_search.setQuery("", false);
            actionbar_search.clearFocus();
        }
    }

    /**
     * Same as hideTOC, but the bars are also set INVISIBLE, which isVisible treats as hidden.
     */
    public void hideEverything() {
        mActivity.closeActionbar = true;
        rlToc.setVisibility(View.GONE);
        setBarVisibility(View.INVISIBLE);
        clearSearchView();
    }

    public void setBackgroundColor(int color) {
        if (mRoot != null) mRoot.setBackgroundColor(color);
    }

    /**
     * The SearchView id is looked up by resource name at runtime, so the layout must have a view
     * named rlTopbarSearch.
     */
    private void setQueryListenersToSearchview() {
        int searchview_id = mActivity.getApplicationContext().getResources().getIdentifier(
                "rlTopbarSearch", "id", mActivity.getApplicationContext().getPackageName());
        actionbar_search = (SearchView) mRoot.findViewById(searchview_id);
        actionbar_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // happens on each text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterSearchList(newText);
                return false;
            }
        });
    }

    /**
     * Text typed before any adapter exists is ignored.
     */
    private void filterSearchList(String word) {
        if (tocadapter != null) tocadapter.filter(word);
    }

    /**
     * The share image depends on the case-insensitive share type. "App Icon" gives the app_icon
     * drawable's resource URI, and "Issue Cover" gives a file URI, but only if the cover file
     * exists. Any other type, or a missing cover, shares with a null image.
     */
    private void sharePage() {
        if (!TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() || mActivity == null) return;
        String packagename = mActivity.getApplicationContext().getPackageName();
        String shareTitle = mActivity.getResources().getString(R.string.share);
        Uri shareImg = null;
        if (mActivity.properties.getShareType().equalsIgnoreCase("App Icon")) {
            shareImg = Uri.parse("android.resource://" + packagename + "/drawable/app_icon");
        }
        if (mActivity.properties.getShareType().equalsIgnoreCase("Issue Cover")) {
            File coverFile = TwixlReaderAndroidActivity.publicationsettings.getCoverFile();
            if (coverFile != null && coverFile.exists()) {
                shareImg = Uri.parse("file://" + coverFile.getAbsolutePath());
            }
        }

        String placeholder_text = ReaderApplication.isKindleFire ? mActivity.properties.getShareTextAmazon() : mActivity.properties.getShareTextGooglePlay();
        String replaced_text = replaceSharePlaceholderText(placeholder_text);

        ActivityLauncher.launchShare(mActivity, shareTitle, shareImg, replaced_text);

    }

    /**
     * The title comes from the current page in its current orientation and falls back to the
     * article title when that is null or empty. Example: "Read %%articleTitle%% in %%appName%%"
     * with page title "Spring" and app name "Reader" becomes "Read Spring in Reader".
     */
    private String replaceSharePlaceholderText(String text) {

        String appName = mActivity.getResources().getString(R.string.app_name);

        Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);

        String articleTitle = article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition()).getTitle();
        if (articleTitle == null || articleTitle.isEmpty())
            articleTitle = article.getTitle();

        String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();

        // Literal replacement, so '$' or '\' in titles or URLs are kept as they are
        String replace_text = text.replace("%%appName%%", appName);
        replace_text = replace_text.replace("%%articleTitle%%", articleTitle);
        replace_text = replace_text.replace("%%publicationName%%", publicationName);
        replace_text = replace_text.replace("%%articleURL%%", article.getArticleUrlString());


        // The page view is tracked each time share text is built, before the user picks a target.
        Analytics.trackPageView(false, new String[]{"share", articleTitle});

        return replace_text;
    }

    /**
     * Toggles the panel. Each opening hides the keyboard and rebuilds the contents tab, so the
     * panel always reopens on contents, not favorites.
     */
    private void handleTOC() {
        if (rlToc.getVisibility() == View.VISIBLE) {
            rlToc.setVisibility(View.GONE);
            mActivity.closeActionbar = true;
        } else {
            mActivity.closeActionbar = false;
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
            if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
                rlToc.setVisibility(View.VISIBLE);
                initTOCAdapter(false);
            }
        }
    }

    /**
     * Each article gets its list index as its article number, so entries can map back to a
     * position. Only articles marked for the scrubber are listed. In bookmarks mode, each
     * bookmarked detail page becomes its own TocElement; for example, article 2 with pages 0 and 3
     * bookmarked adds two entries.
     */
    private void initTOCAdapter(boolean bookmarks) {
        ArrayList<JsonArticle> tocarticles = new ArrayList<>();
        ArrayList<TocElement> bookmarkarticles = new ArrayList<>();
        tocarticles.clear();
        for (int i = 0; i < TwixlReaderAndroidActivity.json_articles.size(); i++) {
            JsonArticle a = TwixlReaderAndroidActivity.json_articles.get(i);
            a.setArticleNumber(i);
            if (a.isShowInScrubber()) {
                if (bookmarks) {
                    for (int j = 0; j < a.getPages().getDetailPages().size(); j++) {
                        if (bookmarkhandler.isBookmark(i, j))
                            bookmarkarticles.add(new TocElement(a, j));
                    }
                } else {
                    tocarticles.add(a);
                }
            }
        }

        // The active tab is shown dark gray and the other black, and the search box is hidden in
        // bookmarks mode.
        bFavoritesTab.setBackgroundColor(bookmarks ? Color.DKGRAY : Color.BLACK);
        bTocTab.setBackgroundColor(bookmarks ? Color.BLACK : Color.DKGRAY);
        actionbar_search.setVisibility(bookmarks ? View.GONE : View.VISIBLE);

        // A new adapter replaces the old one each time, so filter text applied to the previous
        // adapter does not carry over.
        if (bookmarks) {
            tocadapter = new TOCAdapter(mActivity.getApplicationContext(), bookmarkarticles, this, bookmarkhandler, true);
        } else {
            tocadapter = new TOCAdapter(mActivity.getApplicationContext(), tocarticles, this, bookmarkhandler);
        }
        lvToc.setAdapter(tocadapter);
    }

    /**
     * The panel is closed before navigating, using the element's article number and human page
     * number.
     */
    @Override
    public void onJsonArticleSelected(TocElement element) {
        hideTOC();
        Pagelink.doArticleAndPageLink(mActivity, element.getArticleNumber(), element.getHumanPageNumber());
    }

    /**
     * The current page comes from articlemap, keyed by the current article index. Adding or
     * removing a bookmark refreshes both the icon and any open list, so the favorites tab reflects
     * the change.
     */
    public void onArticleFavorited() {
        int current_article = ReaderApplication.currentArticle;
        int current_page = ReaderApplication.articlemap.get(current_article);
        if (bookmarkhandler.isBookmark(current_article, current_page)) {
            bookmarkhandler.removeBookmark(current_article, current_page);
        } else {
            bookmarkhandler.addBookmark(current_article, current_page);
        }
        showIsBookmarked();
        if (tocadapter != null) tocadapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when the layout has no bookmark button.
     */
    public void showIsBookmarked() {
        if (ivBookmark == null) return;
        int current_article = ReaderApplication.currentArticle;
        int current_page = ReaderApplication.articlemap.get(current_article);
        if (bookmarkhandler.isBookmark(current_article, current_page)) {
            ivBookmark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.topbar_bookmark));
        } else {
            ivBookmark.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));
        }
    }

    public boolean isVisible() {
        // Both bars must be visible. A bottom bar missing from the layout, or gone on tablets, is
        // not needed.
        boolean topbarVisible = topbar != null && topbar.getVisibility() == View.VISIBLE;
        // Only INVISIBLE counts as hidden here; a GONE bottom bar, as on tablets, still passes.
        boolean bottombarVisible = bottombar == null || bottombar.getVisibility() != View.INVISIBLE;

        return topbarVisible && bottombarVisible;
    }

    /**
     * Every id is checked in turn. Switching to favorites clears the search first, because the
     * search box is hidden in bookmarks mode.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.bShare) sharePage();
        if (id == R.id.bTOC) handleTOC();
        if (id == R.id.bTocTab) initTOCAdapter(false);
        if (id == R.id.bFavoritesTab) {
            clearSearchView();
            initTOCAdapter(true);
        }
        if (id == R.id.ivBookmark) onArticleFavorited();
    }

    public void toggle() {
        if (this.isVisible()) hideEverything();
        else this.show();
    }

    /**
     * The button is shown only when background music exists, and its drawable is looked up by name
     * in the app package.
     */
    public void setBackgroundMediaButton(String resourceName) {
        if (bBackgroundMusicIndicator != null) {
            bBackgroundMusicIndicator.setVisibility(UIBackgroundMusic.hasBackgroundMusic ? View.VISIBLE : View.GONE);
            int resInt = mActivity.getResources().getIdentifier(resourceName, "drawable", mActivity.getPackageName());
            bBackgroundMusicIndicator.setImageResource(resInt);
        }
    }

    /**
     * Static, so a caller can read the toolbar height from the dimension resource in pixels
     * without an instance.
     */
    public static int getHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }
}
