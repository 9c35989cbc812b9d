/*
 * Pins the default zone to Asia/Jerusalem around each test, then checks DateFormats parsing,
 * formatting and same-day comparison against fixed timestamps.
 */
package R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stored timestamps are "yyyy-MM-dd HH:mm:ss" in UTC or local time; display re-formats them in the
 * device's zone, and day comparisons ignore the time of day.
 */
public class DateFormatsTest {

    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jerusalem")); // UTC+2 in winter
    }

    @After
    public void restoreZone() {
        // Restores the saved zone so that later tests in the same JVM do not run in Jerusalem
        // time.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void aUtcTimestampIsShownInLocalTime() {
        SimpleDateFormat display = new SimpleDateFormat("MM/dd/yy, h:mm a", Locale.US);
        // true parses the string as UTC: 22:30 UTC plus two hours is 00:30 local on the next day,
        // shown as 12:30 AM.
        assertEquals("01/01/24, 12:30 AM", DateFormats.formatDate("2023-12-31 22:30:00", display, true));
        // false takes the string as local time, so the clock reading is unchanged.
        assertEquals("12/31/23, 10:30 PM", DateFormats.formatDate("2023-12-31 22:30:00", display, false));
        // Null gives an empty string, and text that does not parse is returned as it was.
        assertEquals("", DateFormats.formatDate(null, display, true));
        assertEquals("soon", DateFormats.formatDate("soon", display, true));
    }

    @Test
    public void utcAndLocalParsingDifferByTheZoneOffset() {
        Date utc = DateFormats.parseDateUtc("2024-03-01 10:00:00");
        Date local = DateFormats.parseDate("2024-03-01 10:00:00");
        // On March 1 Jerusalem is on UTC+2. So 10:00 UTC is 12:00 local, while 10:00 local is
        // 08:00 UTC, and the UTC parse comes out two hours later.
        assertEquals(2 * 3600 * 1000L, utc.getTime() - local.getTime());
        assertEquals("2024-03-01 10:00:00", DateFormats.utcDateTimeFormat().format(utc));
        // An empty string and any other pattern parse to null rather than throwing.
        assertNull(DateFormats.parseDate(""));
        assertNull(DateFormats.parseDate("01/03/2024"));
    }

    @Test
    public void sameDayIgnoresTheTimeOfDay() {
        Date morning = DateFormats.parseDate("2024-03-01 00:00:01");
        Date night = DateFormats.parseDate("2024-03-01 23:59:59");
        Date nextDay = DateFormats.parseDate("2024-03-02 00:00:00");
        Date nextYear = DateFormats.parseDate("2025-03-01 12:00:00");
        assertTrue(DateFormats.isSameDay(morning, night));
        // One second apart across midnight counts as different days. The year is compared too, and
        // a null date is never the same day.
        assertFalse(DateFormats.isSameDay(night, nextDay));
        assertFalse(DateFormats.isSameDay(morning, nextYear));
        assertFalse(DateFormats.isSameDay(morning, null));
    }
}
