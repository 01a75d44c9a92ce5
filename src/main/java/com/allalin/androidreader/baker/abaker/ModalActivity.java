package com.allalin.androidreader.baker.abaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a link from a book page full screen in a WebView, in the reader's orientation. Back closes
 * it.
 */
public class ModalActivity extends Activity {

    /**
     * The extra keys TwixlReaderAndroidActivity.openLinkInModal writes.
     */
    public static final String MODAL_URL = "com.giniem.gindpubs.MODAL_URL";
    public static final String ORIENTATION = "com.giniem.gindpubs.ORIENTATION";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra(ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed inside the modal load here rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(MODAL_URL));
    }
}
