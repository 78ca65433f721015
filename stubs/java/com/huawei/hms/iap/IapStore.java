// Stand-in for Huawei IAP (com.huawei.hms.iap), a billing service that is not served; see IapStore.
// The store behind the client: it sells the small catalog in iap-catalog.json (next to this class
// on the class path), owns no purchase and takes no payment. Only tests give it purchases (give)
// or sign it out (signOut).
package com.huawei.hms.iap;

import com.huawei.hms.iap.entity.ProductInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class IapStore {
    public static final String EXTRA_RETURN_CODE = "returnCode";
    public static final String EXTRA_ERR_MSG = "errMsg";
    public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    static final int PAYMENT_CANCELED = 60000;
    static final int PRODUCT_INVALID = 60003;
    static final int ACCOUNT_NOT_LOGGED_IN = 60050;
    static final int PRODUCT_NOT_OWNED = 60052;

    private static JSONArray sCatalog;
    private static boolean sSignedIn = true;
    private static final List<String> sOwnedPurchases = new ArrayList<>();

    private IapStore() {
    }

    /** Makes the store own a purchase, given as its JSON (tests only). */
    public static synchronized void give(String inAppPurchaseData) {
        sOwnedPurchases.add(inAppPurchaseData);
    }

    public static synchronized void signOut() {
        sSignedIn = false;
    }

    public static synchronized void clear() {
        sOwnedPurchases.clear();
        sSignedIn = true;
    }

    static synchronized boolean isSignedIn() {
        return sSignedIn;
    }

    static synchronized void signIn() {
        sSignedIn = true;
    }

    static synchronized List<String> ownedPurchases() {
        return new ArrayList<>(sOwnedPurchases);
    }

    /** The owned purchase of the product, or null: no payment is taken here. */
    static synchronized String checkout(String productId) {
        for (String purchase : sOwnedPurchases) {
            if (productId.equals(field(purchase, "productId"))) {
                return purchase;
            }
        }
        return null;
    }

    /** Removes and returns the owned purchase with this token, or null. */
    static synchronized String consume(String purchaseToken) {
        for (String purchase : sOwnedPurchases) {
            if (purchaseToken.equals(field(purchase, "purchaseToken"))) {
                sOwnedPurchases.remove(purchase);
                return purchase;
            }
        }
        return null;
    }

    static synchronized List<ProductInfo> productInfo(List<String> productIds) {
        List<ProductInfo> result = new ArrayList<>();
        JSONArray catalog = catalog();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.optJSONObject(i);
            if (productIds.contains(product.optString("productId"))) {
                ProductInfo info = new ProductInfo();
                info.setProductId(product.optString("productId"));
                info.setPriceType(product.optInt("priceType"));
                info.setPrice(product.optString("price"));
                info.setMicrosPrice(product.optLong("microsPrice"));
                info.setCurrency(product.optString("currency"));
                info.setProductName(product.optString("productName"));
                info.setProductDesc(product.optString("productDesc"));
                result.add(info);
            }
        }
        return result;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray catalog() {
        if (sCatalog == null) {
            try (InputStream input = IapStore.class.getResourceAsStream("iap-catalog.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                input.transferTo(bytes);
                sCatalog = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("iap-catalog.json", e);
            }
        }
        return sCatalog;
    }
}
