/*
 * STAND-IN for Google Play Billing Library v4 (com.android.billingclient:billing:4.x), which no
 * registry here serves. Only the members the app calls. The store answers "unpaid": see
 * BillingClient; only a test calling BillingClient.StandInStore.markPaid(sku) makes a purchase.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
