/*
 * Handles a pick in the chapter spinner. It reads the "chapter" value of the chosen row from the
 * fragment's chapter adapter and writes it into the view model's selection key. Rows that come
 * back null are ignored.
 */
package com.dormedex.digitallibrary;

import android.view.View;

import java.util.HashMap;

class ChapterSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
    final ChaptersCallback callback;

    ChapterSelectedListener(ChaptersCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> arg0, View view, int pos, long id) {
        HashMap map = (HashMap) callback.fragment.verseAdapter.getItem(pos);
        if (map != null) {
            callback.fragment.viewModel.dafSelectionKey.setValue((String) map.get("chapter"));
        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> arg0) {
    }
}
