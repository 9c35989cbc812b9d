/*
 * Exposes a copy of HebrewCalendarDate's English month names, indexed by the stored month number.
 */
package jewishdate;

import hebrew.calendar.HebrewCalendarDate;

/**
 * Month names by the app's stored month number (0 = Nisan ... 11 = Adar, 12 = Adar I,
 * 13 = Adar II), the numbering of HebrewDateRecord and HebrewCalendarDate.
 */
public final class HebrewMonths {

    /**
     * The clone keeps writes to names from reaching the source array.
     */
    public static final String[] names = HebrewCalendarDate.monthNamesEnglish.clone();

    private HebrewMonths() {
    }
}
