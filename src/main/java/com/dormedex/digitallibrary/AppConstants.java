/*
 * Shared boxed constants; each flag alias resolves through the chain above it, so ACTIVE_FLAG is
 * true and OTHER_FLAG_OFF is false.
 */
package com.dormedex.digitallibrary;

public abstract class AppConstants {

    public static final Boolean FLAG_ON = true;
    public static final Boolean DEFAULT_FLAG_ON = FLAG_ON;
    public static final Boolean ACTIVE_FLAG = DEFAULT_FLAG_ON;

    public static final Boolean FLAG_OFF = false;
    public static final Boolean DEFAULT_FLAG_OFF = FLAG_OFF;
    public static final Boolean OTHER_FLAG_OFF = DEFAULT_FLAG_OFF;

    public static final Integer MAX_ITEMS = 999;
    public static final Integer DEFAULT_COUNT = 4;
    /**
     * Null, so calling equals on this constant throws; compare against it with == or a null-safe
     * helper.
     */
    public static final String NO_VALUE = null;
}
