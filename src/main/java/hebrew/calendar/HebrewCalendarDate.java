/*
 * Converts a Gregorian date into a Hebrew calendar date and answers many yes/no questions about
 * that date. setFromCalendar is reached from both constructors and from setCalendar. It clones the
 * given Calendar and stores its Gregorian day, month and year. It then calls computeHebrewDate to
 * fill day, month (an index into monthNamesEnglish), year, monthLength, dayOfWeek and the
 * Cheshvan/Kislev flags. The is... predicates compare these public fields with the diaspora and
 * adjustedPurim options at call time, so changing an option needs no recomputation, while editing
 * day or month by hand leaves them out of step with calendar, which the KosherJava-backed checks
 * read through toJewishCalendar. getEvents collects the predicates into text labels, and
 * formatHebrewYear renders numbers as Hebrew letters.
 */
package hebrew.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

/**
 * Holds one date as mutable public fields that nothing refreshes automatically, so every predicate
 * answers for whatever values are present when it is called.
 */
public class HebrewCalendarDate implements Cloneable {
    /**
     * Gregorian day, month (1-12, already shifted from Calendar's 0-based MONTH) and year from the
     * last setFromCalendar; isYearEndWindow and isMoladWindow read them directly.
     */
    private int gregorianDay;
    private int gregorianMonth;
    private int gregorianYear;

    public int day; // 1-30
    public int month; // 0-13
    /**
     * computeHebrewDate adds 3760 to the Gregorian year, and one more from month 6 onward, so a
     * Nisan date in 2022 gets 5782 and a Tishrei date in 2022 gets 5783.
     */
    public int year;
    /**
     * Computed by computeHebrewDate with the same month-length rules as its month loop;
     * getCumulativeDaysForDay and isRoshChodeshMonth depend on it.
     */
    public int monthLength; // 29-30 days

    /**
     * Taken from Calendar.HOUR_OF_DAY; several checks split the day at hour 6, treating hours 0-6
     * differently from later hours.
     */
    public int hour; //hour of day (0-23)
    public int minute; //minute of hour (0-59)

    /**
     * Only getEvents reads hebrewNames (for the Rosh Chodesh label) and ashkenazi (for the
     * spelling of many labels).
     */
    public boolean hebrewNames;
    public boolean ashkenazi;
    /**
     * When true, the Purim checks move from the 14th to the 15th of month 11 or 13, and Zachor and
     * Parah shift by one day.
     */
    public boolean adjustedPurim;
    /**
     * Changes the range of many festival checks by a day; setDiaspora and setInIsrael both write
     * the same value into diaspora and inIsrael.
     */
    public boolean diaspora;

    /**
     * Each computeHebrewDate call resets these flags (both Long to true, both Short to false). The
     * month loop changes them only when it reaches month 7 or 8 with the matching year-length
     * remainder, so dates earlier in the Nisan-based year keep the reset values.
     */
    public boolean cheshvanShort;
    public boolean cheshvanLong;
    public boolean kislevShort;
    public boolean kislevLong;


    /**
     * Indexed by the month field in getMonthNameEnglish and getEvents, so it must keep these 14
     * entries in this order.
     */
    public static String[] monthNamesEnglish = {"Nisan", "Iyyar", "Sivan",
            "Tammuz", "Av", "Elul", "Tishrei", "Cheshvan", "Kislev",
            "Tevet", "Shevat", "Adar", "Adar I", "Adar II"};

    /**
     * Parallel to monthNamesEnglish: same index and 14 entries; read by getMonthNameHebrew and
     * getEvents.
     */
    public static String[] monthNamesHebrew = {"\u05E0\u05D9\u05E1\u05DF", "\u05D0\u05D9\u05D9\u05E8", "\u05E1\u05D9\u05D5\u05DF", "\u05EA\u05DE\u05D5\u05D6", "\u05D0\u05D1", "\u05D0\u05DC\u05D5\u05DC", "\u05EA\u05E9\u05E8\u05D9", "\u05D7\u05E9\u05D5\u05DF", "\u05DB\u05E1\u05DC\u05D5", "\u05D8\u05D1\u05EA", "\u05E9\u05D1\u05D8", "\u05D0\u05D3\u05E8", "\u05D0\u05D3\u05E8 \u05D0", "\u05D0\u05D3\u05E8 \u05D1"};

    /**
     * Thirty entries, read at index day - 1 by getDayNumeral, so only days 1-30 work; day 0 or 31
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String[] dayNumerals = {"\u05D0", "\u05D1", "\u05D2", "\u05D3", "\u05D4", "\u05D5", "\u05D6", "\u05D7", "\u05D8", "\u05D9", "\u05D9\u05F4\u05D0",
            "\u05D9\u05F4\u05D1", "\u05D9\u05F4\u05D2", "\u05D9\u05F4\u05D3", "\u05D8\u05F4\u05D5", "\u05D8\u05F4\u05D6", "\u05D9\u05F4\u05D6", "\u05D9\u05F4\u05D7",
            "\u05D9\u05F4\u05D8", "\u05DB", "\u05DB\u05F4\u05D0", "\u05DB\u05F4\u05D1", "\u05DB\u05F4\u05D2", "\u05DB\u05F4\u05D3", "\u05DB\u05F4\u05D4", "\u05DB\u05F4\u05D5",
            "\u05DB\u05F4\u05D6", "\u05DB\u05F4\u05D7", "\u05DB\u05F4\u05D8", "\u05DC"};

    /*
     * Older callers (ContentHelper's torah-reading rules) set the place and custom through these
     * fields; setInIsrael and setInJerusalem keep diaspora and adjustedPurim in step.
     */
    public boolean inIsrael;
    public boolean inJerusalem;
    /**
     * pronunciation and altCustom are only stored by their setters; no method of this class reads
     * them.
     */
    public boolean pronunciation;
    public boolean altCustom;
    /** 1 in Pesach (Nisan 15-22), 2 in Sukkot (Tishrei 15-23), 0 otherwise. */
    public int festival;

    /**
     * Set by getWeekday with 1 for Sunday through 7 for Saturday, the same numbering as
     * Calendar.DAY_OF_WEEK, which lets getWeekday and the KosherJava weekday be compared directly.
     */
    public int dayOfWeek; // 1-7
    /**
     * Private copy made in setFromCalendar; getCalendar and toJewishCalendar work on clones of it,
     * so their date arithmetic never moves it.
     */
    public Calendar calendar;

    /**
     * Static and shared by every instance: -1 means not yet computed. The first computeCachedDay
     * call fixes the value from that instance's year, and later calls on any instance return it
     * unchanged.
     */
    static int cachedDay = -1;

    /**
     * Takes the current Date of a CalendarFactory calendar and delegates to the Date constructor,
     * so the diaspora = false and adjustedPurim = false defaults apply here too.
     */
    public HebrewCalendarDate() {
        this(CalendarFactory.newCalendar().getTime());
    }

