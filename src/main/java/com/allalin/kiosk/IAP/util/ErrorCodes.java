package com.allalin.kiosk.IAP.util;

/**
 * Error codes of the catalogue download (InventoryTask.error_code).
 */
public class ErrorCodes {

    /** No catalogue address in the settings (key kioskCatalogUrl). */
    public static final int NO_CATALOG_URL = 1;
    /** The server could not be reached, or the connection broke. */
    public static final int CONNECTION_FAILED = 2;
    /** The server answered with an HTTP status other than 200. */
    public static final int HTTP_ERROR = 3;
    /** The answer is not a catalogue in the expected JSON format. */
    public static final int BAD_RESPONSE = 4;

    /** A readable message for the code, the code included. */
    public static String getMessage(int code) {
        String message;
        switch (code) {
            case NO_CATALOG_URL:
                message = "No catalogue address is set";
                break;
            case CONNECTION_FAILED:
                message = "Could not connect to the server";
                break;
            case HTTP_ERROR:
                message = "The server answered with an error";
                break;
            case BAD_RESPONSE:
                message = "The server's answer could not be read";
                break;
            default:
                message = "Unknown error";
        }
        return message + " (" + code + ")";
    }
}
