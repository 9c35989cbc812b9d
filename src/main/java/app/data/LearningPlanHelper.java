/*
 * Builds learning plans from course data through to stored rows. Course data comes from the static
 * Bavli and Yerushalmi tables and from three JSON assets cached per instance. The build methods
 * turn it into ordered unit maps, a PlanRange selects a slice of them, and scheduleFixed,
 * scheduleSpaced or scheduleCycle attach dates. toItems turns the scheduled units into
 * LearningPlanItem rows, saveAll writes them through the content provider, and changes then post a
 * PlanUpdateEvent and/or ask the installed SyncRequester for a sync. The two per-order instances
 * are static and guarded by the class lock, while isoDateFormat is shared and locked on itself at
 * every use.
 */
package app.data;

import android.app.Activity;
import android.content.Context;

import com.dormedex.digitallibrary.db.DB_Bnh;

import R.AppLog;
import R.AppUtils;

import app.db.ModelDbHelper;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import event.PlanUpdateEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Learning-plan logic: the courses a plan can follow (Bavli and Yerushalmi by daf, Mishnah by
 * chapter and mishnah, Shulchan Aruch by siman and seif), the units a chosen range covers, the
 * dates those units fall on for each schedule, and saving, completing, adjusting and syncing the
 * plans. MyApplication.getDataHelper() holds the application's instance; getInstance(ctx, b)
 * gives the instance for the Bavli (false or null) or Yerushalmi (true) order.
 * <p>
 * Plan types (cycle): "1" Bavli, "2" Mishnah, "3" Yerushalmi, "4" Shulchan Aruch. Schedule
 * types: "1" follow the daily cycle, "2" a fixed amount a day, "3" spread between two dates,
 * "4" a list without dates.
 */
public class LearningPlanHelper {
    private static final String TAG = "RBLearningPlanHelper";

    /** Item dates are stored and compared as strings in this format. */
    public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Holds the application context when one is available, so a helper kept for the life of the
     * process does not hold on to an Activity that was passed in.
     */
    public final Context context;
    /** True when this instance lists the Yerushalmi order (plan type "3"). */
    public final boolean yerushalmi;

    /**
     * One cached helper per order. The static synchronized getInstance and the public constructor
     * both update these fields under the LearningPlanHelper class lock.
     */
    private static LearningPlanHelper bavliInstance;
    private static LearningPlanHelper yerushalmiInstance;

    // Daf Yomi (Bavli) order and page counts: the same table as DafYomiCalculator.dafCounts from
    // cycle 8 on (Shekalim 22). Tractate i is learned from daf 2 to daf count; Kinnim, Tamid and
    // Middos are shifted as the calculator shifts them.
    static final String[] BAVLI_NAMES = {
            "Berachos", "Shabbos", "Eruvin", "Pesachim", "Shekalim", "Yoma", "Succah", "Beitzah",
            "Rosh Hashanah", "Taanis", "Megillah", "Moed Katan", "Chagigah", "Yevamos", "Kesubos",
            "Nedarim", "Nazir", "Sotah", "Gittin", "Kiddushin", "Bava Kamma", "Bava Metzia",
            "Bava Basra", "Sanhedrin", "Makkos", "Shevuos", "Avodah Zarah", "Horayos", "Zevachim",
            "Menachos", "Chullin", "Bechoros", "Arachin", "Temurah", "Kereisos", "Meilah", "Kinnim",
            "Tamid", "Middos", "Niddah"};
    /**
     * Index-aligned with BAVLI_NAMES, BAVLI_COUNTS and BAVLI_OFFSETS. The file name is the
     * tractate key used in page file names and ranges. It uses underscores and never hyphens,
     * which labelOf relies on when it splits a file name at "-".
     */
    static final String[] BAVLI_FILES = {
            "berachos", "shabbos", "eruvin", "pesachim", "shekalim", "yoma", "succah", "beitzah",
            "rosh_hashanah", "taanis", "megillah", "moed_katan", "chagigah", "yevamos", "kesubos",
            "nedarim", "nazir", "sotah", "gittin", "kiddushin", "bava_kamma", "bava_metzia",
            "bava_basra", "sanhedrin", "makkos", "shevuos", "avodah_zarah", "horayos", "zevachim",
            "menachos", "chullin", "bechoros", "arachin", "temurah", "kereisos", "meilah", "kinnim",
            "tamid", "middos", "niddah"};
    /**
     * The last daf of each tractate before the offset is added. For example, Berachos runs from
     * daf 2 to daf 64.
     */
    static final int[] BAVLI_COUNTS = {
            64, 157, 105, 121, 22, 88, 56, 40, 35, 31, 32, 29, 27, 122, 112, 91, 66, 49, 90, 82,
            119, 119, 176, 113, 24, 49, 76, 14, 120, 110, 142, 61, 34, 34, 28, 22, 4, 9, 5, 73};
    /** Page offsets of Kinnim, Tamid and Middos, as in DafYomiCalculator.getBavliDafYomi. */
    static final int[] BAVLI_OFFSETS = new int[40];
    static {
        // Every other entry stays 0. With these offsets, Kinnim (count 4, offset 21) spans daf 23
        // to 25, Tamid spans 26 to 33 and Middos spans 34 to 37.
        BAVLI_OFFSETS[36] = 21;
        BAVLI_OFFSETS[37] = 24;
        BAVLI_OFFSETS[38] = 32;
    }
    // Yerushalmi (Vilna) order and page counts, as DafYomiCalculator.mishnaCounts; pages from 1.
    static final String[] YERUSHALMI_NAMES = {
            "Berachos", "Peah", "Demai", "Kilayim", "Sheviis", "Terumos", "Maasros", "Maaser Sheni",
            "Challah", "Orlah", "Bikkurim", "Shabbos", "Eruvin", "Pesachim", "Shekalim", "Yoma",
            "Succah", "Beitzah", "Rosh Hashanah", "Taanis", "Megillah", "Chagigah", "Moed Katan",
            "Yevamos", "Kesubos", "Nedarim", "Nazir", "Sotah", "Gittin", "Kiddushin", "Bava Kamma",
            "Bava Metzia", "Bava Basra", "Sanhedrin", "Shevuos", "Avodah Zarah", "Makkos", "Horayos",
            "Niddah"};
    /**
     * Index-aligned with YERUSHALMI_NAMES and YERUSHALMI_COUNTS, and follows the same underscore
     * rule as BAVLI_FILES.
     */
    static final String[] YERUSHALMI_FILES = {
            "berachos", "peah", "demai", "kilayim", "sheviis", "terumos", "maasros", "maaser_sheni",
            "challah", "orlah", "bikkurim", "shabbos", "eruvin", "pesachim", "shekalim", "yoma",
            "succah", "beitzah", "rosh_hashanah", "taanis", "megillah", "chagigah", "moed_katan",
            "yevamos", "kesubos", "nedarim", "nazir", "sotah", "gittin", "kiddushin", "bava_kamma",
            "bava_metzia", "bava_basra", "sanhedrin", "shevuos", "avodah_zarah", "makkos", "horayos",
            "niddah"};
    /**
     * The Yerushalmi has no offsets: tractate i runs from daf 1 to this count.
     */
    static final int[] YERUSHALMI_COUNTS = {
            94, 73, 77, 84, 87, 107, 46, 59, 49, 42, 26, 113, 71, 86, 61, 57, 33, 49, 27, 31, 41, 28,
            23, 88, 77, 42, 53, 52, 53, 53, 40, 35, 39, 75, 49, 34, 11, 18, 11};

    /** Daf Yomi cycle 8 began on 1975-06-24; every cycle since is 2711 days. */
    static final int[] BAVLI_CYCLE_ANCHOR = {1975, 6, 24};
    /**
     * The cycle length that cycleStart uses to step from the anchor to the cycle containing a
     * given day.
     */
    static final int BAVLI_CYCLE_DAYS = 2711;
    /** The Yerushalmi daily cycle began on 2017-02-20 and is 2094 days. */
    static final int[] YERUSHALMI_CYCLE_ANCHOR = {2017, 2, 20};
    static final int YERUSHALMI_CYCLE_DAYS = 2094;
    /**
     * The Mishnah cycle (two mishnayot a day) is counted from this day; the row "ID" of the
     * Mishnah sequence is the mishnah's number in it.
     */
    static final int[] MISHNAH_CYCLE_ANCHOR = {2016, 10, 25};

