/*
 * Fills the daf spinner when a list of ContentValues rows arrives from an RxJava Single. Its
 * adapter is fixed to English display with the first half shown. It first restores the index
 * stored in the view model. If the fragment holds a pending daf, it then moves to the matching row
 * and clears the pending value; otherwise it resets the stored index to 0.
 */
package com.dormedex.digitallibrary;

import R.AppLog;

import R.CollectionUtils;

import android.content.ContentValues;

import io.reactivex.rxjava3.core.SingleObserver;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

class DafCallback implements SingleObserver {
    final QuickNavFragment fragment;

    DafCallback(QuickNavFragment fragment) {
        this.fragment = fragment;
    }

    private boolean matchesDaf(ContentValues cv) {
        return fragment.currentDaf.equals(cv.get("daf"));
    }

    public void onDafimLoaded(ArrayList result) {
        fragment.dafAdapter = fragment.new DafAdapter(fragment.activity, result);
        fragment.dafAdapter.setDisplayModeOverride("english");
        fragment.dafAdapter.setShowFirstHalf(true);
        fragment.binding.spinner14.setAdapter(fragment.dafAdapter);
        // The stored index is applied before the pending-daf lookup, so a found match replaces it
        // on the spinner.
        if (fragment.viewModel.halachaIndexSelection.getValue() != null) {
            fragment.binding.spinner14.setSelection((int) fragment.viewModel.halachaIndexSelection.getValue(), false);
        }
        if (fragment.currentDaf != null) {
            // If no row's "daf" equals the pending daf, the result is -1 and the spinner falls
            // back to row 0.
            int index = CollectionUtils.indexOfMatch(result, i -> matchesDaf((ContentValues) i));
            if (index == -1) {
                index = 0;
            }
            fragment.binding.spinner14.setSelection(index, false);
            // Only index 0 is written back to the view model. A nonzero match changes the spinner
            // but leaves the stored index as it was.
            if (index == 0) {
                fragment.viewModel.halachaIndexSelection.setValue(0);
            }
            fragment.currentDaf = null;
        } else {
            fragment.viewModel.halachaIndexSelection.setValue(0);
        }
    }

    @Override
    public void onSuccess(Object result) {
        onDafimLoaded((ArrayList) result);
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
