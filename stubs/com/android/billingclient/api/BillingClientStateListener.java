/*
 * STAND-IN for Google Play Billing Library v4 (com.android.billingclient:billing:4.x), which no
 * registry here serves. Only the members the app calls. The store answers "unpaid": see
 * BillingClient; only a test calling BillingClient.StandInStore.markPaid(sku) makes a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
