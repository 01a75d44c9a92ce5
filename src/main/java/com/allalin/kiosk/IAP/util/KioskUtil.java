package com.allalin.kiosk.IAP.util;

import com.allalin.kiosk.IAP.model.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KioskUtil {

    /**
     * The identifiers of the paid products, the ones the store sells, in catalogue order. A new
     * list, so the caller may remove products from the map while going through it.
     */
    public static List<String> skusFromProducts(Map<String, Product> products) {
        List<String> skus = new ArrayList<String>();
        for (Product p : products.values()) {
            if (!p.isFree()) {
                skus.add(p.getIdentifier());
            }
        }
        return skus;
    }
}
