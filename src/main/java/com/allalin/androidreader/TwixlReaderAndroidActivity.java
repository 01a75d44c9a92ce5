/*
 * Runs the reader screen for one publication. It reads the launching intent's "appType" extra to
 * choose single, kiosk, preview, library or hpub mode. It then finds the publication XML or the
 * hpub book.json and shows each article as a vertical ArticleScrollview inside a horizontal
 * TMViewPager. The startup chain is onCreate → toggleSplashscreenAndLoadInitApplication →
 * initApplication → checkIfArticlesAreStoredInMemory. That ends either in PublicationParsingTask
 * or in renderXML, which runs clearViewsAndMakeSkeleton, renderOrientation and then
 * renderViewPager. State is shared through the static lists here and through ReaderApplication's
 * currentArticle, articlemap and appType. Only pages near the current article and page are
 * rendered, and in library mode events are broadcast back to the host app.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.UIBase.TMBaseUI;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIClickHandler;
import com.allalin.androidreader.UIBase.UIEmbeddedWebviewer;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.UIBase.UINestedScrollable;
import com.allalin.androidreader.UIBase.UIWebviewer;
import com.allalin.androidreader.UIBase.longpage.LockableScrollview;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.baker.abaker.ModalActivity;
import com.allalin.androidreader.baker.abaker.model.BookJson;
import com.allalin.androidreader.baker.abaker.model.TMBookJson;
import com.allalin.androidreader.baker.abaker.views.BakerPagerAdapter;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Weblink;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.tasks.PublicationParsingTask;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.BakerUtil;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.allalin.androidreader.viewpager.ViewPagerScroller;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public class TwixlReaderAndroidActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
	/**
	 * Key used for the serialized TMBookJson both as an intent extra and in the saved-instance
	 * bundle.
	 */
	public static final String EXTRA_HPUB_BOOK_JSON = "hpubbookjson";
	public static String TAG = "com.allalin.androidreader.TwixlReaderAndroidActivity";
	/**
	 * Set by setOrientationAndWidthHeight from the display size and sent with every library
	 * broadcast.
	 */
	public static boolean isPortrait;
	/**
	 * One scroll view per article, in the same order as articles. clearViewsAndMakeSkeleton
	 * rebuilds it and removeAllExtraViewsAndTimers replaces single entries.
	 */
	public static ArrayList<ScrollView> views = new ArrayList<ScrollView>();
	public static ArrayList<JsonArticle> json_articles = new ArrayList<JsonArticle>();
	/**
	 * Replaced by parseJsonBook for hpub books and restored from the saved bundle after
	 * recreation.
	 */
	public static Publication publicationsettings = new Publication();
	/**
	 * Default XML name handed to PublicationParsingTask; preview mode overwrites it with the
	 * best-fit XML file name.
	 */
	public static String publicationFilename = "publication.xml";
	/**
	 * Set to null by kiosk, preview and library startup so that checkIfArticlesAreStoredInMemory
	 * starts a fresh parse instead of reusing the previous publication's articles.
	 */
	public static ArrayList<Article> articles = new ArrayList<Article>();

	/**
	 * Parent layout of myPager, assigned in initApplication and handed to UITopbar.
	 */
	public static RelativeLayout root;

	/**
	 * Defaults to true; overridden by the "showSplash" extra or by the saved bundle, which always
	 * stores false once articles exist.
	 */
	boolean showSplash = true;
	/**
	 * Only becomes true in library mode on tablets whose intent sets "useOldScrubber".
	 */
	private boolean useOldScrubber;

	private PublicationRootView appRootView;

	/**
	 * Created lazily by getBuilder and dropped in onDestroy.
	 */
	private TMBuilder builder;
	public TMViewPager myPager;
	public Handler thumbnailhandler;
	/**
	 * Controls pager animation speed; doPagelink switches it to instant for a jump and back to
	 * default afterwards.
	 */
	public ViewPagerScroller viewPagerScroller;

	private UIScrubber scrubber;

	private GestureDetectorCompat hpubGestureDetector;

	public static UITopbar topbar;

	/**
	 * Source of the scrubber timeout, app-rating flag, app type, edition and scroller background
	 * read throughout this activity.
	 */
	public Properties properties = new Properties();

	/**
	 * When non-null, renderViewPager uses a BakerPagerAdapter instead of MyPagerAdapter.
	 */
	private TMBookJson hpubBookJson;

	/**
	 * The restored bundle matters later: determineAppTypeAndSetPath is skipped when a bundle
	 * exists, so restored articles are not nulled and rendering can start without parsing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this instance globally before any other setup runs.
		ReaderApplication.readeractivity = TwixlReaderAndroidActivity.this;

		useOldScrubber = false;

		TMExceptionHandler.init("SdkMainThread");
		setContentView(R.layout.main);
		// Valid only after setContentView, since mainlayout comes from that layout.
		appRootView = (PublicationRootView) findViewById(R.id.mainlayout);
		setOrientationAndWidthHeight();

		if (properties.getAllowAppRating()) {
			AppRater.app_launched(TwixlReaderAndroidActivity.this);
		}

		initAnalytics();
		setScrollerBackgroundColor();

		if (savedInstanceState != null) {
			articles = (ArrayList<Article>) savedInstanceState.getSerializable("articles");
			hpubBookJson = (TMBookJson) savedInstanceState.getSerializable(EXTRA_HPUB_BOOK_JSON);
			publicationsettings = (Publication) savedInstanceState.getSerializable("publicationsettings");
			showSplash = savedInstanceState.getBoolean("showSplash");
		} else {
			// With no extras at all, the splash is forced on; with extras, it changes only when
			// the "showSplash" key is present, otherwise keeping the field default.
			if (getIntent() != null && getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("showSplash")) showSplash = getIntent().getExtras().getBoolean("showSplash");
				if (getIntent().hasExtra(EXTRA_HPUB_BOOK_JSON)) {
					hpubBookJson = (TMBookJson) getIntent().getSerializableExtra(EXTRA_HPUB_BOOK_JSON);
				}
			} else {
				showSplash = true;
			}
		}

		toggleSplashscreenAndLoadInitApplication(savedInstanceState);
	}

	/**
	 * Paints the root view with the scroller background at opacity 1.0. Nothing happens when
	 * ReaderApplication.properties is null or the root view was not found; the colour itself comes
	 * from this activity's properties field.
	 */
	private void setScrollerBackgroundColor() {
		if (ReaderApplication.properties != null) {
			if (appRootView != null) {
				appRootView.setBackgroundColor(Util.getColorFromStringWithOpacity(properties.getScrollerBackground(), 1.0));
			}
		}
	}

	/**
	 * A missing extras bundle is treated as app type "error", so analytics start for every type
	 * except "library", which only records the app type.
	 */
	private void initAnalytics() {
		Bundle extras = getIntent().getExtras();

		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		if (!appTypeString.equalsIgnoreCase("library")) {
			Analytics.initAnalytics(this);
		} else {
			ReaderApplication.appType = Publication.Type.library;
		}
	}

	/**
	 * An expired publication stops here, so neither the splash nor the pager is ever set up.
	 */
	private void toggleSplashscreenAndLoadInitApplication(Bundle savedInstanceState) {
		if (Util.isPublicationExpired(this)) {
			return;
		}

		// App type and paths are resolved only on a fresh start; after recreation the restored
		// static state is reused.
		if (savedInstanceState == null) {
			determineAppTypeAndSetPath();

			if (ReaderApplication.appType == Publication.Type.single) {
				if (properties.getAppType().equals("explore") || properties.getProductEdition().equals("explore")) {
					showHideExpireBar();
				}
			}
		}

		// The splash stays visible until renderViewPager hides it and releases its bitmap.
		if (showSplash) {
			ImageView ivsplash = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivsplash != null) ivsplash.setVisibility(View.VISIBLE);
			ImageView ivSplashKiosk = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivSplashKiosk != null) ivSplashKiosk.setVisibility(View.VISIBLE);
		}

		initApplication();
	}

	/**
	 * In library mode with "showNagScreen" false the bar is hidden. Otherwise, an "explore"
	 * edition in properties or the publication shows it for 6500 ms, after which it hides and
	 * clears ReaderApplication.showAnoyingScreen.
	 */
	private void showHideExpireBar() {

		final RelativeLayout expirebar = (RelativeLayout) findViewById(Resource.getIdInt(getApplicationContext(), "rlAnyoyingMessageContainer"));

		String appTypeString;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		if (appTypeString.equalsIgnoreCase("library") && extras.getBoolean("showNagScreen", true) == false) {
			expirebar.setVisibility(View.GONE);
		} else {
			if ((properties.getProductEdition().equals("explore") || publicationsettings.getEdition().equalsIgnoreCase("explore"))) {
				expirebar.setVisibility(View.VISIBLE);
				expirebar.setAlpha(1.0f);
				expirebar.postDelayed(new Runnable() {
					@Override
					public void run() {
						ReaderApplication.showAnoyingScreen = false;
						expirebar.setVisibility(View.GONE);
					}
				}, 6500);
			} else {
				expirebar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps the "appType" extra to ReaderApplication.appType and sets subPath. All names are
	 * matched case-insensitively except "hpub", which must match exactly.
	 */
	private void determineAppTypeAndSetPath() {
		String appTypeString;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		if (appTypeString.equalsIgnoreCase("single")) {
			ReaderApplication.appType = Publication.Type.single;
			PublicationUtil.setCorrectXmlAndDimension();
		} else if (appTypeString.equals("hpub")) {
			ReaderApplication.appType = Publication.Type.hpub;
		} else if (appTypeString.equalsIgnoreCase("kiosk")) {
			// Kiosk content is read from appPath plus "/publication/", for example "/data/x"
			// becomes "/data/x/publication/".
			if (extras != null) {
				ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
				articles.clear();
				articles = null;
				ReaderApplication.isKindleFire = false;
				ReaderApplication.appType = Publication.Type.kiosk;
			}
		} else if (appTypeString.equalsIgnoreCase("preview")) {
			if (extras != null) {
				FileLocator.reset();
				ReaderApplication.subPath = extras.getString("appPath");
				// Set first: FileLocator looks in the viewerapp folder only for preview.
				ReaderApplication.appType = Publication.Type.preview;
				TMLog.i(getClass(), "Sub path : " + ReaderApplication.subPath);
				TMLog.i(getClass(), "Publication filename : " + publicationFilename);

				List<PublicationUtil.XmlTypes> foundTypes = new ArrayList<PublicationUtil.XmlTypes>();

				// Probes every known XmlTypes file name and keeps those that exist, so the
				// best-fit choice sees only files present under the preview path.
				for (PublicationUtil.XmlTypes xmlTypes : PublicationUtil.XmlTypes.values()) {
					File pathForUrl = FileLocator.getPathForUrl(xmlTypes.filename());
					if (pathForUrl.exists()) {
						foundTypes.add(xmlTypes);
					}
				}

				PublicationUtil.XmlTypes bestFitPublicationXml = PublicationUtil.determineBestFitPublicationXml(foundTypes);

				// With no usable XML, the dimensions stay unchanged, and the final
				// setCorrectXmlAndDimension call is skipped as well.
				if (bestFitPublicationXml == null) {
					return;
				}

				TMLog.i(getClass(), "Best fit " + bestFitPublicationXml.getWidth() + "x" + bestFitPublicationXml.getHeight());
				// The chosen file's name and its width and height drive both the parsing task and
				// the builder's layout dimensions.
				publicationFilename = bestFitPublicationXml.filename();
				TMBuilder.setDimensions(bestFitPublicationXml.getWidth(), bestFitPublicationXml.getHeight());
				if (articles != null) articles.clear();
				ReaderApplication.isKindleFire = false;
				articles = null;
			}
		} else if (appTypeString.equalsIgnoreCase("library")) {
			if (extras != null) {
				ReaderApplication.subPath = extras.getString("appPath", "");
				ReaderApplication.appType = Publication.Type.library;
				// The old scrubber needs both a tablet resource flag and the intent opt-in.
				boolean isTablet = getResources().getBoolean(R.bool.isTablet);
				useOldScrubber = isTablet && extras.getBoolean("useOldScrubber", false);
				FileLocator.getPathForUrl(ReaderApplication.subPath);
				articles.clear();
				articles = null;
			}
		}
		// Runs for every type, including single, which already called it once above; only preview
		// without a usable XML returns before reaching it.
		PublicationUtil.setCorrectXmlAndDimension();
	}

	/**
	 * Re-measures the display, because orientation and size may differ from onCreate's reading
	 * after a recreation.
	 */
	private void initApplication() {
		setOrientationAndWidthHeight();
		if (ReaderApplication.isKindleFire) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		myPager = (TMViewPager) findViewById(R.id.myviewpager);
		// Taken from the pager's parent so that UITopbar can be attached beside the pager.
		root = (RelativeLayout) myPager.getParent();

		// Created on the thread running onCreate and used to post and cancel the topbar auto-hide
		// runnable.
		thumbnailhandler = new Handler();
		viewPagerScroller = new ViewPagerScroller(this);
		viewPagerScroller.setViewPagerSpeed(ViewPagerScroller.DEFAULT_SPEED, myPager);

		if (useOldScrubber) {
			scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
			scrubber.setTimeout(properties.getScrubberTimout());
		}

		checkIfArticlesAreStoredInMemory();
	}

	/**
	 * hpub books parse book.json only if none was restored, then render directly. Other types
	 * parse the XML when articles are null or empty, and otherwise reuse the articles already in
	 * memory.
	 */
	private void checkIfArticlesAreStoredInMemory() {
		if (ReaderApplication.appType == Publication.Type.hpub) {
			if (hpubBookJson == null) parseJsonBook();
			Util.resetSensorToOrientation(this);
			renderXML();
		} else if ((articles == null || articles.isEmpty())) {
			readXMLAndJson();
		} else {
			Util.resetSensorToOrientation(this);
			renderXML();
		}
	}

	/**
	 * On Kindle Fire the task uses execute, the default executor; elsewhere it runs on
	 * THREAD_POOL_EXECUTOR.
	 */
	private void readXMLAndJson() {
		TMLog.d(getClass(), "Starting parsing task: " + publicationFilename);
		AsyncTask<Context, Void, Boolean> xmlTask = new PublicationParsingTask(this, publicationFilename);
		if (ReaderApplication.isKindleFire) {
			xmlTask.execute(this);
		} else {
			xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}

	/**
	 * Loads book.json through FileLocator and builds both the book and a Publication from it. If
	 * validation fails or reading or parsing throws, hpubBookJson stays null and
	 * publicationsettings keeps its previous value, so renderViewPager falls back to
	 * MyPagerAdapter.
	 */
	private void parseJsonBook() {
		File bookPath = FileLocator.getPathForUrl("book.json", this, true);

		try {
			String rawJson = FileUtils.readFileToString(bookPath);
			if (BakerUtil.validateJson(rawJson)) {
				hpubBookJson = TMBookJson.fromJson(rawJson);
				publicationsettings = new Publication(hpubBookJson);
			}
		} catch (IOException | JsonParseException e) {
			Log.e(TAG, "Error while parsing the hpub book", e);
		}
	}

	/**
	 * Settings and articles are saved only together, along with showSplash false, so a recreated
	 * activity skips the splash. The pager position goes into static
	 * ReaderApplication.currentArticle instead of the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (publicationsettings != null && articles != null) {
			outState.putSerializable("publicationsettings", publicationsettings);
			outState.putBoolean("showSplash", false);
			outState.putSerializable("articles", articles);
		}

		if (hpubBookJson != null) {
			outState.putSerializable(EXTRA_HPUB_BOOK_JSON, hpubBookJson);
		}

		if (myPager != null) {
			ReaderApplication.currentArticle = myPager.getCurrentItem();
		}
		TMBuilder.stopTimer();
	}

	/**
	 * The click handler must exist before renderViewPager calls checkAutoPlay, which attaches it
	 * to every link stub.
	 */
	public void renderXML() {
		// Built once the publication's settings are known: the topbar reads its sharing setting.
		topbar = new UITopbar(this, root);
		uibaseClickHandler = new UIClickHandler(this);
		if (useOldScrubber) {
			scrubber.setScrubberItems(TwixlReaderAndroidActivity.this, articles);
		}

		try {
			// Any failure while showing the version warning is swallowed so rendering continues.
			VersionUtil.showVersionWarningIfNeeded(this);
		} catch (Throwable t) {
		}

		// Scale and offset are computed before the skeleton is built, so the new
		// ArticleScrollviews are created after this step.
		TMBuilder.calcuteScaleAndOffset();
		clearViewsAndMakeSkeleton();
		// Background music starts at the stored article index, which is 0-based like the pager
		// item.
		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);

		appRootView.init(this);
		renderOrientation();
	}

	/**
	 * Width greater than height means landscape, and a square screen counts as portrait. For
	 * example, 1920×1080 gives landscape and 1080×1920 gives portrait. The raw pixel sizes become
	 * the global page width and height.
	 */
	@SuppressWarnings("deprecation")
	private void setOrientationAndWidthHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wPix = dm.widthPixels;
		int hPix = dm.heightPixels;

		if (wPix > hPix) {
			isPortrait = false; // Landscape
		} else {
			isPortrait = true; // Portrait
		}

		ReaderApplication.width = wPix;
		ReaderApplication.height = hPix;

	}

	/**
	 * Creates one ArticleScrollview per article with the page height equal to the screen height,
	 * replacing everything in views. Nothing is rendered yet.
	 */
	public void clearViewsAndMakeSkeleton() {
		views.clear();
		for (int articleIndex = 0; articleIndex < articles.size(); articleIndex++) {
			Article art = articles.get(articleIndex);
			ArrayList<Page> articlePages = Util.getCorrectPages(art);
			ArticleScrollview articleScrollview = new ArticleScrollview(this, articleIndex, articlePages, ReaderApplication.height, publicationsettings.isScrollEnabled());
			views.add(articleScrollview);
		}
	}

	/**
	 * Renders only articles currentArticle−1 through currentArticle+1. For currentArticle 3,
	 * articles 2, 3 and 4 are handled and the rest stay as unrendered skeletons.
	 */
	public void renderOrientation() {
		sendMessageBack("load_application", null);
		int articlesSize = 0;

		if (articles != null) {
			articlesSize = articles.size();
		}

		for (int articleIndex = 0; articleIndex < articlesSize; articleIndex++) {
			Article articleObject = articles.get(articleIndex);
			ArrayList<Page> articlePages = Util.getCorrectPages(articleObject);

			boolean needsHighResRendering = false;
			if (articleIndex == ReaderApplication.currentArticle - 1 || articleIndex == ReaderApplication.currentArticle || articleIndex == ReaderApplication.currentArticle + 1) {
				needsHighResRendering = true;
			}

			if (needsHighResRendering) {
				ScrollView scrollview = views.get(articleIndex);
				RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);

				// The current article gets its stored page from articlemap plus that page's upper
				// and lower neighbours; neighbouring articles get only their stored page.
				if (articleIndex == ReaderApplication.currentArticle) {
					int currentpage = ReaderApplication.articlemap.get(articleIndex);
					if (currentpage >= articlePages.size()) continue; // Stored page index is out of range.

					Page currentPageObject = articlePages.get(currentpage);
					renderPageFromView(relative, currentpage, currentPageObject, articleIndex);
					if (currentpage != 0) {
						renderPageFromView(relative, currentpage - 1, currentPageObject, articleIndex);
					}
					// The bounds checks stop at the ends: with 5 pages and stored page 4, pages 3
					// and 4 are rendered and there is no page 5.
					if (currentpage != articlePages.size() - 1) {
						renderPageFromView(relative, currentpage + 1, currentPageObject, articleIndex);
					}
				} else {
					Page pageObject = articlePages.get(ReaderApplication.articlemap.get(articleIndex));
					renderPageFromView(relative, ReaderApplication.articlemap.get(articleIndex), pageObject, articleIndex);
				}
			}
		}

		renderViewPager();
	}

	/**
	 * Finds the child view tagged with the page index. It does nothing when no view has that tag
	 * or the page is null. Long pages are built by the builder, and all other pages must be
	 * PageImageViews and render themselves.
	 */
	private void renderPageFromView(View parentView, int tag, Page page, int articleNumber) {
		ImageView imageView = (ImageView) parentView.findViewWithTag(tag);
		if (imageView == null || page == null) return;

		if (page.isLongPage()) {
			getBuilder().createLongPage(this, page, articleNumber);
		} else {
			((PageImageView) imageView).render();
		}
	}

	/**
	 * Picks the hpub or the XML adapter, jumps to the stored article, restores the vertical
	 * position and allows swiping only when the publication enables scrolling.
	 */
	private void renderViewPager() {
		PagerAdapter adapter;
		if (hpubBookJson == null) {
			adapter = new MyPagerAdapter(this, views);
		} else {
			adapter = getHpubAdapter();
		}

		myPager.setAdapter(adapter);
		myPager.setCurrentItem(ReaderApplication.currentArticle, true);
		moveToCorrectPageInArticle();
		myPager.setPagingEnabled(publicationsettings.isScrollEnabled());
		// Registered after setCurrentItem, so the initial jump does not reach this activity's
		// page-change callbacks.
		myPager.setOnPageChangeListener(this);

		int loadingimage = Resource.getIdInt(getApplicationContext(), "ivSplashScreen");
		ImageView ivsplash = (ImageView) findViewById(loadingimage);
		// The splash is hidden and its bitmap released once the pager has content.
		ivsplash.setVisibility(View.GONE);
		ivsplash.setImageBitmap(null);
		// rThumb must exist before checkAutoPlay and the topbar logic schedule it.
		initRunnable();
		checkAutoPlay();
	}

	/**
	 * Pages load from the FileLocator root unless the book declares a live URL, which then
	 * replaces the path entirely.
	 */
	private BakerPagerAdapter getHpubAdapter() {
		String path = FileLocator.getPathForUrl("", this, false).getAbsolutePath();
		if (hpubBookJson.getLiveUrl() != null) path = hpubBookJson.getLiveUrl();

		Log.d(getClass().toString(), "THE PATH FOR LOADING THE PAGES WILL BE: " + path);

		return new BakerPagerAdapter(hpubBookJson, path, this);
	}

	/**
	 * Vertical offset equals page index times screen height; page 2 at height 1280 scrolls to y
	 * 2560. The scroll is posted instead of applied at once, and an index with no matching view is
	 * only logged.
	 */
	private void moveToCorrectPageInArticle() {
		final int activeItem = ReaderApplication.getCurrentPagePosition();
		try {
			final ScrollView scrollview = views.get(ReaderApplication.currentArticle);
			scrollview.postDelayed(new Runnable() {
				public void run() {
					scrollview.scrollTo(0, activeItem * (int) ReaderApplication.height);
				}
			}, 1);
		} catch (Exception e) {
			TMLog.e(getClass(), "Rotating screen, scroll to previous page error.");
		}
	}

	/**
	 * rThumb hides the topbar; toggleTopbar and resetThumbnailTocTimer post it after the scrubber
	 * timeout.
	 */
	private void initRunnable() {
		rThumb = new Runnable() {
			public void run() {
				hideThumbviewerAnimation(true);
			}
		};
	}

	public Runnable rThumb;
	private UIClickHandler uibaseClickHandler;
	/**
	 * True for direct taps and false for taps raised by an action, which must not toggle the
	 * topbar.
	 */
	public boolean showTopbar;

	/**
	 * Does nothing without a current page. Movie and weboverlay hits are tested only while no
	 * fullscreen movie, fullscreen multistate or embedded webviewer is shown. The topbar toggles
	 * on direct taps unless a fullscreen movie or embedded webviewer is up.
	 */
	public void tapCheck(double x, double y, boolean fromAction) {
		Page p = getCurrentPageObject();

		if (p != null) {
			if (fromAction) {
				showTopbar = false;
			} else {
				showTopbar = true;
			}

			if (!UIMovie.isMovieFullscreen && !UIMultistate.isMultistateFullscreen && !UIEmbeddedWebviewer.isShown) {
				Movie.checkForMovies(this, x, y, p);
				Weboverlay.checkForWeboverlays(this, x, y, p);
				viewPagerScroller.setViewPagerSpeed(ViewPagerScroller.DEFAULT_SPEED, myPager);
			}
			if (showTopbar) {
				if (!UIMovie.isMovieFullscreen && !UIEmbeddedWebviewer.isShown) {
					toggleTopbar();
				}
			}
		}
	}

	/**
	 * Returns null when currentArticle is beyond the list. If the page index lookup throws, it
	 * returns an empty new Page instead of null.
	 */
	public Page getCurrentPageObject() {
		Page page = null;
		if (ReaderApplication.currentArticle < articles.size()) {
			Article article = articles.get(ReaderApplication.currentArticle);
			ArrayList<Page> thepages = Util.getCorrectPages(article);
			page = new Page();

			try {
				page = thepages.get(ReaderApplication.getCurrentPagePosition());
			} catch (Exception e) {
				TMLog.e(getClass(), "Error getting the pages for the current article");
			}
		}
		return page;
	}

	/**
	 * Horizontal-only publications store each page as its own article named articleName_N, with N
	 * = page number + HORIZONTAL_ONLY_PAGE_OFFSET. Otherwise the article name alone is matched.
	 * The first case-insensitive match wins.
	 */
	public void doPagelink(Pagelink pagelink) {
		TMBuilder.stopTimer();

		boolean isHorizontalOnly = publicationsettings.isHorizontalOnly();
		int newartid = -1;

		for (int j = 0; j < articles.size(); j++) {
			Article art = articles.get(j);
			if (isHorizontalOnly) {
				String newpagename = pagelink.getArticleName() + "_" + (pagelink.getPageNumber() + Article.HORIZONTAL_ONLY_PAGE_OFFSET);
				if (art.getName().equalsIgnoreCase(newpagename)) {
					newartid = j;
					break;
				}
			} else {
				if (articles.get(j).getName().equalsIgnoreCase(pagelink.getArticleName())) {
					newartid = j;
					break;
				}
			}
		}

		// An unknown target shows an alert without closing the reader.
		if (newartid == -1) {
			showAlert("Pagelink not found: " + pagelink.toString(), false);
		} else {
			final int newpage = pagelink.getZeroBasedPageNumber();
			// The page is stored before navigation so that renderOrientation and
			// getCurrentPagePosition see the target page.
			ReaderApplication.articlemap.put(newartid, newpage);

			// A different article gets a pager jump, a full rebuild of all scroll views and a
			// re-render at instant speed, after which the default speed is restored.
			if (newartid != ReaderApplication.currentArticle) {
				myPager.setCurrentItem(newartid, true);
				ReaderApplication.currentArticle = newartid;
				viewPagerScroller.setViewPagerSpeed(ViewPagerScroller.INSTANT_SPEED, myPager);
				clearViewsAndMakeSkeleton();
				renderOrientation();
				viewPagerScroller.setViewPagerSpeed(ViewPagerScroller.DEFAULT_SPEED, myPager);
			} else {
				ScrollView scrollView = views.get(newartid);
				if (scrollView instanceof ArticleScrollview) {
					final ArticleScrollview articleScrollview = (ArticleScrollview) scrollView;
					// Within the same article, scrolling waits until the target page has loaded;
					// then neighbours are refreshed and autoplay content is created.
					articleScrollview.renderPage(newpage, new PageImageView.ArticleLoadingListener() {
						@Override
						public void articleLoaded() {
							articleScrollview.scrollTo(0, newpage * (int) ReaderApplication.height);
							renderPagesFromUpDown();
							checkAutoPlay();
						}
					});
				}
			}
			sendMessageBack("assetLoad", pagelink.getArticleName());
		}
	}

	/**
	 * hideThumbviewerAnimation(true) hides the topbar only while this is true; toggleTopbar sets
	 * it when hiding.
	 */
	public boolean closeActionbar = true;

	/**
	 * Uses the old scrubber when enabled. Otherwise the topbar is toggled only if the publication
	 * enables the scrubber.
	 */
	public void toggleTopbar() {
		if (useOldScrubber) {
			scrubber.toggleScrubber();
		} else if (topbar != null && publicationsettings.isScrubber()) {
			topbar.updateTitle();

			if (topbar.isVisible()) {
				sendMessageBack("toolbarWillDisappear", null);
				closeActionbar = true;
				// The "did" broadcasts are sent right away, while the actual hide or show runs 250
				// ms later.
				hideThumbviewerAnimation(true);
				sendMessageBack("toolbarDidDisappear", null);
			} else {
				sendMessageBack("toolbarWillAppear", null);
				hideThumbviewerAnimation(false);
				try {
					thumbnailhandler.removeCallbacks(rThumb);
				} catch (Exception e) {
					TMLog.e(getClass(), "No runnable found");
				}
				// Showing restarts the auto-hide countdown, so the topbar disappears after the
				// scrubber timeout unless a touch resets it.
				thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout().doubleValue()));
				sendMessageBack("toolbarDidAppear", null);
			}
		}
	}

	/**
	 * Defers the hide or show by 250 ms on a new Handler bound to the calling thread's looper.
	 */
	public void hideThumbviewerAnimation(final boolean hide) {
		Handler handler = new Handler();
		final long animationduration = 250;

		handler.postDelayed(new Runnable() {
			public void run() {
				if (hide) {
					if (closeActionbar) {
						if (topbar != null) {
							topbar.hideEverything();
						}
					}
				} else {
					if (topbar != null) {
						topbar.show();
					}
				}
			}
		}, animationduration);
	}

	/**
	 * Click events of UI elements.
	 */
	public void onClick(View v) {
		// Only String tags are recognised; any other tag leaves tag empty so neither branch
		// matches.
		String tag = "";
		if (v.getTag().getClass() == String.class) tag = (String) v.getTag();

		if (tag.equals("closeview")) closeWebOverlay(v);

		// Any tag beginning with "closeviewvideo" removes the shared movie container from the
		// current article's page layout. It restores sensor rotation when the publication allows
		// both orientations.
		if (tag.startsWith("closeviewvideo")) {
			RelativeLayout rl = (RelativeLayout) views.get(ReaderApplication.currentArticle).getChildAt(0);
			rl.removeView(UIMovie.globalmoviecontainer);

			if (publicationsettings.getOrientation().equals("both")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
	}

	/**
	 * The clicked close button sits inside the overlay, and the overlay sits inside the container
	 * it is removed from.
	 */
	public void closeWebOverlay(View v) {
		RelativeLayout rl = (RelativeLayout) v.getParent().getParent();

		if (rl != null) rl.removeView((View) v.getParent());

		if (publicationsettings.getOrientation().equals("both")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	/**
	 * Returns false so the touch still reaches other handlers; it only restarts the topbar
	 * auto-hide countdown.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		resetThumbnailTocTimer();
		return false;
	}

	/**
	 * Cancels any pending rThumb and posts it again, so the timeout counts from the latest touch.
	 * Nothing happens before initApplication creates the handler.
	 */
	public void resetThumbnailTocTimer() {
		if (thumbnailhandler != null) {
			thumbnailhandler.removeCallbacks(rThumb);
			thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout().doubleValue()));
		}
	}

	/**
	 * Acts only once the pager has settled on a different article. The article being left gets
	 * stored page 0, so returning to it starts at its first page.
	 */
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			if (ReaderApplication.currentArticle != myPager.getCurrentItem()) {
				ReaderApplication.previousArticle = ReaderApplication.currentArticle;

				final int currentarticle = myPager.getCurrentItem();

				ReaderApplication.currentArticle = currentarticle;

				if (useOldScrubber) {
					scrubber.pageChanged(currentarticle);
				}

				ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);
				renderPagesFromLeftRightAndStart();
				topbar.showIsBookmarked();
				checkAutoPlay();
			}
		}

		// Starting a drag closes the table of contents and restarts the auto-hide countdown.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			resetThumbnailTocTimer();
			if (topbar != null) {
				topbar.hideTOC();
			}
		}
	}

	/**
	 * Skipped for hpub books. Normal devices keep articles current−1 through current+1 and
	 * low-memory devices keep only the current article; for current 5, articles 4, 5 and 6 are
	 * kept and every other one is torn down and rebuilt empty.
	 */
	public void renderPagesFromLeftRightAndStart() {
		if (ReaderApplication.appType == Publication.Type.hpub) return;

		getBuilder();
		TMBuilder.stopTimer();
		removeAllTimers();
		Analytics.trackPageView(false);
		final int currentarticle = myPager.getCurrentItem();
		ReaderApplication.currentArticle = currentarticle;

		sendMessageBack("go_to_article", null);

		int articlesize = articles.size();

		for (int iarticle = 0; iarticle < articlesize; iarticle++) {
			final ScrollView scrollview = views.get(iarticle);
			RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);

			if (relative == null) continue;

			boolean resetArticle = false;
			if (!ReaderApplication.lowMemoryDevice) {
				if (iarticle != currentarticle && iarticle != currentarticle - 1 && iarticle != currentarticle + 1) {
					resetArticle = true;
				}
			} else {
				if (iarticle != currentarticle) {
					resetArticle = true;
				}
			}

			if (resetArticle) {
				removeAllExtraViewsAndTimers(iarticle, scrollview, relative);
			} else if (iarticle == currentarticle - 1 || (iarticle == currentarticle + 1)) {
				// In neighbouring articles the child whose index equals the stored page is
				// rendered, and every other child is reset or removed.
				for (int jpage = 0; jpage < relative.getChildCount(); jpage++) {
					if (jpage == ReaderApplication.articlemap.get(iarticle)) {
						final int current = ReaderApplication.articlemap.get(iarticle);
						final ArrayList<Page> thepages = Util.getCorrectPages(articles.get(iarticle));
						Page p = thepages.get(current);
						renderPageFromView(relative, jpage, p, iarticle);
					} else {
						View childAt = relative.getChildAt(jpage);
						if (childAt instanceof PageImageView) {
							PageImageView pv = (PageImageView) childAt;
							pv.reset();
							scrollview.postDelayed(new Runnable() {
								public void run() {
									scrollview.scrollTo(0, 0);
								}
							}, 1);
						} else if (childAt instanceof ViewFlipper) {
							ViewFlipper vf = (ViewFlipper) childAt;
							Timer t = (Timer) vf.getTag(UIMultistate.rTimer);
							TimerTask tt = (TimerTask) vf.getTag(UIMultistate.rTimertask);
							tt.cancel();
							t.cancel();
							t.purge();
							relative.removeView(vf);
							// Removing a child shifts later children down, so the index steps back
							// to avoid skipping the next one.
							jpage--;
						} else if (childAt instanceof LockableScrollview) {
							if (scrollview instanceof LockableScrollview) {
								((LockableScrollview) scrollview).scrollToTop();
							}
							((LockableScrollview) childAt).cleanupInteractiveContainer();
						} else {
							relative.removeView(childAt);
							jpage--;
						}
					}
				}
			} else {
				// In the current article, children at the stored page and its two neighbours are
				// rendered; other page images are reset to release their content. On low-memory
				// devices the current page is also rendered through renderPageFromView, and any
				// failure there is ignored.
				int currentpage = ReaderApplication.articlemap.get(iarticle);
				for (int jpage = 0; jpage < relative.getChildCount(); jpage++) {
					if (jpage == currentpage + 1 || jpage == currentpage - 1 || jpage == currentpage) {
						if (scrollview instanceof ArticleScrollview) {
							((ArticleScrollview) scrollview).renderPage(jpage);
						}

						if (jpage == currentpage) {
							if (ReaderApplication.lowMemoryDevice) {
								try {
									ArrayList<Page> thepages = Util.getCorrectPages(articles.get(iarticle));
									Page p = thepages.get(jpage);
									renderPageFromView(relative, jpage, p, iarticle);
								} catch (Exception e) {
								}
							}
						}

					} else {
						View relativeChild = relative.getChildAt(jpage);
						if (relativeChild instanceof PageImageView) {
							PageImageView pv = (PageImageView) relativeChild;
							pv.reset();
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels the timer and task of every child whose class is exactly ViewFlipper and empties the
	 * scroll view. It then replaces the views entry with a fresh, unrendered ArticleScrollview so
	 * the article can be rebuilt later.
	 */
	private void removeAllExtraViewsAndTimers(int articleIndex, ScrollView scrollview, RelativeLayout relative) {
		if (relative != null) {
			int childcount = relative.getChildCount();
			for (int i = 0; i < childcount; i++) {
				View v = relative.getChildAt(i);
				if (v.getClass() == ViewFlipper.class) {
					Timer t = (Timer) ((ViewFlipper) v).getTag(UIMultistate.rTimer);
					TimerTask tt = (TimerTask) ((ViewFlipper) v).getTag(UIMultistate.rTimertask);
					tt.cancel();
					t.cancel();
					t.purge();
				}
			}
		}

		if (scrollview != null) {
			scrollview.removeAllViews();
		}

		Article art = articles.get(articleIndex);
		if (art != null) {
			ArrayList<Page> articlePages = Util.getCorrectPages(art);
			if (articlePages != null) {
				final ArticleScrollview articleScrollview = new ArticleScrollview(this, articleIndex, articlePages, ReaderApplication.height, publicationsettings.isScrollEnabled());
				views.set(articleIndex, articleScrollview);
			}
		}
	}

	/**
	 * Cancels only the Timer of each multistate flipper and leaves its TimerTask alone. The scan
	 * stops entirely at the first missing scroll view or the first one without a child layout.
	 */
	public void removeAllTimers() {
		for (int i = 0; i < views.size(); i++) {
			ScrollView scrollview = views.get(i);
			if (scrollview == null) break;

			RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);
			if (relative == null) break;

			int childcount = relative.getChildCount();

			for (int j = 0; j < childcount; j++) {
				if (relative.getChildAt(j).getClass() == ViewFlipper.class) {
					ViewFlipper tmpvf = (ViewFlipper) relative.getChildAt(j);

					if (tmpvf != null) {
						Timer multistatetimer = (Timer) tmpvf.getTag(UIMultistate.rTimer);

						if (multistatetimer != null) {
							multistatetimer.cancel();
							multistatetimer.purge();
							tmpvf.setTag(UIMultistate.rTimer, multistatetimer);
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the current article after a vertical page change. Page views are tracked with true
	 * here and false for article changes, and a "go_to_page" message is broadcast. The cast
	 * requires the current article's view to be an ArticleScrollview.
	 */
	public void renderPagesFromUpDown() {
		getBuilder();
		TMBuilder.stopTimer();
		removeAllTimers();
		UIWebviewer.visibleloadings.clear();
		Analytics.trackPageView(true);
		int currentarticle = ReaderApplication.currentArticle;
		int currentpage = ReaderApplication.getCurrentPagePosition();

		sendMessageBack("go_to_page", null);

		ArticleScrollview scrollview = (ArticleScrollview) views.get(currentarticle);
		RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);
		scrollview.removePreviousAutoPlay();

		// Pages currentpage−1 through currentpage+1 are rendered (only the current page on
		// low-memory devices) and all others cleaned up; for page 0 only pages 0 and 1 match.
		for (int pageIndex = 0; pageIndex < relative.getChildCount(); pageIndex++) {
			boolean needsRendering = false;
			if (ReaderApplication.lowMemoryDevice) {
				if (pageIndex == currentpage) needsRendering = true;
			} else {
				if (pageIndex == currentpage - 1 || pageIndex == currentpage || pageIndex == currentpage + 1) needsRendering = true;
			}

			if (needsRendering) {
				scrollview.renderPage(pageIndex);
			} else {
				scrollview.cleanUp(pageIndex);
			}
		}

		if (topbar != null) {
			topbar.showIsBookmarked();
		}

		resetThumbnailTocTimer();
	}

	/**
	 * Skipped for hpub books. The page may be the empty Page returned by getCurrentPageObject when
	 * the index lookup failed.
	 */
	public void checkAutoPlay() {
		if (ReaderApplication.appType == Publication.Type.hpub) return;

		Page currentPageObject = getCurrentPageObject();
		if (currentPageObject != null) checkAutoPlay(currentPageObject);
	}

	/**
	 * Movies are created only when marked autoplay and sounds only when marked auto. Every
	 * webviewer, image sequence, scrollable, multistate and button is always created. Each created
	 * item is broadcast as "assetLoad" with its path, or a multistate's id as text.
	 */
	public void checkAutoPlay(final Page p) {
		if (ReaderApplication.appType == Publication.Type.hpub) return;

		try {
			int i;
			for (i = 0; i < p.getMovies().size(); i++) {
				Movie m = p.getMovies().get(i);
				if (m.isAutoplay()) {
					UIMovie.currentMovie = new Movie();
					getBuilder().createMovie(TwixlReaderAndroidActivity.this, m);
					sendMessageBack("assetLoad", m.getUrl());
				}
			}
			for (i = 0; i < p.getWebviewers().size(); i++) {
				getBuilder().createWebviewer(TwixlReaderAndroidActivity.this, p.getWebviewers().get(i));
				sendMessageBack("assetLoad", p.getWebviewers().get(i).getUrl());
			}
			for (i = 0; i < p.getImagessequences().size(); i++) {
				getBuilder().createImageSequence(TwixlReaderAndroidActivity.this, p.getImagessequences().get(i));
				sendMessageBack("assetLoad", p.getImagessequences().get(i).getBasepath());
			}
			for (i = 0; i < p.getScrollables().size(); i++) {
				getBuilder().createScrollable(TwixlReaderAndroidActivity.this, p.getScrollables().get(i));
				sendMessageBack("assetLoad", p.getScrollables().get(i).getFile());
			}
			for (i = 0; i < p.getMultistates().size(); i++) {
				getBuilder().createMultiState(TwixlReaderAndroidActivity.this, p.getMultistates().get(i));
				sendMessageBack("assetLoad", "" + p.getMultistates().get(i).getId());
			}
			for (i = 0; i < p.getSounds().size(); i++) {
				Sound autoSound = p.getSounds().get(i);
				if (autoSound.isAuto()) {
					TMBuilder.createAudio(this, p.getSounds().get(i));
					sendMessageBack("assetLoad", p.getSounds().get(i).getUrl());
				}
			}
			for (i = 0; i < p.getButtons().size(); i++) {
				TMButton b = p.getButtons().get(i);
				getBuilder().createButton(this, b);
				sendMessageBack("assetLoad", b.getNormal());
			}

			// Create and add the EMPTY clickviews.
			RelativeLayout interactiveContainter = TMBaseUI.getInteractiveContainter();

			for (Pagelink link : p.getPagelinks()) {
				View stub = link.createEmptyView(this);
				stub.setOnClickListener(uibaseClickHandler);
				interactiveContainter.addView(stub);
			}

			for (Weblink weblink : p.getWeblinks()) {
				View stub = weblink.createEmptyView(this);
				stub.setOnClickListener(uibaseClickHandler);
				interactiveContainter.addView(stub);
			}

			for (Action action : p.getActions()) {
				View stub = action.createEmptyView(this);
				stub.setOnClickListener(uibaseClickHandler);
				uibaseClickHandler.setPageForAction(p);
				interactiveContainter.addView(stub);
			}

			for (Sound sound : p.getSounds()) {
				View stub = sound.createEmptyView(this);
				stub.setOnClickListener(uibaseClickHandler);
				interactiveContainter.addView(stub);
			}

		} catch (OutOfMemoryError o) {
			TMLog.e(getClass(), "OutOfMemory autoplay");
			ReaderApplication.lowMemoryDevice = true;
			System.gc();
		}

		System.gc();
	}

	/**
	 * Required by ViewPager.OnPageChangeListener; unused here.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int page) {
		// Background music follows the selected pager position.
		UIBackgroundMusic.pageChanged(page);
	}

	/**
	 * Marks each started multistate flipper as not started, matching onPause, which cancels their
	 * timers. At the first article with no child layout it calls super.onResume and returns,
	 * skipping the music and root-view resume.
	 */
	@Override
	protected void onResume() {
		Analytics.onResume();
		if (publicationsettings != null && publicationsettings.isValidPublication()) {
			for (int iarticle = 0; iarticle < views.size(); iarticle++) {
				ScrollView scrollview = views.get(iarticle);
				RelativeLayout relative;

				relative = (RelativeLayout) scrollview.getChildAt(0);
				if (relative == null) {
					super.onResume();
					return;
				}
				for (int i = 0; i < relative.getChildCount(); i++) {
					View v = relative.getChildAt(i);
					if (v.getClass() == ViewFlipper.class) {
						ViewFlipper vf = ((ViewFlipper) v);
						if ((Boolean) vf.getTag(UIMultistate.rTimerstarted)) {
							vf.setTag(UIMultistate.rTimerstarted, false);
						}
					}
				}
			}
		}

		UIBackgroundMusic.onActivityResume();

		if (appRootView != null) {
			appRootView.onResume();
		}

		super.onResume();
	}

	/**
	 * Empties every ArticleScrollview and drops the builder. It also clears the version-warning
	 * flag so the warning can appear again for the next instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (publicationsettings != null && publicationsettings.isValidPublication()) {
			for (int i = 0; i < views.size(); i++) {
				if (views.get(i) instanceof ArticleScrollview) {
					ArticleScrollview scrollview = (ArticleScrollview) views.get(i);
					scrollview.removeAllViews();
				}
			}
		}

		if (builder != null) {
			builder = null;
		}

		if (VersionUtil.isShowing()) {
			VersionUtil.resetDidShow();
		}

		System.gc();
	}

	/**
	 * Stops the builder timer and cancels the timer and task of every multistate flipper. The loop
	 * stops at the first null or empty scroll view, and then analytics, music and the root view
	 * are paused.
	 */
	@Override
	protected void onPause() {

		TMBuilder.stopTimer();

		if (publicationsettings != null && publicationsettings.isValidPublication() && views != null) {
			for (ScrollView scrollview : views) {
				if (scrollview == null || scrollview.getChildCount() < 1) {
					break;
				}
				RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);
				for (int i = 0; i < relative.getChildCount(); i++) {
					View v = relative.getChildAt(i);
					if (v.getClass() == ViewFlipper.class) {
						Timer t = (Timer) ((ViewFlipper) v).getTag(UIMultistate.rTimer);
						TimerTask tt = (TimerTask) ((ViewFlipper) v).getTag(UIMultistate.rTimertask);

						if (tt != null) {
							tt.cancel();
						}

						if (t != null) {
							t.cancel();
							t.purge();
						}
					}
				}
			}
		}

		Analytics.onPause();
		UIBackgroundMusic.onActivityPause();

		if (appRootView != null) {
			appRootView.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		// Analytics lifecycle calls mirror onStart.
		Analytics.onStop();
		super.onStop();
	}

	@Override
	protected void onStart() {
		Analytics.onStart();
		super.onStart();
	}

	/**
	 * Back first leaves a fullscreen multistate, using state stored in the flipper's tags, and
	 * then a fullscreen movie. Next it hides an embedded webviewer or exits webview fullscreen.
	 * Only then does it fall back to the default behaviour, which closes the activity.
	 */
	public void onBackPressed() {
		if (builder != null && UIMultistate.isMultistateFullscreen) {
			if (UIMultistate.currentFullscreenVF != null) {
				ViewFlipper vf = UIMultistate.currentFullscreenVF;
				Multistate ms = (Multistate) vf.getTag(UIMultistate.rMultistate);

				ImageView ivzero = (ImageView) vf.findViewById(UIMultistate.zero);
				ImageView ivone = (ImageView) vf.findViewById(UIMultistate.one);
				ImageView ivtwo = (ImageView) vf.findViewById(UIMultistate.two);

				int currentIndex = (Integer) vf.getTag(UIMultistate.currentslide);
				int currentView = (Integer) vf.getTag(UIMultistate.currentview);

				RelativeLayout interactiveContainter = TMBaseUI.getInteractiveContainter();
				UIMultistate.goToNormaleModeMultistate(this, ms, interactiveContainter, vf, ivzero, ivone, ivtwo, currentIndex, currentView);
			}
		} else if (getBuilder() != null && UIMovie.isMovieFullscreen) {
			if (getBuilder().mUIMovie != null) {
				getBuilder().mUIMovie.goToNormalMovieAndPause();
			} else if (!UINestedScrollable.removeFullScreenVideo()) {
				super.onBackPressed();
			}
		} else if (UIEmbeddedWebviewer.isShown) {
			UIEmbeddedWebviewer.hide();
		} else if (TMWebview.isPlayingFullscreen) {
			TMWebview.exitFullscreen();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled; when quit is true, pressing Ok finishes the
	 * activity. Failures to show the dialog are only printed.
	 */
	public void showAlert(String message, final boolean quit) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (quit) TwixlReaderAndroidActivity.this.finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts only in library mode, with the package name as the action. Extras carry the event
	 * name, optional asset path, orientation and the current article and page.
	 */
	public void sendMessageBack(String action, String assetPath) {
		if (ReaderApplication.appType == Publication.Type.library) {
			Intent intent = new Intent();
			intent.setAction(getApplicationContext().getPackageName());
			intent.putExtra("action", action);
			if (assetPath != null) intent.putExtra("assetPath", assetPath);
			intent.putExtra("isPortrait", isPortrait);
			intent.putExtra("article", ReaderApplication.currentArticle);
			intent.putExtra("page", ReaderApplication.getCurrentPagePosition());
			TMLog.i(getClass(), "Sending message: " + intent.getExtras().toString());
			TwixlReaderAndroidActivity.this.sendBroadcast(intent);
		}
	}

	/**
	 * Creates the builder on first use; onDestroy clears it, so a later call makes a new one.
	 */
	public TMBuilder getBuilder() {
		if (builder == null) builder = new TMBuilder();
		return builder;
	}

	public BookJson getHpubBook() {
		return hpubBookJson;
	}

	public ViewPager getPager() {
		return myPager;
	}

	/**
	 * Opens the URL in ModalActivity and passes this activity's requested orientation along.
	 */
	public void openLinkInModal(String url) {
		Intent intent = new Intent(this, ModalActivity.class);
		intent.putExtra("com.giniem.gindpubs.MODAL_URL", url);
		intent.putExtra("com.giniem.gindpubs.ORIENTATION", getRequestedOrientation());
		startActivity(intent);
	}
}
