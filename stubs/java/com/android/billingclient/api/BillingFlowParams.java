// Stand-in for the Google Play Billing client (com.android.billingclient.api); see PlayStore.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(Builder builder) {
        productDetailsParamsList = builder.mProductDetailsParamsList;
        obfuscatedAccountId = builder.mObfuscatedAccountId;
        obfuscatedProfileId = builder.mObfuscatedProfileId;
        subscriptionUpdateParams = builder.mSubscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** How an old subscription is replaced (the older constants). */
    public @interface ProrationMode {
        int IMMEDIATE_WITH_TIME_PRORATION = 1;
        int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
        int IMMEDIATE_WITHOUT_PRORATION = 3;
        int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;
    }

    public static final class Builder {
        private List<ProductDetailsParams> mProductDetailsParamsList;
        private String mObfuscatedAccountId;
        private String mObfuscatedProfileId;
        private SubscriptionUpdateParams mSubscriptionUpdateParams;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            mObfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            mSubscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails mProductDetails;
            private String mOfferToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails, mOfferToken);
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        final String oldPurchaseToken;
        final int replacementMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int replacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.replacementMode = replacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /** How an old subscription is replaced (the newer constants). */
        public @interface ReplacementMode {
            int DEFERRED = 6;
        }

        public static final class Builder {
            private String mOldPurchaseToken;
            private int mReplacementMode;

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                mOldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public Builder setSubscriptionReplacementMode(@ReplacementMode int replacementMode) {
                mReplacementMode = replacementMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(mOldPurchaseToken, mReplacementMode);
            }
        }
    }
}
