/*
 * Computes the daily study page for a stored date and maps between tractate display names,
 * filename keys and Hebrew titles, in one of two orders chosen by alternateOrder. Call
 * setCalendarInfo or one of its aliases first, because the page calculation reads
 * calendarInfo.calendar. Both calculations turn the date into a day count from a fixed start with
 * toDayNumber, reduce it modulo the cycle length, then walk a count array until the running total
 * passes that day. Lookups find an index in one list and read the same index in a parallel list,
 * so the orders must stay aligned.
 */
package hebrew.calendar;

import R.AppLog;

import java.util.Arrays;
import java.util.Calendar;

public class DafYomiCalculator {

    /**
     * Pages per tractate, in tractateNames order. The Bavli walk spends entry minus one days on
     * each tractate because pages start at 2, and with entry 4 at 22 those days total 2711, the
     * cycle length used from the second start. getBavliDafYomi rewrites entry 4 on each call, so
     * getDafCount for Shekalim reflects the last computed cycle, and 22 before any call.
     */
    int[] dafCounts = {
        64, 157, 105, 121, 22, 88, 56, 40, 35, 31,
        32, 29, 27, 122, 112, 91, 66, 49, 90, 82,
        119, 119, 176, 113, 24, 49, 76, 14, 120, 110,
        142, 61, 34, 34, 28, 22, 4, 9, 5, 73
    };

    /**
     * Per-tractate counts for the Yerushalmi order, aligned with createYerushalmiTractates. Each
     * unit takes one day, and the counts sum to 2094, the cycle length in getYerushalmiDafYomi.
     */
    int[] mishnaCounts = {
        94, 73, 77, 84, 87, 107, 46, 59, 49, 42,
        26, 113, 71, 86, 61, 57, 33, 49, 27, 31,
        41, 28, 23, 88, 77, 42, 53, 52, 53, 53,
        40, 35, 39, 75, 49, 34, 11, 18, 11
    };

    /**
     * Display names in Bavli order, aligned index for index with tractateFilenames and, for the
     * first 40 entries, with dafCounts.
     */
    String[] tractateNames = {
        "Berachos", "Shabbos", "Eruvin", "Pesachim", "Shekalim",
        "Yoma", "Succah", "Beitzah", "Rosh Hashanah", "Taanis",
        "Megillah", "Moed Katan", "Chagigah", "Yevamos", "Kesubos",
        "Nedarim", "Nazir", "Sotah", "Gittin", "Kiddushin",
        "Bava Kamma", "Bava Metzia", "Bava Basra", "Sanhedrin", "Makkos",
        "Shevuos", "Avodah Zarah", "Horayos", "Zevachim", "Menachos",
        "Chullin", "Bechoros", "Arachin", "Temurah", "Kereisos",
        "Meilah", "Kinnim", "Tamid", "Middos", "Niddah",
        "Eduyos",
    };

    /**
     * Filename keys at the same indices as tractateNames; getFilenameForTractate and
     * getTractateForFilename depend on that alignment.
     */
    String [] tractateFilenames = {
        "berachos", "shabbos", "eruvin", "pesachim", "shekalim",
        "yoma", "succah", "beitzah", "rosh_hashanah", "taanis",
        "megillah", "moed_katan", "chagigah", "yevamos", "kesubos",
        "nedarim", "nazir", "sotah", "gittin", "kiddushin",
        "bava_kamma", "bava_metzia", "bava_basra", "sanhedrin", "makkos",
        "shevuos", "avodah_zarah", "horayos", "zevachim", "menachos",
        "chullin", "bechoros", "arachin", "temurah", "kereisos",
        "meilah", "kinnim", "tamid", "middos", "niddah", "eduyos"
    };

    /**
     * Filename keys aligned with the names from createYerushalmiTractates; getTractateFilenames
     * returns a copy of this array when alternateOrder is true.
     */
    String [] alternateTractateFilenames = {
        "berachos", "peah", "demai", "kilayim", "sheviis",
        "terumos", "maasros", "maaser_sheni", "challah", "orlah",
        "bikkurim", "shabbos", "eruvin", "pesachim", "shekalim",
        "yoma", "succah", "beitzah", "rosh_hashanah", "taanis",
        "megillah", "chagigah", "moed_katan", "yevamos", "kesubos",
        "nedarim", "nazir", "sotah", "gittin", "kiddushin",
        "bava_kamma", "bava_metzia", "bava_basra", "sanhedrin", "shevuos",
        "avodah_zarah", "makkos", "horayos", "niddah"
    };

