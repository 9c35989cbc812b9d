/*
 * Handles the Yes answer of the purchase prompt. It stores the SKU as selected and then opens its
 * page with the reload flag of the listener that built the prompt.
 */
package com.dormedex.digitallibrary;

class PurchaseConfirmedClickListener implements android.content.DialogInterface.OnClickListener {
    final PurchaseConfirmClickListener listener;
    final String sku;

    PurchaseConfirmedClickListener(PurchaseConfirmClickListener listener, String sku) {
        this.listener = listener;
        this.sku = sku;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        listener.activity.storeSelectedSku(sku);
        listener.activity.openSkuPage(sku, listener.reload);
    }
}
