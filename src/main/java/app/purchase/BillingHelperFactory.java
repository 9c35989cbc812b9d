/*
 * Static factory that builds a new LocationHelper around the given Activity on every call and
 * returns it typed as a LocationProvider.
 */
package app.purchase;

import android.app.Activity;

import app.location.LocationProvider;
import app.location2.LocationHelper;

/**
 * This version creates a LocationHelper
 */
public abstract class BillingHelperFactory {
    public static LocationProvider createBillingHelper(Activity context) {
        return new LocationHelper(context);
    }
}
