/*
 * Wraps a KosherJava JewishDate, built from a Gregorian calendar or from a Hebrew year, month and
 * day. Its day, month, year and leap-year answers pass straight through.
 */
package jewishdate;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

import java.util.Calendar;
import java.util.Date;

/**
 * A Hebrew date for the luach picker, over KosherJava's JewishDate. Months are 1-based from
 * Nisan: 1 = Nisan ... 12 = Adar (Adar I in a leap year), 13 = Adar II. A date that does not
 * exist throws IllegalArgumentException.
 */
public class HebrewDate {

    private final JewishDate jewishDate;

    public HebrewDate(Calendar calendar) {
        jewishDate = new JewishDate(calendar);
    }

    public HebrewDate(int year, int month, int day) {
        jewishDate = new JewishDate(year, month, day);
    }

    public int getHebrewDay() {
        return jewishDate.getJewishDayOfMonth();
    }

    public int getHebrewMonth() {
        // Returns the 1-based month of the class comment, so Nisan is 1 here while
        // HebrewMonths.names puts it at 0.
        return jewishDate.getJewishMonth();
    }

    public int getHebrewYear() {
        return jewishDate.getJewishYear();
    }

    public boolean isLeapYear() {
        return jewishDate.isJewishLeapYear();
    }

    /** The Gregorian day on which this date falls. */
    public Date toGregorianDate() {
        // Converts back through JewishDate's Gregorian calendar and returns that calendar's
        // instant.
        return jewishDate.getGregorianCalendar().getTime();
    }
}
