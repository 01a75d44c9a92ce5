/*
 * Hosts one book page in a WebView, with a progress overlay and a slot for full-screen custom
 * views such as video. The constructor stores the page URL before initView inflates the layout,
 * configures the WebView and loads that URL, so this order is needed. Link taps go through a
 * WebViewClient that opens mailto and referrer-tagged links outside or in a modal, and turns local
 * file links into a pager jump when the file is a page of the book. The inner chrome client swaps
 * the WebView for a custom view and back, through customView and customViewCallback, which
 * inCustomView also reads.
 */
package com.allalin.androidreader.baker.abaker.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.util.BakerUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class BakerContainerView extends FrameLayout {


    private TwixlReaderAndroidActivity activity;
    private BakerWebView webView;
    /**
     * Created during field initialization, before the constructor body calls initView, which
     * attaches it to the WebView.
     */
    public CustomChromeClient chromeClient = new CustomChromeClient();
    private FrameLayout progressBarContainer;
    /**
     * Kept so the page can be told when its custom view goes away.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null only while a full-screen view from the page is shown.
     */
    private View customView;
    private String pageUrl;


    public BakerContainerView(TwixlReaderAndroidActivity activity, String pageUrl) {
        super(activity);
        this.activity = activity;
        this.pageUrl = pageUrl;
        initView();
    }


    public void initView() {

        // With attach set to true, inflate returns this container itself, so both children are
        // looked up inside it.
        View rootView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_collection_object, this, true);

        this.webView = (BakerWebView) rootView.findViewById(R.id.bakerwebview);
        this.progressBarContainer = (FrameLayout) rootView.findViewById(R.id.progressBarContainer);

        //ensure the HTML page is loaded with javascript enabled
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // A wide viewport with overview mode fits the page width to the screen; pinch zoom works,
        // but the on-screen zoom buttons stay hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);

        this.webView.setWebChromeClient(this.chromeClient);

        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView urlView, String url) {

                                         // Returning true stops the WebView from loading the URL,
                                         // and returning false lets it load the original request.
                                         // mailto links go to the system through ACTION_VIEW and
                                         // are then blocked by the final return true.
                                         if (url.startsWith("mailto:")) {

                                             Uri uri = Uri.parse(url);
                                             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                             activity.startActivity(intent);

                                         } else {

                                             try {
                                                 URL uriUrl = new URL(url);

                                                 //get the referrer
                                                 String referrer = "";

                                                 if (uriUrl.getQuery() != null) {

                                                     Map<String, String> queryMap = BakerUtil.splitUrlQueryString(uriUrl);
                                                     String finalQueryString = "";
                                                     for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                                                         if (entry.getKey().equals("referrer")) {
                                                             referrer = entry.getValue();
                                                         } else {
                                                             finalQueryString += URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
                                                         }
                                                     }
                                                     if (!finalQueryString.isEmpty()) {
                                                         // Drops the trailing & and adds the ?, so a=1&b=2&
                                                         // becomes ?a=1&b=2.
                                                         finalQueryString = "?" + finalQueryString.substring(0, finalQueryString.length() - 1);
                                                     }
                                                     url = url.replace("?" + uriUrl.getQuery(), finalQueryString);
                                                 }

                                                 // For links that are not files, an external referrer
                                                 // opens the rewritten URL in another app, and the
                                                 // other known referrer opens it in the activity's
                                                 // modal. Any other link returns false, so the
                                                 // WebView loads the original, unrewritten request.
                                                 if (!uriUrl.getProtocol().equals("file")) {

                                                     Log.d("REFERRER>>>", "THE REFERRER IS: " + referrer);

                                                     if (referrer.equals(activity.getString(R.string.url_external_referrer))) {
                                                         Uri uri = Uri.parse(url);

                                                         // After the intent starts, control falls to the
                                                         // final return true, so this WebView stays on its
                                                         // page.
                                                         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                         activity.startActivity(intent);

                                                     } else if (referrer.equals(activity.getString(R.string.url_gindpubs_referrer))) {
                                                         activity.openLinkInModal(url);
                                                         return true;
                                                     } else {
                                                         return false;
                                                     }
                                                 } else {

                                                     // For file links, only the last path segment is
                                                     // compared with each content entry's url, so
                                                     // /any/dir/page3.html matches an entry page3.html.
                                                     url = uriUrl.getPath().substring(uriUrl.getPath().lastIndexOf("/") + 1);

                                                     Log.d(">>>URL_DATA", "FINAL INTERNAL HTML FILENAME = " + url);
                                                     int index = -1;
                                                     // The search stops at the first match, and index
                                                     // stays -1 when no entry matches.
                                                     for (int i = 0; i < activity.getHpubBook().getContents().size() && index == -1; i++) {
                                                         if (url.equals(activity.getHpubBook().getContents().get(i).getUrl())) index = i;
                                                     }


                                                     if (index != -1) {
                                                         Log.d(getClass().toString(), "Index to load: " + index + ", page: " + (url));
                                                         // Moves the pager to the matching page and hides
                                                         // this WebView.
                                                         activity.getPager().setCurrentItem(index);
                                                         urlView.setVisibility(GONE);
                                                     } else {
                                                         // A local file that is not a book page loads here
                                                         // only if it exists on disk; otherwise the final
                                                         // return true blocks it.
                                                         File htmlFile = new File(uriUrl.getPath());
                                                         if (htmlFile.exists()) {
                                                             return false;
                                                         }
                                                     }
                                                 }


                                             } catch (MalformedURLException e) {
                                                 // A URL that java.net.URL cannot parse is logged and
                                                 // then blocked by the final return true.
                                                 Log.d(">>>URL_DATA", e.getMessage());
                                             } catch (UnsupportedEncodingException e) {

                                             }
                                         }

                                         return true;
                                     }
                                 }
        );

        // Loading comes last, after both clients are set, so progress reports for this load reach
        // the chrome client.
        this.webView.loadUrl(this.pageUrl);

    }

    public String getUrl() {
        return this.webView.getUrl();
    }

    public boolean inCustomView() {
        return (customView != null);
    }

    /**
     * Delegates to the chrome client, which returns early when no custom view is showing.
     */
    public void hideCustomView() {
        this.chromeClient.onHideCustomView();
    }

    class CustomChromeClient extends WebChromeClient {

        /**
         * The requested orientation is ignored, so this is handled the same way as the
         * two-argument form.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one custom view can show at a time: a second request is refused at once by
            // telling its callback that the view is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            webView.setVisibility(View.GONE);
            addView(view);
            // Lets the screen rotate with the sensor while the custom view is up.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (customView == null)
                return;

            // Reverses onShowCustomView: the WebView comes back, the custom view is removed, the
            // page's callback is told, and customView is cleared so inCustomView returns false
            // again.
            webView.setVisibility(View.VISIBLE);
            customView.setVisibility(View.GONE);
            removeView(customView);

            customViewCallback.onCustomViewHidden();
            customView = null;
        }


        @Override
        public void onProgressChanged(WebView view, int progress) {

            // The overlay is hidden only here, at 100 percent, and no code here shows it again for
            // later loads.
            if (100 == progress) {
                progressBarContainer.setVisibility(GONE);
            }

        }
    }


    public BakerWebView getWebView() {
        return webView;
    }
}
