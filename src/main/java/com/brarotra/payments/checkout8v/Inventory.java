/*
 * Keeps billing product details and purchases in maps keyed by product id. Package-private add
 * methods fill the maps, and public lookups read them. A purchase that covers several products is
 * stored once under each of its ids. For that reason getAllPurchases removes duplicates, and
 * erasePurchase drops every id listed by the erased purchase.
 */
package com.brarotra.payments.checkout8v;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, ProductDetails> mProductMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    void addProductDetails(ProductDetails details) {
        mProductMap.put(details.getProductId(), details);
    }

    public ProductDetails getProductDetails(String sku) {
        return mProductMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mProductMap.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        if (purchase == null)
            return;
        List<String> products = purchase.getProducts();
        // Each id of the purchase maps to the same Purchase object, and a later purchase for the
        // same id replaces the earlier one.
        for (String product: products) {
            mPurchaseMap.put(product, purchase);
        }
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        List<Purchase> purchases = new ArrayList<>(mPurchaseMap.values());
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase: purchases) {
            // contains compares with equals, so a purchase stored under ids A and B comes back
            // once; the check is quadratic in the number of stored entries.
            if (!result.contains(purchase)) {
                result.add(purchase);
            }
        }
        return result;
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        if (!mPurchaseMap.containsKey(sku)) return;
        Purchase purchase = mPurchaseMap.get(sku);
        mPurchaseMap.remove(sku);
        if (purchase != null) {
            List<String> products = purchase.getProducts();
            // Also removes the purchase's other ids, whatever they currently map to, so
            // hasPurchase turns false for all of them.
            for (String product: products) {
                if (mPurchaseMap.containsKey(product))
                    mPurchaseMap.remove(product);
            }
        }
    }
}
