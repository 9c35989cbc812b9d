/*
 * Takes the chapter list from an RxJava Single and makes it the adapter of the chapter spinner,
 * with a listener for later picks. The starting row is the one that matches the fragment's pending
 * chapter, or else the first row. That chapter's key goes into the view model. Subscriptions are
 * handed to the fragment for disposal.
 */
package com.dormedex.digitallibrary;

import R.AppLog;

import R.CollectionUtils;

import io.reactivex.rxjava3.core.SingleObserver;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;

class ChaptersCallback implements SingleObserver {
    final QuickNavFragment fragment;

    ChaptersCallback(QuickNavFragment fragment) {
        this.fragment = fragment;
    }

    private boolean matchesChapter(HashMap map) {
        return fragment.currentChapter.equals(map.get("chapter"));
    }

    public void onChaptersLoaded(ArrayList result) {
        fragment.verseAdapter = fragment.new ChapterAdapter(fragment.activity, result, 2);
        fragment.binding.spinner12.setAdapter(fragment.verseAdapter);
        fragment.binding.spinner12.setOnItemSelectedListener(new ChapterSelectedListener(this));
        if (fragment.currentChapter != null) {
            // Finds the row whose "chapter" equals the pending chapter. If no row matches, the
            // result is -1, which falls back to row 0.
            int index = CollectionUtils.indexOfMatch(result, m -> matchesChapter((HashMap) m));
            if (index == -1) {
                index = 0;
            }
            fragment.binding.spinner12.setSelection(index, false);
            // Index 0 covers both a match on the first row and a failed match, so the first
            // chapter's key is written directly. The size check keeps an empty list from being
            // indexed.
            if (index == 0 && result.size() > 0) {
                fragment.viewModel.dafSelectionKey.setValue((String) ((HashMap) result.get(0)).get("chapter"));
            }
            // Clearing the pending chapter sends later loads to the else branch, which starts at
            // the first chapter.
            fragment.currentChapter = null;
        } else if (result.size() > 0) {
            fragment.viewModel.dafSelectionKey.setValue((String) ((HashMap) result.get(0)).get("chapter"));
        }
    }

    @Override
    public void onSuccess(Object result) {
        onChaptersLoaded((ArrayList) result);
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