    /**
     * Builds a calendar on February 1 of year + 1 and reads its weekday i (1 = Sunday). It moves
     * forward i days, or i + 7 days when February 1 is a Monday or Tuesday. The cached result is
     * the day of the month reached, plus one. Only isLateElul calls it, and only after its other
     * tests pass.
     */
    private int computeCachedDay() {
        if (cachedDay != -1) return cachedDay;
        Calendar cal = CalendarFactory.newCalendar();
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year + 1);
        int i = cal.get(Calendar.DAY_OF_WEEK);
        int count;
        if (i != 2 && i != 3) {
            count = 1;
        } else {
            count = 2;
        }
        // The move is expressed in seconds at 86400 per day. Example: i = 4 (Wednesday) lands on
        // February 5 and caches 6; i = 2 (Monday) moves 9 days to February 10 and caches 11.
        cal.add(Calendar.SECOND, (i + ((count - 1) * 7)) * 86400);
        cachedDay = cal.get(Calendar.DAY_OF_MONTH) + 1;
        return cachedDay;
    }

    /**
     * Spells a number as Hebrew letters in three steps: a hundreds letter from postFixValuesAlt,
     * then either a fixed string for 15 and 16 or a tens/units pair, then a punctuation character.
     * The thousands digit is written only when the value below 1000 is zero.
     */
    public static String formatHebrewYear(int armYear) {
        String result = "";
        String[] postFixValuesAlt = {"", "\u05E7", "\u05E8", "\u05E9", "\u05EA", "\u05EA\u05E7", "\u05EA\u05E8", "\u05EA\u05E9", "\u05EA\u05EA", "\u05EA\u05EA\u05E7"};
        String[] postFixValues2 = {"", "\u05D9", "\u05DB", "\u05DC", "\u05DE", "\u05E0", "\u05E1", "\u05E2", "\u05E4", "\u05E6"};
        String[] postFixValues = {"", "\u05D9", "\u05DA", "\u05DC", "\u05DD", "\u05DF", "\u05E1", "\u05E2", "\u05E3", "\u05E5"};
        String[] postFixValuesEtc = {"\u05D8\u05F4\u05D5", "\u05D8\u05F4\u05D6"};
        String[] postFixValuesThousand = {"", "\u05D0", "\u05D1", "\u05D2", "\u05D3", "\u05D4", "\u05D5", "\u05D6", "\u05D7", "\u05D8"};

        // Everything below works on this remainder; for 5782 it is 782 and thousands is 5.
        int armYear1 = armYear % 1000;
        boolean isSeminal = false;

        // isSeminal is true for 0-10, for multiples of 10 below 100, and for multiples of 100 up
        // to 400. The && binds tighter than ||, so the last clause reads (armYear1 <= 400 &&
        // armYear1 % 100 == 0).
        if (armYear1 < 11 || (armYear1 < 100 && armYear1 % 10 == 0) || armYear1 <= 400 && armYear1 % 100 == 0) {
            isSeminal = true;
        }

        int thousands = armYear / 1000;

        StringBuffer sb = new StringBuffer();
        if (armYear1 == 0) {
            sb.append(postFixValuesThousand[thousands]);
            sb.append("\u05F3");
            sb.append(" ");
            sb.append("\u05D0\u05DC\u05E4\u05D9\u05DD");
        }
        // The hundreds digit (0-9) indexes postFixValuesAlt directly; a negative argument would
        // give a negative index and throw.
        sb.append(postFixValuesAlt[armYear1 / 100]);
        // Remainders 15 and 16 use the two-letter strings of postFixValuesEtc instead of the usual
        // tens/units pair.
        if (armYear1 % 100 == 15) {
            sb.append(postFixValuesEtc[0]);
        } else if (armYear1 % 100 == 16) {
            sb.append(postFixValuesEtc[1]);
        } else {
            int decade = armYear1 % 100 / 10;
            int unit = armYear1 % 100 % 10;

            // A bare tens digit takes postFixValues unless isSeminal, in which case it takes
            // postFixValues2. A tens digit followed by units always takes postFixValues2 and then
            // the units letter from postFixValuesThousand. Example: 782 gives postFixValuesAlt[7],
            // postFixValues2[8] and postFixValuesThousand[2].
            if (unit == 0) {

                if (!isSeminal) {
                    sb.append(postFixValues[decade]);
                } else {
                    sb.append(postFixValues2[decade]);
                }
            } else {
                sb.append(postFixValues2[decade]);
                sb.append(postFixValuesThousand[unit]);
            }
        }

        if (!isSeminal) {
            sb.insert(sb.length() - 1, "\u05F4");
            int tsv;
            while ((tsv = sb.indexOf("\u05F4" + "\u05F4")) >= 0) {
                sb.deleteCharAt(tsv);
            }
        } else {
            sb.append("\u05F3");
        }

        result += sb.toString();
        return result;
    }

    public static String formatHebrewYearPlain(int year) {
        return formatHebrewYear(year).replace("\u05F4", "").replace("\u05F3", "");
    }

    public boolean isErevPesach() {
        return this.month == 0 && this.day == 14;
    }

    /**
     * Matches month 0 day 12 on a Thursday, or month 0 day 14 on any day except Saturday.
     */
    public boolean isPesachPreparation() {
        boolean b = false;
        if ((this.month == 0 && this.day == 12 && this.dayOfWeek == 5) || (this.month == 0 && this.day == 14 && this.dayOfWeek != 7)) {
            b = true;
        }
        return b;
    }

    public boolean isNisanTwentieth() {
        boolean b = false;
        if (this.month == 0 && this.day == 20) {
            b = true;
        }
        return b;
    }

    /**
     * Checks month 11 or 13 but not month 12. Day 13 matches unless it falls on Saturday, and day
     * 11 matches on a Thursday.
     */
    public boolean isTaanitEsther() {
        boolean b = false;
        if (this.month == 11 || this.month == 13) {
            if ((this.day == 11 && this.dayOfWeek == 5) || (this.day == 13 && this.dayOfWeek != 7)) {
                b = true;
            }
        }
        return b;
    }

    public boolean isErevRoshHashana() {
        return this.month == 5 && this.day == 29;
    }

    /**
     * Same as isWorkPermittedFor with v = 0.
     */
    public boolean isWorkPermitted(int i) {
        return isWorkPermittedFor(0, i);
    }

    public boolean isErevShavuos() {
        return this.month == 2 && this.day == 5;
    }

    /**
     * Returns true only when none of the named holidays or blocked ranges applies. i sets how far
     * the month-6 block starting on day 9 reaches: with i = 1 it reaches day 31 (the rest of the
     * month), otherwise 23 in the diaspora and 24 elsewhere. v = 3 lets Pesach Sheni pass.
     */
    public boolean isWorkPermittedFor(int v, int i) {
        int i2 = 24;
        if (i == 1) {
            i2 = 31;
        } else if (this.diaspora) {
            i2 = 23;
        }
        // Besides the named checks, the condition rejects every day of month 0, every Saturday,
        // Rosh Chodesh, days 14-15 of month 12, and day 16 of month 13 when it is a Sunday. In
        // month 2 it rejects days up to 12 for diaspora or v = 3 or 4, and days up to 8 otherwise.
        // Example: Sivan 10 passes with v = 0 in Israel but fails with v = 3.
        if (!isRoshHashana2() && !isYomKippur() && !isErevRoshHashana() && !isErevYomKippur() && !isSukkotCholHamoed() && !isChanukah() && !isTuBshvat() && !isPurim() && !isShushanPurim() && !isPesachPreparation() && !isInPesach() && (!isPesachSheni() || v == 3) && !isLagBOmer() && !isShavuos() && !isTishaBav() && !isTuBav() && ((this.month != 6 || this.day < 9 || this.day > i2) && ((this.month != 12 || (this.day != 14 && this.day != 15)) && !(this.month == 13 && this.day == 16 && this.dayOfWeek == 1) && this.month != 0 && ((this.month != 2 || this.day > ((this.diaspora || v == 3 || v == 4) ? 12 : 8)) && this.dayOfWeek != 7 && !isRoshChodesh())))) {
            return true;
        }
        return false;
    }

    public boolean isErevSukkot() {
        return this.month == 6 && this.day == 14;
    }

    /**
     * In the diaspora the window runs from month 7 day 7 through month 13 and over month 0 days
     * 1-14. Otherwise it mixes Gregorian and Hebrew tests: late December, any month from 9 up
     * outside December, all of January, or month 0 before day 15.
     */
    public boolean isYearEndWindow() {
        if (this.diaspora) {
            return (this.month == 7 && this.day >= 7) || this.month > 7 || (this.month == 0 && this.day < 15);
        }

        // 6 when the next Gregorian year is a leap year, else 5. Example: a December 2023 date
        // checks 2024, a leap year, so December 6 onward qualifies.
        int startOfYearWeek = (isGregorianLeapYear(this.gregorianYear + 1) ? 6 : 5);

        return (this.gregorianMonth == 12 && this.gregorianDay >= startOfYearWeek)
                || (this.gregorianMonth != 12 && this.month >= 9)
                || this.gregorianMonth == 1
                || (this.month == 0 && this.day < 15);
    }

    public boolean isErevYomKippur() {
        return this.month == 6 && this.day == 9;
    }

    public boolean isInPesachSeason() {
        return (this.month == 0 && this.day >= 15) || (this.month == 1 && this.day <= 15);
    }

    /**
     * Friday is dayOfWeek 6; day 9 of month 6 is added through isErevYomKippur.
     */
    public boolean isFridayOrEveOfHoliday() {
        return this.dayOfWeek == 6 || isFastOrEveHoliday() || isErevYomKippur();
    }

    /**
     * In the diaspora this covers month 7 day 7 through month 8 day 7. Elsewhere it covers
     * December startOfYearWeek through January startOfYearWeek, with startOfYearWeek computed as
     * in isYearEndWindow.
     */
    public boolean isMoladWindow() {
        if (this.diaspora) {
            return (this.month == 7 && this.day >= 7) || (this.month == 8 && this.day <= 7);
        }

        int startOfYearWeek = (isGregorianLeapYear(this.gregorianYear + 1) ? 6 : 5);

        return (this.gregorianMonth == 12 && this.gregorianDay >= startOfYearWeek)
                || (this.gregorianMonth == 1 && this.gregorianDay <= startOfYearWeek);
    }

    /**
     * Only the six listed eve days can return true, and then only by weekday: in the diaspora on a
     * Thursday (5), elsewhere on a Wednesday or Thursday (4 or 5).
     */
    public boolean isFastOrEveHoliday() {
        if (isErevRoshHashana()
                || isErevSukkot()
                || isHoshanaRabah()
                || isErevShavuos()
                || isErevPesach()
                || isNisanTwentieth()) {
            if (this.diaspora && this.dayOfWeek == 5) {
                return true;
            }

            if (isRoshHashana2() && dayOfWeek == 4) {
                return true;
            }

            if (diaspora) {
                return false;
            }

            return dayOfWeek == 4 || dayOfWeek == 5;
        }


        return false;
    }

    public boolean isHoshanaRabah() {
        return this.month == 6 && this.day == 21;
    }

    public boolean isInSukkotSeason() {
        return this.month == 6 && this.day <= 21;
    }

    /**
     * Day 3 of month 6 counts unless it is a Saturday; in that case day 4 matches, but only when
     * it is a Sunday.
     */
    public boolean isFastOfGedalia() {
        return (this.month == 6 && this.day == 3 && this.dayOfWeek != 7)
                || (this.month == 6 && this.day == 4 && this.dayOfWeek == 1);
    }

    public boolean isInTeshuvaPeriod() {
        return this.month == 6 && this.day >= 2 && this.day <= 9;
    }

    /**
     * Same Saturday-to-Sunday move as isFastOfGedalia, applied to day 17 of month 3.
     */
    public boolean isFastOfTammuz() {
        return (this.month == 3 && this.day == 17 && this.dayOfWeek != 7)
                || (this.month == 3 && this.day == 18 && this.dayOfWeek == 1);
    }

    /**
     * Same move for day 9 of month 4. isTishaBavShifted and the hour checks depend on this
     * pairing.
     */
    public boolean isTishaBav() {
        return (this.month == 4 && this.day == 9 && this.dayOfWeek != 7)
                || (this.month == 4 && this.day == 10 && this.dayOfWeek == 1);
    }

    /**
     * No weekday move here: day 10 of month 9 matches on any weekday.
     */
    public boolean isFastOfTevet() {
        return this.month == 9 && this.day == 10;
    }

    public boolean isTuBav() {
        return this.month == 4 && this.day == 15;
    }

    public boolean isSpecialDay() {
        return isSukkotCholHamoed() || this.isChanukah() || isInPesach() || isShavuos() || isRoshChodesh();
    }

    public boolean isTuBshvat() {
        return month == 10 && day == 15;
    }

    public boolean isTeshuvaOrErev() {
        return isErevRoshHashana() || isInTeshuvaPeriod();
    }

    /**
     * hourCheck false means hour is ignored and only the daytime list of isPermittedDayCheck
     * applies.
     */
    public boolean isPermittedDay() {
        return isPermittedDayCheck(false);
    }

    /**
     * Month 1 only: day 3 or 4 on a Thursday, day 6 on a Tuesday, or day 5 unless it falls on
     * Monday, Friday or Saturday.
     */
    public boolean isYomHaatzmaut() {
        if (
                (this.month == 1 && this.day == 3 && this.dayOfWeek == 5) ||
                        (this.month == 1 && this.day == 4 && this.dayOfWeek == 5) ||
                        (this.month == 1 && this.day == 6 && this.dayOfWeek == 3) ||
                        (this.month == 1 && this.day == 5 && this.dayOfWeek != 2 && this.dayOfWeek != 6 && this.dayOfWeek != 7)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Month 0 only: day 26 on a Thursday, day 28 on a Monday, or day 27 on a Tuesday or Thursday,
     * the only weekdays the exclusions leave.
     */
    public boolean isYomHashoah() {
        if (
                (this.month == 0 && this.day == 26 && this.dayOfWeek == 5) ||
                        (this.month == 0 && this.day == 28 && this.dayOfWeek == 2) ||
                        (this.month == 0 && this.day == 27 && this.dayOfWeek != 1 && this.dayOfWeek != 2 &&
                                this.dayOfWeek != 4 && this.dayOfWeek != 7 && this.dayOfWeek != 6)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Any isNoWeddingDay date returns false before the hour is looked at. With hourCheck and an
     * hour of 0-6 the first list applies, otherwise the second. Each entry of the first list is
     * one day later than its partner in the second: Tishrei 3 against 2, 11 against 10, Sunday
     * against Saturday.
     */
    public boolean isPermittedDayCheck(boolean hourCheck) {
        if (this.isNoWeddingDay()) {
            return false;
        }

        // Example: Sivan 7 in Israel returns true from the second list, but at 05:00 with
        // hourCheck the first list expects Sivan 8 instead, so it returns false unless that day is
        // a Sunday.
        if (hourCheck && this.hour <= 6) {

            if ((dayOfWeek == 1 && !isTishaBav())
                    || (dayOfWeek == 2 && month == 4 && (day == 10 || day == 11))
                    || (month == 6 && day == 3)
                    || (month == 6 && day == 11)
                    || (month == 6 && day == 17 && !diaspora)
                    || (month == 6 && day == 16 && diaspora)
                    || (month == 6 && day == 24 && !diaspora)
                    || (month == 6 && day == 23 && diaspora)
                    || (month == 0 && day == 17 && !diaspora)
                    || (month == 0 && day == 16 && diaspora)
                    || (month == 0 && day == 23 && !diaspora)
                    || (month == 0 && day == 22 && diaspora)
                    || (month == 2 && day == 8 && !diaspora)
                    || (month == 2 && day == 7 && diaspora)
            ) {
                return true;
            }
            return false;
        }


        // Saturday counts unless isTishaBavShifted, and Sunday counts when isTishaBav holds; the
        // other entries are festival days that depend on diaspora.
        if ((dayOfWeek == 7 && !isTishaBavShifted()) ||
                (dayOfWeek == 1 && isTishaBav()) ||
                (month == 6 && day == 2) ||
                (month == 6 && day == 10) ||
                (month == 6 && day == 16 && !diaspora) ||
                (month == 6 && day == 15 && diaspora) ||
                (month == 6 && day == 23 && !diaspora) ||
                (month == 6 && day == 22 && diaspora) ||
                (month == 0 && day == 16 && !diaspora) ||
                (month == 0 && day == 15 && diaspora) ||
                (month == 0 && day == 22 && !diaspora) ||
                (month == 0 && day == 21 && diaspora) ||
                (month == 2 && day == 7 && !diaspora) ||
                (month == 2 && day == 6 && diaspora)) {
            return true;
        }
        return false;
    }

    public boolean isYomKippur() {
        return (month == 6 && day == 10);
    }

    /**
     * Leap when (7 * year + 1) % 19 is below 7. The multiply is done in long so large years cannot
     * overflow. Example: 5782 gives 40475 % 19 = 5, which is leap.
     */
    public boolean isLeapYear(int year) {
        return (year * 7L + 1L) % 19L < 7L;
    }

    /**
     * Returns false on Rosh Chodesh itself and in months 0, 6 and 8. Otherwise it matches the last
     * day of a 29-day month unless that day is Friday or Saturday, or a Thursday falling one to
     * three days before monthLength.
     */
    public boolean isRoshChodeshMonth() {
        if (this.isRoshChodesh()) {
            return false;
        }

        if (this.month == 6 || this.month == 0 || this.month == 8) {
            return false;
        }

        int monthi = this.day;
        int monthj = this.monthLength;

        // In a 30-day month, day 30 has already been rejected as Rosh Chodesh, so only a Thursday
        // from day 27 to 29 can match.
        return (monthi == monthj && this.dayOfWeek != 6 && this.dayOfWeek != 7)
                || (monthi == monthj - 1 && this.dayOfWeek == 5)
                || (monthi == monthj - 2 && this.dayOfWeek == 5)
                || (monthi == monthj - 3 && this.dayOfWeek == 5);

    }

    /**
     * The test requires month >= 6, so months 0-5 give false even in a leap year;
     * isParshatShekalim depends on this for months 10-12.
     */
    public boolean isAdarIIYear() {
        return month >= 6 && isLeapYear(year);
    }

    /**
     * Covers both Rosh Hashana days, Yom Kippur, the first and last festival days of month 6 and
     * month 0, and Shavuos. The second day of each is added only outside the diaspora.
     */
    public boolean isSukkotStart() {
        if (isRoshHashana2() || isYomKippur()) {
            return true;
        }
        if ((month == 6 && day == 15)
                || (month == 6 && day == 16 && !diaspora)
                || (month == 6 && day == 22)
                || (month == 6 && day == 23 && !diaspora)
                ) {
            return true;
        }

        if ((month == 0 && day == 15)
                || (month == 0 && day == 16 && !diaspora)
                || (month == 0 && day == 21)
                || (month == 0 && day == 22 && !diaspora)
                ) {
            return true;
        }

        return isShavuos();
    }

    /**
     * Same days as isSukkotStart, plus Hoshana Rabah (month 6 day 21).
     */
    public boolean isFirstSukkotDay() {
        if (this.isHoshanaRabah() || this.isRoshHashana2() || this.isYomKippur()) {
            return true;
        }
        if ((this.month == 6 && this.day == 15) ||
                (this.month == 6 && this.day == 16 && !this.diaspora) ||
                (this.month == 6 && this.day == 22) ||
                (this.month == 6 && this.day == 23 && !this.diaspora)
                ) {
            return true;
        }

        if ((this.month == 0 && this.day == 15) ||
                (this.month == 0 && this.day == 16 && !this.diaspora) ||
                (this.month == 0 && this.day == 21) ||
                (this.month == 0 && this.day == 22 && !this.diaspora)
                ) {
            return true;
        }

        return this.isShavuos();
    }

    public boolean isAseretYemeiTeshuva() {
        return isInTeshuvaPeriod();
    }

    public boolean isYomYerushalayim() {
        return month == 1 && day == 28;
    }

    public boolean isInMidRange() {
        return day >= 3 && day <= 15;
    }

    public boolean isGregorianLeapYear(int year) {
        // check if divisible by 400.
        if (year % 400 == 0) {
            return true;
            // Check if divisible by 100.  If so, then since we passed the previous test, return false.
        } else if (year % 100 == 0) {
            return false;
            // next check if divisible by 4.  If so return true.
        } else if (year % 4 == 0) {
            return true;
            // otherwise, just return false.
        } else {
            return false;
        }

    }

    public boolean isLagBOmer() {
        return month == 1 && day == 18;
    }

    /**
     * Counts from month 0 day 15 = 1, with month 1 day 1 = 17 and month 2 day 4 = 49. Anything
     * below 0 or above 49 becomes 0, which hasOmerCount reads as no count. Example: month 2 day 5
     * gives 50, so it returns 0.
     */
    public int getOmerCount() {
        int omer = 0;
        if (month == 0) {
            omer = day - 14;
        } else if (month == 1) {
            omer = day + 16;
        } else if (month == 2) {
            omer = day + 45;
        }
        return (omer < 0 || omer > 49) ? 0 : omer;
    }

    /**
     * Every Monday, Thursday and Saturday is restricted, in addition to each holiday and fast
     * listed.
     */
    public boolean isRestrictedDay() {
        return dayOfWeek == 2
                || dayOfWeek == 5
                || dayOfWeek == 7
                || isRoshHashana2()
                || isFastOfGedalia()
                || isYomKippur()
                || isSukkotCholHamoed()
                || isChanukah()
                || isFastOfTevet()
                || isTaanitEsther()
                || isPurim()
                || isInPesach()
                || isShavuos()
                || isFastOfTammuz()
                || isTishaBav()
                || isRoshChodesh();
    }

    /**
     * Every entry point that sets the date runs through here, and the Hebrew fields are rebuilt
     * from the new Gregorian values each time. Option flags such as diaspora are left as they
     * were.
     */
    public void setFromCalendar(Calendar calendar1) {
        // Cloning means later changes the caller makes to its Calendar do not reach this object.
        calendar = (Calendar) calendar1.clone();
        gregorianDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based; computeHebrewDate and getWeekday expect 1-12.
        gregorianMonth = calendar.get(Calendar.MONTH) + 1;
        gregorianYear = calendar.get(Calendar.YEAR);
        // Must run before festival is set below, because that line reads the new month and day.
        this.computeHebrewDate(gregorianDay, gregorianMonth, gregorianYear);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        // festival is computed only here, so it goes stale if day or month are later edited by
        // hand.
        festival = (month == 0 && day >= 15 && day <= 22) ? 1 : (month == 6 && day >= 15 && day <= 23) ? 2 : 0;
    }

    /**
     * Without adjustedPurim this is day 13 of month 11 or 13. With it, day 14 unless it is a
     * Friday, or day 13 when it is a Thursday.
     */
    public boolean isErevPurimMoved() {
        return ((month == 11 || month == 13)
                && ((day == 13 && !adjustedPurim)
                || (day == 14 && adjustedPurim && dayOfWeek != 6)
                || (day == 13 && adjustedPurim && dayOfWeek == 5)));
    }

    /* OPTIONS METHODS */

    public void setDiaspora(boolean diaspora) {
        // Also writes the same value into inIsrael, so the two fields match after this call, just
        // as after setInIsrael; toJewishCalendar passes inIsrael on to KosherJava.
        this.diaspora = diaspora;
        this.inIsrael = diaspora;
    }

    public boolean isErevPurim() {
        return ((month == 11 || month == 13)
                && ((day == 13 && !adjustedPurim)
                || (day == 14 && adjustedPurim)));
    }

    public void setAdjustedPurim(boolean adjustedPurim) {
        this.adjustedPurim = adjustedPurim;
    }

    /**
     * Day 8 of month 4 unless it is a Friday, or day 9 when it is a Saturday.
     */
    public boolean isTishaBavShifted() {
        return (this.month == 4 && this.day == 8 && this.dayOfWeek != 6)
                || (this.month == 4 && this.day == 9 && this.dayOfWeek == 7);
    }

    public void setAshkenazi(boolean ashkenazi) {
        this.ashkenazi = ashkenazi;
    }

    public boolean isAfterSukkot() {
        return (this.month == 6 && this.day >= 22)
                || this.month > 6
                || (this.month == 0 && this.day < 15);
    }

    public void setHebrewNames(boolean hebrewNames) {
        this.hebrewNames = hebrewNames;
    }

    /**
     * Sakamoto-style formula returning 1 for Sunday through 7 for Saturday. (14 - monthx) / 12 is
     * already integer division, so a is 1 only in January and February. Example: 1 January 2000
     * gives a = 1, x = 1999, 31 * 11 / 12 = 28, a sum of 2512, 2512 % 7 = 6, and a result of 7.
     */
    public int getWeekday(int dayx, int monthx, int yearx) {
        int a = (int) Math.floor((double) ((14 - monthx) / 12));
        int x = yearx - a;
        return (dayx + x + (x / 4) - (x / 100) + (x / 400) + (31 * (monthx + 12 * a - 2) / 12)) % 7 + 1;
    }

    public boolean isTishreiLate() {
        return (this.month == 6 && this.day >= 22) || (this.month == 7 && this.day <= 22);
    }

    /**
     * Fixed value per dayOfWeek; 0, 7 and any value outside 1-7 all give 150.
     */
    public int getDaysOffsetByWeekday() {
        int v = 150;
        switch (this.dayOfWeek) {
            case 0:
            case 7:
                v = 150;
                break;
            case 1:
                v = 29;
                break;
            case 2:
                v = 50;
                break;
            case 3:
                v = 72;
                break;
            case 4:
                v = 89;
                break;
            case 5:
                v = 106;
                break;
            case 6:
                v = 119;
                break;
        }
        return v;
    }

    /**
     * Returns a day count from the start of March of Gregorian year year - 3760, where 32 is April
     * 1. computeHebrewDate treats it as day 15 of month 0. Traced: 5781 gives 28, 5782 gives 47
     * (16 April 2022) and 5783 gives 37.
     */
    public int getRoshHashanaDay(int year) {
        float fraction;
        float d1;
        double a;
        double f3;
        int a1;
        int a2;
        int day1;
        int JDYear;
        int z1;
        int JDY23 = 17;
        // a is (12 * year + 17) % 19 and f3 is year % 4; for 5782 these are 69401 % 19 = 13 and 2.
        a = Math.floor(((12 * year) + JDY23) % 19);
        f3 = Math.floor(year % 4);
        // For 5782, d1 ≈ 20.205 + 32.044 + 0.5 - 18.374 = 34.375, so day1 = 34 and fraction ≈
        // 0.375. For negative d1 the code subtracts one before flooring and adds it back when
        // taking the fraction.
        d1 = (float) ((1.5542417966212 * a) + 32.044093161144 + f3 / 4.0 - (0.0031777940220923 * year));
        if (d1 < 0) {
            d1 -= 1;
        }
        day1 = (int) (Math.floor(d1));

        if (d1 < 0) {
            fraction = (d1 + 1) - day1;
        } else {
            fraction = d1 - day1;
        }

        // A weekday index from 0 to 6 (a2 holds the same value). For 5782 it is (17351 + 10 + 34)
        // % 7 = 0.
        a1 = (int) (((3 * year + 5) + 5 * f3 + day1) % 7);
        a2 = (int) Math.floor(a1);

        // Three adjustments. Index 0 with a > 11 and a large fraction adds one day. Index 1 with a
        // > 6 and a large fraction adds two. Index 2, 4 or 6 always adds one. 5782 has index 0 but
        // fraction 0.375, so day1 stays 34; 5783 has index 4 and moves from 23 to 24.
        if ((a2 == 0 && a > 11)
                && (fraction >= 0.8977237654321)) {
            day1++;
        } else if ((a2 == 1 && a > 6)
                && (fraction >= 0.63287037037037)) {
            day1 += 2;
        } else if (a2 == 2 || a2 == 4 || a2 == 6) {
            day1++;
        }
        // JDYear / 100 and JDYear / 400 are integer divisions before Math.floor. For 2022 the
        // correction is 20 - 5 - 2 = 13, and 34 + 13 gives 47.
        JDYear = year - 3760;
        z1 = (int) (day1 + ((Math.floor(JDYear / 100)) - (Math.floor(JDYear / 400)) - 2));
        return z1;
    }

    public boolean isPurimDay() {
        return ((month == 11 || month == 13)
                && ((day == 14 && !adjustedPurim)
                || (day == 15 && adjustedPurim && dayOfWeek != 7)
                || (day == 14 && adjustedPurim && dayOfWeek == 6)));
    }

    /**
     * Fixed value per dayOfWeek; Sunday and any unlisted value give 1.
     */
    public int getMonthOffsetByWeekday() {
        int v = 1;
        switch (dayOfWeek) {
            case 7:
                v = 120;
                break;
            case 2:
                v = 30;
                break;
            case 3:
                v = 51;
                break;
            case 4:
                v = 73;
                break;
            case 5:
                v = 90;
                break;
            case 6:
                v = 107;
                break;
        }
        return v;
    }

    /**
     * Works in a count of days that starts on March 1. It picks the Hebrew year whose day 15 of
     * month 0 is at or before the date, then peels off whole months to reach the month and day.
     * Example: 16 April 2022 becomes day 15 of month 0 in 5782.
     */
    public void computeHebrewDate(int day, int month, int year) {
        // JDM renumbers months from March = 1 to December = 10; January and February become 11 and
        // 12 of the previous year (year-- below).
        int JDM = month - 2;

        cheshvanLong = true;
        cheshvanShort = false;
        kislevLong = true;
        kislevShort = false;

        // Has to use the Gregorian values before the year-- below changes year, which is why it
        // runs before the January/February shift.
        dayOfWeek = getWeekday(day, month, year);
        if ((JDM) <= 0) {
            JDM += 12;
            year--;
        }


        // a is the 1-based day from March 1. JDM * 7 / 12 adds the extra 31st days; for 16 April
        // it is 16 + 1 + 30 = 47.
        int a = (int) (day + Math.floor((JDM * 7) / 12 + 30 * (JDM - 1)));
        int y = year + 3760;
        int Er = getRoshHashanaDay(y);
        int EOY;
        // A count at or before Er - 15 falls before day 1 of month 0, so the date belongs to the
        // previous Hebrew year. a is re-based to the previous March by adding 366 when this
        // adjusted year's February has 29 days, else 365. Example: 1 March 2022 gives a = 1 ≤ 32;
        // it becomes 366, with Er = 28 for 5781 and EOY = 47.
        if (a <= Er - 15) {
            if (isGregorianLeapYear(year)) {
                a += 366;
            } else {
                a += 365;
            }

            y = y - 1;
            year -= 1;

            Er = getRoshHashanaDay(y);
            EOY = getRoshHashanaDay(y + 1);
        } else {
            Er = this.getRoshHashanaDay(y);
            EOY = this.getRoshHashanaDay(y + 1);
        }

        // Makes a the 1-based day of the Nisan-based year: 47 - 32 = 15 for 16 April 2022, and 366
        // - 13 = 353 for 1 March 2022.
        a = a - (Er - 15);
        // EOY - (Er - 12), plus one when the next Gregorian year is a leap year, equals the day
        // span between the two reference days minus 353. Years of 353-355 days give Yl 0-2, and
        // years of 383-385 days give 30-32. For 16 April 2022 this is 37 - 35 = 2, a 355-day year.
        Er = Er - 12;
        int Yl = EOY - Er;

        if (isGregorianLeapYear(year + 1)) {
            ++Yl;
        }

        // Removes months 0 to 10 from a, each 30 - m % 2 days long, except that month 7 is 30 when
        // Yl % 30 == 2 and month 8 is 29 when Yl % 30 == 0. If the loop never breaks, m ends at
        // 11.
        int m = 0;
        for (m = 0; m < 11; m++) {
            int p;

            if ((m == 7) && (Yl % 30 == 2)) {
                cheshvanLong = false;
                cheshvanShort = true;
                p = 30;
            } else if ((m == 8) && (Yl % 30 == 0)) {
                kislevShort = true;
                kislevLong = false;
                p = 29;
            } else {
                p = 30 - m % 2;
            }

            // Equality stops the loop too, so the last day of a month stays in that month (a = 30
            // in month 0 is day 30).
            if (a <= p) {
                break;
            }
            a = a - p;
        }

        // In a year with Yl ≥ 30, the rest after month 10 is split: above 30 it moves past the
        // 30-day month 12 into month 13. For 1 March 2022 (Yl = 31), months 0-10 remove 325 of
        // 353, leaving day 28 of month 12.
        int Adarlength = 0;
        if (m == 11 && Yl >= 30) {
            if (a > 30) {
                a = a - 30;
                Adarlength = 2;
            } else {
                Adarlength = 1;
            }
        }

        // The year number increases at month 6, so for 1 March 2022 the 5781 count becomes 5782.
        if (m >= 6) {
            y++;
        }

        if (m == 11) {
            m += Adarlength;
        }

        // Same length rules as the loop; months 12 and 13 fall to 30 - m % 2, giving 30 and 29.
        if ((m == 7) && (Yl % 30 == 2)) {
            monthLength = 30;
        } else if ((m == 8) && (Yl % 30 == 0)) {
            monthLength = 29;
        } else {
            monthLength = 30 - m % 2;
        }

        this.day = a;
        this.month = m;
        this.year = y;

    }

    /**
     * After hour 6, any Saturday or day 10 of month 6 matches. Up to hour 6, any Sunday or day 11
     * of month 6 matches.
     */
    public boolean isFastOfGedaliaMoved() {
        if (hour > 6) {
            return (dayOfWeek == 7 || (month == 6 && day == 10));
        }

        return (dayOfWeek == 1 || (month == 6 && day == 11));
    }

    /**
     * Fixed table keyed by the day of the month. Day 29 gives 144 in a 30-day month and 150
     * otherwise; day 30 and any unlisted day give 150.
     */
    public int getCumulativeDaysForDay() {
        int r = 150;

        switch (day) {
            case 1:
                r = 9;
                break;
            case 2:
                r = 17;
                break;
            case 3:
                r = 22;
                break;
            case 4:
                r = 28;
                break;
            case 5:
                r = 34;
                break;
            case 6:
                r = 38;
                break;
            case 7:
                r = 43;
                break;
            case 8:
                r = 48;
                break;
            case 9:
                r = 54;
                break;
            case 10:
                r = 59;
                break;
            case 11:
                r = 65;
                break;
            case 12:
                r = 68;
                break;
            case 13:
                r = 71;
                break;
            case 14:
                r = 76;
                break;
            case 15:
                r = 78;
                break;
            case 16:
                r = 82;
                break;
            case 17:
                r = 87;
                break;
            case 18:
                r = 89;
                break;
            case 19:
                r = 96;
                break;
            case 20:
                r = 103;
                break;
            case 21:
                r = 105;
                break;
            case 22:
                r = 107;
                break;
            case 23:
                r = 112;
                break;
            case 24:
                r = 118;
                break;
            case 25:
                r = 119;
                break;
            case 26:
                r = 119;
                break;
            case 27:
                r = 134;
                break;
            case 28:
                r = 139;
                break;
            case 29:
                r = monthLength == 30 ? 144 : 150;
                break;
        }
        return r;
    }

    /**
     * Object.clone copies every field, so the copy shares the same Calendar object as the
     * original. Because Cloneable is implemented, the catch is not expected to run; if it did,
     * null would be returned.
     */
    @Override
    public Object clone() {
        HebrewCalendarDate o = null;
        try {
            o = (HebrewCalendarDate) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.print("Required by the compiler. Should never be reached since we implement clone()");
        }
        return o;
    }

    /**
     * Uses the same two lists as isPermittedDayCheck but splits at hour > 6. It skips the
     * isNoWeddingDay pre-check and the Tisha B'Av exceptions for Saturday and Sunday.
     */
    public boolean isWeddingRestricted() {
        if (hour > 6) {
            if (dayOfWeek == 7
                    || (month == 6 && day == 2)
                    || (month == 6 && day == 10)
                    || (month == 6 && day == 16 && !diaspora)
                    || (month == 6 && day == 15 && diaspora)
                    || (month == 6 && day == 23 && !diaspora)
                    || (month == 6 && day == 22 && diaspora)
                    || (month == 0 && day == 16 && !diaspora)
                    || (month == 0 && day == 15 && diaspora)
                    || (month == 0 && day == 22 && !diaspora)
                    || (month == 0 && day == 21 && diaspora)
                    || (month == 2 && day == 7 && !diaspora)
                    || (month == 2 && day == 6 && diaspora)
                    ) {
                return true;
            }
            return false;
        }

        {
            if (dayOfWeek == 1
                    || (month == 6 && day == 3)
                    || (month == 6 && day == 11)
                    || (month == 6 && day == 17 && !diaspora)
                    || (month == 6 && day == 16 && diaspora)
                    || (month == 6 && day == 24 && !diaspora)
                    || (month == 6 && day == 23 && diaspora)
                    || (month == 0 && day == 17 && !diaspora)
                    || (month == 0 && day == 16 && diaspora)
                    || (month == 0 && day == 23 && !diaspora)
                    || (month == 0 && day == 22 && diaspora)
                    || (month == 2 && day == 8 && !diaspora)
                    || (month == 2 && day == 7 && diaspora)
                    ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Switches on the day of the month, not on dayOfWeek; day 1 and any unlisted day give 1.
     */
    public int getCumulativeDaysForWeekday() {
        int r = 1;
        switch (day) {
            case 2:
                r = 10;
                break;
            case 3:
                r = 18;
                break;
            case 4:
                r = 23;
                break;
            case 5:
                r = 29;
                break;
            case 6:
                r = 35;
                break;
            case 7:
                r = 39;
                break;
            case 8:
                r = 44;
                break;
            case 9:
                r = 49;
                break;
            case 10:
                r = 55;
                break;
            case 11:
                r = 60;
                break;
            case 12:
                r = 66;
                break;
            case 13:
                r = 69;
                break;
            case 14:
                r = 72;
                break;
            case 15:
                r = 77;
                break;
            case 16:
                r = 79;
                break;
            case 17:
                r = 83;
                break;
            case 18:
                r = 88;
                break;
            case 19:
                r = 90;
                break;
            case 20:
                r = 97;
                break;
            case 21:
                r = 104;
                break;
            case 22:
                r = 106;
                break;
            case 23:
                r = 108;
                break;
            case 24:
                r = 113;
                break;
            case 25:
                r = 119;
                break;
            case 26:
                r = 119;
                break;
            case 27:
                r = 120;
                break;
            case 28:
                r = 135;
                break;
            case 29:
                r = 140;
                break;
            case 30:
                r = 145;
                break;
        }
        return r;
    }

    /**
     * Returns a clone, so callers can move or change the result without touching this object.
     */
    public Calendar getCalendar() {
        return (Calendar) this.calendar.clone();
    }


    /**
     * Days 15-21 of month 0 with diaspora set, days 15-22 without it.
     */
    public boolean isInPesach() {
        boolean x = false;
        if (this.month == 0 && this.day >= 15 && this.day <= ((this.diaspora) ? 21 : 22)) {
            x = true;
        }
        return x;
    }

    /**
     * Example output: "15 Nisan 5782".
     */
    public String getDateString() {
        return Integer.toString(day) + " " + getMonthNameEnglish() + " " + Integer.toString(year);
    }

    public boolean isPesachSheni() {
        return this.month == 1 && this.day == 14;
    }

    public String getHebrewDateString() {
        return getDayNumeral() + " " + getMonthNameHebrew() + " " + getYearNumeral();
    }

    /**
     * Unlike isPurimDay, this ignores the weekday: day 14, or day 15 when adjustedPurim is set.
     */
    public boolean isPurim() {
        return ((month == 11 || month == 13)
                && ((day == 14 && !adjustedPurim)
                || (day == 15 && adjustedPurim)));
    }

    public String getMonthNameEnglish() {
        return monthNamesEnglish[month];
    }

    public boolean isPurimKatan() {
        return month == 12 && day == 14;
    }

    public String getDayNumeral() {
        return dayNumerals[day - 1];
    }

    /**
     * Day 30 of any month, or day 1 of any month except 6, whose days 1-2 are Rosh Hashana
     * instead.
     */
    public boolean isRoshChodesh() {
        return (day == 1 || day == 30) && !isRoshHashana2();
    }

    public boolean isRoshHashana2() {
        return month == 6 && (day == 1 || day == 2);
    }

    public boolean hasOmerCount() {
        return getOmerCount() != 0;
    }

    public String getMonthNameHebrew() {
        return monthNamesHebrew[month];
    }

    /**
     * Short-circuit order matters: computeCachedDay, which fixes the shared static value on its
     * first call, only runs for a non-Saturday Elul day past the 15th.
     */
    public boolean isLateElul() {
        return ((month == 5) && (dayOfWeek != 7)
                && (day > 15)
                && (day != 29)
                && (day > computeCachedDay()));
    }

    public String getYearNumeral() {
        return formatHebrewYear(year);
    }

    public boolean isParshatHachodesh() {
        if ((month == 0) && (dayOfWeek == 7)
                && (day == 1)) {
            return true;
        }

        // Day 24-29 of month 11 or 13 on a Saturday; day 23 is excluded explicitly.
        return (dayOfWeek == 7)
                && ((month == 11) || (month == 13))
                && ((day > 22) && (day != 23));

    }

    public boolean isShabbatHagadol() {
        return (month == 0) && (dayOfWeek == 7)
                && ((day > 7) && (day <= 14));
    }

    public List getEvents() {
        return getEvents(false);
    }

    public boolean isShabbatHazon() {
        return (month == 4) && (day > 2)
                && (day <= 9) && (dayOfWeek == 7);
    }

    /**
     * list_proximate true drops both !list_proximate blocks and the Chanukah first-night entry,
     * leaving the festival, Chanukah, Tu B'Shvat, Purim, Pesach, Tisha B'Av and Rosh Chodesh
     * labels. The result is a raw list of Strings in the fixed order below.
     */
    public List getEvents(boolean list_proximate) {
        ArrayList result = new ArrayList();
        if (!list_proximate) {
            if (isErevRoshHashana()) {
                result.add("Erev Rosh Hashana");
            }

            if (isRoshHashana2()) {
                result.add("Rosh Hashana");
            }

            if (isFastOfGedalia()) {
                result.add("Fast of Gedalia");
            }

            if (isErevYomKippur()) {
                result.add("Erev Yom Kippur");
            }

            if (isYomKippur()) {
                result.add("Yom Kippur");
            }

            if (isShabbatShuva()) {
                result.add(ashkenazi ? "Shabbos Shuva" : "Shabbat Shuva");
            }

            if (isErevSukkot()) {
                result.add(ashkenazi ? "Erev Succos" : "Erev Sukkot");
            }
        }

        // An else-if chain, so at most one of these festival labels is added.
        if (isShminiAtzeres()) {
            result.add(ashkenazi ? "Shmini Atzeres" : "Shmini Atzeret");
        } else if (isSimchatTorah()) {
            result.add(ashkenazi ? "Simchas Torah" : "Simchat Torah");
        } else if (isHoshanaRabah()) {
            result.add("Hoshana Rabah");
        } else if (isSukkotCholHamoed() && isCholHamoed()) {
            result.add(ashkenazi ? "Chol Hamoed Succos"
                            : "Chol Hamoed Sukkot"
            );
        } else if (isSukkotCholHamoed()) {
            result.add(ashkenazi ? "Succos" : "Sukkot");
        }

        // In proximate mode the first-night date falls through to isChanukah, which is false on
        // day 24, so nothing is added.
        if (isChanukahFirstNight() && !list_proximate) {
            result.add("Chanukah - 1st Night");
        } else if (isChanukah()) {
            // Day 25 of Kislev gives Day 1. In Tevet the count continues from the last Kislev day:
            // Tevet 1 is Day 7 after a 30-day Kislev and Day 6 after a 29-day one.
            int i = 0;
            if (month == 8) { // Kislev
                i = day - 24;
            } else if (!kislevShort) { // Tevet after a 30-day Kislev
                i = day + 6;
            } else { // Tevet after a 29-day Kislev
                i = day + 5;
            }

            result.add("Chanukah - Day " + i);
        }

        if (isTuBshvat()) {
            result.add("Tu B'Shvat");
        }

        if (isPurim()) {
            result.add("Purim");
        } else if (isPurimKatan()) {
            result.add("Purim Katan");
        }

        if (isShushanPurim()) {
            result.add("Shushan Purim");
        }

        if (isInPesach() && isCholHamoed()) {
            result.add("Chol Hamoed Pesach");
        } else if (isInPesach()) {
            result.add("Pesach");
        }

        if (isTishaBav()) {
            result.add("Tisha B'Av");
        }

        if (isRoshChodesh()) {
            // Day 30 names the following month: 30 of month 12 gives month 13, and 30 of month 6
            // gives month 7.
            int jj = (day == 1) ? month : month + 1;
            if (!hebrewNames) {
                result.add("Rosh Chodesh " + monthNamesEnglish[jj]);
            } else {
                result.add("\u05E8\u05D0\u05E9 \u05D7\u05D5\u05D3\u05E9 " + monthNamesHebrew[jj]);
            }
        }

        if (!list_proximate) {
            if (isFastOfTevet()) {
                result.add("Fast of Tevet");
            }

            if (isTaanitEsther()) {
                result.add(ashkenazi ? "Taanis Esther" : "Taanit Esther");
            }

            if (isErevPesach()) {
                result.add("Erev Pesach");
            }

            if (isYomHaatzmaut()) {
                result.add("Yom Ha'Atzmaut");
            }

            if (isYomHashoah()) {
                result.add("Yom HaShoah");
            }

            if (isPesachSheni()) {
                result.add("Pesach Sheni");
            }

            if (isLagBOmer()) {
                result.add("Lag B'Omer");
            }

            if (isYomYerushalayim()) {
                result.add("Yom Yerushalayim");
            }

            if (isErevShavuos()) {
                result.add(ashkenazi ? "Erev Shavuos" : "Erev Shavuot");
            }

            if (isShavuos()) {
                result.add(ashkenazi ? "Shavuos" : "Shavuot");
            }

            if (isFastOfTammuz()) {
                result.add("Fast of Tammuz");
            }

            if (isShabbatHazon()) {
                result.add(ashkenazi ? "Shabbos Hazon" : "Shabbat Hazon");
            }

            if (isShabbatNachamu()) {
                result.add(ashkenazi ? "Shabbos Nachamu" : "Shabbat Nachamu");
            }

            if (isTuBav()) {
                result.add("Tu B'Av");
            }

            if (isParshatShekalim()) {
                result.add(ashkenazi ? "Parshas Shekalim" : "Parshat Shekalim");
            }

            if (isParshatZachor()) {
                result.add(ashkenazi ? "Parshas Zachor" : "Parshat Zachor");
            }

            if (isParshatParah()) {
                result.add(ashkenazi ? "Parshas Parah" : "Parshat Parah");
            }

            if (isParshatHachodesh()) {
                result.add(ashkenazi ? "Parshas HaChodesh" : "Parshat HaChodesh");
            }

            if (isShabbatHagadol()) {
                result.add(ashkenazi ? "Shabbos HaGadol" : "Shabbat HaGadol");
            }
        }

        return result;
    }

    public boolean isShabbatNachamu() {
        return (month == 4) && (day > 9) && (day <= 16)
                && (dayOfWeek == 7);
    }

    /**
     * Day 13 of month 0 unless it is a Friday or Saturday, or day 12 when it is a Thursday.
     */
    public boolean isErevPesachMoved() {
        if ((month == 0) && (day == 13)
                && (dayOfWeek != 6)
                && (dayOfWeek != 7)) {
            return true;
        }

        return (month == 0) && (day == 12)
                && (dayOfWeek == 5);
    }

    /**
     * Inside the outer parentheses, && binds before ||. Without adjustedPurim the range is days
     * 17-23; with it, days 16-22.
     */
    public boolean isParshatParah() {
        return (dayOfWeek == 7)
                && ((month == 11) || (month == 13))
                && ((day > 14) && (day <= 23)
                && (day != 15) && (day != 16) && !adjustedPurim
                || (day > 15) && (day <= 22) && adjustedPurim);
    }

    /**
     * Months 1 or 7 on a Monday, days 5-8 or 10; isHalfHolidayAlt tests the same days.
     */
    public boolean isHalfHoliday() {
        return ((month == 1) || (month == 7)) && (dayOfWeek == 2)
                && (((day >= 5) && (day <= 8)) || (day == 10));
    }

    /**
     * In a non-leap year: a Saturday in month 10 from day 25, or Saturday 1 of month 11. In a leap
     * year: a Saturday in month 12 after day 23.
     */
    public boolean isParshatShekalim() {
        if (!isAdarIIYear()) {
            return (dayOfWeek == 7) && (month == 10)
                    && (day > 23) && (day != 24)
                    || (dayOfWeek == 7) && (month == 11) && (day == 1);
        }

        return (dayOfWeek == 7) && (month == 12) && (day > 23);
    }

    public boolean isHalfHolidayAlt() {
        return ((month == 1) || (month == 7)) && (dayOfWeek == 2)
                && ((day >= 5) && (day <= 8)
                || (day == 10));
    }

    public boolean isLagBOmerWeekday() {
        return ((month == 1) || (month == 7)) && (dayOfWeek == 5)
                && (((day >= 8) && (day <= 11)) || (day == 13));
    }

    public boolean isShabbatShuva() {
        return (month == 6) && (dayOfWeek == 7)
                && ((day > 2) && (day < 10));
    }

    public boolean isPesachSheniPeriod() {
        return ((month == 1) || (month == 7)) && (dayOfWeek == 2)
                && (((day >= 12) && (day <= 15)) || (day == 17));
    }

    /**
     * Without adjustedPurim, a Saturday on days 8-14 of month 11 or 13; with it, days 9-15.
     */
    public boolean isParshatZachor() {
        return (dayOfWeek == 7)
                && ((month == 11) || (month == 13))
                && (((day > 7) && (day <= 14) && !adjustedPurim)
                || (day > 8) && (day <= 15) && adjustedPurim);
    }

    /**
     * Same hour split as isFastOfGedaliaMoved: after hour 6, a Saturday that is not
     * isTishaBavShifted; otherwise a Sunday that is not isTishaBav.
     */
    public boolean isNoFastWeekday() {
        if (hour > 6) {
            return dayOfWeek == 7 && !isTishaBavShifted();
        }

        return dayOfWeek == 1 && !isTishaBav();
    }

    /**
     * && binds before ||, so this is day 6 always, or day 7 only outside the diaspora.
     */
    public boolean isShavuos() {
        return month == 2 && (day == 6 || day == 7 && !this.diaspora);
    }

    public boolean isErevPesachShabbat() {
        return ((month == 0 && day == 14
                && dayOfWeek != 7
                && dayOfWeek != 0)
                || (month == 0 && day == 13
                && dayOfWeek == 6));
    }

    public boolean isShminiAtzeres() {
        return month == 6 && day == 22;
    }

    /**
     * Every Friday, plus each of the listed eve days regardless of weekday.
     */
    public boolean isNoWeddingDay() {
        return dayOfWeek == 6 || isErevRoshHashana() || isErevYomKippur()
                || isErevSukkot() || isHoshanaRabah() || isErevPesach()
                || isNisanTwentieth() || isErevShavuos();
    }

    public boolean isKislevShort() {
        return kislevShort;
    }

    /**
     * Kislev 25 and later, Tevet 1-2, and Tevet 3 only when kislevShort was set by
     * computeHebrewDate.
     */
    public boolean isChanukah() {
        return ((month == 8) && (day >= 25))
                || ((month == 9) && (day <= 2))
                || ((month == 9) && (day == 3) && isKislevShort());
    }

    public boolean isShushanPurim() {
        return ((month == 11) || (month == 13))
                && (day == 15) && !adjustedPurim;
    }

    /**
     * Days 16-20 in the diaspora and 17-20 elsewhere, in both month 6 and month 0.
     */
    public boolean isCholHamoed() {
        if (this.diaspora) {
            if (month == 6 && day >= 16 && day <= 20) {
                return true;
            }
            if (month == 0 && day >= 16 && day <= 20) {
                return true;
            }
            return false;
        } else {
            if (month == 6 && day >= 17 && day <= 20) {
                return true;
            }
            if (month == 0 && day >= 17 && day <= 20) {
                return true;
            }
            return false;
        }
    }

    public boolean isSimchatTorah() {
        return !this.diaspora && month == 6 && day == 23;
    }

    public boolean isChanukahFirstNight() {
        return ((month == 8) && (day == 24));
    }

    /**
     * Days 15-22 of month 6 with diaspora set, days 15-23 without it.
     */
    public boolean isSukkotCholHamoed() {
        return ((month == 6) && (day >= 15))
                && (day <= ((diaspora) ? 22 : 23));
    }

    /**
     * Calendar.getInstance uses the default time zone and locale. diaspora and adjustedPurim are
     * set before setFromCalendar, while inIsrael keeps its default of false.
     */
    public HebrewCalendarDate(Date d) {
        calendar = Calendar.getInstance();
        this.calendar.setTime(d);
        this.diaspora = false;
        this.adjustedPurim = false;
        setFromCalendar(calendar);
    }

    /* OLDER API: place and custom setters, day and Shabbat checks */

    public void setCalendar(Calendar calendar) {
        // Rebuilds every date field from the given calendar; option flags keep their current
        // values.
        setFromCalendar(calendar);
    }

    /**
     * Copies the same value into diaspora, so both fields match after this call.
     */
    public void setInIsrael(boolean inIsrael) {
        this.inIsrael = inIsrael;
        this.diaspora = inIsrael;
    }

    /**
     * Copies the same value into adjustedPurim, which drives the Purim and Parsha checks.
     */
    public void setInJerusalem(boolean inJerusalem) {
        this.inJerusalem = inJerusalem;
        this.adjustedPurim = inJerusalem;
    }

    public void setPronunciation(boolean pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setAltCustom(boolean altCustom) {
        this.altCustom = altCustom;
    }

    /** Hebrew letters for 1-999 (a daf or chapter number), e.g. 2 gives the letter bet. */
    public static String formatHebrewNumber(int number) {
        // Only the remainder below 1000 is used, so 1000 itself takes the multiple-of-1000 path of
        // formatHebrewYear with a thousands digit of 0.
        return formatHebrewYear(number % 1000);
    }

    /** The same Gregorian day as a KosherJava calendar, for the checks that it carries. */
    private JewishCalendar toJewishCalendar(int addDays) {
        // getCalendar returns a clone, so adding days never moves the stored calendar; inIsrael is
        // copied as it stands.
        Calendar c = getCalendar();
        c.add(Calendar.DAY_OF_MONTH, addDays);
        JewishCalendar jc = new JewishCalendar(c);
        jc.setInIsrael(inIsrael);
        return jc;
    }

    public boolean isShabbos() {
        return dayOfWeek == 7;
    }

    /** Pesach, Shavuot, Rosh Hashana, Yom Kippur, Sukkot, Shemini Atzeret and Simchat Torah. */
    public boolean isYomTov() {
        return toJewishCalendar(0).isYomTovAssurBemelacha();
    }

    /** The minor fasts (Tisha B'Av and Yom Kippur have their own checks). */
    public boolean isFastDay() {
        return isFastOfGedalia() || isFastOfTevet() || isTaanitEsther() || isFastOfTammuz();
    }

    /** The 30th of a month: the first of two Rosh Chodesh days. */
    public boolean isRoshChodeshEve() {
        return day == 30;
    }

    /** The 1st of a month other than Tishrei. */
    public boolean isNewMonthDay() {
        return day == 1 && month != 6;
    }

    /** The 1st of a month whose Rosh Chodesh began on the 30th. */
    public boolean isRoshChodeshSecondDay() {
        // Asks KosherJava for the previous day, so it needs the stored calendar to match the day
        // and month fields.
        return isNewMonthDay() && toJewishCalendar(-1).getJewishDayOfMonth() == 30;
    }

    /** Purim, or a day of Chanukah that is also Rosh Chodesh (an added reading). */
    public boolean isSpecialReadingDay() {
        return isPurim() || (isChanukah() && isRoshChodesh());
    }

    public boolean isHoshanaRabbah() {
        return isHoshanaRabah();
    }

    public boolean isYomKippurKatan() {
        return toJewishCalendar(0).isYomKippurKatan();
    }

    /** Havdalah is said tonight: Shabbat or a Yom Tov (or Yom Kippur) not followed by one. */
    public boolean isHavdalahDay() {
        // Checks today against tomorrow: Saturday followed by a Sunday Yom Tov gives false,
        // because rest continues into the next day.
        JewishCalendar today = toJewishCalendar(0);
        JewishCalendar tomorrow = toJewishCalendar(1);
        boolean restToday = isShabbos() || today.isYomTovAssurBemelacha();
        boolean restTomorrow = tomorrow.getDayOfWeek() == 7 || tomorrow.isYomTovAssurBemelacha();
        return restToday && !restTomorrow;
    }

    /** The blessing over fire: after Shabbat and after Yom Kippur. */
    public boolean isMeoreiHaaish() {
        // Both rely on isHavdalahDay, then narrow by Shabbos or Yom Kippur; a Shabbat that is also
        // Yom Kippur fails isBesamim.
        return isHavdalahDay() && (isShabbos() || isYomKippur());
    }

    /** Spices: after Shabbat only, not after a Yom Tov or Yom Kippur. */
    public boolean isBesamim() {
        return isHavdalahDay() && isShabbos() && !isYomKippur();
    }

    public boolean isHolidayShabbos() {
        return isShabbos() && isYomTov();
    }

    /** Shekalim, Zachor, Parah or Hachodesh. */
    public boolean isSpecialShabbos() {
        // KosherJava reports Parsha.NONE when no special Shabbat applies.
        return isShabbos() && toJewishCalendar(0).getSpecialShabbos() != JewishCalendar.Parsha.NONE;
    }

    public boolean isCholHamoedShabbos() {
        return isShabbos() && toJewishCalendar(0).isCholHamoed();
    }

    public boolean isRoshChodeshShabbos() {
        return isShabbos() && isRoshChodesh();
    }

    public boolean isChanukahShabbos() {
        return isShabbos() && isChanukah();
    }

    public boolean isFestivalShabbos() {
        // festival was set by the last setFromCalendar: 1 or 2 on the Pesach or Sukkot ranges.
        return isShabbos() && festival != 0;
    }

    public boolean isFastShabbos() {
        return isShabbos() && (isYomKippur() || isFastDay());
    }
}
