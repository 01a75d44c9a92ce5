/*
 * Shows a web page full-screen above the reader in a panel that slides up from the bottom, with a
 * coloured title bar and Done, back, forward and refresh buttons. launch stores the activity and
 * URL, hides the reader's topbar and runs init, which builds the views, starts the load and then
 * adds the panel through show. The panel, its bars and the webview are static, so the static hide
 * can close the panel from a link handler or a button, and each launch replaces the views of the
 * one before. The WebViewClient routes each tapped link by its scheme or pattern.
 */
package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.Locale;

public class UIEmbeddedWebviewer implements View.OnClickListener {
    /**
     * The length, in milliseconds, of both the slide-up and the slide-down animation.
     */
    private static final int POPUP_SPEED = 300;
    static RelativeLayout rlWebviewRoot;
    static RelativeLayout rlWebviewTopbar;
    static RelativeLayout webviewBottomBar;
    private static TMWebview webview;
    /**
     * show sets this to true and hide sets it to false, so code outside this class can check
     * whether the panel is up.
     */
    public static boolean isShown = false;
    private TwixlReaderAndroidActivity mActivity;
    private String mUrl;
    private ImageButton bNext;
    private ImageButton bGoBack;
    private ImageButton bRefresh;
    private Button bDone;
    TextView tvWebviewTitle;

    public void launch(TwixlReaderAndroidActivity activity, String url) {
        mActivity = activity;
        mUrl = url;

        // hide the topbar while the embedded webviewer is shown
        if (TwixlReaderAndroidActivity.topbar != null) {
            TwixlReaderAndroidActivity.topbar.hideEverything();
        }

        // Start initializing the webview GUI
        init();
    }

    private void init() {
        createEmbeddedWebviewComponent();
        // createEmbeddedWebviewComponent must run first, because it assigns rlWebviewRoot and
        // webview, which this line reads.
        rlWebviewRoot.addView(webview.getLayout());

        final int bottomBarHeight;
        // Tablets get a zero-height bottom bar because initGui looks up their navigation buttons
        // in the panel itself; phones get the toolbar height from resources.
        if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
            bottomBarHeight = 0;
        }
        else {
            bottomBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        }

