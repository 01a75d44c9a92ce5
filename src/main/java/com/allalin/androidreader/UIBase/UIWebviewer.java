/*
 * Places an embedded web viewer on the page's interactive container at a scaled position, unless
 * its URL needs a network connection that is missing. Each webviewer gets a random view id, and
 * that id links it to its loading spinners. onPageStarted adds a spinner layout tagged "webview"
 * plus the id, and onPageFinished removes every child with that tag. Link taps go to PDF handling,
 * the device browser or tp-link handling. Other links either load in the same view or, once the
 * first page has finished, open in a separate embedded viewer. The static visibleloadings list
 * decides which webviews may show a spinner.
 */
package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.ArrayList;

public class UIWebviewer extends TMBaseUI {

    /**
     * onPageStarted adds a spinner only for a webview whose id is in this list.
     */
    public static ArrayList<Integer> visibleloadings = new ArrayList<Integer>();

    public void createUIWebviewer(final TwixlReaderAndroidActivity activity, final Webviewer w) {

        final RelativeLayout interactiveContainter = this.getInteractiveContainter();
        final TMWebview wv = new TMWebview(activity, w, TMWebview.Webcomponent.Webviewer);

        String newUrl = TMFile.getWebviewUrl(w.getUrl());

        if (TMWebview.connectionNeededUrl(newUrl) && !Util.hasNetworkConnection(activity)) {
            // The webview is constructed but nothing is added to the container in this case.
            return;
        }

        // The id is a random value in 0 to 999999; it ties spinners to this webview through the
        // tag "webview" plus id.
        wv.setId((int) (Math.random() * 1000000));
        wv.setTag(w.getY());

        visibleloadings.add(wv.getId());

        wv.loadUrl(newUrl);
        // createInstance must run before getInstance, which the link handler calls after each
        // in-place load.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().startSync();

        // Math.round is used, unlike the overlay's truncation; scale 1.5 and x 101 give 151.5,
        // which rounds to 152.
        final int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
        final int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
        final int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
        final int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());

        // Pages tagged "default" get different layout params and spinner offsets from other pages.
        final boolean defaultPage = interactiveContainter.getTag().equals("default");
        RelativeLayout.LayoutParams lp = TMBuilder.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, defaultPage);
        // Cleared so that links followed before the first page finishes stay in this view;
        // onPageFinished sets it again.
        w.setFirsttimeloadedcomplete(false);
        wv.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) { // if the url == to the placeholder/start url then don't load

                                    } else {

                                        // A PDF or browser hand-off ends the checks, so the URL
                                        // is not loaded here as well.
                                        if (url.endsWith(".pdf")) {
                                            PdfUtil.handlePdf(activity, url);
                                        } else if (url.contains("tp-open-in-device-browser=1")) {
                                            ActivityLauncher.launchBrowser(activity, url);
                                        } else if ((TpLinkUtil.tpLinkDetect(activity, url))) {
                                            TMLog.w(UIWeblink.class, "Special tp link detected : " + url);
                                        } else {

                                            try {
                                                Uri uri = Uri.parse(url);
                                                if ("fb".equals(uri.getScheme()) || "facebook".equals(uri.getScheme())) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    activity.startActivity(intent);
                                                    return true;
                                                }
                                            } catch (Exception e) {

                                            }

                                            if ((TpLinkUtil.tpLinkDetect(activity, url))) {


                                            } else {
                                                // Inline viewers open mailto links in a mail app and
                                                // load everything else here. Otherwise, redirects
                                                // during the first load stay in this view and later
                                                // taps open a separate embedded viewer.
                                                if (w.isOpenLinksInline()) {
                                                    if (url.startsWith("mailto:")) {
                                                        ActivityLauncher.launchMail(activity, url);
                                                    } else {
                                                        view.loadUrl(url);
                                                        CookieSyncManager.getInstance().sync();
                                                    }
                                                } else {
                                                    if (w.isFirsttimeloadedcomplete()) {
                                                        loadInlineWebviewer(activity, url);
                                                    } else {
                                                        wv.loadUrl(url);
                                                    }
                                                }
                                            }

                                        }
                                    }

                                    // Every URL is reported as handled, so navigation happens only
                                    // through the explicit loadUrl calls.
                                    return true;
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    w.setFirsttimeloadedcomplete(true);
                                    // A removal shifts later children left by one, so i is stepped
                                    // back to recheck that index.
                                    for (int i = 0; i < interactiveContainter.getChildCount(); i++) {
                                        View v = interactiveContainter.getChildAt(i);
                                        if (v.getTag() != null && v.getTag().equals("webview" + String.valueOf(view.getId()))) {
                                            interactiveContainter.removeView(v);
                                            i--;
                                        }
                                    }
                                    interactiveContainter.removeView(interactiveContainter.findViewWithTag("webview" + String.valueOf(view.getId())));
                                }

                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    // The 20-pixel spinner is centred on the viewer by subtracting
                                    // half its size; with x 100 and w 300 the left margin is 100 +
                                    // 150 - 10 = 240, plus offsetX where applied.
                                    if (w.isShowLoadingIndicator() && visibleloadings.contains(view.getId())) {
                                        RelativeLayout progresslayout = new RelativeLayout(activity);
                                        progresslayout.setTag("webview" + String.valueOf(view.getId()));
                                        ProgressBar pb = new ProgressBar(activity);

                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(20, 20);

                                        if (defaultPage) {
                                            lp.setMargins((int) (ReaderApplication.offsetX + (webviewerx + (webviewerw / 2) - 10)), (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + webviewery + (ReaderApplication.offsetY + (webviewerh / 2) - 10)), 0, 0);
                                        } else {
                                            // Portrait non-default pages omit the global offsets;
                                            // landscape and default pages include them.
                                            if (TwixlReaderAndroidActivity.isPortrait) {
                                                lp.setMargins(Math.round(webviewerx + (webviewerw / 2) - 10), (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + webviewery + (webviewerh / 2) - 10), 0, 0);
                                            } else {
                                                lp.setMargins((int) (ReaderApplication.offsetX + (webviewerx + (webviewerw / 2) - 10)), (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + webviewery + (ReaderApplication.offsetY + (webviewerh / 2) - 10)), 0, 0);
                                            }
                                        }
                                        progresslayout.addView(pb, lp);
                                        interactiveContainter.addView(progresslayout);
                                    }
                                }
                            }
        );

        if (w.isTransparent()) {
            // Below Jelly Bean, a software layer is set before the background is cleared to
            // transparent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // Below Jelly Bean, transparency is rendered through a software layer.
                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            wv.setBackgroundColor(Color.TRANSPARENT);
        }
        interactiveContainter.addView(wv.getLayout(), lp);
    }

    private static void loadInlineWebviewer(TwixlReaderAndroidActivity activity, String url) {
        // When the URL needs a connection and none is available, the link tap does nothing.
        if (!TMWebview.connectionNeededUrl(url) || Util.hasNetworkConnection(activity)) {
            UIEmbeddedWebviewer inline_webviewer = new UIEmbeddedWebviewer();
            inline_webviewer.launch(activity, url);
        }
    }

}
