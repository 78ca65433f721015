/*
 * Wraps the billing library's client in a single enum instance that the Unity activity drives
 * through public calls, and reports results to a BillingListener, mostly as JSON strings on
 * success or as codes with messages on failure. Most operations check for a built client, then
 * send their request through executeServiceRequest, which runs it at once when connected or first
 * starts a connection and runs it from the setup callback. Inventory and purchase queries each
 * walk a queue of product types, one response at a time, and fill a shared map of product details
 * keyed by product id; purchase flows and JSON building read that map. A flag allows one purchase
 * flow at a time. startSetup must run first, because it creates the client and sets the listener
 * that every other call uses.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance, so the listener, client, product cache and in-flight flags are shared by every
 * caller. It also receives purchase updates, because startSetup registers it as the client's
 * purchases listener.
 */
public enum BillingService implements PurchasesUpdatedListener {
    INSTANCE;

    /**
     * Code passed to the listener for failures detected here rather than by the billing library,
     * such as a missing client, an unknown product or a JSON build error.
     */
    static final int BILLING_SERVICE_ERROR = 100;
    /**
     * Code used only by ensureFinishPausedPurchase when it abandons a purchase flow that is still
     * marked active.
     */
    static final int PURCHASE_CANCELED_BY_APP_PAUSING = 102;
    /**
     * Top-level keys of the JSON objects handed to the listener: Products holds product detail
     * entries and Purchases holds purchase entries.
     */
    static final String JSON_PRODUCTS = "Products";
    static final String JSON_PURCHASES = "Purchases";

    static final String TAG = "BillingService";

    /**
     * Product details cache keyed by product id. queryInventory clears it and refills it per
     * product type, and purchase queries add details for owned products not yet cached. purchase
     * refuses ids that are not found here, and queryPurchasesToJsonString reads it for every owned
     * purchase.
     */
    private HashMap<String, ProductDetails> mProductDetailsArrayMap = new HashMap<>();

    private boolean mDebugLog = false;
    /**
     * True after a setup callback reports OK and false after a disconnect. executeServiceRequest
     * reads it to decide whether to connect before sending a request.
     */
    private boolean mIsServiceConnected;
    private BillingClient mBillingClient;
    private BillingListener mListener;
    /**
     * Set when purchase starts validating, and cleared on its failure paths, by onPurchasesUpdated
     * and by ensureFinishPausedPurchase. While it is true, further purchase calls fail at once.
     */
    private boolean mIsInPurchase = false;
    private Activity mUnityActivity;
    /**
     * Batches still to fetch in the current inventory query. The head is polled when the query
     * starts and again after each successful details response.
     */
    private Queue<QueryProductId> mQueryProductIds = new ArrayDeque<>();
    /**
     * Product types still to scan in the current purchases query, polled by requestQueryPurchases
     * and then by queryPurchasesFinished.
     */
    private Queue<String> mQueryPurchaseProductTypes = new ArrayDeque<>();

    /**
     * Purchases in the PURCHASED state gathered across every type of the current purchases query.
     * They are serialized once the type queue is empty.
     */
    private List<Purchase> mPurchasesList = new ArrayList<>();

    /**
     * Callback pair for executeServiceRequest: execute sends the request once a connection exists,
     * and connectionFailed receives the setup response code when a new connection fails.
     */
    private interface BillingExecuteListener {
        void execute();
        void connectionFailed(int responseCode, String message);
    }

    /**
     * One queued batch for the inventory query: the ids to fetch and the single product type that
     * all of them share.
     */
    class QueryProductId {
        private String[] ids;
        private String productType;

        QueryProductId(String[] ids, String productType) {
            this.ids = ids;
            this.productType = productType;
        }
    }

    public void enableLogging(boolean enableLog){
        mDebugLog = enableLog;
    }

