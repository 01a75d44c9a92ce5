package com.allalin.kiosk.IAP.model;

/**
 * A subscription of the kiosk catalogue. The identifier is the store's subscription id (SKU).
 */
public class Subscription {

    private String identifier;
    private String title = "";

    public Subscription(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
