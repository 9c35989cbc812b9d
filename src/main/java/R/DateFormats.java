/*
 * Central place for the app's SimpleDateFormat instances and date parsing. Stored timestamps go in
 * and out through DATE_TIME_PATTERN: parseDate and parseDateUtc pick the zone, and formatDate
 * passes the parsed Date on to any display format. Parsing always uses a fresh formatter, so
 * parse, parseDate and formatDate can run on any thread. Only the two static fields are shared
 * instances.
 */
package R;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's date layouts. Stored and synced timestamps use "yyyy-MM-dd HH:mm:ss" (zero-padded,
 * so they also compare correctly as strings); {@link #dateTimeFormat} is in local time,
 * {@link #utcDateTimeFormat()} in UTC. The methods return a new formatter each call, because
 * SimpleDateFormat is not thread-safe; the shared static fields are for main-thread callers.
 */
public abstract class DateFormats {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Locale.US keeps the digits ASCII whatever the device language, so stored text parses
     * everywhere. The zone is the device default.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);

    /**
     * The same object as dateTimeFormat under a second name, not a separate copy.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = dateTimeFormat;

    /** Local time, "yyyy-MM-dd HH:mm:ss". */
    public static SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);
    }

    /** UTC, "yyyy-MM-dd HH:mm:ss". */
    public static SimpleDateFormat utcDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);
        // Only the zone differs from dateTimeFormat(), so the same instant gives different text
        // from each.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Local time with its zone offset, e.g. "2024-03-01T09:30:00+0200". */
    public static SimpleDateFormat isoDateTimeZoneFormat() {
        // The Z letter writes the offset as +HHMM, without a colon.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    /** The device locale's long date, e.g. "March 1, 2024". */
    public static SimpleDateFormat longDateFormat() {
        return localized(DateFormat.LONG, "MMMM d, yyyy");
    }

    /** The device locale's short date, e.g. "3/1/24". */
    public static SimpleDateFormat shortDateFormat() {
        return localized(DateFormat.SHORT, "M/d/yy");
    }

    private static SimpleDateFormat localized(int style, String fallbackPattern) {
        // getDateInstance normally returns a SimpleDateFormat. The fallback pattern is used only
        // when some other DateFormat subclass comes back.
        DateFormat format = DateFormat.getDateInstance(style, Locale.getDefault());
        if (format instanceof SimpleDateFormat) {
            return (SimpleDateFormat) format;
        }
        return new SimpleDateFormat(fallbackPattern, Locale.getDefault());
    }

    /** The user's date format as set in the system settings. */
    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /** The user's time format (12/24 hour) as set in the system settings. */
    public static DateFormat getTimeFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Same calendar day in the default time zone. False when either date is null.
     */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // ERA and YEAR are compared as well, because DAY_OF_YEAR repeats every year.
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** A local "yyyy-MM-dd HH:mm:ss" timestamp; null when empty or unparsable. */
    public static Date parseDate(String text) {
        return parse(dateTimeFormat(), text);
    }

    /** A UTC "yyyy-MM-dd HH:mm:ss" timestamp; null when empty or unparsable. */
    public static Date parseDateUtc(String text) {
        return parse(utcDateTimeFormat(), text);
    }

    private static Date parse(SimpleDateFormat format, String text) {
        // Blank text is treated like null rather than as a parse error.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // The text is trimmed first, so stray spaces around a stored value still parse.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Re-formats a stored timestamp (UTC when isUtc, else local) for display with outFormat.
     * Null gives "", and text that is not a timestamp is returned unchanged.
     */
    public static String formatDate(String stored, SimpleDateFormat outFormat, boolean isUtc) {
        if (stored == null) {
            return "";
        }
        // Reusing the parse helpers gives formatDate their rule of returning null on failure.
        Date date = isUtc ? parseDateUtc(stored) : parseDate(stored);
        if (date == null) {
            // Text that does not parse is shown unchanged rather than hidden.
            return stored;
        }
        // The zone and locale of outFormat decide how the result is shown.
        return outFormat.format(date);
    }
}