    /**
     * Source of the day, month and year for both page calculations; null until setCalendarInfo
     * runs.
     */
    private HebrewCalendarDate calendarInfo;
    /**
     * False selects the Bavli arrays and calculation, true the Yerushalmi ones; it decides which
     * list every name and filename lookup indexes.
     */
    private boolean alternateOrder;

    private String getYerushalmiDafYomi() {
        // This local list shadows the tractateNames field, and its indices follow mishnaCounts.
        final String [] tractateNames = getYerushalmiTractates();
        int startDay = toDayNumber(2017, 2, 20);
        int dayInt = calendarInfo.calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, while toDayNumber expects months 1 to 12.
        int monthInt = calendarInfo.calendar.get(Calendar.MONTH) + 1;
        int yearInt = calendarInfo.calendar.get(Calendar.YEAR);
        int currentDay = toDayNumber(yearInt, monthInt, dayInt);

        // Without this check, a negative difference would leave a negative remainder from % below.
        if (currentDay < startDay)
            /* Before beginning of calendar */
            return "";

        // Shifts the remainder to 1..2094 and then turns 2094 into 0, so the result lies in
        // 0..2093. A difference of 0 gives 1, and a difference of 2093 wraps to 0.
        int dayOfInitialCycle = ((currentDay - startDay) % 2094) + 1;
        if (dayOfInitialCycle == 2094)
            dayOfInitialCycle = 0;

        // Moves in step with currentTractateIndex and is used for the name lookup.
        int thisTractateIndex = -1;

        int cumulativeDaf = 0;
        for (int currentTractateIndex = 0; currentTractateIndex < mishnaCounts.length; currentTractateIndex++) {
            thisTractateIndex++;

            int countInThisTractate = mishnaCounts[currentTractateIndex];
            cumulativeDaf += countInThisTractate;
            // Trace: cycle day 1 reaches Berachos with a total of 94, leaving 93, so daf = 94 + 1
            // - 93 = 2. Day 93 gives 94. Day 94 moves to Peah with a total of 167, leaving 73, so
            // daf = 73 + 1 - 73 = 1. Later tractates run from 1 to their count, and day 0 gives
            // Berachos 1.
            if (dayOfInitialCycle < cumulativeDaf) {
                // found it!
                int remainingAfterThis = cumulativeDaf - dayOfInitialCycle;

                int daf = countInThisTractate + 1 - remainingAfterThis;

                return tractateNames[thisTractateIndex] + " " + (daf);
            }
        }

        // Reached only if the day is not below the final total of 2094, which the 0..2093 range
        // prevents.
        return "";
    }

    private String[] getYerushalmiTractates() {
        // Builds a new array on each call, so callers may change the result without affecting
        // later calls.
        return createYerushalmiTractates();
    }

    private String[] createYerushalmiTractates() {
        return new String[]{
                "Berachos", "Peah", "Demai", "Kilayim", "Sheviis",
                "Terumos", "Maasros", "Maaser Sheni", "Challah", "Orlah", "Bikkurim",

                "Shabbos", "Eruvin", "Pesachim", "Shekalim", "Yoma",
                "Succah", "Beitzah", "Rosh Hashanah", "Taanis", "Megillah", "Chagigah", "Moed Katan",

                "Yevamos", "Kesubos", "Nedarim", "Nazir", "Sotah",
                "Gittin", "Kiddushin",

                "Bava Kamma", "Bava Metzia", "Bava Basra", "Sanhedrin", "Shevuos", "Avodah Zarah", "Makkos", "Horayos", "Niddah"

        };
    }

