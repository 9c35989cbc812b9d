/*
 * Every getter goes through shabbat, which builds a KosherJava JewishCalendar from the stored date
 * and sets its Israel flag. When the upcoming reading is asked for, it steps forward a day at a
 * time to the Shabbat that has one. parts splits a combined reading into its first and last
 * portions, so the index and the start and end names come from either half. The date must be set
 * before any getter, since every getter reads it.
 */
package hebrew.calendar;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar.Parsha;

import java.util.Calendar;

/**
 * Weekly Torah portion (sedra) for a date, following the Israel or diaspora cycle of the date's
 * inIsrael flag. The reckoning is KosherJava's JewishCalendar.
 * <p>
 * The boolean of each getter picks the Shabbat: true takes the coming Shabbat that has a portion
 * (the date itself when it is one), false takes the date itself only (none when it is not a
 * Shabbat with a portion). Index 0 is Bereshit and 53 Vezot Haberacha; a combined reading has the
 * index of its first portion; -1 means none.
 */
public class SedraCalculator {

    /**
     * Read afresh by every getter; nothing is cached, so changing it changes the next result.
     */
    public HebrewCalendarDate date;

    public void setDate(HebrewCalendarDate date) {
        this.date = date;
    }

    /** The Shabbat chosen by upcoming, or null when there is none. */
    private JewishCalendar shabbat(boolean upcoming) {
        Calendar c = date.getCalendar();
        JewishCalendar jc = new JewishCalendar(c);
        // The flag must be set before getParshah is called, since Israel and the diaspora can read
        // different portions on the same Shabbat.
        jc.setInIsrael(date.inIsrael);
        // A date that is itself a Shabbat with a reading is returned at once, whichever way
        // upcoming is set.
        if (jc.getParshah() != Parsha.NONE) {
            return jc;
        }
        if (!upcoming) {
            return null;
        }
        // getUpcomingParshah skips Shabbatot without a portion (festivals)
        Parsha target = jc.getUpcomingParshah();
        // Advances the Gregorian calendar one day at a time and re-syncs jc until its portion
        // matches the target, so jc ends on the Shabbat of that reading.
        while (jc.getParshah() != target) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            jc.setDate(c);
        }
        return jc;
    }

    private Parsha parsha(boolean upcoming) {
        JewishCalendar jc = shabbat(upcoming);
        return jc == null ? Parsha.NONE : jc.getParshah();
    }

    /** The first and last portion of a reading (the same portion twice when it is single). */
    private static Parsha[] parts(Parsha parsha) {
        // Only the seven readings that can be combined are split; any other portion maps to itself
        // twice.
        switch (parsha) {
            case VAYAKHEL_PEKUDEI: return new Parsha[]{Parsha.VAYAKHEL, Parsha.PEKUDEI};
            case TAZRIA_METZORA: return new Parsha[]{Parsha.TAZRIA, Parsha.METZORA};
            case ACHREI_MOS_KEDOSHIM: return new Parsha[]{Parsha.ACHREI_MOS, Parsha.KEDOSHIM};
            case BEHAR_BECHUKOSAI: return new Parsha[]{Parsha.BEHAR, Parsha.BECHUKOSAI};
            case CHUKAS_BALAK: return new Parsha[]{Parsha.CHUKAS, Parsha.BALAK};
            case MATOS_MASEI: return new Parsha[]{Parsha.MATOS, Parsha.MASEI};
            case NITZAVIM_VAYEILECH: return new Parsha[]{Parsha.NITZAVIM, Parsha.VAYEILECH};
            default: return new Parsha[]{parsha, parsha};
        }
    }

    private static String transliterated(Parsha parsha) {
        // Builds a new formatter on every call and looks the enum value up in its transliteration
        // map.
        return new HebrewDateFormatter().getTransliteratedParshiosList().get(parsha);
    }

    public int getSedraIndex(boolean upcoming) {
        Parsha p = parsha(upcoming);
        // Takes the first half's ordinal minus one, so Bereshit, which follows NONE in the enum,
        // gives 0, and Vayakhel Pekudei gets the same index as Vayakhel alone.
        return p == Parsha.NONE ? -1 : parts(p)[0].ordinal() - 1;
    }

    /** Transliterated name of the reading, e.g. "Vayakhel Pekudei"; null when none. */
    public String getSedraName(boolean upcoming) {
        Parsha p = parsha(upcoming);
        return p == Parsha.NONE ? null : transliterated(p);
    }

    /** Hebrew name of the reading; null when none. */
    public String getSedraNameSecond(boolean upcoming) {
        JewishCalendar jc = shabbat(upcoming);
        if (jc == null) {
            return null;
        }
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        // Hebrew format makes formatParsha write the reading's name in Hebrew letters instead of
        // transliteration.
        formatter.setHebrewFormat(true);
        return formatter.formatParsha(jc);
    }

    /** First portion of the reading; null when none. */
    public String getParshaStart(boolean upcoming) {
        Parsha p = parsha(upcoming);
        return p == Parsha.NONE ? null : transliterated(parts(p)[0]);
    }

    /** Last portion of the reading (the same as the first when it is single); null when none. */
    public String getParshaEnd(boolean upcoming) {
        Parsha p = parsha(upcoming);
        return p == Parsha.NONE ? null : transliterated(parts(p)[1]);
    }
}
