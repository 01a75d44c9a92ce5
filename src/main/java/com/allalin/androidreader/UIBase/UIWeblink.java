package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

/**
 * Static class to call when a wl has to be precessed.
 * Shows different classes of processing urls
 *
 */
public class UIWeblink {
    
    /**
     * Main method for processing urls. 
     * Checks data first. 
     * When network needed but no network there, it shows an alert.
     * 
     * @param activity : The main activity amongst other for resources
     * @param url : The url to process
     */
    public static void doWeblink(TwixlReaderAndroidActivity activity, String url) {
        // Tracked before any handling, so URLs that later fail are counted too.
        Analytics.trackPageView(false, new String[] {"weblink", url});

        try {
            Uri uri = Uri.parse(url);
            // The order of checks matters: mailto, then a .pdf suffix, then the device browser
            // flag, then tp links, then facebook schemes, then the webviewer. The first match
            // wins.
            if (url.startsWith("mailto:")) {
                ActivityLauncher.launchMail(activity, url);
            } else if(url.endsWith(".pdf")){
                PdfUtil.handlePdf(activity, url);
            }else if (url.contains("tp-open-in-device-browser=1")) {
                ActivityLauncher.launchBrowser(activity, url);
            } else {
                if(TpLinkUtil.tpLinkDetect(activity, url)){
                    TMLog.w(UIWeblink.class, "Special tp link detected : " + url);
                }else{

                    //Checking for facebook urls and processing them likewise
                    try {
                        // A URL with no scheme gives null here; the resulting NullPointerException
                        // is swallowed and the URL falls through to the webviewer.
                        if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);
                            return;
                        }
                    } catch (Exception e) {}
                    
                    // The no-connection dialog appears only for URLs that TMWebview says need the
                    // network.
                    if (TMWebview.connectionNeededUrl(url) && !Util.hasNetworkConnection(activity)) {
                        TMWebview.showNoConnectionDialog(activity);
                    } else {
        
                        //This will load the url into our own native webviewer.
                        UIEmbeddedWebviewer inline_webviewer = new UIEmbeddedWebviewer();
                        inline_webviewer.launch(activity, url);
                    }
                }
            }
        } catch (Exception e) {
            TMLog.e(UIWeblink.class, "Failed to load URL: " + url, e);

            // Any failure above ends in a short toast with the "errorwebview" string.
            int errorWebviewStringId = Resource.getStringInt(activity, "errorwebview");
            Toast.makeText(activity, activity.getResources().getString(errorWebviewStringId),
                    Toast.LENGTH_SHORT).show();

        }
    }
}
