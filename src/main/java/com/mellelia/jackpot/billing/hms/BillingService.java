/*
 * Connects a Unity game to the HMS in-app purchase client and reports every outcome to one
 * BillingListener as an error code plus message, or as a JSON string. startSetup must run first:
 * it caches the current Unity activity and checks the IAP environment, and queryInventory,
 * purchase, consume and queryPurchases report a service error while that activity is still null.
 * Steps that need the user (sign-in, checkout) store the returned Status in currentStatus and open
 * a proxy activity; launchPurchaseFlow starts that Status's resolution, and handleActivityResult
 * routes the outcome by request code. Inventory queries split ids into batches and race them
 * against a timer, and an AtomicBoolean lets only one outcome reach the listener.
 */
package com.mellelia.jackpot.billing.hms;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.mellelia.jackpot.billing.BillingListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-element enum makes INSTANCE the one service object, so every field below is state
 * shared by all callers in the process.
 */
public enum BillingService {
    INSTANCE;

    /**
     * Gates only logDebug; logError writes to logcat whatever this flag holds.
     */
    private boolean mDebugLog = false;

    static final String TAG = "BillingServiceHms";

    static final String JSON_PRODUCTS = "Products";
    static final String JSON_PURCHASES = "Purchases";

    /**
     * Both request codes come from INSTANCE.hashCode(), so they can differ between process runs,
     * and the purchase code is that value plus one, keeping the two distinct. handleActivityResult
     * compares against these, so whatever starts a resolution must pass the same constants.
     */
    static final int BILLING_SERVICE_REQUEST_SIGN_IN = INSTANCE.hashCode();
    static final int BILLING_SERVICE_WAITE_PURCHASE_REQUEST_RESULT = INSTANCE.hashCode() + 1;

    /**
     * Holds the Status whose resolution is pending between opening a proxy activity and receiving
     * its result. It is set on the UI thread just before the proxy starts, read by
     * launchPurchaseFlow and handleActivityResult, and cleared in handleActivityResult's finally
     * block for any request code.
     */
    private Status currentStatus;

    // number of product ids sent per product info request
    static final int MAX_QUERY_PRODUCT_NUM = 2;

    /**
     * Applies to a whole batched inventory query, not to each batch request.
     */
    static final int BILLING_SERVICE_TIMEOUT_MILLIS = 30 * 1000; // ms, = 30s

    /**
     * Keyed by product id, so a product returned more than once keeps the last ProductInfo seen;
     * queryInventory clears it at the start of every call.
     */
    private final HashMap<String, ProductInfo> mProductDetailsArrayMap = new HashMap<>();
    /**
     * Filled by queryPurchases with only the purchases whose purchase state is 0, and cleared at
     * the start of each such call.
     */
    private final List<InAppPurchaseData> mPurchasesList = new ArrayList<>();

    /**
     * Null until startSetup runs; the cached value is then the context for every IAP client call
     * and the host that starts both proxy activities.
     */
    private Activity mUnityActivity;

    private BillingListener mListener;


    /**
     * call enableLogging to enable debug messages for logcat
     */
    public void enableLogging(boolean debugLog) {
        this.mDebugLog = debugLog;
    }

