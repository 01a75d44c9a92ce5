package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * The reader's settings from the app's settings plist (ReaderApplication.properties). Each getter
 * reads them when called, so an instance made before the settings are loaded stays current.
 */
public class Properties {

    public static final String ALLOW_APP_RATING = "allowAppRating";
    public static final String SCROLLER_BACKGROUND = "scrollerBackground";
    public static final String APP_TYPE = "appType";
    public static final String PRODUCT_EDITION = "productEdition";
    public static final String SCRUBBER_TIMEOUT = "scrubberTimeout";
    public static final String SHARE_TEXT_AMAZON = "shareTextAmazon";
    public static final String SHARE_TEXT_GOOGLE_PLAY = "shareTextGooglePlay";
    public static final String SHARE_TYPE = "shareType";
    public static final String ANALYTICS_KEY = "analyticsKey";
    public static final String ANALYTICS_TYPE = "analyticsType";
    public static final String SCRUBBER_ACTIVE_PAGE_LABEL_COLOR = "scrubberActivePageLabelColor";
    public static final String SCRUBBER_ACTIVE_PAGE_BORDER_COLOR = "scrubberActivePageBorderColor";
    public static final String SCRUBBER_INACTIVE_PAGE_BORDER_COLOR = "scrubberInactivePageBorderColor";
    public static final String SCRUBBER_ACTIVE_PAGE_BORDER_WIDTH = "scrubberActivePageBorderWidth";
    public static final String SCRUBBER_INACTIVE_PAGE_BORDER_WIDTH = "scrubberInactivePageBorderWidth";

    public Properties() {
    }

    public boolean getAllowAppRating() {
        return PlistProperties.getBoolean(ALLOW_APP_RATING, false);
    }

    /** Colour behind the pages. */
    public String getScrollerBackground() {
        return PlistProperties.getString(SCROLLER_BACKGROUND, "#000000");
    }

    /** "explore" marks the trial app. */
    public String getAppType() {
        return PlistProperties.getString(APP_TYPE, "single");
    }

    /** "explore" marks the trial edition. */
    public String getProductEdition() {
        return PlistProperties.getString(PRODUCT_EDITION, "standard");
    }

    /** Milliseconds before the topbar and scrubber hide again. */
    public Double getScrubberTimout() {
        return PlistProperties.getDouble(SCRUBBER_TIMEOUT, 5000);
    }

    /** Share text on Amazon devices; "" turns sharing off. */
    public String getShareTextAmazon() {
        return PlistProperties.getString(SHARE_TEXT_AMAZON, "");
    }

    /** Share text on other devices; "" turns sharing off. */
    public String getShareTextGooglePlay() {
        return PlistProperties.getString(SHARE_TEXT_GOOGLE_PLAY, "");
    }

    /** "App Icon" or "Issue Cover": the image that goes with a share. */
    public String getShareType() {
        return PlistProperties.getString(SHARE_TYPE, "App Icon");
    }

    /** Null or "" when there is no analytics. */
    public String getAnalyticsKey() {
        return PlistProperties.getString(ANALYTICS_KEY, null);
    }

    public String getAnalyticsType() {
        return PlistProperties.getString(ANALYTICS_TYPE, "Google");
    }

    public String getScrubberActivePageLabelColor() {
        return PlistProperties.getString(SCRUBBER_ACTIVE_PAGE_LABEL_COLOR, "#FFFFFF");
    }

    public String getScrubberActivePageBorderColor() {
        return PlistProperties.getString(SCRUBBER_ACTIVE_PAGE_BORDER_COLOR, "#FFFFFF");
    }

    public String getScrubberInactivePageBorderColor() {
        return PlistProperties.getString(SCRUBBER_INACTIVE_PAGE_BORDER_COLOR, "#808080");
    }

    /** Border width in pixels. */
    public double getScrubberActivePageBorderWidth() {
        return PlistProperties.getDouble(SCRUBBER_ACTIVE_PAGE_BORDER_WIDTH, 2);
    }

    /** Border width in pixels. */
    public double getScrubberInactivePageBorderWidth() {
        return PlistProperties.getDouble(SCRUBBER_INACTIVE_PAGE_BORDER_WIDTH, 1);
    }
}