    /**
     * Finds the index in the current order's name list. Yerushalmi returns the count plus one,
     * e.g. Berachos 94 gives 95. Bavli returns fixed values for three names and otherwise the
     * dafCounts entry, e.g. Tamid at index 37 gives 9. An unknown name gives -1. Outside
     * Yerushalmi mode a null name throws at the first equals call.
     */
    public int getDafCount(String tractateName) {

        int tractateIndex = Arrays.asList(getTractateNames()).indexOf(tractateName);
        if (this.alternateOrder) {
            if (tractateIndex >= 0 && tractateIndex < mishnaCounts.length)
                return mishnaCounts[tractateIndex]+1;

            return -1;
        }

        if (tractateName.equals("Kinnim")) {
            return 5;
        }

        if (tractateName.equals("Middos")) {
            return 5;
        }

        if (tractateName.equals("Eduyos")) {
            return 9;
        }

        if (tractateIndex >= 0 && tractateIndex < dafCounts.length)
            return dafCounts[tractateIndex];

        return -1;
    }

    /**
     * The first page number: 1 for every Yerushalmi tractate, and 2 for Bavli except the three
     * names below.
     */
    public int getStartingDaf(String tractateName) {
        if (this.alternateOrder)
            return 1;

        if (tractateName.equals("Kinnim")) {
            return 22;
        }

        if (tractateName.equals("Tamid")) {
            return 25;
        }

        if (tractateName.equals("Middos")) {
            return 34;
        }

        return 2;
    }

    public String getFilenameForTractate(String tractateName) {
        // Maps the name to its index in the current order and reads the filename at that index. An
        // unknown name (index -1) is logged and falls back to the first filename instead of
        // throwing.
        final int tractateIndex = Arrays.asList(getTractateNames()).indexOf(tractateName);
        final String[] tractateFilenames = getTractateFilenames();

        if (tractateIndex < 0 || tractateIndex > tractateFilenames.length) {
            AppLog.debug("prevent daf yomi crash, getFilenameForTractate="+tractateName);
            return tractateFilenames[0];
        }

        return tractateFilenames[tractateIndex];
    }

    public String getBavliDafYomi() {
        if (this.alternateOrder) {
            // The Yerushalmi order replaces the whole calculation below.
            return getYerushalmiDafYomi();
        }

        int shasIStartDay = toDayNumber(1923, 9, 11);
        int shasIIStartDay = toDayNumber(1975, 6, 24);

        int dayInt = calendarInfo.calendar.get(Calendar.DAY_OF_MONTH);
        int monthInt = calendarInfo.calendar.get(Calendar.MONTH) + 1;
        int yearInt = calendarInfo.calendar.get(Calendar.YEAR);
        int currentDay = toDayNumber(yearInt, monthInt, dayInt);

        if (currentDay < shasIStartDay)
            /* Before beginning of calendar */
            return "";

        int cycle, dayOfInitialCycle;
        // From the second start, cycles last 2711 days and are numbered from 8; before it, they
        // last 2702 days and are numbered from 1. Example: 2711 days after the second start gives
        // cycle 9, day 0. 2702 is the total of dafCounts minus one each when Shekalim is 13.
        if (currentDay >= shasIIStartDay) {
            int diffFromShasII = currentDay - shasIIStartDay;
            cycle = 8 + (diffFromShasII / 2711);
            dayOfInitialCycle = diffFromShasII % 2711;
        } else {
            int diffFromShasI = currentDay - shasIStartDay;
            cycle = 1 + (diffFromShasI / 2702);
            dayOfInitialCycle = diffFromShasI % 2702;
        }

        // Shekalim's length depends on the cycle, so it must be set before the walk sums the
        // counts. Because it is written into the shared field, later reads see the change.
        if (cycle <= 7)
            dafCounts[4] = 13;
        else
            dafCounts[4] = 22;

        int thisTractateIndex = -1;

        int cumulativeDaf = 0;
        for (int currentTractateIndex = 0; currentTractateIndex < dafCounts.length; currentTractateIndex++) {
            thisTractateIndex++;

            int countInThisTractate = dafCounts[currentTractateIndex];
            // Pages start at 2, so each tractate spends one day fewer than its count.
            cumulativeDaf += (countInThisTractate-1);
            // Trace: day 0 reaches Berachos with a total of 63, leaving 63, so daf = 64 + 1 - 63 =
            // 2. Day 62 gives 64. Day 63 reaches Shabbos with a total of 219, leaving 156, so daf
            // = 157 + 1 - 156 = 2.
            if (dayOfInitialCycle < cumulativeDaf) {
                // found it!
                int remainingAfterThis = cumulativeDaf - dayOfInitialCycle;

                int daf = countInThisTractate + 1 - remainingAfterThis;

                // These offsets shift the raw page numbers: Kinnim's 2..4 become 23..25, Tamid's
                // 2..9 become 26..33, and Middos's 2..5 become 34..37.
                if (thisTractateIndex == 36) {

                    // Kinnim
                    daf += 21;
                } else if (thisTractateIndex == 37) {

                    // Tamid
                    daf += 24;
                } else if (thisTractateIndex == 38) {

                    // Middos
                    daf += 32;
                }

                // In this branch getTractateNames is the Bavli list, whose indices match
                // dafCounts.
                return getTractateNames()[thisTractateIndex] + " " + daf;
            }
        }

        return "";
    }