    /**
     * Ends the connection only when the client reports ready, then drops the client. Later calls
     * that check for the client report BillingService Unavailable until startSetup runs again.
     */
    public void dispose(){
        logDebug( "Disposing the BillingClient.");
        if (mBillingClient != null) {
            if(mBillingClient.isReady())
                mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Stores the listener and builds a client that sends purchase updates to this instance and
     * accepts pending purchases, then connects. Passing false makes setupSucceeded or setupFailed
     * run on a new worker thread instead of the main thread.
     */
    public void startSetup(BillingListener listener){
        logDebug("Starting setup.");

        mListener = listener;

        // Captured once here and used for every later launch of a billing flow.
        mUnityActivity = UnityPlayer.currentActivity;

        mBillingClient = BillingClient.newBuilder(mUnityActivity).setListener(this).enablePendingPurchases().build();

        // Start setup. This is asynchronous and the specified listener will
        // be called once setup completes.
        startServiceConnection(new BillingExecuteListener() {
            @Override
            public void execute() {
                mListener.setupSucceeded();
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                mListener.setupFailed(responseCode, message);
            }
        }, false);
    }

    /**
     * Fetches product details as a chain. The in-app batch, if any, is queued before the
     * subscription batch; the head is requested now, and each OK response requests the next.
     * Example: two in-app ids and one subscription id make two batches. The first response fills
     * the map and polls the subscription batch. The second response finds the queue empty and
     * reports all three products in one JSON string.
     */
    public void queryInventory(String[] inAppProductIds, String[] subsProductIds){
        logDebug("Querying inventory.");

        // The queue and the cache are both reset before the client check, so a call made after
        // dispose also leaves the cache empty.
        mQueryProductIds.clear();
        mProductDetailsArrayMap.clear();

        if(mBillingClient == null){
            mListener.queryInventoryFailed( BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        if(inAppProductIds != null && inAppProductIds.length > 0)
            mQueryProductIds.add(new QueryProductId(inAppProductIds, BillingClient.ProductType.INAPP));
        if(subsProductIds != null && subsProductIds.length > 0)
            mQueryProductIds.add(new QueryProductId(subsProductIds, BillingClient.ProductType.SUBS));

        // Null and empty arrays add no batch. When neither array has ids, nothing is queried and
        // the failure is reported at once.
        if(mQueryProductIds.size() == 0){
            mListener.queryInventoryFailed( BILLING_SERVICE_ERROR, "ProductIds is not Exist.");
            return;
        }

        // Only the first batch starts here; the rest are polled in
        // onProductDetailsResponseListener after each answer.
        QueryProductId queryProductId = mQueryProductIds.poll();
        if(queryProductId != null){
            queryInventory(queryProductId.ids, queryProductId.productType);
        } else {
            mListener.queryInventoryFailed( BILLING_SERVICE_ERROR, "query ProductId is not Exist.");
        }
    }

    /**
     * Builds one details request covering every id in the batch with the given type. It goes
     * through executeServiceRequest, so a lost connection is restored first, and the response
     * continues the chain in onProductDetailsResponseListener.
     */
    private void queryInventory(String[] productIds, String productType){

        logDebug("Querying(productIds) Type " + productType + ":");

        // Create a QueryProductDetailsParams object and set the id type and list of ids.
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();

                for (String id: productIds){
                    logDebug(id);
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(productType)
                            .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(products).build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {
                                onProductDetailsResponseListener(billingResult, productDetailsList);
                            }
                        });
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                mListener.queryInventoryFailed(responseCode, message);
            }
        });
    }
    /**
     * Continues or ends the inventory chain. A non-OK result stops the chain and passes on the
     * library's code. Batches still queued stay there until the next queryInventory clears them.
     */
    private void onProductDetailsResponseListener(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList){
        logDebug("queryProductDetailsAsync finished.");

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.queryInventoryFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("queryProductDetailsAsync", billingResult.getDebugMessage()));
        } else {
            for(ProductDetails productDetails : productDetailsList) {
                logDebug("onProductDetailsResponseListener mProductDetailsArrayMap put : " + productDetails);
                // Keyed by product id, so a product returned twice keeps only its latest details.
                mProductDetailsArrayMap.put(productDetails.getProductId(), productDetails);
            }
            // Returning here holds back the success callback until the last batch has answered, so
            // the listener gets one combined result.
            if (mQueryProductIds.size() > 0) {
                QueryProductId queryProductId = mQueryProductIds.poll();
                if (queryProductId != null) {
                    queryInventory(queryProductId.ids, queryProductId.productType);
                    return;
                }
            }
            // Serializes every cached product, not just this response's products; this is what
            // merges the in-app and subscription batches.
            String json = productDetailsToJsonString(mProductDetailsArrayMap.values());
            if(json == null){
                mListener.queryInventoryFailed( BILLING_SERVICE_ERROR, "Json Parse Error.");
            }
            else{
                mListener.queryInventorySucceeded(json);
            }
        }
    }

    /**
     * Purchase with no subscription being replaced. The replacement mode argument only takes
     * effect when an old product id is given, so here it does not change the flow.
     */
    public void purchase(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String basePlanId, String offerId) {
        purchase(productId, obfuscatedAccountId, obfuscatedProfileId, null, BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION, basePlanId, offerId);
    }

    /**
     * The variants from here on replace the subscription oldProductId with productId, and differ
     * only in the replacement mode they pass on. Both ids must be in the cached details.
     */
    public void purchaseWithTimeProration(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String oldProductId, String basePlanId, String offerId) {
        purchase(productId, obfuscatedAccountId, obfuscatedProfileId, oldProductId, BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION, basePlanId, offerId);
    }

    public void purchaseWithChargeProratedPrice(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String oldProductId, String basePlanId, String offerId) {
        purchase(productId, obfuscatedAccountId, obfuscatedProfileId, oldProductId, BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE, basePlanId, offerId);
    }

    public void purchaseWithoutProration(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String oldProductId, String basePlanId, String offerId) {
        purchase(productId, obfuscatedAccountId, obfuscatedProfileId, oldProductId, BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION, basePlanId, offerId);
    }

    public void purchaseWithFullPrice(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String oldProductId, String basePlanId, String offerId) {
        purchase(productId, obfuscatedAccountId, obfuscatedProfileId, oldProductId, BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE, basePlanId, offerId);
    }

    public void purchaseWithDeferred(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String oldProductId, String basePlanId, String offerId) {
        purchase(productId, obfuscatedAccountId, obfuscatedProfileId, oldProductId, BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED, basePlanId, offerId);
    }

    /**
     * Validates the input, builds the billing flow parameters, then either launches the flow or
     * first looks up the old purchase token when a subscription is being replaced. The checks run
     * in a fixed order: client present, no purchase already active, product cached, old product
     * cached.
     */
    private void purchase(String productId, String obfuscatedAccountId, String obfuscatedProfileId, String oldProductId, @BillingFlowParams.SubscriptionUpdateParams.ReplacementMode int subscriptionReplacementMode, String basePlanId, String offerId) {
        if(mBillingClient == null){
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        if(mIsInPurchase){
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "Purchase processing now.");
            return;
        }

        // The flag is set before the product checks, so each early return below must clear it
        // again or every later purchase would stay blocked.
        mIsInPurchase = true;

        if(!mProductDetailsArrayMap.containsKey(productId)){
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "Did not get the ProductDetail.");
            mIsInPurchase = false;
            return;
        }

        if(oldProductId != null && !mProductDetailsArrayMap.containsKey(oldProductId)){
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "Did not get the OldProductDetail.");
            mIsInPurchase = false;
            return;
        }

        // Both lookups above succeeded, so this get finds the details.
        final ProductDetails productDetails = mProductDetailsArrayMap.get(productId);

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder();

        productDetailsParams.setProductDetails(productDetails);
        // A subscription needs an offer token chosen by base plan and offer id; a one-time product
        // is sent with its details only.
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            String offerToken = "";
            for(ProductDetails.SubscriptionOfferDetails offerDetails: productDetails.getSubscriptionOfferDetails()) {
                // Objects.equals lets a null offerId select the base plan's offer whose offer id
                // is also null. If several offers match, the last one wins. If none matches, the
                // initial token is passed on unchanged.
                if(offerDetails.getBasePlanId().equals(basePlanId) && Objects.equals(offerDetails.getOfferId(), offerId)) {
                    offerToken = offerDetails.getOfferToken();
                }
            }
            productDetailsParams.setOfferToken(offerToken);
        }
        // Each flow carries exactly one product.
        List<BillingFlowParams.ProductDetailsParams> products = Arrays.asList(productDetailsParams.build());

        final BillingFlowParams.Builder billingFlowParamBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(products);
        // The profile id is attached only together with an account id, so a profile id given alone
        // is dropped.
        if (obfuscatedAccountId != null) {
            billingFlowParamBuilder.setObfuscatedAccountId(obfuscatedAccountId);
            if(obfuscatedProfileId != null) {
                billingFlowParamBuilder.setObfuscatedProfileId(obfuscatedProfileId);
            }
        }

        // Replacing a subscription needs the token of the owned old purchase. Owned subscriptions
        // are therefore queried first, and the launch continues in
        // onPurchasesResponseFromPurchase.
        if (oldProductId != null) {
            executeServiceRequest(new BillingExecuteListener() {
                @Override
                public void execute() {
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                            onPurchasesResponseFromPurchase(billingResult, purchases, oldProductId, subscriptionReplacementMode, billingFlowParamBuilder);
                        }
                    });
                }

                @Override
                public void connectionFailed(int responseCode, String message) {
                    mListener.queryPurchasesFailed(responseCode, message);
                }
            });
        } else {
            // No replacement, so the flow launches with the parameters built so far.
            purchaseRequest(billingFlowParamBuilder.build());
        }
    }

    /**
     * Finds the token for oldProductId by comparing it with the first product id of each owned
     * subscription and keeping the first match. It then attaches that token with the replacement
     * mode and launches. Each failure here clears the purchase flag.
     */
    private void onPurchasesResponseFromPurchase(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases, String oldProductId, @BillingFlowParams.SubscriptionUpdateParams.ReplacementMode int subscriptionReplacementMode, BillingFlowParams.Builder billingFlowParamBuilder) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "Did not get the Purchase Information.");
            mIsInPurchase = false;
            return;
        }

        String oldToken = null;

        for (Purchase purchase : purchases) {
            if(oldProductId.equals(getPurchaseProductId(purchase))){
                oldToken = purchase.getPurchaseToken();
                break;
            }
        }

        if(oldToken == null){
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "Did not get the PurchaseToken.");
            mIsInPurchase = false;
            return;
        }

        BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldToken)
                .setSubscriptionReplacementMode(subscriptionReplacementMode)
                .build();

        // The builder passed in from purchase is completed here, so the update parameters come
        // last, just before build.
        billingFlowParamBuilder.setSubscriptionUpdateParams(updateParams);

        purchaseRequest(billingFlowParamBuilder.build());
    }

    /**
     * Launches the purchase screen. Passing true makes a reconnect run execute on the main thread
     * through a main-looper Handler; when already connected, execute runs on the caller's thread.
     */
    private void purchaseRequest(final BillingFlowParams billingFlowParams){
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                BillingResult billingResult = mBillingClient.launchBillingFlow(mUnityActivity, billingFlowParams);
                // The launch result is only logged here; the outcome of the purchase arrives in
                // onPurchasesUpdated.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logError("Failed to launchBillingFlow. code: " + billingResult.getResponseCode() + " message:" + billingResult.getDebugMessage());
                }
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                mListener.purchaseFailed(responseCode, message);
                mIsInPurchase = false;
            }
        }, true);
    }

    /**
     * Called by the billing library when a launched flow ends or purchases change. An OK result
     * with no list gives a bare success. Otherwise each purchase gets its own success callback
     * with its JSON, and its item type comes from the cached details, or is null when the product
     * is not cached. Any other code, including a user cancel, is reported as a failure with the
     * library's code. Every path clears the purchase flag.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases){
        if(mBillingClient == null){
            mListener.purchaseFailed( BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            mIsInPurchase = false;
            return;
        }

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                mListener.purchaseSucceeded();
            } else {
                for (Purchase purchase : purchases) {
                    String productType = null;
                    if(mProductDetailsArrayMap.containsKey(getPurchaseProductId(purchase)))
                        productType = mProductDetailsArrayMap.get(getPurchaseProductId(purchase)).getProductType();
                    // A null item type leaves the itemType key out, since JSONObject.put with a
                    // null value removes the key.
                    JSONObject purchaseJson = getPurchaseWithItemTypeJson(purchase, productType);
                    if(purchaseJson == null){
                        mListener.purchaseFailed( BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else{
                        mListener.purchaseSucceeded(purchaseJson.toString());
                    }
                }
            }

            mIsInPurchase = false;
        } else {
            mListener.purchaseFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("onPurchasesUpdated", billingResult.getDebugMessage()));
            mIsInPurchase = false;
        }
    }

    /**
     * Abandons a purchase flow that is still marked active: it reports
     * PURCHASE_CANCELED_BY_APP_PAUSING and clears the flag. Returns true only in that case, and
     * false when there is no client or no active flow.
     */
    public boolean ensureFinishPausedPurchase(){
        logDebug("Ensure finish paused purchase.");

        if(mBillingClient == null)
            return false;

        if(!mIsInPurchase)
            return false;

        mListener.purchaseFailed( PURCHASE_CANCELED_BY_APP_PAUSING, "Purchase canceled by app pausing.");

        mIsInPurchase = false;

        return true;
    }

    /**
     * Same as the three-argument form with a null payload.
     */
    public void consume(final String productId, final String purchaseToken){
        consume(productId, purchaseToken, null);
    }

    /**
     * Consumes a purchase token. On success it reports JSON with productId and purchase_token,
     * built from the caller's product id and the token the library sends back.
     */
    public void consume(final String productId, final String purchaseToken, String developerPayload){
        logDebug("Consuming token:"+purchaseToken+" productId:"+productId);

        if(mBillingClient == null){
            mListener.consumeFailed( BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }


        ConsumeResponseListener consumeListener =
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        logDebug("Consume finished.");

                        // Any code other than OK goes to consumeFailed with the library's code and
                        // a formatted debug message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            String json = consumeResultToJsonString(productId, purchaseToken);
                            if(json == null){
                                mListener.consumeFailed( BILLING_SERVICE_ERROR, "Json Parse Error.");
                            }
                            else{
                                mListener.consumeSucceeded(json);
                            }
                        } else {
                            mListener.consumeFailed( billingResult.getResponseCode(), createFailedMessageFromBillingResult("consume", billingResult.getDebugMessage()));
                        }
                    }
                };

        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // Sent without the main-thread option, so after a reconnect consumeAsync runs on a new
        // worker thread.
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                mBillingClient.consumeAsync(consumeParams, consumeListener);
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                mListener.consumeFailed(responseCode, message);
            }
        });
    }

    /**
     * Same as the three-argument form with a null payload.
     */
    public void acknowledge(final String productId, final String purchaseToken){
        acknowledge(productId, purchaseToken, null);
    }

    /**
     * Acknowledges a purchase token. Owned subscriptions are queried first, so a purchase that is
     * already acknowledged can be reported without a new request. Only subscription purchases are
     * checked, so an in-app token goes on to a new acknowledge request.
     */
    public void acknowledge(final String productId, final String purchaseToken, String developerPayload){
        logDebug("Acknowledge token:"+purchaseToken+" productId:"+productId);

        if(mBillingClient == null){
            mListener.acknowledgeFailed( BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        onPurchasesResponseFromAcknowledge(billingResult, purchases, productId, purchaseToken);
                    }
                });
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                // When the connection fails before the lookup, the listener is told through
                // queryPurchasesFailed.
                mListener.queryPurchasesFailed(responseCode, message);
            }
        });
    }

    /**
     * Handles the subscription lookup for acknowledge. A match needs the same token, the same
     * first product id and the acknowledged state. Anything else, including no match at all, falls
     * through to a real acknowledge request.
     */
    private void onPurchasesResponseFromAcknowledge(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases, String productId, String purchaseToken) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.acknowledgeFailed(billingResult.getResponseCode(), "query purchases failed from acknowledge.");
            return;
        }

        // A purchase that is already acknowledged is reported as succeeded without a new request.
        for (Purchase purchase : purchases) {
            if (purchaseToken.equals(purchase.getPurchaseToken()) && productId.equals(getPurchaseProductId(purchase)) && purchase.isAcknowledged()) {
                logDebug("already acknowledged.");
                String json = acknowledgeResultToJsonString(productId);
                if (json == null) {
                    mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                } else {
                    mListener.acknowledgeSucceeded(json);
                }
                return;
            }
        }

        AcknowledgePurchaseResponseListener acknowledgeListener =
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        logDebug("Acknowledge finished.");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            String json = acknowledgeResultToJsonString(productId);
                            if (json == null) {
                                mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                            } else {
                                mListener.acknowledgeSucceeded(json);
                            }
                        } else {
                            mListener.acknowledgeFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("acknowledge", billingResult.getDebugMessage()));
                        }
                    }
                };

        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The acknowledge goes through executeServiceRequest again, so a connection lost since the
        // lookup is restored before sending.
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                mListener.acknowledgeFailed(responseCode, message);
            }
        });
    }

    /**
     * Debug output is gated by enableLogging; logError below writes regardless of that setting.
     */
    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    private void logError(String msg) {
        Log.e(TAG, "**** Error: " + msg);
    }

    /**
     * Starts a connection. When setup finishes, it runs the listener's execute on OK, or
     * connectionFailed with the setup code otherwise. The callback is not run inline: it is posted
     * to the main looper when isRunInCreateThread is true, or run on a freshly started thread when
     * false.
     */
    private void startServiceConnection(final BillingExecuteListener executeListener, final boolean isRunInCreateThread) {
        mBillingClient.startConnection(new BillingClientStateListener() {

            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                logDebug( "Setup finished. Response code: " + billingResult.getResponseCode());

                Runnable runnable;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Marking the service as connected lets later requests skip reconnecting until
                    // a disconnect clears the flag.
                    mIsServiceConnected = true;
                    logDebug("Setup Success.");

                    runnable = new Runnable() {
                        public void run() {
                            executeListener.execute();
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        public void run() {
                            // The library's debug message is replaced by fixed text; only the
                            // response code is passed through.
                            executeListener.connectionFailed(billingResult.getResponseCode(), "Billing Setup Failure.");
                        }
                    };
                }

                // true runs the listener on the main thread, false on a new worker thread
                if (isRunInCreateThread) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(runnable);
                } else {
                    Thread t = new Thread(runnable);
                    t.start();
                }
            }

            // Only clears the flag and tries no reconnect here; the next executeServiceRequest
            // starts a new connection.
            public void onBillingServiceDisconnected() {
                logDebug("Service Disconnected.");
                mIsServiceConnected = false;
            }
        });
    }
    /**
     * By default, a reconnect's callback runs on a new worker thread.
     */
    private void executeServiceRequest(BillingExecuteListener executeListener) {
        executeServiceRequest(executeListener, false);
    }

    /**
     * When already connected, the request runs synchronously on the calling thread. So the thread
     * a request runs on depends on the connection state at call time. Otherwise a new connection
     * starts, with its own setup callback for this request.
     */
    private void executeServiceRequest(BillingExecuteListener executeListener, boolean isRunInCreateThread) {
        if (mIsServiceConnected) {
            executeListener.execute();
        } else {
            startServiceConnection(executeListener, isRunInCreateThread);
        }
    }

    /**
     * Queries owned purchases of both types, in-app first and then subscriptions, and reports them
     * in one JSON result after both are scanned. Example: one owned in-app item and one owned
     * subscription give a Purchases array of two entries. The Products array then holds the in-app
     * entry plus one entry per base plan of the subscription.
     */
    public void queryPurchases(){
        logDebug("queryPurchases.");

        // The queue and the result list are cleared before the client check, which drops leftovers
        // from an earlier query that stopped on a failure.
        mQueryPurchaseProductTypes.clear();
        mPurchasesList.clear();

        if (mBillingClient == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // Queued order decides scan order: in-app results come before subscription results in the
        // Purchases array.
        mQueryPurchaseProductTypes.add(BillingClient.ProductType.INAPP);
        mQueryPurchaseProductTypes.add(BillingClient.ProductType.SUBS);

        requestQueryPurchases();
    }

    /**
     * Same flow for a single type. execQueryPurchases treats any value other than the subscription
     * type as in-app.
     */
    public void queryPurchases(String productType){
        logDebug("queryPurchases.");

        mQueryPurchaseProductTypes.clear();
        mPurchasesList.clear();

        if(mBillingClient == null){
            mListener.queryPurchasesFailed( BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        mQueryPurchaseProductTypes.add(productType);

        requestQueryPurchases();
    }

    /**
     * Polls the first queued type and starts its scan once a connection exists;
     * queryPurchasesFinished polls the rest of the queue.
     */
    private void requestQueryPurchases(){
        executeServiceRequest(new BillingExecuteListener(){
            @Override
            public void execute(){
                String productType = mQueryPurchaseProductTypes.poll();
                if(productType != null){
                    execQueryPurchases(productType);
                } else {
                    mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "query purchase product type is not Exist.");
                }
            }

            @Override
            public void connectionFailed(int responseCode, String message){
                mListener.queryPurchasesFailed(responseCode, message);
            }
        });
    }

    /**
     * Queries owned purchases for one type. Anything but the subscription type is mapped to in-app
     * for the request, but the original string is passed on and later used as the product type for
     * any details lookup.
     */
    private void execQueryPurchases(String productType) {
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                String type;
                if(productType.equals(BillingClient.ProductType.SUBS)){
                    type = BillingClient.ProductType.SUBS;
                } else {
                    type = BillingClient.ProductType.INAPP;
                }

                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        onPurchasesResponseFromExecuteQueryPurchases(billingResult, purchases, productType);
                    }
                });
            }

            @Override
            public void connectionFailed(int responseCode, String message) {
                mListener.queryPurchasesFailed(responseCode, message);
            }
        });
    }

    /**
     * Keeps only purchases in the PURCHASED state, so pending ones are logged and left out of the
     * result. Owned products missing from the cache are looked up in one details request before
     * moving on, so the JSON step finds details for kept purchases. If all are cached, the chain
     * moves straight on.
     */
    private void onPurchasesResponseFromExecuteQueryPurchases(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases, String productType) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // This failure goes through the helper that delivers the callback on a new thread.
            queryPurchasesFailed(billingResult.getResponseCode(), "Resume Error.");
        } else {
            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    mPurchasesList.add(purchase);

                    if(!mProductDetailsArrayMap.containsKey(getPurchaseProductId(purchase))){
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(getPurchaseProductId(purchase))
                                .setProductType(productType)
                                .build());
                    }
                } else {
                    logDebug("PurchaseState num is " + purchase.getPurchaseState() + ". not purchased.");
                }
            }

            if(productList.size() > 0){
                executeServiceRequest(new BillingExecuteListener() {
                    @Override
                    public void execute() {
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(productList).build();

                        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {
                                        onProductDetailResponseFromQueryPurchaseListener(billingResult, productDetailsList);
                                    }
                                });
                    }

                    @Override
                    public void connectionFailed(int responseCode, String message) {
                        mListener.queryPurchasesFailed(responseCode, message);
                    }
                });
            } else {
                queryPurchasesFinished();
            }
        }
    }

    /**
     * Adds the looked-up details to the shared cache and continues with the next type. A non-OK
     * result ends the whole query, and any remaining types stay queued until the next
     * queryPurchases clears them.
     */
    private void onProductDetailResponseFromQueryPurchaseListener(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList){
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            queryPurchasesFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("queryProductDetailsAsync", billingResult.getDebugMessage()));
        } else {
            for(ProductDetails productDetails : productDetailsList) {
                mProductDetailsArrayMap.put(productDetails.getProductId(), productDetails);
            }
            queryPurchasesFinished();
        }
    }

    /**
     * Either starts the next queued type or, once the queue is empty, serializes every purchase
     * collected across all types.
     */
    private void queryPurchasesFinished(){
        if(mQueryPurchaseProductTypes.size() > 0){
            String productType = mQueryPurchaseProductTypes.poll();
            if(productType != null){
                execQueryPurchases(productType);
                return;
            }
        }
        String json = queryPurchasesToJsonString(mPurchasesList);
        if(json == null){
            queryPurchasesFailed( BILLING_SERVICE_ERROR, "Json Parse Error.");
        }
        else{
            mListener.queryPurchasesSucceeded(json);
        }
    }

    /**
     * Delivers the failure on a new thread, and skips it entirely when no listener has been set.
     */
    private void queryPurchasesFailed(final int response, final String message) {
        if(mListener == null) return;
        Thread t = new Thread(new Runnable() {
            public void run() {
                mListener.queryPurchasesFailed(response, message);
            }
        });
        t.start();
    }

    /**
     * Builds a JSON object with Purchases and Products arrays. Each purchase adds one purchase
     * entry, with the item type taken from its cached details, plus that product's detail entries.
     * A one-time product adds one detail entry; a subscription adds one per distinct base plan. If
     * any entry cannot be built, the whole result is null, which callers report as a JSON parse
     * error.
     */
    private String queryPurchasesToJsonString(List<Purchase> purchases) {
        try {
            JSONObject resultJson = new JSONObject();
            JSONArray purchasesJsonArray = new JSONArray();
            JSONArray productDetailJsonArray = new JSONArray();

            for (Purchase purchase : purchases) {
                ProductDetails productDetails = mProductDetailsArrayMap.get(getPurchaseProductId(purchase));

                JSONObject purchaseJson = getPurchaseWithItemTypeJson(purchase, productDetails.getProductType());

                if (purchaseJson == null) {
                    return null;
                } else{
                    purchasesJsonArray.put(purchaseJson);
                    List<JSONObject> productJsonObjects = new ArrayList<JSONObject>();
                    // A present one-time offer marks a one-time product; otherwise the product is
                    // treated as a subscription.
                    if(productDetails.getOneTimePurchaseOfferDetails() != null) {
                        productJsonObjects.add(getOneTimeProductDetailsJson(productDetails));
                    } else {
                        List<JSONObject> subsJsonObjects = getSubsProductDetailsJson(productDetails);
                        if(subsJsonObjects != null) {
                            for(JSONObject subsJsonObject : subsJsonObjects){
                                productJsonObjects.add(subsJsonObject);
                            }
                        }
                    }

                    // A null first entry means building the one-time product entry failed.
                    if (productJsonObjects.get(0) == null) {
                        return null;
                    } else{
                        for(JSONObject productJsonObject : productJsonObjects){
                            productDetailJsonArray.put(productJsonObject);
                        }
                    }
                }

            }
            resultJson.put(JSON_PURCHASES, purchasesJsonArray);
            resultJson.put(JSON_PRODUCTS, productDetailJsonArray);
            return resultJson.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Serializes product details into an object holding a Products array. Each one-time product
     * adds one entry and each subscription one entry per distinct base plan, in the HashMap's
     * iteration order, which is not fixed. Returns null when an entry cannot be built.
     */
    private String productDetailsToJsonString(Collection<ProductDetails> productDetails) {
        try {
            JSONArray productDetailJsonArray = new JSONArray();

            for (ProductDetails detail : productDetails) {
                List<JSONObject> productJsonObjects = new ArrayList<JSONObject>();
                if(detail.getOneTimePurchaseOfferDetails() != null) {
                    productJsonObjects.add(getOneTimeProductDetailsJson(detail));
                } else {
                    List<JSONObject> subsJsonObjects = getSubsProductDetailsJson(detail);
                    if(subsJsonObjects != null) {
                        for(JSONObject subsJsonObject : subsJsonObjects){
                            productJsonObjects.add(subsJsonObject);
                        }
                    }
                }
                if (productJsonObjects.get(0) == null) {
                    return null;
                } else {
                    for(JSONObject productJsonObject : productJsonObjects){
                        productDetailJsonArray.put(productJsonObject);
                    }
                }
            }
            JSONObject arrayjson = new JSONObject();

            arrayjson.put(JSON_PRODUCTS, productDetailJsonArray);

            return arrayjson.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Result for consume: the product id given by the caller and the token the library sends back.
     */
    private String consumeResultToJsonString(String productId, String purchaseToken) {
        try {
            JSONObject resultJson = new JSONObject();

            resultJson.put("productId", productId);
            resultJson.put("purchase_token", purchaseToken);

            return resultJson.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Result for acknowledge, holding only the product id.
     */
    private String acknowledgeResultToJsonString(String productId) {
        try {
            JSONObject resultJson = new JSONObject();

            resultJson.put("productId", productId);

            return resultJson.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Flattens a purchase into the fields the caller reads. It adds itemType, which is left out
     * when null, and isPending, which is true only for the PENDING state. Account and profile ids
     * default to empty strings when the purchase has no account identifiers.
     */
    private JSONObject getPurchaseWithItemTypeJson(Purchase purchase, String itemType) {
        try {
            JSONObject purchaseJson = new JSONObject();

            purchaseJson.put("orderId", purchase.getOrderId());
            purchaseJson.put("packageName", purchase.getPackageName());
            purchaseJson.put("productId", getPurchaseProductId(purchase));
            purchaseJson.put("purchaseTime", purchase.getPurchaseTime());
            purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
            purchaseJson.put("developerPayload", purchase.getDeveloperPayload());
            purchaseJson.put("autoRenewing", purchase.isAutoRenewing());
            purchaseJson.put("acknowledged", purchase.isAcknowledged());
            purchaseJson.put("originalJson", purchase.getOriginalJson());
            purchaseJson.put("signature", purchase.getSignature());
            purchaseJson.put("itemType", itemType);
            purchaseJson.put("isPending", purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);
            String accountId = "";
            String profileId = "";
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                accountId = accountIdentifiers.getObfuscatedAccountId();
                profileId = accountIdentifiers.getObfuscatedProfileId();
            }
            purchaseJson.put("accountId", accountId);
            purchaseJson.put("profileId", profileId);


            return purchaseJson;
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the single entry for a one-time product from its one-time offer. Both callers call it
     * only when that offer is present.
     */
    private JSONObject getOneTimeProductDetailsJson(ProductDetails productDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productDetails.getProductId());
            json.put("type", productDetails.getProductType());
            json.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
            json.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
            json.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            json.put("title", productDetails.getTitle());
            json.put("description", productDetails.getDescription());
            return json;
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds one entry per distinct base plan. The first offer seen for a base plan is used and
     * later offers with the same base plan id are skipped, so the reported offerId is that first
     * offer's.
     */
    private List<JSONObject> getSubsProductDetailsJson(ProductDetails productDetails) {
        List<JSONObject> subsJsonObjects = new ArrayList<JSONObject>();
        try {
            List<String> basePlanIds = new ArrayList<String>();
            for(ProductDetails.SubscriptionOfferDetails subsOfferDetail: productDetails.getSubscriptionOfferDetails()) {
                if(basePlanIds.contains(subsOfferDetail.getBasePlanId())) continue;
                JSONObject json = new JSONObject();
                String price = "";
                // Starting at Long.MAX_VALUE lets the first phase always replace it; with no
                // phases, the entry keeps Long.MAX_VALUE and empty price fields. Example: a phase
                // at 0 micros followed by one at 4990000 reports 0 micros and the first phase's
                // formatted price. The strict comparison keeps the earlier phase on a tie.
                long priceAmountMicros = Long.MAX_VALUE;
                String priceCurrencyCode = "";
                // Use the cheapest pricing phase of the offer
                for (ProductDetails.PricingPhase phase : subsOfferDetail.getPricingPhases().getPricingPhaseList()){
                    if(phase.getPriceAmountMicros() < priceAmountMicros){
                        price = phase.getFormattedPrice();
                        priceAmountMicros = phase.getPriceAmountMicros();
                        priceCurrencyCode = phase.getPriceCurrencyCode();
                    }
                }
                // Recorded after the price scan, so the contains check above skips any later offer
                // with this base plan.
                basePlanIds.add(subsOfferDetail.getBasePlanId());
                json.put("productId", productDetails.getProductId());
                json.put("type", productDetails.getProductType());
                json.put("price", price);
                json.put("priceAmountMicros", priceAmountMicros);
                json.put("priceCurrencyCode", priceCurrencyCode);
                json.put("title", productDetails.getTitle());
                json.put("description", productDetails.getDescription());
                json.put("basePlanId", subsOfferDetail.getBasePlanId());
                json.put("offerId", subsOfferDetail.getOfferId());

                subsJsonObjects.add(json);
            }
            return subsJsonObjects;
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Example: consume with a null message gives Failed to consume message: none. An empty message
     * is treated the same way as null.
     */
    private String createFailedMessageFromBillingResult(String method, @Nullable String debugMessage) {
        String debugMessageStr = (debugMessage != null && !debugMessage.isEmpty()) ? debugMessage : "none.";
        return String.format("Failed to %s message: %s", method, debugMessageStr);
    }

    /**
     * Uses the first product of a purchase as its id. A null purchase, or one with no products,
     * yields an empty string.
     */
    private String getPurchaseProductId(Purchase purchase) {
        if (purchase == null)
            return "";
        List<String> products = purchase.getProducts();
        if (products.size() == 0)
            return "";
        return products.get(0);
    }
}