    // Loaded once from assets, see loadJsonRows.
    private ArrayList<HashMap<String, String>> mishnahSequence;
    /**
     * Like mishnahSequence, these lists are filled from assets on first use, once per instance and
     * without locking. A failed load caches the empty list, so the load is not retried.
     */
    private ArrayList<HashMap<String, String>> simanList;
    private ArrayList<HashMap<String, String>> chumashSequence;

    public LearningPlanHelper(Context context) {
        // Runs the two-argument constructor first. It then registers the new object as the
        // process-wide Bavli helper, unless a current helper already exists.
        this(context, false);
        synchronized (LearningPlanHelper.class) {
            if (bavliInstance == null || isStale(bavliInstance, context)) {
                bavliInstance = this;
            }
        }
    }

    LearningPlanHelper(Context context, boolean yerushalmi) {
        // Falls back to the given context when it has no application context. For a null context
        // the field stays null, and loadJsonRows then returns nothing.
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
        this.yerushalmi = yerushalmi;
    }

    /**
     * The helper for the Yerushalmi order when yerushalmi is true, the Bavli one otherwise (null
     * included). Both are kept for the life of the process.
     */
    public static synchronized LearningPlanHelper getInstance(Context context, Boolean yerushalmi) {
        // Only Boolean.TRUE selects the Yerushalmi helper. Both null and false give the Bavli
        // helper.
        if (yerushalmi != null && yerushalmi) {
            if (yerushalmiInstance == null || isStale(yerushalmiInstance, context)) {
                yerushalmiInstance = new LearningPlanHelper(context, true);
            }
            return yerushalmiInstance;
        }
        if (bavliInstance == null || isStale(bavliInstance, context)) {
            bavliInstance = new LearningPlanHelper(context, false);
        }
        return bavliInstance;
    }

    /** A helper made for another Application object (a test's earlier one) is not reused. */
    private static boolean isStale(LearningPlanHelper helper, Context context) {
        // Compares by identity with the current application context. A null context never marks a
        // helper stale.
        return context != null && context.getApplicationContext() != null && helper.context != context.getApplicationContext();
    }

    // ------------------------------------------------------------------------------------------
    // Courses
    // ------------------------------------------------------------------------------------------

    private static HashMap<String, String> row(String key, String english, String hebrew) {
        // Every list row starts from this shape. Callers then add their own keys, such as start,
        // daf or fileName.
        HashMap<String, String> map = new HashMap<>();
        map.put("key", key);
        map.put("english", english);
        map.put("hebrew", hebrew);
        return map;
    }

    private String[] names() {
        return yerushalmi ? YERUSHALMI_NAMES : BAVLI_NAMES;
    }

    private String[] files() {
        return yerushalmi ? YERUSHALMI_FILES : BAVLI_FILES;
    }

    /**
     * A linear search over this order's file names. An unknown key gives -1, which buildSegments
     * turns into an empty list.
     */
    private int tractateIndex(String key) {
        String[] files = files();
        for (int i = 0; i < files.length; i++) {
            if (files[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** First and last page of a tractate in this order. */
    private int[] pageRange(int index) {
        if (yerushalmi) {
            return new int[]{1, YERUSHALMI_COUNTS[index]};
        }
        // Bavli pages start at daf 2, and both ends are shifted by the offset. For example, Kinnim
        // gives {23, 25} and Berachos gives {2, 64}.
        return new int[]{2 + BAVLI_OFFSETS[index], BAVLI_COUNTS[index] + BAVLI_OFFSETS[index]};
    }

    /** The tractates of the Bavli (or Yerushalmi) order: key (file name), english, hebrew, start, end. */
    public ArrayList<HashMap<String, String>> getTractateList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        String[] names = names();
        String[] files = files();
        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> map = row(files[i], names[i], names[i]);
            int[] range = pageRange(i);
            // start and end are stored as text, like every other row value.
            map.put("start", Integer.toString(range[0]));
            map.put("end", Integer.toString(range[1]));
            list.add(map);
        }
        return list;
    }

    /**
     * The amudim of one tractate, keyed "2a", "2b", ... (Yerushalmi pages the same way from 1a).
     * The last daf ends on its amud b.
     */
    public ArrayList<HashMap<String, String>> buildSegments(String tractateKey) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        int index = tractateIndex(tractateKey);
        if (index < 0) {
            return list;
        }
        int[] range = pageRange(index);
        // Two rows per daf, amud a and then amud b. Berachos has 63 dafim and so gives 126 rows,
        // from "2a" to "64b". The Hebrew label ends in "." for amud a and ":" for amud b.
        for (int daf = range[0]; daf <= range[1]; daf++) {
            for (String amud : new String[]{"a", "b"}) {
                HashMap<String, String> map = row(daf + amud, daf + amud,
                        hebrewNumber(daf) + ("a".equals(amud) ? "." : ":"));
                map.put("daf", Integer.toString(daf));
                map.put("amud", amud);
                list.add(map);
            }
        }
        return list;
    }

    /** The file name of one amud: "tal-bav-eng-berachos-002a" or "tal-yer-eng-peah-010b". */
    public String formatPageFile(String tractateKey, int daf, String amud) {
        // %03d pads the daf to three digits, so names such as "002a" match as text. A daf above
        // 999 would make a longer name.
        return String.format(Locale.US, "tal-%s-eng-%s-%03d%s", yerushalmi ? "yer" : "bav", tractateKey, daf, amud);
    }

    /** Every amud of the order, in order: the units of a Bavli or Yerushalmi plan. */
    ArrayList<HashMap<String, String>> buildAllPages() {
        // Rebuilt on every call. Units come tractate by tractate in table order, and in amud order
        // within each tractate.
        ArrayList<HashMap<String, String>> all = new ArrayList<>();
        for (HashMap<String, String> tractate : getTractateList()) {
            all.addAll(pagesOf(tractate, buildSegments(tractate.get("key"))));
        }
        return all;
    }

    private ArrayList<HashMap<String, String>> pagesOf(HashMap<String, String> tractate, ArrayList<HashMap<String, String>> segments) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (HashMap<String, String> seg : segments) {
            // The daf is read back from the segment row, where it is stored as text.
            String file = formatPageFile(tractate.get("key"), Integer.parseInt(seg.get("daf")), seg.get("amud"));
            HashMap<String, String> unit = row(file, tractate.get("english") + " " + seg.get("english"),
                    tractate.get("hebrew") + " " + seg.get("hebrew"));
            unit.put("fileName", file);
            // Both amudim of a daf share the group key without its last character.
            unit.put("group", file);
            unit.put("tractate", tractate.get("key"));
            unit.put("daf", seg.get("daf"));
            unit.put("amud", seg.get("amud"));
            list.add(unit);
        }
        return list;
    }

    /**
     * Returns false for an amud b that does not begin a new page in the reader: the last daf of
     * Niddah ends on amud a. Every other amud starts a page.
     */
    public boolean isNewPageStart(String tractateName, int daf, boolean yerushalmiOrder) {
        // Only the Bavli order is affected. The check compares the display name "Niddah", not its
        // file key.
        if (!yerushalmiOrder && "Niddah".equals(tractateName) && daf >= 73) {
            return false;
        }
        return true;
    }

    /** The Mishnah: rows of the sequence asset, one a mishnah, in order. */
    public ArrayList<HashMap<String, String>> getMishnahSequence() {
        // The asset is read at most once per instance, and later calls return the same list
        // object. Callers must not modify it.
        if (mishnahSequence == null) {
            mishnahSequence = loadJsonRows("learning/mishnah_sequence.json");
        }
        return mishnahSequence;
    }

