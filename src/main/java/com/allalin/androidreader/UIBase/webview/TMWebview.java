package com.allalin.androidreader.UIBase.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The WebView of webviewers, web overlays and the embedded webviewer. It applies the Webviewer's
 * settings, sits in a FrameLayout (getLayout) that callers add to their containers, and shows
 * HTML5 fullscreen video over the whole window through its own WebChromeClient, so callers may
 * replace the WebViewClient.
 */
public class TMWebview extends WebView {

    public enum Webcomponent {
        EmbeddedWebviewer, Weboverlay, Webviewer
    }

    /**
     * True while a webview shows a video fullscreen; exitFullscreen ends it.
     */
    public static boolean isPlayingFullscreen = false;

    /**
     * Webviews created and not yet unloaded.
     */
    private static final ArrayList<TMWebview> liveWebviews = new ArrayList<TMWebview>();
    private static View fullscreenContainer;
    private static WebChromeClient.CustomViewCallback fullscreenCallback;
    private static TMWebview fullscreenOwner;

    private final Webcomponent webcomponent;
    private final boolean userInteractionAllowed;
    private final WebviewLayout layout;

    public TMWebview(Context context, Webviewer webviewer, Webcomponent webcomponent) {
        super(context);
        this.webcomponent = webcomponent;
        this.userInteractionAllowed = webviewer.isUserInteractionAllowed();

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Publication pages are local files.
        settings.setAllowFileAccess(true);
        if (webviewer.isScaleToFit()) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        setVerticalScrollBarEnabled(webviewer.isShowScrollbars());
        setHorizontalScrollBarEnabled(webviewer.isShowScrollbars());
        setWebChromeClient(new FullscreenChromeClient());

        layout = new WebviewLayout(context);
        layout.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        liveWebviews.add(this);
    }

    /**
     * The FrameLayout holding this webview, to be added to a container instead of the webview.
     */
    public View getLayout() {
        return layout;
    }

    /**
     * Without user interaction the webview takes no touches, so they reach the page below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!userInteractionAllowed) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Stops loading and empties the page, which also ends its sound and video.
     */
    public void unloadWebview() {
        liveWebviews.remove(this);
        if (fullscreenOwner == this) {
            exitFullscreen();
        }
        stopLoading();
        loadUrl("about:blank");
    }

    /**
     * Unloads the webviews of webviewers and web overlays. The embedded webviewer is a screen of
     * its own and is unloaded when it is hidden.
     */
    public static void unloadAllWebviews() {
        for (TMWebview webview : new ArrayList<TMWebview>(liveWebviews)) {
            if (webview.webcomponent != Webcomponent.EmbeddedWebviewer) {
                webview.unloadWebview();
            }
        }
    }

    /**
     * Removes the fullscreen video and hands it back to its webview.
     */
    public static void exitFullscreen() {
        View container = fullscreenContainer;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        // Cleared first, because the callback may call onHideCustomView again.
        fullscreenContainer = null;
        fullscreenCallback = null;
        fullscreenOwner = null;
        isPlayingFullscreen = false;

        if (container != null && container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    /**
     * True for remote http and https URLs; local files and assets need no connection.
     */
    public static boolean connectionNeededUrl(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase(Locale.ENGLISH);
        return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
    }

    public static void showNoConnectionDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.noConnection)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Context context = getContext();
            // One fullscreen video at a time, and only over an activity's window.
            if (isPlayingFullscreen || !(context instanceof Activity)) {
                callback.onCustomViewHidden();
                return;
            }
            TMLog.d(TMWebview.class, "Show fullscreen video");

            FrameLayout container = new FrameLayout(context);
            container.setBackgroundColor(Color.BLACK);
            // Touches stay with the video and do not reach the page below.
            container.setClickable(true);
            container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ViewGroup decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            decorView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            fullscreenContainer = container;
            fullscreenCallback = callback;
            fullscreenOwner = TMWebview.this;
            isPlayingFullscreen = true;
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }
    }

    /**
     * The FrameLayout around a webview. Its OnTouchListener sees each touch before the webview
     * does and keeps the touch from it by returning true.
     */
    private static class WebviewLayout extends FrameLayout {
        private OnTouchListener touchListener;

        WebviewLayout(Context context) {
            super(context);
        }

        @Override
        public void setOnTouchListener(OnTouchListener listener) {
            this.touchListener = listener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (touchListener != null && touchListener.onTouch(this, event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
