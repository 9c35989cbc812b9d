/*
 * Handles the No answer of the purchase prompt. It opens the chosen SKU's page without storing the
 * SKU, and it uses the reload flag of the listener that built the prompt.
 */
package com.dormedex.digitallibrary;

class PurchaseCancelledClickListener implements android.content.DialogInterface.OnClickListener {
    final PurchaseConfirmClickListener listener;
    final String sku;

    PurchaseCancelledClickListener(PurchaseConfirmClickListener listener, String sku) {
        this.listener = listener;
        this.sku = sku;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        listener.activity.openSkuPage(sku, listener.reload);
    }
}