    /**
     * Stores the listener before the asynchronous environment check so that both callbacks can
     * reach it. handleActivityResult calls this again with the same listener after a successful
     * sign-in, which runs a fresh isEnvReady check instead of reporting success directly.
     */
    public void startSetup(BillingListener listener) {
        logDebug("Starting setup.");

        this.mListener = listener;

        mUnityActivity = UnityPlayer.currentActivity;
        final Task<IsEnvReadyResult> task = Iap.getIapClient(mUnityActivity).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                BillingService.this.mListener.setupSucceeded();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onIapClientErrResponseListener(e);
            }
        });
    }

    /**
     * Maps a setup failure to listener calls by status code: 60054 reports "Not Supported", 60050
     * with a resolution opens SignInProxyActivity for the user, and any other code reports "Other
     * Error" with that code.
     */
    private void onIapClientErrResponseListener(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            Status status = apiException.getStatus();
            if (status.getStatusCode() == 60054) {
                mListener.setupFailed(status.getStatusCode(), "Not Supported");
            } else if (status.getStatusCode() == 60050) {
                // the user has to sign in first; resolved through a proxy activity
                if (status.hasResolution()) {
                    // The assignment and the launch share one UI-thread runnable, so currentStatus
                    // is already set when the proxy activity starts and needs it.
                    mUnityActivity.runOnUiThread(() -> {
                        Intent data = new Intent(mUnityActivity, SignInProxyActivity.class);
                        currentStatus = status;
                        mUnityActivity.startActivity(data);
                    });
                }
            } else {
                mListener.setupFailed(status.getStatusCode(), "Other Error");
            }
        }

    }

    /**
     * Routing uses requestCode only; resultCode is not read. For sign-in, return code 0 restarts
     * setup, and any other code reports setupFailed with the stored status code, or -1 when no
     * status was stored. A request code matching neither constant only clears currentStatus.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == BILLING_SERVICE_REQUEST_SIGN_IN) {
                int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
                logDebug("SignIn Flow returnCode:" + returnCode);
                if (returnCode == 0) {
                    startSetup(mListener);
                } else {
                    int errorCode = -1;
                    if (currentStatus != null) {
                        errorCode = currentStatus.getStatusCode();
                    }
                    mListener.setupFailed(errorCode, "SignIn Error");
                }
            } else if (requestCode == BILLING_SERVICE_WAITE_PURCHASE_REQUEST_RESULT) {
                onPurchaseRequestResponseListener(data);
            }
        } finally {
            // Clearing in finally drops the stored status even if a listener call throws, so a
            // later launch cannot reuse a stale resolution.
            currentStatus = null;
        }
    }

    /**
     * The previous product map is cleared before the activity check, so even a call that fails at
     * once leaves no earlier results behind.
     */
    public void queryInventory(String[] productIds) {
        logDebug("Querying inventory.");
        mProductDetailsArrayMap.clear();
        if (mUnityActivity == null) {
            mListener.queryInventoryFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "BillingService Unavailable.");
        } else {
            queryInventoryWithTimeout(productIds, BILLING_SERVICE_TIMEOUT_MILLIS);
        }
    }

    /**
     * Sends one product info request per batch and reports exactly one outcome: the timeout
     * failure, the first batch failure, or success once every batch has answered. The daemon timer
     * does not keep the process alive. Example with 5 ids and batches of 2: requests go out for
     * [a,b], [c,d] and [e], the counter reaches 2, 4 and 5 in whatever order answers arrive, and
     * the answer that brings it to 5 reports success. An empty id array sends no request, so only
     * the timer fires, reporting a timeout after timeoutMillis.
     */
    public void queryInventoryWithTimeout(final String[] itemProductIds, int timeoutMillis) {
        final Timer timer = new Timer(true);
        final AtomicBoolean completed = new AtomicBoolean(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (completed.compareAndSet(false, true)) {
                    mListener.queryInventoryFailed(BILLING_ERROR.BILLING_SERVICE_QUERY_TIMEOUT.getId(), "QueryInventory timed out.");
                }
            }
        }, timeoutMillis);
        List<List<String>> productIdArrayList = splitArray(itemProductIds, MAX_QUERY_PRODUCT_NUM);
        // The thread-safe list lets results from separate batch callbacks be appended without
        // extra locking.
        final List<ProductInfo> productInfoList = new CopyOnWriteArrayList<>();
        final AtomicInteger queriedCount = new AtomicInteger(0);
        // The completed check stops sending further batches once the timeout or a failure has
        // already decided the outcome.
        for (int i = 0; i < productIdArrayList.size() && !completed.get(); ++i) {
            final List<String> productIdList = productIdArrayList.get(i);
            ProductInfoReq req = new ProductInfoReq();
            req.setPriceType(0);
            req.setProductIds(productIdList);
            Task<ProductInfoResult> task = Iap.getIapClient(mUnityActivity).obtainProductInfo(req);
            OnSuccessListener<ProductInfoResult> onSuccessListener = new OnSuccessListener<ProductInfoResult>() {
                @Override
                public void onSuccess(ProductInfoResult result) {
                    if (completed.get()) {
                        return;
                    }
                    // Counts the ids this batch asked for, not the products returned, so ids the
                    // store does not recognise still count toward completion.
                    queriedCount.addAndGet(productIdList.size());
                    productInfoList.addAll(result.getProductInfoList());
                    if (queriedCount.get() >= itemProductIds.length)
                        if (completed.compareAndSet(false, true)) {
                            timer.cancel();
                            // The merged result takes its return code, message and status from
                            // whichever batch answered last, with the product list gathered from
                            // all batches.
                            onQueryInventoryResponseListener(getProductInfoResult(result, productInfoList));
                        }
                }
            };
            task.addOnSuccessListener(onSuccessListener).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Only the first failure is reported; later answers from other batches see
                    // completed set and return early.
                    if (!completed.compareAndSet(false, true)) {
                        return;
                    }
                    timer.cancel();
                    if (e instanceof IapApiException) {
                        IapApiException apiException = (IapApiException) e;
                        int returnCode = apiException.getStatusCode();
                        mListener.queryInventoryFailed(returnCode, "QueryInventory failed: " + apiException.getMessage());
                    } else {
                        mListener.queryInventoryFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(),
                                "QueryInventory failed: " + e.getMessage());
                    }
                }
            });
        }
    }

    // split the array by size
    public static List<List<String>> splitArray(String[] arrayToSplit, int size) {
        // Chunks keep input order and the last chunk holds the remainder; for example, 5 ids with
        // size 2 give [0,1], [2,3], [4]. Each chunk is copied into a new ArrayList, so it does not
        // stay a view of the input array. Empty input yields an empty list, and size must be
        // positive or the index never advances.
        List<List<String>> queryList = new ArrayList<>();
        for (int i = 0; i < arrayToSplit.length; i = i + size) {
            queryList.add(new ArrayList<>(Arrays.asList(arrayToSplit).subList(i, Math.min(arrayToSplit.length, i + size))));
        }
        return queryList;
    }

    /**
     * Builds a fresh result rather than changing the batch's own result object, pairing the
     * batch's status fields with the merged product list.
     */
    private ProductInfoResult getProductInfoResult(ProductInfoResult originalResult, List<ProductInfo> productInfoList) {
        ProductInfoResult result = new ProductInfoResult();
        result.setReturnCode(originalResult.getReturnCode());
        result.setErrMsg(originalResult.getErrMsg());
        result.setStatus(originalResult.getStatus());
        result.setProductInfoList(productInfoList);
        return result;
    }

    /**
     * A nonzero return code ends the query as a failure with the store's code and message.
     * Otherwise products go into the map and are serialised from its values, so their order
     * follows the HashMap, not the order of the requested ids.
     */
    private void onQueryInventoryResponseListener(ProductInfoResult result) {
        logDebug("queryInventory finished.");
        if (result.getReturnCode() != 0) {
            mListener.queryInventoryFailed(result.getReturnCode(), result.getErrMsg());
            return;
        }
        for (ProductInfo productInfo : result.getProductInfoList()) {
            logDebug("onQueryInventoryResponseListener mProductDetailsArrayMap put : " + productInfo);
            mProductDetailsArrayMap.put(productInfo.getProductId(), productInfo);
        }

        String jsonString = productDetailsToJsonString(mProductDetailsArrayMap.values());
        if (jsonString == null) {
            mListener.queryInventoryFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "Json Parse Error.");
        } else {
            mListener.queryInventorySucceeded(jsonString);
        }
    }


    /**
     * Asks the store for a purchase intent with price type 0 and an empty developer payload. The
     * checkout outcome is not delivered here; it arrives later through handleActivityResult under
     * the purchase request code.
     */
    public void purchase(String productId) {

        if (mUnityActivity == null) {
            mListener.purchaseFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "BillingServiceHms Unavailable.");
            return;
        }

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(0);
        req.setDeveloperPayload("");
        Task<PurchaseIntentResult> task = Iap.getIapClient(mUnityActivity).createPurchaseIntent(req);
        OnSuccessListener<PurchaseIntentResult> onSuccessListener = new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                if (status.hasResolution()) {
                    // the checkout page is started from a proxy activity
                    mUnityActivity.runOnUiThread(() -> {
                        Intent intent = new Intent(mUnityActivity, PurchaseProxyActivity.class);
                        currentStatus = status;
                        mUnityActivity.startActivity(intent);
                    });
                }
            }
        };
        task.addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof IapApiException) {
                            // Both branches report the generic service error id; an
                            // IapApiException only contributes its localized message, not its
                            // status code.
                            mListener.purchaseFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), e.getLocalizedMessage());
                        } else {
                            mListener.purchaseFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "Purchase failed other reason.");
                        }
                    }
                });
    }

    /**
     * Starts the pending resolution from the given activity, so its result returns to that
     * activity under requestCode. If sending the intent fails, the type of the activity decides
     * whether the failure is reported as setup or as purchase.
     */
    void launchPurchaseFlow(Activity activity, int requestCode) {
        try {
            currentStatus.startResolutionForResult(activity, requestCode);
        } catch (IntentSender.SendIntentException exp) {
            if (activity instanceof SignInProxyActivity) {
                mListener.setupFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), exp.getLocalizedMessage());
            } else if (activity instanceof PurchaseProxyActivity) {
                mListener.purchaseFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), exp.getLocalizedMessage());
            }
        }
    }


    /**
     * On success the returned purchase data is parsed again; a parse failure leaves it null, which
     * getConsumeResultToJsonString turns into null and the listener receives "Json Parse Error.".
     * A successful report carries only productId and purchaseToken.
     */
    public void consume(String purchaseToken) {
        if (mUnityActivity == null) {
            mListener.consumeFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "BillingServiceHms Unavailable.");
            return;
        }

        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(mUnityActivity).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult consumeResult) {
                InAppPurchaseData inAppPurchaseData = null;
                String consumePurchaseData = consumeResult.getConsumePurchaseData();
                try {
                    inAppPurchaseData = new InAppPurchaseData(consumePurchaseData);
                } catch (JSONException e) {
                    logError("Json Parse Error: " + e.getMessage());
                }
                JSONObject jsonString = getConsumeResultToJsonString(inAppPurchaseData);
                if (jsonString == null) {
                    mListener.consumeFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "Json Parse Error.");
                } else {
                    mListener.consumeSucceeded(jsonString.toString());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Unlike purchase, failures here pass the exception's own status code to the
                // listener, with the status and message in the text.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    mListener.consumeFailed(returnCode, String.format("Consume Failed. status:%s, message:%s", status, apiException.getLocalizedMessage()));
                } else {
                    mListener.consumeFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "consume failed other reason.");
                }
            }
        });
    }


    /**
     * Return codes -1, 1, 60051 and 60000 are reported as purchaseFailed with the store's own code
     * and message. Code 0 is parsed into purchase JSON, and any other code produces no listener
     * call.
     */
    private void onPurchaseRequestResponseListener(Intent data) {
        PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(mUnityActivity).parsePurchaseResultInfoFromIntent(data);
        switch (purchaseResultInfo.getReturnCode()) {
            case -1:
            case 1:
            case 60051:
                mListener.purchaseFailed(purchaseResultInfo.getReturnCode(), purchaseResultInfo.getErrMsg());
                break;
            case 60000:
                mListener.purchaseFailed(60000,
                        purchaseResultInfo.getErrMsg());
                break;
            case 0:
                InAppPurchaseData inAppPurchaseData = null;
                String inAppPurchaseDataStr = purchaseResultInfo.getInAppPurchaseData();
                try {
                    inAppPurchaseData = new InAppPurchaseData(inAppPurchaseDataStr);
                } catch (JSONException e) {
                    logError("Json Parse Error: " + e.getMessage());
                }
                JSONObject jsonString = getPurchaseWithItemTypeJson(inAppPurchaseData);
                if (jsonString == null) {
                    mListener.purchaseFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "Json Parse Error.");
                } else {
                    mListener.purchaseSucceeded(jsonString.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entries that fail to parse are logged and skipped, and only purchase state 0 is kept. A null
     * result or null data list is reported as success with a null string rather than as an empty
     * JSON list.
     */
    public void queryPurchases() {
        logDebug("queryPurchases.");
        if (mUnityActivity == null) {
            mListener.queryPurchasesFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "BillingServiceHms Unavailable.");
            return;
        }

        mPurchasesList.clear();
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(0);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(mUnityActivity).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                if (result == null || result.getInAppPurchaseDataList() == null) {
                    mListener.queryPurchasesSucceeded(null);
                    return;
                }

                // Obtain the user's purchase record.
                for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                    String inAppPurchaseDataStr = result.getInAppPurchaseDataList().get(i);
                    try {
                        InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(inAppPurchaseDataStr);
                        if (inAppPurchaseData.getPurchaseState() == 0) {
                            mPurchasesList.add(inAppPurchaseData);
                        }
                    } catch (JSONException e) {
                        logError("Json Parse Error: " + e.getMessage());
                    }
                }

                String jsonString = queryPurchasesToJsonString(mPurchasesList);
                if (jsonString != null) {
                    mListener.queryPurchasesSucceeded(jsonString);
                } else {
                    mListener.queryPurchasesFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "Json Parse Error.");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    mListener.queryPurchasesFailed(returnCode, String.format("Purchase Failed. status:%s, message:%s", status, apiException.getLocalizedMessage()));
                } else {
                    mListener.queryPurchasesFailed(BILLING_ERROR.BILLING_SERVICE_ERROR.getId(), "BillingServiceHms Unavailable.");
                }
            }
        });
    }

    /**
     * Produces {"Products":[...]}, one object per product; a product whose JSON could not be built
     * is skipped rather than failing the whole list.
     */
    private String productDetailsToJsonString(Collection<ProductInfo> skuDetailsCollection) {
        try {
            JSONArray products = new JSONArray();
            for (ProductInfo productInfo : skuDetailsCollection) {
                List<JSONObject> productJsonObjects = new ArrayList<>();
                JSONObject oneTimeProductDetailsJson = getOneTimeProductDetailsJson(productInfo);
                productJsonObjects.add(oneTimeProductDetailsJson);
                if (productJsonObjects.get(0) == null) {
                    continue;
                }
                for (JSONObject productJsonObject : productJsonObjects) {
                    products.put(productJsonObject);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_PRODUCTS, products);
            return jsonObject.toString();
        } catch (JSONException ex) {
            logError("Json Parse Error: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Produces {"Purchases":[...]} with productId, purchaseToken, type and orderId per purchase;
     * an empty list gives an empty array. Any JSON error returns null for the whole list, which
     * the caller reports as a failure.
     */
    private String queryPurchasesToJsonString(List<InAppPurchaseData> purchaseList) {
        if (purchaseList == null) {
            return null;
        }

        try {
            JSONObject result = new JSONObject();

            JSONArray purchases = new JSONArray();
            for (InAppPurchaseData purchase : purchaseList) {
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("productId", purchase.getProductId());
                    json.put("purchaseToken", purchase.getPurchaseToken());
                    json.put("type", purchase.getKind());
                    json.put("orderId", purchase.getOrderID());
                    purchases.put(json);
                } catch (JSONException e) {
                    logError("Json Parse Error: " + e.getMessage());
                    return null;
                }
            }
            result.put(JSON_PURCHASES, purchases);
            return result.toString();
        } catch (JSONException ex) {
            logError("Json Parse Error: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null for a null product or any JSON error. "type" carries the price type and
     * "priceAmountMicros" the micros price, beside the display price, currency, title and
     * description.
     */
    private JSONObject getOneTimeProductDetailsJson(ProductInfo productInfo) {
        if (productInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productInfo.getProductId());
            json.put("type", productInfo.getPriceType());
            json.put("price", productInfo.getPrice());
            json.put("priceAmountMicros", productInfo.getMicrosPrice());
            json.put("priceCurrencyCode", productInfo.getCurrency());
            json.put("title", productInfo.getProductName());
            json.put("description", productInfo.getProductDesc());
        } catch (JSONException ex) {
            logError("Json Parse Error: " + ex.getMessage());
            return null;
        }

        return json;
    }

    /**
     * Uses the same four fields as each queryPurchases entry, so one purchase and a purchase list
     * share a shape.
     */
    private JSONObject getPurchaseWithItemTypeJson(InAppPurchaseData purchase) {
        if (purchase == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("productId", purchase.getProductId());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("type", purchase.getKind());
            json.put("orderId", purchase.getOrderID());
        } catch (JSONException ex) {
            logError("Json Parse Error: " + ex.getMessage());
            return null;
        }

        return json;
    }

    /**
     * Only productId and purchaseToken are included; null input returns null, which consume
     * reports as a parse error.
     */
    private JSONObject getConsumeResultToJsonString(InAppPurchaseData purchase) {
        if (purchase == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("productId", purchase.getProductId());
            json.put("purchaseToken", purchase.getPurchaseToken());
        } catch (JSONException ex) {
            logError("Json Parse Error: " + ex.getMessage());
            return null;
        }

        return json;
    }


    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Written regardless of mDebugLog, with a fixed prefix that sets errors apart in logcat.
     */
    private void logError(String msg) {
        Log.e(TAG, "**** Error: " + msg);
    }

    /**
     * These ids are passed to the listener in the same code argument as the store's own status
     * codes, to mark failures raised by this class itself rather than by the store.
     */
    enum BILLING_ERROR {
        BILLING_SERVICE_ERROR(100),
        BILLING_SEND_INTENT_ERROR(200),
        BILLING_SERVICE_QUERY_TIMEOUT(300);

        private final int id;

        BILLING_ERROR(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