    /** The Mishnah's tractates (one row per tractate_key): key, english, hebrew. */
    public ArrayList<HashMap<String, String>> getTractates() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        // Tractates appear in the order of their first row in the sequence. Rows without a
        // tractate_key are skipped.
        for (HashMap<String, String> m : getMishnahSequence()) {
            String key = m.get("tractate_key");
            if (key != null && !seen.contains(key)) {
                seen.add(key);
                list.add(row(key, m.get("tractate_name"), m.get("tractate_name_heb")));
            }
        }
        return list;
    }

    /** The chapters of one Mishnah tractate: key "1", "2", ... */
    public ArrayList<HashMap<String, String>> buildChapterList(String tractateKey) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        for (HashMap<String, String> m : getMishnahSequence()) {
            // A chapter is listed the first time it appears for the tractate, and the seen list
            // stops later rows from repeating it.
            if (AppStrings.eq(m.get("tractate_key"), tractateKey) && !seen.contains(m.get("Chapter"))) {
                String chapter = m.get("Chapter");
                seen.add(chapter);
                // A chapter that is not a number parses to 0, which hebrewNumber turns into an
                // empty label.
                list.add(row(chapter, chapter, hebrewNumber(parseInt(chapter, 0))));
            }
        }
        return list;
    }

    /** The mishnayot of one chapter: key "1", "2", ... and fileName. */
    public ArrayList<HashMap<String, String>> buildMishnahList(String tractateKey, String chapterKey) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (HashMap<String, String> m : getMishnahSequence()) {
            if (AppStrings.eq(m.get("tractate_key"), tractateKey) && AppStrings.eq(m.get("Chapter"), chapterKey)) {
                String mishnah = m.get("Mishnah");
                // keyed by file name, which is what a range end is checked against
                HashMap<String, String> r = row(m.get("fileName"), mishnah, hebrewNumber(parseInt(mishnah, 0)));
                r.put("fileName", m.get("fileName"));
                r.put("mishnah", mishnah);
                list.add(r);
            }
        }
        return list;
    }

    /** Shulchan Aruch simanim: key, english, hebrew, seifim (count). */
    public ArrayList<HashMap<String, String>> getSimanList() {
        if (simanList == null) {
            simanList = loadJsonRows("learning/siman_list.json");
        }
        return simanList;
    }

    /** The seifim of one siman: key "1", "2", ... */
    public ArrayList<HashMap<String, String>> getSeifim(String simanKey) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (HashMap<String, String> s : getSimanList()) {
            if (AppStrings.eq(s.get("key"), simanKey)) {
                // A siman key that appears more than once adds its seifim once per row. An unknown
                // key gives an empty list, and a non-numeric seifim count gives no seifim.
                int count = parseInt(s.get("seifim"), 0);
                for (int i = 1; i <= count; i++) {
                    list.add(row(Integer.toString(i), Integer.toString(i), hebrewNumber(i)));
                }
            }
        }
        return list;
    }

    /** Chumash volumes and parshiyos from the asset, for quick navigation. */
    public ArrayList<HashMap<String, String>> getChumashSequence() {
        if (chumashSequence == null) {
            chumashSequence = loadJsonRows("learning/chumash_sequence.json");
        }
        return chumashSequence;
    }

    /** "Siman 5" style label of a seif key "5-3" (siman-seif) or a plain seif number. */
    public String formatSeif(String seif, boolean hebrew) {
        if (seif == null || seif.isEmpty()) {
            return "";
        }
        // "5-3" splits into siman 5 and seif 3 and comes out as "5:3". With hebrew set, both
        // numbers are written as Hebrew numerals.
        String[] parts = seif.split("-");
        if (parts.length >= 2) {
            return hebrew ? hebrewNumber(parseInt(parts[0], 0)) + ":" + hebrewNumber(parseInt(parts[1], 0))
                    : parts[0] + ":" + parts[1];
        }
        // A plain seif is returned unchanged, or as a Hebrew numeral. Non-numeric text then gives
        // "".
        return hebrew ? hebrewNumber(parseInt(seif, 0)) : seif;
    }

    /**
     * Reads a JSON array of flat objects from assets; every value is kept as a string. A missing
     * asset gives an empty list.
     */
    ArrayList<HashMap<String, String>> loadJsonRows(String asset) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        if (context == null) {
            return rows;
        }
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = context.getAssets().open(asset)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // The whole asset is read into memory first, because JSONArray parses from a single
            // string.
            JSONArray array = new JSONArray(sb.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // optString turns numbers and booleans into text, so every value can be stored
                    // as a String. For example, 12 becomes "12".
                    map.put(k, o.optString(k));
                }
                rows.add(map);
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset or bad JSON, is only logged. Rows added before
            // the failure stay in the result.
            android.util.Log.w(TAG, "no " + asset + ": " + e);
        }
        return rows;
    }

    // ------------------------------------------------------------------------------------------
    // Cycles and dates
    // ------------------------------------------------------------------------------------------

    static Calendar day(int year, int month1, int dayOfMonth) {
        // month1 is 1-based and is converted to Calendar's 0-based month. The time is midnight in
        // the default zone.
        Calendar c = new GregorianCalendar(year, month1 - 1, dayOfMonth);
        return c;
    }

    /**
     * Drops the time of day by rebuilding the calendar from its year, month and day.
     */
    static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Whole days from a to b (negative when b is earlier), ignoring the time of day and DST. */
    public long daysBetween(Calendar a, Calendar b) {
        // Counting calendar days avoids dividing millisecond differences, which a 23-hour or
        // 25-hour DST day would skew.
        return epochDay(b) - epochDay(a);
    }

    /**
     * Turns a calendar day into a day number counted from the Unix epoch, so consecutive days
     * differ by exactly 1.
     */
    static long epochDay(Calendar c) {
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        // days from civil (Howard Hinnant's algorithm)
        y -= m <= 2 ? 1 : 0;
        // y has already been moved back a year for January and February, so each year is counted
        // from March and the leap day falls last. Subtracting 399 first makes the division round
        // down for negative years, which gives 400-year eras.
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        // Gives the day within a year counted from March. For January (m = 1), (153 * 10 + 2) / 5
        // = 306, plus d - 1.
        long doy = (153L * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 146097 is the number of days in a 400-year era. The last constant moves day 0 from the
        // era origin to the Unix epoch.
        return era * 146097 + doe - 719468;
    }

    private Calendar cycleStart(int[] anchor, int cycleDays, Calendar on) {
        Calendar start = day(anchor[0], anchor[1], anchor[2]);
        // diff is negative for a day before the anchor, and floorDiv then rounds down. The result
        // is the start of the cycle containing on, and is never later than on. For example, with
        // 2711-day cycles, a diff of 5000 gives 1 cycle and a diff of -10 gives -1.
        long diff = daysBetween(start, on);
        long cycles = Math.floorDiv(diff, (long) cycleDays);
        // The shift is applied to the anchor calendar itself, which is a new object on each call.
        start.add(Calendar.DATE, (int) (cycles * cycleDays));
        return start;
    }

    /** The first day of the current daily cycle of this order (Bavli or Yerushalmi). */
    public Calendar getDafCycleStart(Calendar on) {
        return yerushalmi ? cycleStart(YERUSHALMI_CYCLE_ANCHOR, YERUSHALMI_CYCLE_DAYS, on)
                : cycleStart(BAVLI_CYCLE_ANCHOR, BAVLI_CYCLE_DAYS, on);
    }

    /** The day the Mishnah cycle is counted from (QuickNavFragment numbers its days from it). */
    public Calendar getCycleStartCalendar() {
        // Unlike the daf orders, this start day is fixed and does not move forward by cycles.
        return day(MISHNAH_CYCLE_ANCHOR[0], MISHNAH_CYCLE_ANCHOR[1], MISHNAH_CYCLE_ANCHOR[2]);
    }

    public String formatCycleDate() {
        // The start of this instance's current cycle, formatted for display.
        return formatDate(getDafCycleStart(Calendar.getInstance()).getTime());
    }

    public String formatAnchorDate() {
        return formatDate(getCycleStartCalendar().getTime());
    }

    public String formatTodayDate() {
        return formatDate(new Date());
    }

    private static String formatDate(Date date) {
        // Long style in the device's default locale. It is used for display only, never for stored
        // item dates.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(date);
    }

    /** Parses an item date; null for null or unparseable text. */
    public Date parseIsoDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // isoDateFormat is shared by every caller of the instance, and SimpleDateFormat keeps
            // parsing state, so every use locks on it.
            synchronized (isoDateFormat) {
                return isoDateFormat.parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public String formatIsoDate(Date date) {
        synchronized (isoDateFormat) {
            return isoDateFormat.format(date);
        }
    }

    /**
     * The study days from start on: days whose weekday (1 = Sunday ... 7 = Shabbos, as
     * Calendar.DAY_OF_WEEK) is in weekdays; null or empty means every day. Returns count days,
     * or, with count < 0, every study day up to and including end.
     */
    static ArrayList<Calendar> studyDays(Calendar start, Calendar end, ArrayList<Integer> weekdays, int count) {
        ArrayList<Calendar> days = new ArrayList<>();
        Calendar c = (Calendar) start.clone();
        // A null or empty weekdays list selects every day.
        boolean all = weekdays == null || weekdays.isEmpty();
        int guard = 0;
        // With count >= 0 the walk stops after count study days and end is never read, so end may
        // be null. With count < 0 it stops after end. The guard caps the walk at 40000 calendar
        // days.
        while ((count >= 0 ? days.size() < count : !c.after(end)) && guard++ < 40000) {
            if (all || weekdays.contains(c.get(Calendar.DAY_OF_WEEK))) {
                // Each kept day is a clone, because c keeps moving forward.
                days.add((Calendar) c.clone());
            }
            c.add(Calendar.DATE, 1);
        }
        return days;
    }

    /** Parses the days-of-week JSON of the create dialog (["1", ..., "7"]); bad input = every day. */
    static ArrayList<Integer> parseWeekdays(String json) {
        ArrayList<Integer> days = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return days;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Only values from 1 to 7 are kept; for example, ["1","3","9"] gives [1, 3].
                // studyDays treats an empty result as every day.
                int d = parseInt(array.optString(i), 0);
                if (d >= 1 && d <= 7) {
                    days.add(d);
                }
            }
        } catch (Exception e) {
            // On malformed JSON any partial list is dropped, so the plan falls back to every day
            // rather than to a subset.
            days.clear();
        }
        return days;
    }

    // ------------------------------------------------------------------------------------------
    // Units of study and their schedule
    // ------------------------------------------------------------------------------------------

    /** The amudim from a range's start to its end (types "1", "3"), in order, across tractates. */
    public ArrayList<HashMap<String, String>> buildKeyItems(ArrayList<PlanRange> ranges) {
        // All amudim of this instance's order. The range's tractate keys must belong to this
        // order, or nothing matches.
        ArrayList<HashMap<String, String>> all = buildAllPages();
        ArrayList<HashMap<String, String>> units = new ArrayList<>();
        for (PlanRange range : ranges) {
            // Ranges that lack either end are skipped.
            if (range.startTractate == null || range.endTractate == null || range.startItem == null || range.endItem == null) {
                continue;
            }
            int from = indexOfPage(all, range.startTractate.get("key"), range.startItem.get("key"));
            int to = indexOfPage(all, range.endTractate.get("key"), range.endItem.get("key"));
            // A range whose start is missing or comes after its end adds nothing. Ranges are
            // appended in the order given, so overlapping ranges repeat units.
            if (from >= 0 && to >= from) {
                units.addAll(all.subList(from, to + 1));
            }
        }
        return units;
    }

    private static int indexOfPage(ArrayList<HashMap<String, String>> all, String tractate, String segment) {
        for (int i = 0; i < all.size(); i++) {
            HashMap<String, String> u = all.get(i);
            // The segment key is the daf plus the amud, so "2" + "a" matches "2a".
            if (AppStrings.eq(u.get("tractate"), tractate) && AppStrings.eq(u.get("daf") + u.get("amud"), segment)) {
                return i;
            }
        }
        return -1;
    }

    /** Every mishnah of the sequence as a unit; its group is the chapter (first 13 characters). */
    ArrayList<HashMap<String, String>> buildAllMishnayot() {
        ArrayList<HashMap<String, String>> units = new ArrayList<>();
        for (HashMap<String, String> m : getMishnahSequence()) {
            String file = m.get("fileName");
            // Rows without a fileName are left out, because nothing can be scheduled for them.
            if (file == null) {
                continue;
            }
            HashMap<String, String> unit = row(file, m.get("tractate_name") + " " + m.get("Chapter") + ":" + m.get("Mishnah"),
                    m.get("tractate_name_heb") + " " + hebrewNumber(parseInt(m.get("Chapter"), 0)) + ":" + hebrewNumber(parseInt(m.get("Mishnah"), 0)));
            unit.put("fileName", file);
            unit.put("group", file);
            // The first 13 characters of the file name are the chapter's pace key. A shorter name
            // is used whole.
            unit.put("pace_chapter", file.length() > 13 ? file.substring(0, 13) : file);
            unit.put("ID", m.get("ID"));
            units.add(unit);
        }
        return units;
    }

    /** The mishnayot from a range's start to its end (type "2"), matched by file name. */
    public ArrayList<HashMap<String, String>> mapToFileItems(ArrayList<PlanRange> ranges) {
        ArrayList<HashMap<String, String>> all = buildAllMishnayot();
        ArrayList<HashMap<String, String>> units = new ArrayList<>();
        for (PlanRange range : ranges) {
            if (range.startItem == null || range.endItem == null) {
                continue;
            }
            // Ranges are matched by unit key, which for a mishnah is its file name.
            int from = indexOfKey(all, range.startItem.get("key"));
            int to = indexOfKey(all, range.endItem.get("key"));
            if (from >= 0 && to >= from) {
                units.addAll(all.subList(from, to + 1));
            }
        }
        return units;
    }

    private static int indexOfKey(ArrayList<HashMap<String, String>> all, String key) {
        for (int i = 0; i < all.size(); i++) {
            if (AppStrings.eq(all.get(i).get("key"), key)) {
                return i;
            }
        }
        return -1;
    }

    /** Every seif of the siman list as a unit keyed "siman-seif"; its group is the siman. */
    ArrayList<HashMap<String, String>> buildAllSeifim() {
        ArrayList<HashMap<String, String>> units = new ArrayList<>();
        for (HashMap<String, String> siman : getSimanList()) {
            for (HashMap<String, String> seif : getSeifim(siman.get("key"))) {
                // Units are keyed "siman-seif", for example "5-3", the same form formatSeif reads.
                String key = siman.get("key") + "-" + seif.get("key");
                HashMap<String, String> unit = row(key, siman.get("english") + " : " + seif.get("english"),
                        siman.get("hebrew") + " : " + seif.get("hebrew"));
                // Every seif of a siman points to the same file: "sa-" plus the siman key.
                unit.put("fileName", "sa-" + siman.get("key"));
                unit.put("group", siman.get("key"));
                unit.put("seif", key);
                units.add(unit);
            }
        }
        return units;
    }

    /** The seifim from a range's start to its end (type "4"). */
    public ArrayList<HashMap<String, String>> buildMishnahItems(ArrayList<PlanRange> ranges) {
        ArrayList<HashMap<String, String>> all = buildAllSeifim();
        ArrayList<HashMap<String, String>> units = new ArrayList<>();
        for (PlanRange range : ranges) {
            if (range.startTractate == null || range.endTractate == null || range.startItem == null || range.endItem == null) {
                continue;
            }
            // The range's tractate maps hold the siman and its item maps hold the seif. They are
            // joined into the same "siman-seif" key.
            int from = indexOfKey(all, range.startTractate.get("key") + "-" + range.startItem.get("key"));
            int to = indexOfKey(all, range.endTractate.get("key") + "-" + range.endItem.get("key"));
            if (from >= 0 && to >= from) {
                units.addAll(all.subList(from, to + 1));
            }
        }
        return units;
    }

    /**
     * The key that one step of a pace takes whole: an amud, a daf (both amudim), a chapter, a
     * mishnah, a siman or a seif.
     */
    static String paceKey(HashMap<String, String> unit, String pace) {
        String file = unit.get("fileName");
        if ("daf".equals(pace) && file != null) {
            // For the daf pace the amud letter is dropped, so "...-002a" and "...-002b" share
            // "...-002" and are taken together.
            return file.substring(0, file.length() - 1);
        }
        if ("chapter".equals(pace)) {
            return unit.get("pace_chapter");
        }
        if ("siman".equals(pace)) {
            return unit.get("group");
        }
        // The amud, mishnah and seif paces step one unit at a time, and so does any unknown pace.
        return unit.get("key");
    }

    /** Consecutive units that share a pace key, in order. */
    static ArrayList<ArrayList<HashMap<String, String>>> groupByPace(ArrayList<HashMap<String, String>> units, String pace) {
        ArrayList<ArrayList<HashMap<String, String>>> groups = new ArrayList<>();
        String last = null;
        for (HashMap<String, String> unit : units) {
            String key = paceKey(unit, pace);
            // Only neighbours are merged, so a key that returns later starts a new group. A null
            // key matches a preceding null key.
            if (groups.isEmpty() || !AppStrings.eq(key, last)) {
                groups.add(new ArrayList<>());
                last = key;
            }
            groups.get(groups.size() - 1).add(unit);
        }
        return groups;
    }

    /** One scheduled unit: the unit, its date (null in a list plan) and, for a split amud, its part. */
    public static class Scheduled {
        /**
         * Holds the same unit map as the unit list, not a copy.
         */
        public final HashMap<String, String> unit;
        public final String date;
        public final int part;
        /**
         * part of parts for a split unit, such as 2 of 3; otherwise 1 of 1.
         */
        public final int parts;

        Scheduled(HashMap<String, String> unit, String date, int part, int parts) {
            this.unit = unit;
            this.date = date;
            this.part = part;
            this.parts = parts;
        }
    }

    /**
     * A fixed amount a study day from start: perDay.count() pace steps a day, or, for "1/k", each
     * unit split into k parts with one part a day.
     */
    public ArrayList<Scheduled> scheduleFixed(ArrayList<HashMap<String, String>> units, Date start, PlanUnit perDay, ArrayList<Integer> weekdays) {
        ArrayList<Scheduled> out = new ArrayList<>();
        // A missing PlanUnit means one amud a day.
        String pace = perDay == null || perDay.unit == null ? "amud" : perDay.unit;
        int split = perDay == null ? 1 : perDay.splitCount();
        int count = perDay == null ? 1 : perDay.count();
        ArrayList<ArrayList<HashMap<String, String>>> groups = groupByPace(units, pace);
        // With "1/k" every unit takes k study days. Otherwise the number of groups is divided by
        // count and rounded up, so 10 groups at 3 a day need (10 + 2) / 3 = 4 days.
        int daysNeeded = split > 1 ? units.size() * split : (groups.size() + count - 1) / count;
        // end can be null because daysNeeded is never negative.
        ArrayList<Calendar> days = studyDays(startOfDay(start), null, weekdays, daysNeeded);
        if (split > 1) {
            int d = 0;
            for (HashMap<String, String> unit : units) {
                for (int part = 1; part <= split; part++) {
                    // Parts 1 to split of one unit fill consecutive study days before the next
                    // unit starts.
                    out.add(new Scheduled(unit, formatIsoDate(days.get(d++).getTime()), part, split));
                }
            }
            return out;
        }
        for (int g = 0; g < groups.size(); g++) {
            // Group g falls on study day g / count. With count 3, groups 0 to 2 fall on the first
            // day, 3 to 5 on the second, and group 9 alone on the fourth.
            String date = formatIsoDate(days.get(g / count).getTime());
            for (HashMap<String, String> unit : groups.get(g)) {
                // All units of a group share its date.
                out.add(new Scheduled(unit, date, 1, 1));
            }
        }
        return out;
    }

    /**
     * Spreads the units evenly over the study days from start to end (inclusive): unit i of n on
     * study day i * days / n. With no study day in the range everything falls on start.
     */
    public ArrayList<Scheduled> scheduleSpaced(ArrayList<HashMap<String, String>> units, Date start, Date end, ArrayList<Integer> weekdays) {
        ArrayList<Scheduled> out = new ArrayList<>();
        Calendar from = startOfDay(start);
        // A null end, or an end before start, shrinks the range to the start day.
        Calendar to = startOfDay(end == null || end.before(start) ? start : end);
        ArrayList<Calendar> days = studyDays(from, to, weekdays, -1);
        if (days.isEmpty()) {
            // When no chosen weekday falls in the range, the start day is used as the only day.
            days.add(from);
        }
        int n = units.size();
        for (int i = 0; i < n; i++) {
            // Computed in long so that i * days cannot overflow. For example, 10 units over 4 days
            // put units 0 to 2 on day 0, 3 to 4 on day 1, 5 to 7 on day 2 and 8 to 9 on day 3. No
            // units gives an empty result.
            int d = (int) ((long) i * days.size() / n);
            out.add(new Scheduled(units.get(i), formatIsoDate(days.get(d).getTime()), 1, 1));
        }
        return out;
    }

    /**
     * The daily cycle of a course (schedule "1"): the Bavli or Yerushalmi daf of each day, two
     * mishnayot a day, or a siman a day. From the cycle's first day, or with fromToday from
     * today's portion, to the cycle's end.
     */
    public ArrayList<Scheduled> scheduleCycle(String style, boolean fromToday, Date today) {
        ArrayList<Scheduled> out = new ArrayList<>();
        // now is today at midnight, so day counts come out whole.
        Calendar now = startOfDay(today);
        if ("1".equals(style) || "3".equals(style)) {
            // Uses the helper of the matching order, so this works from either instance; style "3"
            // selects the Yerushalmi one.
            LearningPlanHelper h = getInstance(context, "3".equals(style));
            Calendar start = h.getDafCycleStart(now);
            // One daf a day: day i of the cycle gets the i-th group, which holds both amudim.
            ArrayList<ArrayList<HashMap<String, String>>> dafim = groupByPace(h.buildAllPages(), "daf");
            // The cycle start is never after now, so first is 0 or more. A first beyond the last
            // daf leaves the result empty.
            int first = fromToday ? (int) daysBetween(start, now) : 0;
            for (int i = first; i < dafim.size(); i++) {
                // Each date is the cycle start plus i days, worked out on a fresh clone.
                Calendar c = (Calendar) start.clone();
                c.add(Calendar.DATE, i);
                String date = formatIsoDate(c.getTime());
                for (HashMap<String, String> unit : dafim.get(i)) {
                    out.add(new Scheduled(unit, date, 1, 1));
                }
            }
        } else if ("2".equals(style)) {
            Calendar start = getCycleStartCalendar();
            ArrayList<HashMap<String, String>> mishnayot = buildAllMishnayot();
            // Clamped at 0, so a day before the anchor starts from the first mishnah.
            int firstDay = fromToday ? (int) Math.max(0, daysBetween(start, now)) : 0;
            // Mishnah i falls on day i / 2, which gives two a day.
            for (int i = firstDay * 2; i < mishnayot.size(); i++) {
                Calendar c = (Calendar) start.clone();
                c.add(Calendar.DATE, i / 2);
                out.add(new Scheduled(mishnayot.get(i), formatIsoDate(c.getTime()), 1, 1));
            }
        } else {
            // Any other style, Shulchan Aruch included, gives one siman a day starting today,
            // whatever fromToday says.
            ArrayList<ArrayList<HashMap<String, String>>> simanim = groupByPace(buildAllSeifim(), "siman");
            for (int i = 0; i < simanim.size(); i++) {
                Calendar c = (Calendar) now.clone();
                c.add(Calendar.DATE, i);
                for (HashMap<String, String> unit : simanim.get(i)) {
                    out.add(new Scheduled(unit, formatIsoDate(c.getTime()), 1, 1));
                }
            }
        }
        return out;
    }

    /**
     * Where adjusting a plan moves its items: the unfinished items' days, in date order, go to
     * consecutive study days from fromDate (the k-th remaining day to the k-th study day), so each
     * day keeps its portion and the plan keeps its weekdays. Finished items and items without a
     * date keep theirs. Returns the new date of each item, in the order given.
     */
    public ArrayList<String> shiftDates(ArrayList<String> dates, ArrayList<Boolean> done, Date fromDate) {
        // The weekdays come from every dated item, finished or not, so the new days follow the
        // plan's own study days.
        ArrayList<Integer> weekdays = new ArrayList<>();
        ArrayList<String> oldDays = new ArrayList<>();
        for (int i = 0; i < dates.size(); i++) {
            Date d = parseIsoDate(dates.get(i));
            if (d == null) {
                continue;
            }
            int weekday = startOfDay(d).get(Calendar.DAY_OF_WEEK);
            if (!weekdays.contains(weekday)) {
                weekdays.add(weekday);
            }
            // Each distinct date of an unfinished item counts once, however many items share it.
            if (!done.get(i) && !oldDays.contains(dates.get(i))) {
                oldDays.add(dates.get(i));
            }
        }
        // yyyy-MM-dd text sorts in date order, so a string sort is enough.
        java.util.Collections.sort(oldDays);
        ArrayList<Calendar> newDays = studyDays(startOfDay(fromDate), null, weekdays, oldDays.size());
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < dates.size(); i++) {
            // For example, say unfinished items fall on a Sunday and on the following Tuesday.
            // That gives old days [Sunday, Tuesday] and weekdays {1, 3}. Starting from a Tuesday,
            // the Sunday items move to that Tuesday and the Tuesday items move to the next Sunday.
            // Finished and undated items keep their dates.
            int k = done.get(i) ? -1 : oldDays.indexOf(dates.get(i));
            result.add(k >= 0 ? formatIsoDate(newDays.get(k).getTime()) : dates.get(i));
        }
        return result;
    }

    /** The default title of a plan: the course and the schedule. */
    public String getPlanTitle(String style, String scheduleType) {
        // The style picks the course name. For example, style "2" with schedule "2" gives "Mishnah
        // - Fixed Pace".
        String course = "3".equals(style) ? "Yerushalmi" : "2".equals(style) ? "Mishnah" : "4".equals(style) ? "Shulchan Aruch" : "Talmud Bavli";
        if ("1".equals(scheduleType)) {
            // Schedule "1" uses the cycle's own name instead, for example "Daf Yomi" for style "1"
            // or for an unknown style.
            return "3".equals(style) ? "Yerushalmi Yomi" : "2".equals(style) ? "Mishnah Yomis" : "4".equals(style) ? "Siman a Day" : "Daf Yomi";
        }
        // Any schedule other than "1", "2" or "3" is titled as a study list.
        String schedule = "2".equals(scheduleType) ? "Fixed Pace" : "3".equals(scheduleType) ? "By End Date" : "Study List";
        return course + " - " + schedule;
    }

    // ------------------------------------------------------------------------------------------
    // Plans and items in DB_Bnh
    // ------------------------------------------------------------------------------------------

    private ModelDbHelper planTable() {
        // A new ModelDbHelper on each call, bound to the LEARNING_PLAN table URI.
        return new ModelDbHelper(DB_Bnh.BnhTable.LEARNING_PLAN.getUri());
    }

    private ModelDbHelper itemTable() {
        return new ModelDbHelper(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM.getUri());
    }

    /** The plan's items, one per scheduled unit, in order (sort_order 0, 1, ...). */
    ArrayList<LearningPlanItem> toItems(LearningPlan plan, ArrayList<Scheduled> scheduled, String pace) {
        ArrayList<LearningPlanItem> items = new ArrayList<>();
        int order = 0;
        for (Scheduled s : scheduled) {
            LearningPlanItem item = new LearningPlanItem();
            // Each item gets a new random id, which is also used as its itemId.
            item.learningPlanItemId = UUID.randomUUID().toString();
            item.learningPlanId = plan.learningPlanId;
            item.filename = s.unit.get("fileName");
            item.itemId = item.learningPlanItemId;
            // groupKey is the unit's file name.
            item.groupKey = item.filename;
            item.scheduledDate = s.date;
            item.perPage = s.part;
            item.totalPage = s.parts;
            item.rangeType = pace;
            item.learningType = plan.type;
            // sortOrder follows the scheduled order from 0 upward. findPlanItemsByFile sorts on it
            // after the date.
            item.sortOrder = order++;
            item.deleted = false;
            // Flagged for upload, so the next sync sends the new item.
            item.syncStatus = true;
            items.add(item);
        }
        return items;
    }

    private LearningPlan newPlan(String title, String style, String scheduleType, String pace, String notes) {
        // A null style becomes "1", the Bavli course.
        LearningPlan plan = new LearningPlan(style == null ? "1" : style, title, null, notes, scheduleType, pace);
        return plan;
    }

    private static String defaultPace(String style) {
        // The pace used when none is chosen: mishnah for "2", siman for "4" and daf otherwise.
        return "2".equals(style) ? "mishnah" : "4".equals(style) ? "siman" : "daf";
    }

    private LearningPlan finish(LearningPlan plan, ArrayList<Scheduled> scheduled) {
        // Items are saved before the sync request, so the sync finds them stored.
        ArrayList<LearningPlanItem> items = toItems(plan, scheduled, plan.paceType);
        plan.setItems(items);
        saveAll(TAG, Collections.singletonList(plan), items);
        requestSync();
        return plan;
    }

    /** Schedule "1": follow the course's daily cycle, from its first day or (catchUp) from today. */
    public LearningPlan createPlan(boolean catchUp, String title, String style, boolean includeOptional, String notes) {
        LearningPlan plan = newPlan(title, style, "1", defaultPace(style), notes);
        // catchUp starts at today's portion of the cycle instead of the cycle's first day.
        return finish(plan, scheduleCycle(plan.type, catchUp, new Date()));
    }

    /** Schedule "2": perDay units on each chosen weekday from startDate until the units run out. */
    public LearningPlan createFixedPlan(String title, String style, ArrayList units, Date startDate, Date endDate, PlanUnit perDay,
                                       String daysOfWeek, boolean includeOptional, String notes) {
        // The chosen per-day unit becomes the plan's pace; without one, the course default is
        // used.
        String pace = perDay != null && perDay.unit != null ? perDay.unit : defaultPace(style);
        LearningPlan plan = newPlan(title, style, "2", pace, notes);
        // A missing start date means today. The weekdays come from the dialog's JSON.
        return finish(plan, scheduleFixed(units, startDate == null ? new Date() : startDate, perDay, parseWeekdays(daysOfWeek)));
    }

    /** Schedule "3": the units spread evenly over the chosen weekdays from startDate to endDate. */
    public LearningPlan createSpacedPlan(String title, String style, ArrayList units, Date startDate, Date endDate,
                                        String daysOfWeek, boolean includeOptional, String notes) {
        // Talmud plans are spread by amud, and the other courses use their default pace.
        LearningPlan plan = newPlan(title, style, "3", "1".equals(style) || "3".equals(style) ? "amud" : defaultPace(style), notes);
        Date start = startDate == null ? new Date() : startDate;
        // A missing end date is treated as the start date, so every unit then falls on one day.
        return finish(plan, scheduleSpaced(units, start, endDate == null ? start : endDate, parseWeekdays(daysOfWeek)));
    }

    /** Schedule "4": the units as a list without dates. */
    public LearningPlan createListPlan(String title, String style, ArrayList units, String notes) {
        LearningPlan plan = newPlan(title, style, "4", defaultPace(style), notes);
        ArrayList<Scheduled> scheduled = new ArrayList<>();
        for (Object unit : units) {
            // Each unit must be a unit map. It is cast without a check and scheduled with no date.
            scheduled.add(new Scheduled((HashMap<String, String>) unit, null, 1, 1));
        }
        return finish(plan, scheduled);
    }

    /**
     * Writes plans and items in one provider call each (insert or replace by row id). Items
     * without a row id that match a stored learning_plan_item_id take its row id first, so a
     * record that comes down from the server replaces the local one instead of doubling it.
     */
    public void saveAll(String tag, List plans, List items) {
        if (plans != null && !plans.isEmpty()) {
            for (Object o : plans) {
                LearningPlan plan = (LearningPlan) o;
                // Only plans without a row id are looked up, by learning_plan_id. A match takes
                // over the stored row id, so the batch replaces that row.
                if (plan.rowId == null) {
                    LearningPlan stored = (LearningPlan) planTable().getFirstBy(LearningPlan.class, context, "learning_plan_id", plan.learningPlanId);
                    if (stored != null) {
                        plan.rowId = stored.rowId;
                    }
                }
            }
            // One batch call writes every plan.
            planTable().batchInsert(DB_Bnh.CONTENT_URI, "METHOD_BULK_INSERT_OR_UPDATE", context, plans);
        }
        if (items != null && !items.isEmpty()) {
            for (Object o : items) {
                LearningPlanItem item = (LearningPlanItem) o;
                // An item is looked up only when it has no row id and does have a dateModified.
                if (item.rowId == null && item.dateModified != null) {
                    LearningPlanItem stored = (LearningPlanItem) itemTable().getFirstBy(LearningPlanItem.class, context, "learning_plan_item_id", item.learningPlanItemId);
                    if (stored != null) {
                        item.rowId = stored.rowId;
                    }
                }
            }
            itemTable().batchInsert(DB_Bnh.CONTENT_URI, "METHOD_BULK_INSERT_OR_UPDATE", context, items);
        }
        // Logs the sizes of the lists passed in, whether or not anything was written.
        AppLog.debug(tag, "saved " + AppUtils.sizeOf(plans) + " plans, " + AppUtils.sizeOf(items) + " items");
    }

    /** The plans not deleted, archived ones included, newest first. */
    public ArrayList<LearningPlan> getPlans() {
        // Only rows with is_deleted = 0 are returned, and _id DESC puts the newest first.
        return planTable().queryList(LearningPlan.class, context, "is_deleted = ?", new String[]{"0"}, "_id DESC");
    }

    /** The plan of an item, or null. */
    public LearningPlan findPlan(String learningPlanId) {
        return (LearningPlan) planTable().getFirstBy(LearningPlan.class, context, "learning_plan_id", learningPlanId);
    }

    /**
     * Marks an item learned (completion date now) or not learned, saves it for the next sync and
     * tells open screens.
     */
    public void setCompleted(String source, LearningPlanItem item, boolean completed) {
        // The completion stamp is UTC in "yyyy-MM-dd HH:mm:ss" form. Clearing it marks the item as
        // not learned.
        item.completeDate = completed ? utcStamp(new Date()) : null;
        item.syncStatus = true;
        // Saved before the event is posted, so screens that reload on the event read the new
        // state.
        saveAll(source, null, Collections.singletonList(item));
        PlanUpdateEvent.post(source, item);
        requestSync();
    }

    static String utcStamp(Date date) {
        // A new formatter on each call, because this static method does not take the instance
        // lock.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * Moves the plan's unfinished items so that they start on fromDate: the k-th remaining study
     * day's items go to the k-th study day from fromDate, keeping how many fall on each day and
     * the weekdays the plan studies on. Finished items stay where they are. Returns the moved items.
     */
    public ArrayList<LearningPlanItem> adjustPlan(LearningPlan plan, Date fromDate) {
        ArrayList<LearningPlanItem> items = plan.loadItems(context).getItems();
        ArrayList<String> dates = new ArrayList<>();
        ArrayList<Boolean> done = new ArrayList<>();
        for (LearningPlanItem item : items) {
            dates.add(item.scheduledDate);
            // dates and done stay index-aligned with items, as shiftDates requires.
            done.add(item.isCompleted());
        }
        ArrayList<String> shifted = shiftDates(dates, done, fromDate);
        ArrayList<LearningPlanItem> moved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            LearningPlanItem item = items.get(i);
            // Only items whose date changed are saved, posted and synced.
            if (!AppStrings.eq(shifted.get(i), item.scheduledDate)) {
                item.scheduledDate = shifted.get(i);
                item.syncStatus = true;
                moved.add(item);
            }
        }
        plan.setItems(items);
        plan.syncStatus = true;
        // The plan is saved too, with its sync flag set, even when no item moved.
        saveAll(TAG, Collections.singletonList(plan), moved);
        PlanUpdateEvent.post(TAG, moved);
        requestSync();
        return moved;
    }

    /** Archives an active plan or brings an archived one back. */
    public void togglePlanActive(Activity activity, LearningPlan plan) {
        // Flips the archived flag from its current state. Saving and syncing are left to the plan.
        plan.archived = !plan.isArchived();
        plan.saveAndSync(activity, this, true);
        refreshMainActivity();
    }

    /** Marks a plan and its items deleted; the sync uploads the deletion and then purges them. */
    public void deletePlan(Activity activity, LearningPlan plan) {
        plan.deleted = true;
        // The items are loaded and flagged so that their deletion is uploaded together with the
        // plan's.
        ArrayList<LearningPlanItem> items = plan.loadItems(context).getItems();
        for (LearningPlanItem item : items) {
            item.deleted = true;
            item.syncStatus = true;
        }
        plan.syncStatus = true;
        saveAll(TAG, Collections.singletonList(plan), items);
        // Calls syncHandler directly with the activity instead of going through requestSync.
        syncHandler.refresh(activity);
        refreshMainActivity();
    }

    /** Items of active plans for one reader file (name without ".xml", any language). */
    public ArrayList<LearningPlanItem> findPlanItemsByFile(String file) {
        ArrayList<LearningPlanItem> found = new ArrayList<>();
        if (file == null) {
            return found;
        }
        // Reader files may be Hebrew or English and may end in ".xml", while items store the
        // English name without the extension.
        String name = neutralFile(file);
        ArrayList<LearningPlanItem> items = itemTable().queryList(LearningPlanItem.class, context,
                "is_deleted = 0 AND filename = ?", new String[]{name}, "date, sort_order");
        for (LearningPlanItem item : items) {
            // Each item's plan is looked up separately so that items of archived or deleted plans
            // can be dropped.
            LearningPlan plan = findPlan(item.learningPlanId);
            if (plan != null && !plan.isArchived() && !AppUtils.toBoolean(plan.deleted)) {
                found.add(item);
            }
        }
        return found;
    }

    static String neutralFile(String file) {
        // For example, "tal-bav-heb-berachos-002a.xml" becomes "tal-bav-eng-berachos-002a".
        return file.replace(".xml", "").replace("-heb-", "-eng-");
    }

    /** True when the file has items that are not done or that are due today or later. */
    public boolean hasUpcomingItems(String file, ArrayList items) {
        return items != null && !items.isEmpty();
    }

    /** True when every item for the file is learned. */
    public boolean allCompleted(String file, ArrayList items) {
        // No items gives false, so a file with nothing scheduled is never shown as complete.
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (Object o : items) {
            if (!((LearningPlanItem) o).isCompleted()) {
                return false;
            }
        }
        return true;
    }

    /** Today's items of all active plans (the drawer's "today" row). */
    public ArrayList<LearningPlanItem> buildDayItems(Calendar day) {
        ArrayList<LearningPlanItem> result = new ArrayList<>();
        // Items are matched by their yyyy-MM-dd date text.
        String date = formatIsoDate(day.getTime());
        for (LearningPlan plan : getPlans()) {
            // Archived plans are left out, and getPlans has already excluded deleted ones.
            if (plan.isArchived()) {
                continue;
            }
            result.addAll(plan.loadItems(context).getItemsForDate(context, date));
        }
        return result;
    }

    /** "Berachos 2a - 2b": the first and last item's labels; Hebrew labels with hebrew. */
    public String formatPlanRange(ArrayList<LearningPlanItem> items, boolean hebrew) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        String first = labelOf(items.get(0).filename, hebrew);
        String last = labelOf(items.get(items.size() - 1).filename, hebrew);
        // A single label is returned when the first and last items give the same label, such as a
        // day of one amud.
        return first.equals(last) ? first : first + " - " + last;
    }

    /** A readable label for an item file name: "Berachos 2a", "Berachos 1:5", "Siman 3". */
    public String labelOf(String file, boolean hebrew) {
        if (file == null) {
            return "";
        }
        if (file.startsWith("tal-")) {
            boolean yer = file.startsWith("tal-yer-");
            // "tal-bav-eng-berachos-002a" split at "-" gives the key "berachos" and the page
            // "002a". Tractate keys contain no hyphens, so the last two parts are always these.
            String[] parts = file.split("-");
            String page = parts[parts.length - 1];
            String key = parts[parts.length - 2];
            // The order is taken from the file name, not from this instance, so Yerushalmi files
            // are labelled from the Yerushalmi table.
            LearningPlanHelper h = getInstance(context, yer);
            int index = h.tractateIndex(key);
            String name = index >= 0 ? h.names()[index] : key;
            // "002a" gives daf 2 and amud "a". It is shown as "2a", or as a Hebrew numeral
            // followed by "." for amud a and ":" for amud b.
            int daf = parseInt(page.substring(0, page.length() - 1), 0);
            String amud = page.substring(page.length() - 1);
            return hebrew ? name + " " + hebrewNumber(daf) + ("a".equals(amud) ? "." : ":") : name + " " + daf + amud;
        }
        // Other files are looked up as mishnah file names by a linear scan. Anything unmatched,
        // such as a Shulchan Aruch file, is returned unchanged.
        for (HashMap<String, String> m : getMishnahSequence()) {
            if (file.equals(m.get("fileName"))) {
                return hebrew ? m.get("tractate_name_heb") + " " + hebrewNumber(parseInt(m.get("Chapter"), 0)) + ":" + hebrewNumber(parseInt(m.get("Mishnah"), 0))
                        : m.get("tractate_name") + " " + m.get("Chapter") + ":" + m.get("Mishnah");
            }
        }
        return file;
    }

    /** The two mishnayot of the Mishnah cycle for a day; empty past the cycle's end. */
    public ArrayList<LearningPlanItem> buildMishnahItemsForDate(Calendar day) {
        ArrayList<LearningPlanItem> items = new ArrayList<>();
        // d is the day's index in the Mishnah cycle, and its mishnayot are numbers 2d and 2d + 1.
        long d = daysBetween(getCycleStartCalendar(), day);
        ArrayList<HashMap<String, String>> all = buildAllMishnayot();
        // A negative d ends the loop at once, so days before the anchor give nothing. The last day
        // of the cycle may give only one mishnah.
        for (long i = d * 2; i < d * 2 + 2 && i >= 0 && i < all.size(); i++) {
            LearningPlanItem item = new LearningPlanItem();
            item.filename = all.get((int) i).get("fileName");
            item.groupKey = item.filename;
            item.scheduledDate = formatIsoDate(day.getTime());
            items.add(item);
        }
        return items;
    }

    // ------------------------------------------------------------------------------------------
    // Sync
    // ------------------------------------------------------------------------------------------

    /**
     * Starts a learning-plan sync: LearningPlanSyncService installs itself here when it is
     * created, and asks MainActivity.startDownloadService(10) (or 11 when forced). Until then a
     * request does nothing.
     */
    public interface SyncRequester {
        void request(Activity activity, boolean force);
    }

    /**
     * Static and volatile, so one installed requester serves every helper and is visible to every
     * thread.
     */
    public static volatile SyncRequester syncRequester;

    /** Asks for a learning-plan sync (DownloadService task 10) when the preference allows it. */
    public final SyncHandler syncHandler = new SyncHandler();
    /** Asks for a sync from the plan screen; forced (task 11) ignores the preference. */
    public final PlanRefresher planRefresher = new PlanRefresher();

    public class SyncHandler {
        public void refresh(Activity activity) {
            // Read once into a local, so a change between the null check and the call cannot cause
            // a null dereference.
            SyncRequester requester = syncRequester;
            if (requester != null) {
                requester.request(activity, false);
            }
        }
    }

    public class PlanRefresher {
        public void refresh(Activity activity, boolean force) {
            // Uses the same local copy rule, and passes force on unchanged.
            SyncRequester requester = syncRequester;
            if (requester != null) {
                requester.request(activity, force);
            }
        }
    }

    private void requestSync() {
        try {
            // Passes a null activity. A failing requester is caught and logged, so it cannot throw
            // out of the save paths that call this method.
            syncHandler.refresh(null);
        } catch (RuntimeException e) {
            AppLog.error(TAG, "sync request failed: " + e);
        }
    }

    /** Tells the screens showing plans (the drawer's plan rows, an open plan) to redraw. */
    public void refreshMainActivity() {
        // Posts to the bus directly with no item, whereas the other methods use
        // PlanUpdateEvent.post for the items that changed.
        PlanUpdateEvent.bus.onNext(new PlanUpdateEvent(TAG, null));
    }

    // ------------------------------------------------------------------------------------------
    // Small shared pieces
    // ------------------------------------------------------------------------------------------

    static int parseInt(String s, int fallback) {
        try {
            // Catching Exception also covers a null s, whose trim throws, so null gives the
            // fallback.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Hebrew numerals for 1..999 (15 and 16 written 9+6, 9+7). */
    public static String hebrewNumber(int n) {
        if (n <= 0) {
            return "";
        }
        String[] hundreds = {"", "\u05E7", "\u05E8", "\u05E9", "\u05EA", "\u05EA\u05E7", "\u05EA\u05E8", "\u05EA\u05E9", "\u05EA\u05EA", "\u05EA\u05EA\u05E7"};
        String[] tens = {"", "\u05D9", "\u05DB", "\u05DC", "\u05DE", "\u05E0", "\u05E1", "\u05E2", "\u05E4", "\u05E6"};
        String[] ones = {"", "\u05D0", "\u05D1", "\u05D2", "\u05D3", "\u05D4", "\u05D5", "\u05D6", "\u05D7", "\u05D8"};
        // The hundreds come from a table of letter groups. Only (n / 100) % 10 is used, so
        // thousands are not written.
        StringBuilder sb = new StringBuilder(hundreds[(n / 100) % 10]);
        int rest = n % 100;
        // 15 and 16 skip the tens and ones tables. For example, 115 is the hundreds entry followed
        // by the special pair, while 42 is tens[4] followed by ones[2].
        if (rest == 15) {
            sb.append("\u05D8\u05D5");
        } else if (rest == 16) {
            sb.append("\u05D8\u05D6");
        } else {
            sb.append(tens[rest / 10]).append(ones[rest % 10]);
        }
        return sb.toString();
    }

    static final class AppStrings {
        static boolean eq(Object a, Object b) {
            // Equality that accepts null: two nulls are equal.
            return a == null ? b == null : a.equals(b);
        }
    }

    /** A range of study chosen in the create dialog: start and end, each as tractate/chapter/item. */
    public static class PlanRange {
        /**
         * Each range gets a new random id when it is created.
         */
        public String planId = UUID.randomUUID().toString();
        public String type;
        public HashMap<String, String> startTractate;
        public HashMap<String, String> startChapter;
        public HashMap<String, String> startItem;
        public HashMap<String, String> endTractate;
        public HashMap<String, String> endChapter;
        public HashMap<String, String> endItem;

        public PlanRange(String type) {
            this.type = type;
        }

        /**
         * A default range for a cycle type: the first tractate of the order, from its first unit
         * to its last ("1", "3"), the first Mishnah chapter ("2") or the first siman ("4").
         */
        public static PlanRange buildRange(Context context, String type) {
            if (type == null) {
                type = "1";
            }
            PlanRange range = new PlanRange(type);
            // Type "3" gets the Yerushalmi helper. Every other type gets the Bavli helper, whose
            // asset lists also serve Mishnah and Shulchan Aruch.
            LearningPlanHelper helper = getInstance(context, "3".equals(type));
            if ("1".equals(type) || "3".equals(type)) {
                ArrayList<HashMap<String, String>> tractates = helper.getTractateList();
                // The tractate tables are static, so the Talmud list always has a first entry.
                HashMap<String, String> first = tractates.get(0);
                ArrayList<HashMap<String, String>> segments = helper.buildSegments(first.get("key"));
                range.startTractate = first;
                range.endTractate = first;
                range.startItem = segments.get(0);
                range.endItem = segments.get(segments.size() - 1);
            } else if ("4".equals(type)) {
                ArrayList<HashMap<String, String>> simanim = helper.getSimanList();
                if (!simanim.isEmpty()) {
                    HashMap<String, String> first = simanim.get(0);
                    ArrayList<HashMap<String, String>> seifim = helper.getSeifim(first.get("key"));
                    range.startTractate = first;
                    range.endTractate = first;
                    // A siman with no seifim leaves the items null, and the range builders then
                    // skip the range.
                    range.startItem = seifim.isEmpty() ? null : seifim.get(0);
                    range.endItem = seifim.isEmpty() ? null : seifim.get(seifim.size() - 1);
                }
            } else {
                ArrayList<HashMap<String, String>> tractates = helper.getTractates();
                if (!tractates.isEmpty()) {
                    HashMap<String, String> first = tractates.get(0);
                    ArrayList<HashMap<String, String>> chapters = helper.buildChapterList(first.get("key"));
                    // The first chapter of the first Mishnah tractate; its mishnayot supply the
                    // two ends of the range.
                    HashMap<String, String> chapter = chapters.get(0);
                    ArrayList<HashMap<String, String>> mishnayot = helper.buildMishnahList(first.get("key"), chapter.get("key"));
                    range.startTractate = first;
                    range.endTractate = first;
                    range.startChapter = chapter;
                    range.endChapter = chapter;
                    range.startItem = mishnayot.get(0);
                    range.endItem = mishnayot.get(mishnayot.size() - 1);
                }
            }
            return range;
        }
    }

    /** The amount learned per day: a count ("1", "3", "1/2") and its unit ("amud", "daf", ...). */
    public static class PlanUnit {
        public final String amount;
        public final String unit;

        public PlanUnit(String amount, String unit) {
            this.amount = amount;
            this.unit = unit;
        }

        /** Units a day (3 for "3"); a fraction gives 1. */
        public int count() {
            // "3" gives 3, while "0" or non-numeric text gives 1, since the result is never below
            // 1. Any fraction also gives 1.
            if (amount == null || amount.contains("/")) {
                return 1;
            }
            return Math.max(1, parseInt(amount, 1));
        }

        /** Parts each unit is split into (2 for "1/2"); a whole number gives 1. */
        public int splitCount() {
            // Only "1/k" splits a unit: "1/2" gives 2. "2/3" gives a split of 1 and also a count
            // of 1.
            if (amount != null && amount.startsWith("1/")) {
                return Math.max(1, parseInt(amount.substring(2), 1));
            }
            return 1;
        }
    }
}
