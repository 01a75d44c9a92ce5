/*
 * Builds a web overlay popup over the current reader page and returns it as a full-screen
 * container, or returns null when the URL needs a network connection that is missing. The method
 * sizes and places a TMWebview from the overlay's scaled popup rectangle, adds a close button, and
 * gives the container a tinted background that closes the overlay on touch-up. A WebViewClient
 * routes tapped links to mail, PDF, the device browser, the app's tp-link handling or Facebook,
 * and loads any other link in place. The static progress dialog and close button are shared with
 * these callbacks, so each new overlay replaces the ones the callbacks see.
 */
package com.allalin.androidreader.UIBase;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

public class UIWeboverlay extends CloseableUIView {

    /**
     * Reassigned on every overlay creation; the link handler shows it and onPageFinished dismisses
     * it, both reading the field at callback time.
     */
    static ProgressDialog progressDialogWeboverlay;
    /**
     * Read by the close-link handler and the container's touch listener, so it always refers to
     * the close button of the most recently built overlay.
     */
    static ImageView closeview;

    /**
     * The caller must handle a null return, which means the no-connection dialog was shown instead
     * of building the overlay.
     */
    public static RelativeLayout createWebOverlay(final TwixlReaderAndroidActivity activity, final Weboverlay w, boolean isLongpage, int longpageOffset) {

        String newUrl = TMFile.getWebviewUrl(w.getUrl());

        RelativeLayout container;

        if (TMWebview.connectionNeededUrl(newUrl) && !Util.hasNetworkConnection(activity)) {
            TMWebview.showNoConnectionDialog(activity);
            container = null;

        } else {

            final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);

            Webviewer webviewer_object = new Webviewer();
            webviewer_object.setUserInteractionAllowed(true);
            TMWebview wv = new TMWebview(activity, webviewer_object, TMWebview.Webcomponent.Weboverlay);
            wv.setTag("weboverlay");

            Util.lockRotation(activity);

            // Model coordinates become pixels by multiplying by the global scale and truncating;
            // with scale 1.5 and popupX 101 the result is (int) 151.5 = 151.
            int popupx = (int) (ReaderApplication.scale * w.getPopupX());
            int popupy = (int) (ReaderApplication.scale* w.getPopupY());
            int popupw = (int) (ReaderApplication.scale * w.getPopupW());
            int popuph = (int) (ReaderApplication.scale * w.getPopupH());



            wv.getLayout().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the main scrollview to intercept the touch event
                    if (w.isUserInteractionAllowed()) {
                        // Relies on the webview layout sitting exactly three parents below a
                        // ScrollView; any other nesting makes this cast fail.
                        final ScrollView scrollview = ((ScrollView) v.getParent().getParent().getParent());
                        scrollview.requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                    // When interaction is off, the touch is consumed here so the web content never
                    // receives it; returning false above lets the webview handle it.
                    return true;
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(popupw, popuph);
            // Page offsets are added only to the margins, not the size; with popupx 150 and
            // offsetX 20 the overlay's left edge is at 170.
            lp.setMargins((int) (popupx + ReaderApplication.offsetX), (int) (popupy + ReaderApplication.offsetY), 0, 0);

            wv.setVerticalScrollBarEnabled(w.isShowScrollbars());
            wv.setHorizontalScrollBarEnabled(w.isShowScrollbars());

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Placeholder start pages are swallowed: nothing is loaded and true is still
                    // returned.
                    if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) { // if the url == to the placeholder/start url then don't load

                    } else {
                        if (url.startsWith("mailto:")) {
                            ActivityLauncher.launchMail(activity, url);
                        } else if (url.equalsIgnoreCase("tp-close://self")) {
                            // Uses the shared static close button, so this closes whichever
                            // overlay was built last.
                            activity.closeWebOverlay(closeview);
                        } else if (url.endsWith(".pdf")) {
                            PdfUtil.handlePdf(activity, url);
                        }  else if (url.contains("tp-open-in-device-browser=1")) {
                            ActivityLauncher.launchBrowser(activity, url);
                        } else if ((TpLinkUtil.tpLinkDetect(activity, url))) {
                            TMLog.w(UIWeboverlay.class, "Special tp link detected : " + url);
                        } else {

                            // A parse failure or a null scheme throws here; the catch lets such
                            // URLs fall through to the normal in-place load.
                            try {
                                Uri uri = Uri.parse(url);
                                if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(intent);
                                    return true;
                                }
                            }catch (Exception e){

                            }
                            // Only a page loaded in the overlay shows the loading dialog, until it
                            // has finished.
                            if (w.isShowLoadingIndicator()) {
                                progressDialogWeboverlay.show();
                            }
                            view.loadUrl(url);
                            CookieSyncManager.getInstance().sync();
                        }
                    }


                    // Returning true for every URL stops the WebView from navigating by itself, so
                    // a page only loads through the explicit loadUrl above.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressDialogWeboverlay != null) progressDialogWeboverlay.dismiss();
                }
            });

            if (w.isScaleToFit()) {
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setUseWideViewPort(true);
            }

            Resources res = activity.getResources();
            // The dialog must exist before loadUrl at the end, because the client's callbacks use
            // it.
            progressDialogWeboverlay = new ProgressDialog(activity);
            progressDialogWeboverlay.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            int loadingpage = Resource.getStringInt(activity,"loadingpage");

            progressDialogWeboverlay.setMessage(res.getString(loadingpage));
            progressDialogWeboverlay.setCancelable(true);

            closeview = createCloseButton(activity, popupx, popupy, popupw, popuph);


            container = new RelativeLayout(activity);

            RelativeLayout.LayoutParams containerparams = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
            if (isLongpage) {
                containerparams.setMargins(0, longpageOffset, 0, 0);
            } else {
                // Non-long pages are offset by page index times screen height; page index 3 with
                // height 1024 gives a top margin of 3072.
                containerparams.setMargins(0, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height), 0, 0);
            }

            // An empty colour string yields semi-transparent white (alpha 125 of 255); otherwise
            // the colour and opacity come from the model.
            if (w.getBackgroundColor().equals("")) {
                container.setBackgroundColor(Color.argb(125, 255, 255, 255));
            } else {
                container.setBackgroundColor(Util.getColorFromStringWithOpacity(w.getBackgroundColor(), w.getBackgroundOpacity()));
            }

            container.addView(wv.getLayout(), lp);
            container.addView(closeview);

            container.setLayoutParams(containerparams);

            // The analytics label falls back to the raw overlay URL when no analytics name is set.
            Analytics.trackPageView(false, new String[]{"weboverlay", (w.getAnalyticsName().equals("") ? w.getUrl() : w.getAnalyticsName())});

            container.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Disallow the scrollview to intercept touch events.
                    scrollview.requestDisallowInterceptTouchEvent(true);

                    // A tap outside the overlay closes it
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        closeview.performClick();
                    // Consuming every event keeps touches from reaching the page beneath the
                    // overlay.
                    return true;
                }
            });
            // Loading starts only after the client, dialog and close button are in place.
            wv.loadUrl(newUrl);
        }
        return container;
    }


}
