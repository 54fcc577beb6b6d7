/*
 * Holds the owned purchases that IabHelper's query fills in, keyed by product id.
 */
package com.bririrex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the player owns, by product id.
 */
public class Inventory {

    /**
     * One entry per product id. A later purchase of the same product id replaces the earlier one.
     */
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns a fresh list, so changing it does not touch the inventory. Its order follows the
     * HashMap and is not fixed.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /**
     * Package-private, so only code in this package, IabHelper here, fills the inventory.
     */
    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
