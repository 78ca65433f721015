// Stand-in for the Google Play Billing client (com.android.billingclient.api); see PlayStore.
// A product of the stand-in store's catalog (stubs/resources/.../play-store-catalog.json).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final JSONObject mJson;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    ProductDetails(JSONObject json) {
        mJson = json;
        JSONObject oneTime = json.optJSONObject("oneTimePurchaseOfferDetails");
        mOneTimePurchaseOfferDetails = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            mSubscriptionOfferDetails = null;
        } else {
            mSubscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                mSubscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getProductType() {
        return mJson.optString("type");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + mJson + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase mPrice;

        OneTimePurchaseOfferDetails(JSONObject json) {
            mPrice = new PricingPhase(json);
        }

        public String getFormattedPrice() {
            return mPrice.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return mPrice.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return mPrice.getPriceCurrencyCode();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject mJson;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(JSONObject json) {
            mJson = json;
            mPricingPhases = new PricingPhases(json.optJSONArray("pricingPhases"));
        }

        public String getBasePlanId() {
            return mJson.optString("basePlanId");
        }

        /** null for the base plan itself. */
        public String getOfferId() {
            return mJson.isNull("offerId") ? null : mJson.optString("offerId");
        }

        public String getOfferToken() {
            return mJson.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) {
            for (int i = 0; phases != null && i < phases.length(); i++) {
                mPricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject mJson;

        PricingPhase(JSONObject json) {
            mJson = json;
        }

        public String getFormattedPrice() {
            return mJson.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("priceCurrencyCode");
        }
    }
}
