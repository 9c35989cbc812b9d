/*
 * Starts a two-step purchase. When its dialog button is pressed, it reads the SKU of the selected
 * row and shows a yes/no confirmation. Both answers open that SKU's page, but only Yes stores the
 * SKU first.
 */
package com.dormedex.digitallibrary;

import android.app.AlertDialog;
import android.content.ContentValues;

import androidx.lifecycle.MutableLiveData;

import app.data.IosLocalizer;

import java.util.ArrayList;

class PurchaseConfirmClickListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final MutableLiveData selection;
    final ArrayList items;
    final boolean reload;

    PurchaseConfirmClickListener(MainActivity activity, MutableLiveData selection, ArrayList items, boolean reload) {
        this.activity = activity;
        this.selection = selection;
        this.items = items;
        this.reload = reload;
    }

    @Override
    public void onClick(android.content.DialogInterface paramDialog, int paramWhich) {
        // A null selection falls back to row 0, so the first item's SKU is used when nothing was
        // picked.
        int pos = 0;
        if (selection.getValue() != null) {
            pos = (int) selection.getValue();
        }
        ContentValues cv = (ContentValues) items.get(pos);
        String sku = cv.getAsString("sku");
        new AlertDialog.Builder(activity.asContext()).setTitle(IosLocalizer.translateResource(activity, R.string.prompt_confirm_purchase)).setNegativeButton(android.R.string.no, new PurchaseCancelledClickListener(this, sku)).setPositiveButton(android.R.string.yes, new PurchaseConfirmedClickListener(this, sku)).show();
    }
}
