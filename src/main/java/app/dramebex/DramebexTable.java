/*
 * Each constant resolves to a content Uri that DB_DramebexLib.buildUri derives from the constant's
 * exact name, so renaming a constant changes its Uri.
 */
package app.dramebex;

import android.net.Uri;

import com.zenrirex.siddurlib.db.DB_DramebexLib;

public enum DramebexTable {
    rb_location,
    misheberach,
    luach;

    public Uri getUri() {
        DB_DramebexLib db = DB_DramebexLib.getInstance();
        return db.buildUri(name());
    }
}
