package com.allalin.androidreader.extra;

import com.allalin.androidreader.ReaderApplication;

import java.util.Map;

/**
 * The app's settings (ReaderApplication.properties, loaded by Util.readPlist). Every getter reads
 * the settings when it is called and gives its default when the key is absent.
 */
public class PlistProperties {

    public static final String NAVIGATION_BAR_BACKGROUND_COLOR = "navigationBarBackgroundColor";
    public static final String NAVIGATION_BAR_FOREGROUND_COLOR = "navigationBarForegroundColor";
    public static final String INACTIVITY_TIMEOUT_IN_SECONDS = "inactivityTimeoutInSeconds";
    public static final String INACTIVITY_ACTION = "inactivityAction";
    public static final String ASSET_FILE_COUNT = "assetFileCount";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String KIOSK_CATALOG_URL = "kioskCatalogUrl";
    public static final String EXPIRY_DATE = "expiryDate";

    public static String getNavigationBarBackgroundColor() {
        return getString(NAVIGATION_BAR_BACKGROUND_COLOR, "#000000");
    }

    public static String getNavigationBarForegroundColor() {
        return getString(NAVIGATION_BAR_FOREGROUND_COLOR, "#FFFFFF");
    }

    /** Seconds without a touch before the inactivity action runs; 0 for never. */
    public static int getInactivityTimeoutInSeconds() {
        return (int) getDouble(INACTIVITY_TIMEOUT_IN_SECONDS, 0);
    }

    /** The tp-link run after the inactivity timeout; "" for none. */
    public static String getInactivityAction() {
        return getString(INACTIVITY_ACTION, "");
    }

    /** Number of files in the bundled publication; negative when not known. */
    public static int getAssetFileCount() {
        return (int) getDouble(ASSET_FILE_COUNT, -1);
    }

    /** The Google Play billing public key; "" when absent. */
    public static String getPublicKey() {
        return getString(PUBLIC_KEY, "");
    }

    /** Address of the kiosk's catalogue; "" when absent. */
    public static String getKioskCatalogUrl() {
        return getString(KIOSK_CATALOG_URL, "");
    }

    /** Last day the publication may be read (yyyy-MM-dd); null when it never expires. */
    public static String getExpiryDate() {
        return getString(EXPIRY_DATE, null);
    }

    private static Object get(String key) {
        Map<String, Object> properties = ReaderApplication.properties;
        return properties == null ? null : properties.get(key);
    }

    public static String getString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static double getDouble(String key, double defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                TMLog.w(PlistProperties.class, "Setting " + key + " is not a number: " + value);
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return defaultValue;
    }
}
