/*
 * Returns java.util.Calendar instances for the current moment, using the default settings or a
 * given locale or zone, and passes each one through applyOverrides, which can pin the date and
 * time to static override values. Every public method ends in one of three getInstance calls
 * followed by that step.
 */
package hebrew.calendar;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

abstract public class CalendarFactory {

    /**
     * These fields are static and shared by every caller. Each stays null unless assigned, and
     * null means no override.
     */
    private static Integer overrideMonth, overrideDay, overrideYear;
    private static Integer overrideHour, overrideMinute;

    public static Calendar getCalendar() {
        return applyOverrides(Calendar.getInstance());
    }

    /** Names the callers use for getCalendar(). */
    public static Calendar now() {
        return getCalendar();
    }

    public static Calendar newCalendar() {
        return getCalendar();
    }

    public static Calendar create() {
        return getCalendar();
    }

    public static Calendar getCalendarForLocale(Locale locale) {
        return applyOverrides(Calendar.getInstance(locale));
    }

    public static Calendar getCalendarForZone(TimeZone timezone) {
        return applyOverrides(Calendar.getInstance(timezone));
    }

    // Replaces the date and/or time fields when overrides are set
    private static Calendar applyOverrides(Calendar calendar) {
        // The date fields change only when month, day and year are all set, and the month uses
        // Calendar's zero-based numbering. The time needs both hour and minute; seconds and
        // milliseconds keep their current values.
        if (overrideMonth != null && overrideDay != null && overrideYear != null) {
            calendar.set(Calendar.MONTH, overrideMonth);
            calendar.set(Calendar.DAY_OF_MONTH, overrideDay);
            calendar.set(Calendar.YEAR, overrideYear);
        }

        if (overrideHour != null && overrideMinute != null) {
            calendar.set(Calendar.HOUR_OF_DAY, overrideHour);
            calendar.set(Calendar.MINUTE, overrideMinute);
        }

        return calendar;
    }
}
