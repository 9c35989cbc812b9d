/*
 * An AppActivity for tests that hosts one screen at a time in a FrameLayout with id CONTAINER_ID.
 * It records what the screens report in public fields instead of showing it. onCreate sets the
 * theme before super.onCreate, builds the container and only then creates the DramebexLocationHost
 * that getLocation hands to screens. Errors go into the errors list, progress, busy and loading go
 * into fields the tests read, and setListener2 and setRefreshing do nothing.
 */
package com.zenrirex.siddurlib;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dormedex.digitallibrary.R;
import com.zenrirex.web.ApiClient;

import java.util.ArrayList;
import java.util.List;

import app.AppActivity;

/**
 * Test-only host of the siddur screens, standing where MainActivity stands: one fragment
 * container, the DramebexLocationHost plugin, and the LocationScreen members, which record what
 * the screens asked for so the tests can check it.
 */
public class SiddurTestHost extends AppActivity {
    public static final int CONTAINER_ID = 0x7f0efffd;

    public DramebexLocationHost location;
    /**
     * All four error callbacks append here, in the order they arrive.
     */
    public final List<Object> errors = new ArrayList<>();
    public boolean progress;
    public boolean busy;
    /**
     * MapPeopleTest waits for this to return to false after a refresh.
     */
    public boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate for it to apply to the activity's views.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // Tells AppActivity which view holds screens; the tests pass the same id to
        // openFragmentClass.
        setContainerId(CONTAINER_ID);
        location = new DramebexLocationHost(this, savedInstanceState);
    }

    @Override
    public String getScreenName() {
        return "SiddurTestHost";
    }

    @Override
    public void setListener2(ApiClient.ResponseHandler responseHandler) {
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public AbstractLocationFragment getLocation() {
        return location;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public void handleError(Object result) {
        errors.add(result);
    }

    @Override
    public void handleApiError(Object result) {
        errors.add(result);
    }

    @Override
    public void showResponseError(Object result) {
        errors.add(result);
    }

    @Override
    public void showRequestError(Object response) {
        errors.add(response);
    }

    @Override
    public void showProgress(boolean show) {
        progress = show;
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
