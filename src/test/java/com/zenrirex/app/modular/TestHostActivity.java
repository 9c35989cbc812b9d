/*
 * Gives the module tests a ModuleActivity with a single FrameLayout, whose id is the container
 * fragments are opened into.
 */
package com.zenrirex.app.modular;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dormedex.digitallibrary.R;

/**
 * Test-only activity on the module host chain: one container for fragments.
 */
public class TestHostActivity extends ModuleActivity {
    public static final int CONTAINER_ID = 0x7f0effff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so it is in place before any view is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        setContainerId(CONTAINER_ID);
    }

    @Override
    public String getScreenName() {
        return "TestHost";
    }
}
