package com.allalin.kiosk.IAP.model;

/**
 * One issue of the kiosk catalogue. The identifier is also the store's product id (SKU).
 */
public class Product {

    public enum Status {
        NOT_PURCHASED,
        PURCHASED
    }

    public String identifier;
    private String title = "";
    private boolean free = false;
    private Status status = Status.NOT_PURCHASED;
    /** The store's formatted price; null until the store has given one. */
    private String price;

    public Product(String identifier) {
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

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
