/*
 * STAND-IN for Google Play Billing Library v4 (com.android.billingclient:billing:4.x), which no
 * registry here serves. Only the members the app calls. The store answers "unpaid": see
 * BillingClient; only a test calling BillingClient.StandInStore.markPaid(sku) makes a purchase.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            result.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