    public String[] getTractateFilenames() {
        if (this.alternateOrder)
            return getAlternateTractateFilenames();

        // Returns a copy, so callers cannot change the field.
        return Arrays.copyOf(tractateFilenames, tractateFilenames.length);
    }

    public String[] getAlternateTractateFilenames() {
        return Arrays.copyOf(alternateTractateFilenames, alternateTractateFilenames.length);
    }

    public String getTractateForFilename(String tractateFileName) {
        // Reverse of getFilenameForTractate; an unknown key is logged and falls back to the first
        // name.
        final int tractateIndex = Arrays.asList(getTractateFilenames()).indexOf(tractateFileName);
        final String[] tractateNames = getTractateNames();

        if (tractateIndex < 0 || tractateIndex > tractateNames.length) {
            AppLog.debug("prevent daf yomi crash, getTractateForFilename="+tractateFileName);
            return tractateNames[0];
        }

        return tractateNames[tractateIndex];
    }

    public String[] getTractateNames() {
        // Bavli order gets a copy of the field, and Yerushalmi order gets a freshly built list.
        if (this.alternateOrder)
            return getYerushalmiTractates();

        return Arrays.copyOf(tractateNames, tractateNames.length);
    }


    /**
     * This is a separate Bavli list with Eduyos placed after Horayos, so its indices do not line
     * up with dafCounts or the filename arrays.
     */
    public String[] getBavliTractateNames() {
        if (this.alternateOrder) {
            return createYerushalmiTractates();
        }

        return new String[]{
            "Berachos", "Shabbos", "Eruvin", "Pesachim", "Shekalim",
            "Yoma", "Succah", "Beitzah", "Rosh Hashanah", "Taanis",
            "Megillah", "Moed Katan", "Chagigah", "Yevamos", "Kesubos",
            "Nedarim", "Nazir", "Sotah", "Gittin", "Kiddushin",
            "Bava Kamma", "Bava Metzia", "Bava Basra", "Sanhedrin",
            "Makkos", "Shevuos", "Avodah Zarah", "Horayos", "Eduyos",
            "Zevachim", "Menachos", "Chullin", "Bechoros", "Arachin",
            "Temurah", "Kereisos", "Meilah", "Kinnim", "Tamid",
            "Middos", "Niddah"
        };
    }

    public boolean getAlternateOrder() {
        return this.alternateOrder;
    }


    public void setCalendarInfo(HebrewCalendarDate calendarInfo) {
        // Must run before any page calculation, which otherwise reads a null calendarInfo.
        this.calendarInfo = (HebrewCalendarDate) calendarInfo.clone();
    }

    /**
     * Returns this so calls can be chained.
     */
    public DafYomiCalculator setAlternateOrder(boolean alternate) {
        this.alternateOrder = alternate;
        return this;
    }

