/*
 * Publishes the "filename" of the row picked in the halacha spinner to the view model's file key.
 * Rows that the adapter returns as null are ignored, and clearing the selection does nothing.
 */
package com.dormedex.digitallibrary;

import android.view.View;

import java.util.HashMap;

class HalachaSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
    final HalachaCallback callback;

    HalachaSelectedListener(HalachaCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> arg0, View view, int pos, long id) {
        HashMap map = (HashMap) callback.fragment.halachaAdapter.getItem(pos);
        if (map != null) {
            callback.fragment.viewModel.dafFileKey.setValue((String) map.get("filename"));
        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> arg0) {
    }
}
