/*
 * Takes an optional halacha list from an RxJava Single. When the list is present, it becomes the
 * halacha spinner's adapter, with a listener for later picks. The starting row is the one that
 * matches the fragment's pending halacha, or else row 0. That row's "filename" goes into the view
 * model's file key, and the pending halacha is cleared.
 */
package com.dormedex.digitallibrary;

import R.AppLog;

import R.CollectionUtils;

import R.OptionalCompat;

import io.reactivex.rxjava3.core.SingleObserver;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;

class HalachaCallback implements SingleObserver {
    final QuickNavFragment fragment;

    HalachaCallback(QuickNavFragment fragment) {
        this.fragment = fragment;
    }

    private boolean matchesHalacha(HashMap map) {
        return fragment.currentHalacha.equals(map.get("halacha"));
    }

    public void onHalachotLoaded(OptionalCompat result) {
        // An empty optional leaves the spinner, its adapter and the file key untouched.
        if (!result.isPresent()) {
            return;
        }
        ArrayList results = (ArrayList) result.get();
        fragment.halachaAdapter = fragment.new ChapterAdapter(fragment.activity, results, 3);
        fragment.binding.spinner11.setAdapter(fragment.halachaAdapter);
        fragment.binding.spinner11.setOnItemSelectedListener(new HalachaSelectedListener(this));
        if (fragment.currentHalacha != null) {
            // If no row matches, the result is -1, which falls back to row 0. For example, a
            // pending halacha that is not in the list selects the first row and publishes that
            // row's filename.
            int index = CollectionUtils.indexOfMatch(results, m -> matchesHalacha((HashMap) m));
            if (index == -1) {
                index = 0;
            }
            fragment.binding.spinner11.setSelection(index, false);
            if (index == 0 && results.size() > 0) {
                fragment.viewModel.dafFileKey.setValue((String) ((HashMap) results.get(0)).get("filename"));
            }
            // Once cleared, later loads take the else branch and start from the first row.
            fragment.currentHalacha = null;
        } else if (results.size() > 0) {
            fragment.viewModel.dafFileKey.setValue((String) ((HashMap) results.get(0)).get("filename"));
        }
    }

    @Override
    public void onSuccess(Object result) {
        onHalachotLoaded((OptionalCompat) result);
    }

    @Override
    public void onSubscribe(Disposable d) {
        fragment.addDisposable(d);
    }

    @Override
    public void onError(Throwable e) {
        AppLog.error("QuickNav", e);
    }
}