    /**
     * Returns a serial day number for a Gregorian date with a 1-based month, so the difference of
     * two results counts the days between them. The year terms add 365.25 days per year and
     * correct for century leap rules.
     */
    int toDayNumber(int year, int month, int day) {
        // Moving January and February to the end of the previous year puts the variable-length
        // February last, so (month * 153 - 2) / 5 can count the days before each month. For
        // example, month 3 gives 91 and month 14 gives 428, and the last day of February and the
        // first of March come out exactly one apart.
        if (month < 3) {
            // Treat Jan and Feb as months 13, 14 of prior year
            month += 12;
            year--;
        }

        // Converts a Gregorian date to a serial day number
        return day - 678973 + (month * 153 - 2) / 5 + (year * 1461 >> 2) - year / 100 + year / 400;
    }

    /* Names the callers use for the methods above */

    public void setDate(HebrewCalendarDate date) {
        setCalendarInfo(date);
    }

    public void setCalendar(HebrewCalendarDate date) {
        setCalendarInfo(date);
    }

    public DafYomiCalculator setYerushalmi(boolean yerushalmi) {
        return setAlternateOrder(yerushalmi);
    }

    public DafYomiCalculator setYerushalmiMode(boolean yerushalmi) {
        return setAlternateOrder(yerushalmi);
    }

    public DafYomiCalculator setVolumeSkus(boolean yerushalmi) {
        return setAlternateOrder(yerushalmi);
    }

    public boolean isYerushalmi() {
        return getAlternateOrder();
    }

    /** "Tractate page" for the date set, e.g. "Berachos 2"; "" before the cycle starts. */
    public String getDafYomi() {
        return getBavliDafYomi();
    }

    public String getDaf() {
        return getBavliDafYomi();
    }

    public String getDafText() {
        return getBavliDafYomi();
    }

    public int getPageCount(String tractateName) {
        return getDafCount(tractateName);
    }

    public int getStartDaf(String tractateName) {
        return getStartingDaf(tractateName);
    }

    public String getTractateCode(String tractateName) {
        return getFilenameForTractate(tractateName);
    }

    public String getTractateKey(String tractateName) {
        return getFilenameForTractate(tractateName);
    }

    public String getTractateName(String tractateFileName) {
        return getTractateForFilename(tractateFileName);
    }

    /**
     * The filename key ("bava_kamma") of a tractate named in a daf string, in English ("Bava
     * Kamma") or Hebrew; the name lower-cased with underscores when it is neither.
     */
    public String getEnglishTractateName(String tractateName) {
        // Tries the current order's name list first, then the Hebrew titles, then builds a key
        // from the text.
        int i = Arrays.asList(getTractateNames()).indexOf(tractateName);
        if (i >= 0) {
            return getTractateFilenames()[i];
        }
        for (int h = 0; h < hebrewTractateNames.length; h++) {
            if (hebrewTractateNames[h][1].equals(tractateName)) {
                return hebrewTractateNames[h][0];
            }
        }
        // Example: "Eduyos" in Yerushalmi order is in neither list, so it becomes "eduyos"; spaces
        // become underscores, as in "Moed Katan" to "moed_katan".
        return tractateName.trim().toLowerCase(java.util.Locale.ENGLISH).replace(' ', '_');
    }

    /** The Hebrew title of a tractate from its volume code (filename key); the code if unknown. */
    public String formatDaf(String volumeCode) {
        // A null code gives an empty string instead of a failed search.
        if (volumeCode == null) {
            return "";
        }
        // A linear search on the filename key; the first match wins.
        for (String[] entry : hebrewTractateNames) {
            if (entry[0].equals(volumeCode)) {
                return entry[1];
            }
        }
        return volumeCode;
    }

