// Stand-in for the Play Store behind the Google Play Billing client (com.android.billingclient.api),
// a billing service that can't be had here. It sells the small catalog in play-store-catalog.json
// (next to this class on the class path) and takes no payment: every billing flow ends
// USER_CANCELED, and it owns no purchase. Only tests give it purchases, through give().
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {
    private static Map<String, ProductDetails> sCatalog;
    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();

    private PlayStore() {
    }

    /** Makes the store own this purchase (tests only). */
    public static synchronized void give(Purchase purchase) {
        sOwnedPurchases.add(purchase);
    }

    public static synchronized void clear() {
        sOwnedPurchases.clear();
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalog().get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                result.add(details);
            }
        }
        return result;
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : sOwnedPurchases) {
            ProductDetails details = catalog().get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    /** The owned purchase of the flow's product, or null: no payment is taken here. */
    static synchronized Purchase checkout(BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        for (Purchase purchase : sOwnedPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized boolean consume(String purchaseToken) {
        return sOwnedPurchases.remove(find(purchaseToken));
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        if (purchase == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            sOwnedPurchases.set(sOwnedPurchases.indexOf(purchase), new Purchase(json.toString(), purchase.getSignature()));
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : sOwnedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static Map<String, ProductDetails> catalog() {
        if (sCatalog == null) {
            sCatalog = new LinkedHashMap<>();
            try (InputStream input = PlayStore.class.getResourceAsStream("play-store-catalog.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                input.transferTo(bytes);
                JSONArray products = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    ProductDetails details = new ProductDetails(products.getJSONObject(i));
                    sCatalog.put(details.getProductId(), details);
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("play-store-catalog.json", e);
            }
        }
        return sCatalog;
    }
}
