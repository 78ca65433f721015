package com.mellelia.jackpot.billing;

/**
 * The callbacks of the billing services (Google Play and Huawei) to the game. Each JSON argument
 * is the text the service builds; each failure carries a response code and a message.
 */
public interface BillingListener {
    void setupSucceeded();

    void setupFailed(int responseCode, String message);

    void queryInventorySucceeded(String json);

    void queryInventoryFailed(int responseCode, String message);

    void purchaseSucceeded();

    void purchaseSucceeded(String json);

    void purchaseFailed(int responseCode, String message);

    void consumeSucceeded(String json);

    void consumeFailed(int responseCode, String message);

    void acknowledgeSucceeded(String json);

    void acknowledgeFailed(int responseCode, String message);

    void queryPurchasesSucceeded(String json);

    void queryPurchasesFailed(int responseCode, String message);
}