    /** Filename key and Hebrew title of every tractate in either order. */
    static final String[][] hebrewTractateNames = {
        {"berachos", "\u05D1\u05E8\u05DB\u05D5\u05EA"}, {"peah", "\u05E4\u05D0\u05D4"},
        {"demai", "\u05D3\u05DE\u05D0\u05D9"}, {"kilayim", "\u05DB\u05DC\u05D0\u05D9\u05DD"},
        {"sheviis", "\u05E9\u05D1\u05D9\u05E2\u05D9\u05EA"}, {"terumos", "\u05EA\u05E8\u05D5\u05DE\u05D5\u05EA"},
        {"maasros", "\u05DE\u05E2\u05E9\u05E8\u05D5\u05EA"}, {"maaser_sheni", "\u05DE\u05E2\u05E9\u05E8 \u05E9\u05E0\u05D9"},
        {"challah", "\u05D7\u05DC\u05D4"}, {"orlah", "\u05E2\u05E8\u05DC\u05D4"},
        {"bikkurim", "\u05D1\u05D9\u05DB\u05D5\u05E8\u05D9\u05DD"}, {"shabbos", "\u05E9\u05D1\u05EA"},
        {"eruvin", "\u05E2\u05D9\u05E8\u05D5\u05D1\u05D9\u05DF"}, {"pesachim", "\u05E4\u05E1\u05D7\u05D9\u05DD"},
        {"shekalim", "\u05E9\u05E7\u05DC\u05D9\u05DD"}, {"yoma", "\u05D9\u05D5\u05DE\u05D0"},
        {"succah", "\u05E1\u05D5\u05DB\u05D4"}, {"beitzah", "\u05D1\u05D9\u05E6\u05D4"},
        {"rosh_hashanah", "\u05E8\u05D0\u05E9 \u05D4\u05E9\u05E0\u05D4"}, {"taanis", "\u05EA\u05E2\u05E0\u05D9\u05EA"},
        {"megillah", "\u05DE\u05D2\u05D9\u05DC\u05D4"}, {"moed_katan", "\u05DE\u05D5\u05E2\u05D3 \u05E7\u05D8\u05DF"},
        {"chagigah", "\u05D7\u05D2\u05D9\u05D2\u05D4"}, {"yevamos", "\u05D9\u05D1\u05DE\u05D5\u05EA"},
        {"kesubos", "\u05DB\u05EA\u05D5\u05D1\u05D5\u05EA"}, {"nedarim", "\u05E0\u05D3\u05E8\u05D9\u05DD"},
        {"nazir", "\u05E0\u05D6\u05D9\u05E8"}, {"sotah", "\u05E1\u05D5\u05D8\u05D4"},
        {"gittin", "\u05D2\u05D9\u05D8\u05D9\u05DF"}, {"kiddushin", "\u05E7\u05D9\u05D3\u05D5\u05E9\u05D9\u05DF"},
        {"bava_kamma", "\u05D1\u05D1\u05D0 \u05E7\u05DE\u05D0"}, {"bava_metzia", "\u05D1\u05D1\u05D0 \u05DE\u05E6\u05D9\u05E2\u05D0"},
        {"bava_basra", "\u05D1\u05D1\u05D0 \u05D1\u05EA\u05E8\u05D0"}, {"sanhedrin", "\u05E1\u05E0\u05D4\u05D3\u05E8\u05D9\u05DF"},
        {"makkos", "\u05DE\u05DB\u05D5\u05EA"}, {"shevuos", "\u05E9\u05D1\u05D5\u05E2\u05D5\u05EA"},
        {"avodah_zarah", "\u05E2\u05D1\u05D5\u05D3\u05D4 \u05D6\u05E8\u05D4"}, {"horayos", "\u05D4\u05D5\u05E8\u05D9\u05D5\u05EA"},
        {"zevachim", "\u05D6\u05D1\u05D7\u05D9\u05DD"}, {"menachos", "\u05DE\u05E0\u05D7\u05D5\u05EA"},
        {"chullin", "\u05D7\u05D5\u05DC\u05D9\u05DF"}, {"bechoros", "\u05D1\u05DB\u05D5\u05E8\u05D5\u05EA"},
        {"arachin", "\u05E2\u05E8\u05DB\u05D9\u05DF"}, {"temurah", "\u05EA\u05DE\u05D5\u05E8\u05D4"},
        {"kereisos", "\u05DB\u05E8\u05D9\u05EA\u05D5\u05EA"}, {"meilah", "\u05DE\u05E2\u05D9\u05DC\u05D4"},
        {"kinnim", "\u05E7\u05D9\u05E0\u05D9\u05DD"}, {"tamid", "\u05EA\u05DE\u05D9\u05D3"},
        {"middos", "\u05DE\u05D3\u05D5\u05EA"}, {"niddah", "\u05E0\u05D3\u05D4"},
        {"eduyos", "\u05E2\u05D3\u05D9\u05D5\u05EA"}
    };
}
