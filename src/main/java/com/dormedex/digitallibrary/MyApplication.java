/*
 * Application subclass that records itself as the process-wide instance on creation, sets up
 * localization and app state, and lazily builds shared objects: one LearningPlanHelper and a map
 * of typefaces loaded from asset paths. getInstance returns null before onCreate and after
 * onTerminate. fromContext instead casts the application context, so it works wherever this class
 * is the registered application.
 */
package com.dormedex.digitallibrary;

import android.content.Context;
import android.graphics.Typeface;

import app.data.AppState;
import app.data.IosLocalizer;
import app.data.LearningPlanHelper;
import app.navigation.BaseApplication;

import java.util.HashMap;

public class MyApplication
        extends BaseApplication {
    // Instance variables.
    private LearningPlanHelper dataHelper;
    private HashMap typefaceCache;
    private static MyApplication instance;

    //---- PUBLIC METHODS.
    public static MyApplication fromContext(Context context) {
        return (MyApplication) context.getApplicationContext( );
    }
    public static MyApplication getInstance( ) {
        return instance;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public Typeface getTypeface (String path) {
        if (typefaceCache==null) {
            typefaceCache = new HashMap( );
        }
        // Example: the first call for a path loads the typeface from assets and stores it, and
        // later calls with the same path return that cached object. A null result is not stored,
        // so the next call tries again.
        Typeface answer = (Typeface)typefaceCache.get(path);
        if (answer==null) {
            answer = Typeface.createFromAsset(getAssets( ), path);
            if (answer!=null) {
                typefaceCache.put(path, answer);
            }
        }
        return answer;
    }
    public LearningPlanHelper getDataHelper( ) {
        if (dataHelper == null) {
            // Built on first request with this application; later calls return the same helper.
            dataHelper = new LearningPlanHelper(this);
        }
        return dataHelper;
    }

    //---- OVERRIDDEN METHODS.
    @Override
    public void onCreate( ) {
        super.onCreate( );
        instance = this;
        IosLocalizer.initialize(this);
        AppState.initialize(this);
    }
    @Override
    public void onTerminate( ) {
        instance = null;
        super.onTerminate( );
    }
}
