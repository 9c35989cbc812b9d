/*
 * Supplies option subtitles, returning null for every option, so the adapter hides them.
 */
package app.form;

import android.content.Context;

public abstract class SpinnerItemUtil {

    public static String getDisplayText(FilterOption option, Context context) {
        return null;
    }
}
