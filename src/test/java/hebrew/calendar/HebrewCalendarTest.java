/*
 * Checks the app's Hebrew calendar classes on fixed dates. HebrewCalendarDate gives date strings,
 * events and day flags, and DafYomiCalculator gives the Bavli and Yerushalmi daf. SedraCalculator
 * gives the weekly reading, and HalachicTimeCalendar gives sunrise and sunset. Several answers
 * depend on a date's setInIsrael state, which each test changes in place between reads. The Bavli
 * daf is cross-checked against KosherJava, and the times against published values within two
 * minutes.
 */
package hebrew.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.util.GeoLocation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import astronomy.HalachicTimeCalendar;
import jewishdate.HebrewDate;
import jewishdate.HebrewMonths;

/** Hebrew date and holidays, Daf Yomi, weekly parsha and sunrise/sunset on chosen dates. */
public class HebrewCalendarTest {

    /**
     * The date is built at local noon, so it does not sit on a midnight boundary. The month is
     * passed 1-based.
     */
    private static HebrewCalendarDate date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return new HebrewCalendarDate(c.getTime());
    }

    @Test
    public void hebrewDateWithItsHolidays() {
        HebrewCalendarDate d = date(2025, 1, 1);
        assertEquals("1 Tevet 5785", d.getDateString());
        List events = d.getEvents();
        // The full event list is the failure message, so a failure shows what was actually
        // produced.
        assertTrue(events.toString(), events.contains("Chanukah - Day 7"));
        assertTrue(d.isRoshChodesh());
        assertTrue(d.isNewMonthDay());
        // Chanukah day 7 on Rosh Chodesh has the added reading
        assertTrue(d.isSpecialReadingDay());
        assertFalse(d.isYomTov());

        HebrewCalendarDate yomKippur = date(2024, 10, 12);
        assertEquals("10 Tishrei 5785", yomKippur.getDateString());
        assertTrue(yomKippur.isYomTov());
        // 12 October 2024 was a Saturday, so Yom Kippur and Shabbat coincide.
        assertTrue(yomKippur.isShabbos());
        // Yom Kippur on Shabbat: havdalah with fire but without spices
        assertTrue(yomKippur.isHavdalahDay());
        assertTrue(yomKippur.isMeoreiHaaish());
        assertFalse(yomKippur.isBesamim());

        HebrewCalendarDate pesach = date(2024, 4, 23);
        // 23 April 2024 is 15 Nisan, for which this class reports festival 1.
        assertEquals(1, pesach.festival);
        assertTrue(pesach.isYomTov());
        // the eve of the second day in the diaspora: no havdalah, Yom Tov follows
        pesach.setInIsrael(false);
        assertFalse(pesach.isHavdalahDay());
        pesach.setInIsrael(true);
        // In Israel the second day is an ordinary day, so the first day ends with havdalah.
        assertTrue(pesach.isHavdalahDay());
        // 22 Nisan 5784 is the last day of Pesach abroad, and no holiday in Israel
        HebrewCalendarDate eighth = date(2024, 4, 30);
        eighth.setInIsrael(false);
        // The events are recomputed after each setInIsrael change on the same object.
        assertTrue(eighth.getEvents().toString(), eighth.getEvents().toString().contains("Pesach"));
        eighth.setInIsrael(true);
        assertFalse(eighth.getEvents().toString(), eighth.getEvents().toString().contains("Pesach"));

        // 14 Adar II 5784 (Purim) through the luach picker's date
        HebrewDate purim = new HebrewDate(5784, 13, 14);
        assertTrue(purim.isLeapYear());
        Calendar c = Calendar.getInstance();
        c.setTime(purim.toGregorianDate());
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        // 14 Adar II 5784 converts to 24 March 2024.
        assertEquals(24, c.get(Calendar.DAY_OF_MONTH));
        assertEquals("Adar II", HebrewMonths.names[13]);
    }

    @Test
    public void dafYomiBavliAndYerushalmi() {
        DafYomiCalculator calc = new DafYomiCalculator();
        calc.setDate(date(2020, 1, 5));
        // the 14th cycle began on 5 January 2020
        assertEquals("Berachos 2", calc.getDafYomi());
        assertEquals("berachos", calc.getTractateCode("Berachos"));

        // The dates span several cycles, from 1997 to 2025, so that a drift in the cycle
        // arithmetic would show up.
        for (int[] ymd : new int[][]{{2025, 1, 1}, {2012, 8, 3}, {1997, 9, 28}, {2023, 6, 15}}) {
            HebrewCalendarDate d = date(ymd[0], ymd[1], ymd[2]);
            calc.setDate(d);
            // Both sides use the date's own Calendar, so they compute the same day.
            com.kosherjava.zmanim.hebrewcalendar.Daf daf = new JewishCalendar(d.getCalendar()).getDafYomiBavli();
            // KosherJava numbers the tractates in the same order, but spells some differently
            String expected = calc.getTractateNames()[daf.getMasechtaNumber()] + " " + daf.getDaf();
            // The expected text takes the tractate name from calc's own table, indexed by
            // KosherJava's number. Only the numbering and the daf are compared, not the spelling.
            assertEquals(expected, calc.getDaf());
        }

        // the Yerushalmi cycle of the code: 2094 days from 20 February 2017, by mishnayos
        calc.setYerushalmi(true);
        assertTrue(calc.isYerushalmi());
        calc.setDate(date(2017, 2, 20));
        assertEquals("Berachos 2", calc.getDafText());
        calc.setDate(date(2017, 5, 25));
        // 25 May 2017 is 94 days after the cycle start (28 + 31 + 30 + 5), and that day falls on
        // Peah 2.
        assertEquals("Peah 2", calc.getDafText());
        // The lenient Calendar rolls day 2114 of February into a later date, exactly one cycle on,
        // where the cycle restarts.
        calc.setDate(date(2017, 2, 20 + 2094));
        assertEquals("Berachos 2", calc.getDafText());
        calc.setDate(date(2017, 2, 19));
        // A date before the cycle start gives empty text, not an exception.
        assertEquals("", calc.getDafText());
        assertEquals("maaser_sheni", calc.getTractateKey("Maaser Sheni"));
        // formatDaf turns an underscore key into the tractate's Hebrew name, and
        // getEnglishTractateName maps a Hebrew name back to that key form.
        assertEquals("\u05DE\u05E2\u05E9\u05E8 \u05E9\u05E0\u05D9", calc.formatDaf("maaser_sheni"));
        assertEquals("bava_kamma", calc.getEnglishTractateName("\u05D1\u05D1\u05D0 \u05E7\u05DE\u05D0"));
    }

    @Test
    public void dafYomiFromTamidToMiddos() {
        DafYomiCalculator calc = new DafYomiCalculator();
        // Tamid ends at 33b, Middos runs from 34 to 37, then Niddah
        calc.setDate(date(2027, 3, 23));
        // Middos takes the four days from 24 to 27 March, pages 34 to 37, so Niddah begins on 28
        // March.
        assertEquals("Tamid 33", calc.getDaf());
        calc.setDate(date(2027, 3, 24));
        assertEquals("Middos 34", calc.getDaf());
        calc.setDate(date(2027, 3, 28));
        assertEquals("Niddah 2", calc.getDaf());
    }

    @Test
    public void weeklyParshaInIsraelAndOutside() {
        // 22 Nisan 5782 was a Shabbat: the eighth day of Pesach outside Israel only
        HebrewCalendarDate shabbat = date(2022, 4, 23);
        SedraCalculator sedra = new SedraCalculator();

        shabbat.setInIsrael(true);
        sedra.setDate(shabbat);
        assertEquals("Achrei Mos", sedra.getSedraName(false));
        // In Israel that Shabbat has a regular reading, at index 28.
        assertEquals(28, sedra.getSedraIndex(false));

        shabbat.setInIsrael(false);
        sedra.setDate(shabbat);
        assertEquals(-1, sedra.getSedraIndex(false));
        // Outside Israel the holiday replaces the reading, so the index is -1 and the name is
        // null.
        assertNull(sedra.getSedraName(false));
        // from the Friday before, the coming reading
        HebrewCalendarDate friday = date(2022, 4, 29);
        friday.setInIsrael(false);
        sedra.setDate(friday);
        assertEquals("Achrei Mos", sedra.getSedraName(true));
        friday.setInIsrael(true);
        // The flag is changed after setDate and still reaches the result, so the calculator reads
        // it from the date each time. Israel is a week ahead here.
        assertEquals("Kedoshim", sedra.getSedraName(true));

        // a combined reading: Vayakhel-Pekudei on 25 March 2006 (Shabbat HaChodesh)
        HebrewCalendarDate combined = date(2006, 3, 25);
        sedra.setDate(combined);
        assertEquals("Vayakhel", sedra.getParshaStart(true));
        assertEquals("Pekudei", sedra.getParshaEnd(true));
        // Start and end are the two halves of the combined reading, and the index belongs to this
        // pairing.
        assertEquals(21, sedra.getSedraIndex(true));
        assertTrue(combined.isSpecialShabbos());
    }

    @Test
    public void sunriseAndSunsetForAPlace() {
        TimeZone jerusalem = TimeZone.getTimeZone("Asia/Jerusalem");
        HalachicTimeCalendar zmanim = new HalachicTimeCalendar(
                new GeoLocation("Jerusalem", 31.7683, 35.2137, 0, jerusalem));
        Calendar day = new GregorianCalendar(jerusalem);
        day.clear();
        // Clearing and setting the date in Jerusalem's zone makes the day start at local midnight
        // there.
        day.set(2024, Calendar.JUNE, 21);
        zmanim.setCalendar(day);

        // read in Jerusalem time, whatever the machine's zone is
        Calendar sunrise = Calendar.getInstance(jerusalem);
        sunrise.setTime(zmanim.getBeginLight());
        Calendar sunset = Calendar.getInstance(jerusalem);
        sunset.setTime(zmanim.getEndLight());
        assertEquals(21, sunrise.get(Calendar.DAY_OF_MONTH));
        // NOAA: 05:33 and 19:48 (IDT) at sea level
        int riseMinutes = sunrise.get(Calendar.HOUR_OF_DAY) * 60 + sunrise.get(Calendar.MINUTE);
        int setMinutes = sunset.get(Calendar.HOUR_OF_DAY) * 60 + sunset.get(Calendar.MINUTE);
        // The 2-minute delta allows for rounding and for the choice of model.
        assertEquals(5 * 60 + 33, riseMinutes, 2);
        assertEquals(19 * 60 + 48, setMinutes, 2);
        // a temporal hour is a twelfth of the day: about 71 minutes at midsummer
        assertEquals(71, zmanim.getTemporalHour() / 60000, 1);

        // New York on the same day: 05:25 and 20:31 (EDT)
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        HalachicTimeCalendar ny = new HalachicTimeCalendar(new GeoLocation("New York", 40.7128, -74.0060, 0, newYork));
        Calendar nyDay = new GregorianCalendar(newYork);
        nyDay.clear();
        nyDay.set(2024, Calendar.JUNE, 21);
        ny.setCalendar(nyDay);
        Calendar nyRise = Calendar.getInstance(newYork);
        nyRise.setTime(ny.getBeginLight());
        Calendar nySet = Calendar.getInstance(newYork);
        nySet.setTime(ny.getEndLight());
        assertEquals(5 * 60 + 25, nyRise.get(Calendar.HOUR_OF_DAY) * 60 + nyRise.get(Calendar.MINUTE), 2);
        assertEquals(20 * 60 + 31, nySet.get(Calendar.HOUR_OF_DAY) * 60 + nySet.get(Calendar.MINUTE), 2);
    }

    /** Sunrise and sunset in minutes after local midnight, on a day in a place's own zone. */
    private static int[] riseAndSet(String place, double latitude, double longitude, String zone, int year, int month, int day) {
        TimeZone tz = TimeZone.getTimeZone(zone);
        HalachicTimeCalendar zmanim = new HalachicTimeCalendar(new GeoLocation(place, latitude, longitude, 0, tz));
        Calendar date = new GregorianCalendar(tz);
        date.clear();
        // The month is passed 1-based, and the day starts at midnight in the place's own zone.
        date.set(year, month - 1, day);
        zmanim.setCalendar(date);
        Calendar rise = Calendar.getInstance(tz);
        rise.setTime(zmanim.getBeginLight());
        Calendar set = Calendar.getInstance(tz);
        set.setTime(zmanim.getEndLight());
        // The hours are read in the place's zone, so they already include any summer-time shift.
        // Seconds are dropped.
        return new int[]{rise.get(Calendar.HOUR_OF_DAY) * 60 + rise.get(Calendar.MINUTE),
                set.get(Calendar.HOUR_OF_DAY) * 60 + set.get(Calendar.MINUTE)};
    }

    @Test
    public void sunriseAndSunsetOnTheDaysTheClocksChange() {
        // London moves to summer time at 01:00 on 30 March 2025: 06:39 and 19:31 (BST)
        int[] london = riseAndSet("London", 51.5074, -0.1278, "Europe/London", 2025, 3, 30);
        // Read in BST, the clocks having gone forward earlier that morning.
        assertEquals(6 * 60 + 39, london[0], 2);
        assertEquals(19 * 60 + 31, london[1], 2);
        // New York moves back at 02:00 on 2 November 2025: 06:27 and 16:50 (EST)
        int[] newYork = riseAndSet("New York", 40.7128, -74.0060, "America/New_York", 2025, 11, 2);
        // Read in EST, the clocks having gone back earlier that morning.
        assertEquals(6 * 60 + 27, newYork[0], 2);
        assertEquals(16 * 60 + 50, newYork[1], 2);
    }
}
