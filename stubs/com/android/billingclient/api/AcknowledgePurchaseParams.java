/*
 * STAND-IN for Google Play Billing Library v4 (com.android.billingclient:billing:4.x), which no
 * registry here serves. Only the members the app calls. The store answers "unpaid": see
 * BillingClient; only a test calling BillingClient.StandInStore.markPaid(sku) makes a purchase.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.purchaseToken = purchaseToken;
            return params;
        }
    }
}
