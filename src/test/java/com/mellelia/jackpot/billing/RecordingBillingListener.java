package com.mellelia.jackpot.billing;

import com.mellelia.testsupport.Game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game's billing listener: it writes down each callback as "name args". */
public class RecordingBillingListener implements BillingListener {
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** Waits for the first callback that starts with the prefix, and gives it. */
    public String await(String prefix) {
        Game.await(() -> find(prefix) != null);
        return find(prefix);
    }

    public String find(String prefix) {
        synchronized (heard) {
            for (String callback : heard) {
                if (callback.startsWith(prefix)) {
                    return callback;
                }
            }
        }
        return null;
    }

    public void setupSucceeded() {
        heard.add("setupSucceeded");
    }

    public void setupFailed(int responseCode, String message) {
        heard.add("setupFailed " + responseCode + " " + message);
    }

    public void queryInventorySucceeded(String json) {
        heard.add("queryInventorySucceeded " + json);
    }

    public void queryInventoryFailed(int responseCode, String message) {
        heard.add("queryInventoryFailed " + responseCode + " " + message);
    }

    public void purchaseSucceeded() {
        heard.add("purchaseSucceeded");
    }

    public void purchaseSucceeded(String json) {
        heard.add("purchaseSucceeded " + json);
    }

    public void purchaseFailed(int responseCode, String message) {
        heard.add("purchaseFailed " + responseCode + " " + message);
    }

    public void consumeSucceeded(String json) {
        heard.add("consumeSucceeded " + json);
    }

    public void consumeFailed(int responseCode, String message) {
        heard.add("consumeFailed " + responseCode + " " + message);
    }

    public void acknowledgeSucceeded(String json) {
        heard.add("acknowledgeSucceeded " + json);
    }

    public void acknowledgeFailed(int responseCode, String message) {
        heard.add("acknowledgeFailed " + responseCode + " " + message);
    }

    public void queryPurchasesSucceeded(String json) {
        heard.add("queryPurchasesSucceeded " + json);
    }

    public void queryPurchasesFailed(int responseCode, String message) {
        heard.add("queryPurchasesFailed " + responseCode + " " + message);
    }
}