        RelativeLayout.LayoutParams bottomViewLayoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomBarHeight);
        bottomViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlWebviewRoot.addView(webviewBottomBar, bottomViewLayoutParams);

        // Setting a click listener makes the panel clickable, so taps on its empty areas stop here
        // instead of reaching the page views beneath it. No button id matches the root, so onClick
        // does nothing for these taps.
        rlWebviewRoot.setOnClickListener(this);

        //show the webviewer
        show();
    }

    private void createEmbeddedWebviewComponent() {
        // Get the components
        rlWebviewRoot = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.embedded_webview, null);
        rlWebviewTopbar = (RelativeLayout) rlWebviewRoot.findViewById(R.id.rlWebviewTopbar);
        // The bottom bar is inflated separately and attached by init, so it is not part of the
        // panel's own layout file.
        webviewBottomBar = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.bottom_webview_bar, null);
        tvWebviewTitle = (TextView) rlWebviewRoot.findViewById(R.id.tvWebviewTitle);


        // Set the bar colors and the button listeners
        initGui();

        Webviewer wv = new Webviewer();
        wv.setUserInteractionAllowed(true);

        // Init the webview
        webview = new TMWebview(mActivity, wv,
                TMWebview.Webcomponent.EmbeddedWebviewer);
        // Overview mode zooms out on load so that a page wider than the view fits its width.
        webview.getSettings().setLoadWithOverviewMode(true);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning the default, null, lets the webview fetch each resource itself.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every URL is handled here, so true is returned: a link handed on is not also
                // loaded, and other URLs are loaded below.
                boolean overrideUrl = true;
                // do not load webkit urls
                if (url.startsWith("file:///android_asset/webkit/")
                        || url.startsWith("file://android_asset/webkit/")) {
                    // Nothing is launched or loaded for these URLs, so the request is simply
                    // dropped.
                    overrideUrl = true;
                    // or load mailto urls in mail app
                } else if (url.startsWith("mailto:")) {
                    // mailto links open in the mail app and are not loaded here.
                    ActivityLauncher.launchMail(mActivity, url);
                    // or find matching tp-pagelinks
                } else if (url.toLowerCase(Locale.ENGLISH).startsWith("tp-pagelink")) {

                    // Because the prefix is tested on a lower-cased copy, tp-pagelink matches in
                    // any letter case; the raw URL is then handed to Pagelink with the activity.
                    Pagelink.checkForTpPagelink(mActivity, url);

                } else if (url.equalsIgnoreCase("tp-close://self")) {

                    // dismisses the webview when tp-close tpLink is found
                    UIEmbeddedWebviewer.hide();

                } else if (url.endsWith(".pdf")) {
                    // Order matters here: a URL ending in .pdf goes to PdfUtil before the
                    // device-browser test below is tried, even when it also carries
                    // tp-open-in-device-browser=1.
                    PdfUtil.handlePdf(mActivity, url);

                } else if (url.contains("tp-open-in-device-browser=1")) {
                    // This query flag sends the page to the device's browser instead of this
                    // webview.
                    ActivityLauncher.launchBrowser(mActivity, url);

                } else if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
                    // When tpLinkDetect returns true, the URL is only logged here and not loaded.
                    TMLog.w(UIWeblink.class, "Special tp link detected : " + url);

                } else {
                    // launch 3rd party Facebook application
                     try {
                        // Uri.parse does not check syntax, so the catch mainly covers
                        // startActivity, which throws when no app can open the fb or facebook
                        // scheme. In either case the URL then loads in the webview.
                        Uri uri = Uri.parse(url);
                        if ("fb".equals(uri.getScheme()) || "facebook".equals(uri.getScheme())) {
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(i);
                        } else {
                            // Load other URL inside webview
                            view.loadUrl(url);
                        }
                    } catch(Exception e) {

                     // Load other URL inside webview
                     view.loadUrl(url);
                     }

                }
                return overrideUrl;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The buttons are disabled while a page loads, and the null checks cover layouts
                // that lack a given button.
                if (bGoBack != null) {
                    bGoBack.setEnabled(false);
                }
                if (bNext != null) {
                    bNext.setEnabled(false);
                }
                if (bRefresh != null) {
                    bRefresh.setEnabled(false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (bGoBack != null) {
                    // Once a page finishes, back and forward follow the webview's history and
                    // refresh is re-enabled.
                    bGoBack.setEnabled(view.canGoBack());
                }
                if (bNext != null) {
                    bNext.setEnabled(view.canGoForward());
                }
                if (bRefresh != null) {
                    bRefresh.setEnabled(true);
                }
            }
        });
        // Loading starts here, while the panel is still detached, before show adds it to the
        // screen.
        load(mUrl);

        // set the layoutparams, because the xml uses fill_parent, which puts the
        // webview under the topbar
        int topbarHeight = UITopbar.getHeight(mActivity);
        // Example: a screen height of 1920 pixels with a 150-pixel topbar gives a webview 1770
        // pixels tall, pushed down by a 150-pixel top margin so that it starts just below the bar.
        FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams((int) ReaderApplication.width, (int )ReaderApplication.height - topbarHeight);
        webview_lp.setMargins(0, topbarHeight, 0, 0);
        webview.setLayoutParams(webview_lp);
    }

    private void initGui() {
        String bgcolor_string = PlistProperties.getNavigationBarBackgroundColor();
        String fgcolor_string = PlistProperties.getNavigationBarForegroundColor();

        // Both colours are read with opacity 1.0, and the background colour is shared by the top
        // bar, the panel and the bottom bar.
        int bgcolor = Util.getColorFromStringWithOpacity(bgcolor_string, 1.0);
        int fgcolor = Util.getColorFromStringWithOpacity(fgcolor_string, 1.0);

        rlWebviewTopbar.setBackgroundColor(bgcolor);
        rlWebviewRoot.setBackgroundColor(bgcolor);
        webviewBottomBar.setBackgroundColor(bgcolor);
        if(tvWebviewTitle != null) {
            tvWebviewTitle.setTextColor(fgcolor);
        }

        // Buttons are found by resource name through Resource.getIdInt. onClick looks up the same
        // names, so an id renamed in a layout must be changed in both places.
        bDone = (Button) rlWebviewRoot.findViewById(Resource.getIdInt(mActivity, "bWebviewDone"));
        if (bDone != null) {
            bDone.setTextColor(fgcolor);
            bDone.setOnClickListener(this);
        }

        // Init the webview bottombar buttons
        final View buttonContainer;
        // On tablets the back, forward and refresh buttons sit in the panel layout itself, and on
        // phones in the separate bottom bar, which matches the bar heights chosen in init.
        if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
            buttonContainer = rlWebviewRoot;
        }
        else {
            buttonContainer = webviewBottomBar;
        }

        if (buttonContainer != null) {
            bNext = (ImageButton) buttonContainer.findViewById(Resource.getIdInt(mActivity, "bWebviewForward"));
            if (bNext != null) {
                bNext.setColorFilter(fgcolor);
                bNext.setOnClickListener(this);
            }

            bGoBack = (ImageButton) buttonContainer.findViewById(Resource.getIdInt(mActivity, "bWebviewBack"));
            if (bGoBack != null) {
                bGoBack.setColorFilter(fgcolor);
                bGoBack.setOnClickListener(this);
            }

            bRefresh = (ImageButton) buttonContainer.findViewById(Resource.getIdInt(mActivity, "bWebviewRefresh"));
            if (bRefresh != null) {
                bRefresh.setColorFilter(fgcolor);
                bRefresh.setOnClickListener(this);
            }
        }
    }

    public void show() {
        // The panel starts one full screen height below its place and slides up into it over
        // POPUP_SPEED milliseconds.
        TranslateAnimation move_up_animation = new TranslateAnimation(0, 0, (float) ReaderApplication.height, 0);
        move_up_animation.setDuration(POPUP_SPEED);
        rlWebviewRoot.setAnimation(move_up_animation);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
        // The panel fills the screen inside the activity's root layout and is brought to the front
        // so that it covers the pages.
        getEmbeddedWebviewParent().addView(rlWebviewRoot, lp);
        getEmbeddedWebviewParent().bringChildToFront(rlWebviewRoot);

        isShown = true;
    }

    private void load(String url) {
        if (webview != null) {
            // The URL is mapped through TMFile.getWebviewUrl first; when webview is null, nothing
            // is loaded.
            String new_url = TMFile.getWebviewUrl(url);
            webview.loadUrl(new_url);
        }
    }


    /**
     * This method is static so that the link handler and onClick can both close the panel. If no
     * panel was ever built, both fields are null and nothing happens.
     */
    public static void hide() {
        if (webview != null && rlWebviewRoot != null) {
            // The webview is unloaded before the panel leaves the root, and the slide-down
            // reverses show, ending one screen height lower.
            webview.unloadWebview();
            TranslateAnimation hide_animation = new TranslateAnimation(0, 0, 0, (float) ReaderApplication.height);
            hide_animation.setDuration(POPUP_SPEED);
            rlWebviewRoot.setAnimation(hide_animation);
            getEmbeddedWebviewParent().removeView(rlWebviewRoot);
            isShown = false;
        }
    }

    @Override
    public void onClick(View v) {
        // The view's id is compared against each named resource id in turn, so a view that matches
        // none of them, such as the panel root, does nothing.
        if (v.getId() == Resource.getIdInt(mActivity, "bWebviewDone")) {
            UIEmbeddedWebviewer.hide();
        }
        if (v.getId() == Resource.getIdInt(mActivity, "bWebviewForward")) {
            webview.goForward();
        }
        if (v.getId() == Resource.getIdInt(mActivity, "bWebviewBack")) {
            webview.goBack();
        }
        if (v.getId() == Resource.getIdInt(mActivity, "bWebviewRefresh")) {
            webview.reload();
        }
    }


    /**
     * The panel is added to and removed from the activity's static root layout.
     */
    private static RelativeLayout getEmbeddedWebviewParent() {
        return TwixlReaderAndroidActivity.root;
    }
}
