/*
 * Supplies LoaderHelper with a CursorLoader over the rb_location table Uri, and the name it
 * returns is hashed into the loader id. Automatic rows are kept only when the args set
 * ARG_KEY_INCLUDE_AUTO to true; otherwise the selection also requires isAuto = 0.
 */
package app.loader;

import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.navigation.BaseActivity;
import app.dramebex.DramebexTable;

/** Loads the stored locations that are not deleted, sorted by their sort order. */
public class LocationLoader extends LoaderHelper {
    @Override
    public Loader createLoader(final BaseActivity activity, final Bundle args) {
        String where = "isDeleted = 0";
        if (!args.getBoolean("ARG_KEY_INCLUDE_AUTO")) {
            where += " AND isAuto = 0";
        }

        return new CursorLoader(activity, DramebexTable.rb_location.getUri(), null, where, null, "sort_order");
    }

    @Override
    protected String getLoaderName() {
        return "LoaderHelperLocation";
    }
}
