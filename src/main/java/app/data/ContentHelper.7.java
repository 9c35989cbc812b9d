package app.data;

import android.database.Cursor;
import hebrew.calendar.CalendarFactory;
import hebrew.calendar.HebrewCalendarDate;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.zenrirex.siddurlib.DramebexSettings;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import app.dramebex.DramebexTable;
import R.AppUtils;

/**
 * Static helper with no instances. It turns preferences, device settings and the current Hebrew
 * date into a set of string tags that select which dramebex text is shown.
 */
public abstract class ContentHelper {
    private static String cachedFragment;

    /**
     * Returns a new mutable set on every call and never returns null. isDaytime changes the date
     * that is checked: at night after hour 6 the next civil day is used, and some night-only
     * tachanun and Pesach Sheni cases apply. isTanya is not read in this method.
     */
    public static Set<String> buildDayTags(MainActivity activity, boolean isDaytime, boolean isTanya) {
        boolean isSmartDramebex = PreferenceUtils.getPrefBoolean(activity, R.string.smartsiddur_key);
        Set<String> tags = new HashSet<>();
        boolean isInIsrael = DramebexSettings.isInIsrael(activity);
        boolean inJerusalem = DramebexSettings.isInJerusalem(activity);
        boolean isAshkenazi = DramebexSettings.isPronunciationSet(activity);
        // A Jerusalem setting implies Israel even when the Israel preference is off. This matters
        // because Jerusalem also turns on adjusted Purim.
        if (inJerusalem) isInIsrael = true;
        HebrewCalendarDate hcd = new HebrewCalendarDate();
        // The flag named diaspora is set from isInIsrael. Every later check of hcd.diaspora
        // therefore means "in Israel", which matches the tags "inside-israel", "minyan-israel" and
        // "israelrain" that depend on it.
        hcd.setDiaspora(isInIsrael);
        hcd.setAdjustedPurim(inJerusalem);
        hcd.setAshkenazi(isAshkenazi);
        if (PreferenceUtils.getPrefBoolean(activity, R.string.prayer_instructions_key)) tags.add("instructions");
        if (PreferenceUtils.getPrefBoolean(activity, R.string.general_chazzan_enabled_key))
            tags.add("chazzan-enabled");
        int mprMode = DramebexSettings.getMisheberachFormula(activity);

        // Counts only misheberach rows that are not soft-deleted. The count decides whether the
        // refaeinu insert has any names to show.
        String[] selectionArgs = new String[]{ "0" };
        String[] projection = new String[]{ "_id" };
        Cursor cursor = activity.getContentResolver().query(DramebexTable.misheberach.getUri(), projection, "isDeleted = ?",
                                                            selectionArgs, null);
        int nRows = 0;
        // query() may return null, for example when the provider is not available. In that case
        // nRows stays 0 and the step counts as no private entries.
        if (cursor != null) { // check for cursor first!
            nRows = cursor.getCount();
            cursor.close();
        }
        int pubRefaeinuCount = 0;
        // A public misheberach list counts only while a network connection exists. Offline, only
        // local rows can turn on the refaeinu tag.
        if (AppUtils.isNetworkConnected(activity)) {
            if (DramebexSettings.isPublicMisheberach(activity)) {
                pubRefaeinuCount = 1;
            }
        }
        // Exactly one of the two tags is always added. The refaeinu tag needs formula mode 1 plus
        // at least one local row or the public list.
        if (mprMode == 1 && (nRows > 0 || pubRefaeinuCount != 0)) {
            tags.add("misheberach-refaeinu");
        } else {
            tags.add("misheberach-not-shown");
        }

        // Every date-dependent tag sits behind the smart dramebex preference. With it off, the set
        // holds only the instruction, chazzan and misheberach tags plus "smart-no".
        if (isSmartDramebex) {
            tags.add("smart");

            if (AppState.isDramebexVolume(activity)) {
                tags.add("geshem");
                String kelerech = PreferenceUtils.getPrefString(activity, R.string.hammizbe_key);
                // A missing preference turns on both variants, the same as choosing "both".
                if (kelerech != null) {
                    if (kelerech.equals(activity.getString(R.string.hammizbe_sa)) ||
                            kelerech.equals(activity.getString(R.string.hammizbe_both))) {
                        tags.add("kelerechA");
                    }
                    if (kelerech.equals(activity.getString(R.string.hammizbe_as)) ||
                            kelerech.equals(activity.getString(R.string.hammizbe_both))) {
                        tags.add("kelerechB");
                    }

                } else {
                    tags.add("kelerechA");
                    tags.add("kelerechB");
                }
                if (PreferenceUtils.getPrefBoolean(activity, R.string.yisborach_key))
                    tags.add("yisborach");

                String gender = PreferenceUtils.getPrefString(activity, R.string.prayergender_key);
                // No gender chosen, an empty string, or "both" adds both tags. An unknown value
                // adds neither tag.
                if (gender == null || gender.equals("") || gender.equals(activity.getString(R.string.prayergender_both))) {
                    tags.add("male");
                    tags.add("female");
                } else if (gender.equals(activity.getString(R.string.prayergender_male))) {
                    tags.add("male");
                } else if (gender.equals(activity.getString(R.string.prayergender_female))) {
                    tags.add("female");
                }
                if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key)) {
                    tags.add("minyan");
                    tags.add("repetition");
                    if (hcd.diaspora) {
                        tags.add("minyan-israel");
                    }
                } else {
                    tags.add("minyan-no");
                    if (hcd.diaspora) {
                        tags.add("minyan-no-israel");
                    }
                }
                if (!DramebexSettings.isShowPesukimAmidahEnabled(activity) || DramebexSettings.getNameVerseInitials(activity) == null) {
                    tags.add("name-verses-no");
                } else {
                    tags.add("name-verses");
                }
                if (isInIsrael)
                    tags.add("israel");
                else
                    tags.add("israel-no");

                // With location dates on, the date moves to tomorrow before any date checks. The
                // later night check can then move it one more day.
                if (activity.useLocationDates) {
                    Calendar c = CalendarFactory.now();
                    c.add(Calendar.DATE, 1);
                    hcd.setFromCalendar(c);
                }
                // Tachanun is decided from the date before the night rollover below. Line 131
                // checks the same condition again after the rollover, so both days must allow it.
                boolean doTachanun = hcd.isWorkPermitted(DramebexSettings.getTachanunTishrei(activity)) &&
                        !PreferenceUtils.getPrefBoolean(activity, R.string.house_of_mourning_key);
                // After nightfall the liturgical day is the next civil day. The calendar moves
                // forward one day so that every later check uses the coming day's date.
                if (!isDaytime && hcd.hour > 6) {
                    Calendar c = CalendarFactory.now();
                    c.setTime(hcd.calendar.getTime());
                    c.add(Calendar.DATE, 1);
                    hcd.setFromCalendar(c);
                }
                if (hcd.isAfterSukkot()) {
                    tags.add("winter");
                    if (hcd.isTishreiLate())
                        tags.add("winter-first-30");
                } else
                    tags.add("summer");
                // Both checks must pass: doTachanun comes from the pre-rollover date and the
                // second call uses the possibly advanced date. Removing either one changes which
                // nights get tachanun.
                if (doTachanun && hcd.isWorkPermitted(DramebexSettings.getTachanunTishrei(activity))) {
                    tags.add("tachanun");
                    String tac = PreferenceUtils.getPrefString(activity, R.string.tachanuncommon_key);
                    // A missing preference falls back to the Monday/Thursday setting. With that
                    // default, vidui is not added on any day, because only the musaf and daily
                    // settings add it.
                    if (tac == null)
                        tac = activity.getString(R.string.tachanuncommon_monthu);
                    int dow = hcd.dayOfWeek;
                    // These values use the java.util.Calendar numbering, where 2 is MONDAY and 5
                    // is THURSDAY.
                    if (dow == 2 || dow == 5) {
                        tags.add("monday-thursday-tachanun");
                    }
                    if (!tac.equals(activity.getString(R.string.tachanuncommon_daily))) {
                        if (tac.equals(activity.getString(R.string.tachanuncommon_musaf))) {
                            dow = hcd.dayOfWeek;
                            if (dow == 2 || dow == 5)//if it is monday or thursday
                                tags.add("vidui");
                        }
                    } else //every day
                    {
                        tags.add("vidui");
                    }
                } else {
                    // The listed eve days still get the tachanun tag at night even though the date
                    // check failed.
                    if (!isDaytime && (hcd.isErevRoshHashana() || hcd.isErevYomKippur() || hcd.isPesachSheni())) {
                        tags.add("tachanun");
                    } else {
                        tags.add("tachanun-no");
                        if (!hcd.isSpecialDay()) {
                            if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key)) {
                                tags.add("hallel-no-tachanun-no");
                            }
                        }
                    }
                }
                // This reads the tag set by the block above, so it must stay after that block.
                // Women get the table-of-contents entry only when the tachanun-for-women
                // preference is on.
                if (tags.contains("tachanun")) {
                    if (!AppUtils.nullSafeEquals(gender, activity.getString(R.string.prayergender_female)) ||
                            PreferenceUtils.getPrefBoolean(activity, R.string.tachanunforwomen_key))
                        tags.add("tachanun-toc");
                } else if (!isDaytime && hcd.isPesachSheni()) {
                    tags.add("tachanun");
                } else if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key)) {
                    tags.add("tachanun-no-minyan");
                }
                if (hcd.isNoWeddingDay()) {
                    tags.add("candle-lighting");
                }
                if (hcd.isYearEndWindow()) {
                    tags.add("tal-maatar");
                    if (hcd.isMoladWindow())
                        tags.add("tal-maatar-first-30");
                } else {
                    tags.add("tal-maatar-no");
                    if (hcd.isInPesachSeason())
                        tags.add("tal-maatar-no-first-30");
                }
                if (hcd.isInTeshuvaPeriod()) {
                    tags.add("repentance");
                    tags.add("repentance-hashalom-no");
                    tags.add("repentance-hamivarech");
                } else {
                    tags.add("repentance-no");
                    tags.add("repentance-hashalom-no");
                    tags.add("repentance-hamivarech");
                }
                if (hcd.isInTeshuvaPeriod() || (hcd.isHoshanaRabbah()))
                    tags.add("repentance-or-hoshana-rabbah");
                if (hcd.isRoshChodesh()) {
                    tags.add("rosh-chodesh");
                } else {
                    tags.add("rosh-chodesh-no");
                }
                if (hcd.isInPesach()) {
                    tags.add("pesach");
                    // One first day counts outside Israel and two inside it, because diaspora here
                    // means Israel. Example: day 16 outside Israel gives "pesach-last".
                    if (hcd.diaspora && hcd.day == 15)
                        tags.add("pesach-first");
                    else if (!hcd.diaspora && (hcd.day == 15 || hcd.day == 16))
                        tags.add("pesach-first");
                    else
                        tags.add("pesach-last");
                }

                if (hcd.isShminiAtzeres()) tags.add("sheminiatzeres");
                if (hcd.isSukkotCholHamoed()) {
                    tags.add("succot");
                    // Day 15 is the first day. Example: day 17 gives cholHamoedNum 3 and the tag
                    // "succot-day3". Only values from 1 to 7 produce a tag.
                    int cholHamoedNum = (hcd.day - 14);
                    if (cholHamoedNum >= 1 && cholHamoedNum <= 7) {
                        tags.add(String.format("succot-day%d", cholHamoedNum));
                    }

                    if (hcd.diaspora && hcd.day == 15) {
                        tags.add("succot-first");
                    } else if (!hcd.diaspora && (hcd.day == 15 || hcd.day == 16)) {
                        tags.add("succot-first");
                    } else {
                        // Counts from the last first day. Example: day 18 outside Israel gives
                        // "succot3", and inside Israel it gives "succot2".
                        int succotDay = hcd.diaspora ? (hcd.day - 15) : (hcd.day - 16);
                        tags.add(String.format("succot%d", succotDay));
                    }
                } else {
                    tags.add("succot-no");
                }
                if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed()) {
                    tags.add("yaaleh-veyavow");
                }
                if (hcd.isChanukah() || hcd.isPurim())
                    tags.add("al-ha-nisim");

                if (hcd.isPurim()) {
                    tags.add("purim");
                    tags.add("purim-or-tishabav");
                } else {
                    tags.add("purim-no");
                    if (!hcd.isTishaBav())
                        tags.add("purim-no-tishabav-no");
                }
                if (hcd.isErevPurimMoved() || hcd.isPurimDay())
                    tags.add("megillas-esther-night-or-day");
                if (hcd.isPurimDay())
                    tags.add("megillas-esther");
                if (hcd.isChanukah()) {
                    tags.add("chanuka");
                }
                // Month and day are compared as raw numbers. Month 5 in full and month 6 up to day
                // 21 get the tag.
                if (hcd.month == 5 || (hcd.month == 6 && hcd.day <= 21))
                    tags.add("ledovid");

                if (hcd.isInMidRange()) {
                    tags.add("kiddush-levana");
                }
                if (!hcd.isWeddingRestricted()) {
                    tags.add("veyehi-noam-no");
                } else {
                    tags.add("atah-chonantanu");
                    int dow = hcd.dayOfWeek;
                    // On Saturday, or before hour 6 on Sunday, veyehi-noam is added only when none
                    // of the month/day windows below match. A match sets adarDay to 1, which
                    // suppresses the tag.
                    if (dow == Calendar.SATURDAY || (dow == Calendar.SUNDAY && hcd.hour < 6)) {
                        // The upper bound is 21 when hcd.diaspora is true and 22 otherwise. Each
                        // later window is tested only when the earlier ones did not match.
                        int adarDay = hcd.month == 0 && hcd.day >= 6 && (hcd.day <= (hcd.diaspora ? 21 : 22)) ? 1 : 0;
                        if (adarDay == 0 && hcd.month == 6)
                            adarDay = hcd.day >= 6 && hcd.day <= (hcd.diaspora ? 23 - 1 : 23) ? 1 : 0;
                        if (adarDay == 0 && hcd.month == 5) adarDay = hcd.day >= 23 ? 1 : 0;
                        if (adarDay == 0 && hcd.month == 1) adarDay = hcd.day >= 26 ? 1 : 0;
                        if (adarDay == 0 && hcd.month == 2) adarDay = hcd.day <= (hcd.diaspora ? 7 - 1 : 7) ? 1 : 0;
                        if (adarDay == 0)
                            tags.add("veyehi-noam");
                        else
                            tags.add("veyehi-noam-no");
                    } else {
                        tags.add("veyehi-noam-no");
                    }
                }
                if (hcd.isHavdalahDay()) {
                    tags.add("havdalah");
                    if (hcd.isMeoreiHaaish())
                        tags.add("meorei-haaish");
                    if (hcd.isBesamim())
                        tags.add("besamim");
                    if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key))
                        tags.add("havdalah-minyan");
                }

                // Depends on "veyehi-noam" already being decided above, so this must stay after
                // that block.
                if (tags.contains("veyehi-noam") || hcd.isTishaBavShifted() || hcd.isErevPurim())
                    tags.add("vatah-kadosh");
                // The empty branch is deliberate. It skips kaddish shalem for these cases, and
                // every other case gets the tag.
                if (hcd.isErevPurim() || hcd.isTishaBavShifted() || (hcd.dayOfWeek == Calendar.SATURDAY && tags.contains("veyehi-noam"))) {
                    // no kaddish shalem after maariv in these cases
                } else {
                    tags.add("kadish-shaleim-after-maariv");
                }
                if (hcd.isFastOfTevet())
                    tags.add("tenth-teves");
                if (hcd.isTaanitEsther())
                    tags.add("taanis-esther");
                if (hcd.isFastOfGedalia())
                    tags.add("tzom-gedaliah");
                if (hcd.isFastOfTammuz())
                    tags.add("seventeenth-tamuz");

                if (hcd.isFastOfGedalia() || hcd.isYomKippur() || hcd.isFastOfTevet() || hcd.isTaanitEsther() || hcd.isFastOfTammuz() || hcd.isTishaBav()) {
                    tags.add("fast");
                    if (!hcd.isYomKippur()) {
                        if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key))
                            tags.add("torah-reading-mincha");
                    }
                } else {
                    tags.add("fast-no");
                }
                if (hcd.isFastOfTammuz() || hcd.isFastOfTevet() || hcd.isTaanitEsther() || (hcd.isNoFastWeekday() && PreferenceUtils.getPrefBoolean(activity, R.string.selichotsunday_key))) {
                    tags.add("selichos");
                }
                if (hcd.isTeshuvaOrErev())
                    tags.add("hataras-nedarim");

                if (hcd.isErevRoshHashana()) tags.add("erev-rosh-hashana");

                if (hcd.isErevYomKippur()) tags.add("erev-yom-kippur");

                if (hcd.isYomKippurKatan()) tags.add("yom-kippur-katan");

                if (hcd.isErevSukkot()) tags.add("erev-succot");

                if (hcd.isErevPesachMoved()) tags.add("bedikas-chametz");

                if (hcd.isErevPesachShabbat()) tags.add("beur-chametz");

                if (hcd.isErevPesach()) tags.add("erev-pesach");

                if (hcd.isNisanTwentieth()) tags.add("erev-pesach-second-days");

                if (hcd.isErevShavuos()) tags.add("erev-shavuot");

                if (hcd.isAseretYemeiTeshuva()) tags.add("kaparos");

                if (hcd.isInSukkotSeason()) tags.add("tashlich");
                if (hcd.isFastOrEveHoliday()) tags.add("eruv-tavshilin");

                // This check is repeated on the next line. Adding to a Set is idempotent, so the
                // second add has no effect.
                if (hcd.isFridayOrEveOfHoliday()) tags.add("eruv-chatzeiros");

                if (hcd.isFridayOrEveOfHoliday()) tags.add("eruv-chatzeiros");

                if (hcd.isTishaBav()) {
                    tags.add("tishabav");
                    tags.add("purim-or-tishabav");
                } else {
                    tags.add("tishabav-no");
                }
                if ((hcd.isInTeshuvaPeriod() && !hcd.isErevYomKippur()) || hcd.isTaanitEsther() || hcd.isFastOfGedalia() || hcd.isFastOfTevet() || hcd.isFastOfTammuz() || (hcd.isErevYomKippur() && hcd.dayOfWeek == Calendar.FRIDAY)) {
                    tags.add("avinu");
                    if (hcd.dayOfWeek != Calendar.MONDAY && hcd.dayOfWeek != Calendar.THURSDAY)
                        tags.add("avinu-not-monday-thursday");
                } else {
                    tags.add("avinu-no");
                }

                // A fast that falls on Friday gets no mincha avinu, except erev Yom Kippur, which
                // gets it only on Friday. Taanis Esther counts only on day 11.
                if ((hcd.isInTeshuvaPeriod() && !hcd.isErevYomKippur()) || (hcd.isFastOfGedalia() && hcd.dayOfWeek != Calendar.FRIDAY) || (hcd.isFastOfTevet() && hcd.dayOfWeek != Calendar.FRIDAY) || (hcd.isFastOfTammuz() && hcd.dayOfWeek != Calendar.FRIDAY) || (hcd.isTaanitEsther() && hcd.day == 11) || (hcd.isErevYomKippur() && hcd.dayOfWeek == Calendar.FRIDAY))
                    tags.add("avinu-mincha");

                // The empty branch is deliberate: on all the listed days "laminaseach" is left
                // out. The last clause can never be true as a whole, since month cannot be 0 and
                // also 11 or 13.
                if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed() || hcd.isTishaBav() || hcd.isChanukah() || hcd.isPurim() || hcd.isShushanPurim() || ((hcd.month == 12 && (hcd.day == 14 || hcd.day == 15)) || (hcd.month == 6 && hcd.day == 9) || ((hcd.month == 0 && hcd.day == 14) && !((hcd.month == 11 || hcd.month == 13) && hcd.day == 14 && hcd.adjustedPurim)))) {

                } else {
                    tags.add("laminaseach");
                }
                if (hcd.dayOfWeek == Calendar.MONDAY || hcd.dayOfWeek == Calendar.THURSDAY) {
                    tags.add("monday-thursday");
                }
                if (hcd.dayOfWeek == Calendar.SUNDAY) {
                    tags.add("sunday");
                }
                if (hcd.dayOfWeek == Calendar.MONDAY) {
                    tags.add("monday");
                }
                if (hcd.dayOfWeek == Calendar.TUESDAY) {
                    tags.add("tuesday");
                }
                if (hcd.dayOfWeek == Calendar.WEDNESDAY) {
                    tags.add("wednesday");
                }
                if (hcd.dayOfWeek == Calendar.THURSDAY) {
                    tags.add("thursday");
                }
                if (hcd.dayOfWeek == Calendar.FRIDAY) {
                    tags.add("friday");
                } else {
                    tags.add("friday_no");
                }
                if (hcd.dayOfWeek == Calendar.SATURDAY) {
                    tags.add("saturday");
                    tags.add("shabbos");
                } else {
                    tags.add("shabbos-no");
                }
                if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed()) {
                    tags.add("mussaf");
                    if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key)) {
                        if (hcd.isRoshChodesh())
                            tags.add("rosh-chodesh-repetition");
                        else
                            tags.add("chol-hamoed-repetition");
                    }
                } else {
                    tags.add("mussaf-no");
                    if (!hcd.isTishaBav()) tags.add("mussaf-no-tishabav-no");
                }
                if (hcd.isInPesach() || hcd.isSukkotCholHamoed())
                    tags.add("chol-hamoed");
                else
                    tags.add("chol-hamoed-no");

                // The Sunday cutoff here is hour 4, not the hour 6 used for veyehi-noam.
                if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed() || hcd.dayOfWeek == Calendar.SATURDAY || (hcd.dayOfWeek == Calendar.SUNDAY && hcd.hour < 4))
                    tags.add("migdol");
                else
                    tags.add("magdil");
                if (hcd.isSpecialDay()) {
                    tags.add("hallel");
                    if (hcd.isChanukah() || hcd.isSukkotCholHamoed())
                        tags.add("hallel-long");
                    if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed())
                        tags.add("hallel-tiskabel");
                } else {
                    tags.add("hallel-no");
                }
                // Only the first matching period adds a behab tag, and all three need the Sunday
                // selichot preference.
                if (hcd.isHalfHolidayAlt() && PreferenceUtils.getPrefBoolean(activity, R.string.selichotsunday_key))
                    tags.add("behab-1");
                else if (hcd.isLagBOmerWeekday() && PreferenceUtils.getPrefBoolean(activity, R.string.selichotsunday_key))
                    tags.add("behab-2");
                else if (hcd.isPesachSheniPeriod() && PreferenceUtils.getPrefBoolean(activity, R.string.selichotsunday_key))
                    tags.add("behab-3");

                // Without a minyan, neither torah-reading tag is added.
                if (hcd.isRestrictedDay() && PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key))
                    tags.add("torah-reading");
                else if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key))
                    tags.add("torah-reading-no");
                if (PreferenceUtils.getPrefBoolean(activity, R.string.house_of_mourning_key)) {
                    tags.add("house-of-mourning");
                    // Removal undoes the earlier add. A house of mourning skips laminaseach
                    // whatever the date.
                    if (tags.contains("laminaseach")) tags.remove("laminaseach");
                }
                if (hcd.diaspora)
                    tags.add("inside-israel");
                else
                    tags.add("outside-israel");
                if (hcd.isLeapYear()) tags.add("leap");

                if (!hcd.isInPesach() && !hcd.isErevPesach() && !hcd.isErevYomKippur()) {
                    tags.add("mizmor-letodah");
                }
                if (hcd.diaspora) {
                    // Applies only when hcd.diaspora is true, that is in Israel. It covers month 8
                    // and later, plus month 0 up to day 14.
                    if (hcd.month >= 8 || (hcd.month == 0 && hcd.day <= 14)) {
                        tags.add("israelrain");
                    }
                }
                if (hcd.isFirstSukkotDay()) {
                    tags.add("yom-tov-or-hoshana-rabbah");
                }

                if (hcd.isHoshanaRabbah()) {
                    tags.add("hoshana-rabbah");
                    if (!hcd.diaspora) tags.add("hoshana-rabbah-not-israel");
                    tags.add("hoshana-lemaan-amitach");
                    tags.add("hoshana-even-shesia");
                    tags.add("hoshana-om-ani");
                    tags.add("hoshana-adon-hamoshia");
                }
                else if (hcd.isSukkotCholHamoed()) {
                    tags.add("hoshana-rabbah-no");
                    // Offsets are counted from day 16. Example: day 18 gives offset 2, and the tag
                    // then depends on the weekday. Offset 2 on Monday, Wednesday or Saturday adds
                    // no hoshana tag.
                    int cholHamoedStart = 16;
                    int offset = hcd.day - cholHamoedStart;
                    if (offset == 0) {
                        if (hcd.dayOfWeek == Calendar.SUNDAY) {
                            tags.add("hoshana-lemaan-amitach");
                        }
                        else {
                            tags.add("hoshana-even-shesia");
                        }
                    }
                    else if (offset == 1) {
                        tags.add("hoshana-eeruch-shui");
                    }
                    else if (offset == 2) {
                        switch (hcd.dayOfWeek) {
                            case Calendar.SUNDAY: tags.add("hoshana-eeruch-shui"); break;
                            case Calendar.TUESDAY: tags.add("hoshana-even-shesia"); break;
                            case Calendar.THURSDAY: tags.add("hoshana-om-ani"); break;
                            // This is the last case, so leaving out break does not fall through
                            // into anything.
                            case Calendar.FRIDAY: tags.add("hoshana-el-lemoshia");
                        }
                    }
                    else if (offset == 3) {
                        tags.add("hoshana-el-lemoshia");
                    }
                    else if (offset == 4) {
                        tags.add("hoshana-adon-hamoshia");
                    }
                    if (hcd.diaspora) {
                        tags.add("israel-hoshana-rabbah-no");
                        if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key)) {
                            tags.add("israel-hoshana-rabbah-no-minyan");
                            if (!hcd.isRestrictedDay()) {
                                tags.add("israel-hoshana-rabbah-no-torah-reading-no");
                            }
                        }
                    }
                } else {
                    tags.add("hoshana-rabbah-no");
                    if (hcd.diaspora) {
                        tags.add("israel-hoshana-rabbah-no");
                        if (PreferenceUtils.getPrefBoolean(activity, R.string.useminyan_key)) {
                            tags.add("israel-hoshana-rabbah-no-minyan");
                            if (!hcd.isRestrictedDay()) {
                                tags.add("israel-hoshana-rabbah-no-torah-reading-no");
                            }
                        }
                    }
                }

                if (hcd.hasOmerCount()) {
                    int day = hcd.getOmerCount();
                    // Before hour 6 the count is one lower. Example: a count of 10 at hour 3 gives
                    // "sefira-9".
                    if (hcd.hour < 6) {
                        day -= 1;
                    }
                    tags.add("sefira");
                    tags.add(String.format("sefira-%d", day));
                }
            }

            if (AppState.isDramebexOrTehillim(activity)) {
                String dailyTehillim = PreferenceUtils.getPrefString(activity, R.string.tehillim_key);
                // indexOf returns -1 when the preference is null or not in the array, which turns
                // daily tehillim off.
                int tehillimIndex = Arrays.asList(activity.getResources().getStringArray(R.array.array_tehillim)).indexOf(dailyTehillim);
                if (tehillimIndex == 1 || tehillimIndex == 2) {
                    tags.add("daily-tehillim");
                    int dailyTehillimDayForStart = 0, dailyTehillimDayForEnd = 0;
                    if (tehillimIndex == 1) { // weekly
                        dailyTehillimDayForStart = hcd.getMonthOffsetByWeekday();
                        dailyTehillimDayForEnd = hcd.getDaysOffsetByWeekday();
                        tags.add("tehillim-weekly-cycle");
                    } else {
                        dailyTehillimDayForStart = hcd.getCumulativeDaysForWeekday();
                        dailyTehillimDayForEnd = hcd.getCumulativeDaysForDay();
                        tags.add("tehillim-monthly-cycle");
                    }
                    // Adds one tag per chapter in the inclusive range. If start is greater than
                    // end, no chapter tags are added.
                    while (dailyTehillimDayForStart <= dailyTehillimDayForEnd) {
                        tags.add(String.format("tehillim-%d", dailyTehillimDayForStart));

                        // The 119b branch is reached only for the monthly cycle on day 26, because
                        // the weekly cycle always matches the first branch.
                        if (dailyTehillimDayForStart == 119 && (tehillimIndex == 1 || hcd.day == 25)) {
                            tags.add("tehillim-119a");
                        } else if (dailyTehillimDayForStart == 119 && (tehillimIndex == 1 || hcd.day == 26)) {
                            tags.add("tehillim-119b");
                        }
                        dailyTehillimDayForStart++;
                    }
                } else {
                    tags.add("daily-tehillim-off");
                }

                String xtTehillim = PreferenceUtils.getPrefString(activity, R.string.extra_tehillim_key);
                int xtIndex = Arrays.asList(activity.getResources().getStringArray(R.array.array_tehillim_extra)).indexOf(xtTehillim);
                // A value that is missing or unknown (-1) is treated the same as index 0, meaning
                // none.
                if (xtIndex <= 0) {
                    tags.add("xt-tehillim-none");
                    tags.add("xt-tehillim-off");
                } else {
                    tags.add("xt-tehillim-on");
                    if (xtIndex == 1) {
                        tags.add("xt-avodas-yisrael");
                    } else if (xtIndex == 2) {
                        tags.add("xt-beis-yaacov");
                    } else if (xtIndex == 3) {
                        tags.add("xt-maase-rav");
                    }

                    // Day 23 of month 0 counts only when hcd.diaspora is false. It gives pesachDay
                    // 9, and at line 612 that case then falls through to none.
                    if (hcd.isInPesach() || (hcd.month == 0 && hcd.day == 23 && !hcd.diaspora)) {
                        // Example: day 16 gives pesachDay 2. Days 15 and 23 and up are handled by
                        // default, except as noted for day 23.
                        int pesachDay = hcd.day - 14;
                        switch (pesachDay) {
                            case 2:
                                if (xtIndex == 1) tags.add("xt-tehillim-66");
                                else if (xtIndex == 2) tags.add("xt-tehillim-106");
                                else if (xtIndex == 3) tags.add("xt-tehillim-74");
                                break;
                            case 3:
                                if (xtIndex == 1) tags.add("xt-tehillim-78");
                                else if (xtIndex == 2) tags.add("xt-tehillim-75");
                                else if (xtIndex == 3) tags.add("xt-tehillim-80");
                                break;
                            case 4:
                                if (xtIndex == 1) tags.add("xt-tehillim-78");
                                else if (xtIndex == 2) tags.add("xt-tehillim-75");
                                else if (xtIndex == 3) tags.add("xt-tehillim-75");
                                break;
                            case 5:
                                if (xtIndex == 1) tags.add("xt-tehillim-78");
                                else if (xtIndex == 2) tags.add("xt-tehillim-75");
                                else if (xtIndex == 3) tags.add("xt-tehillim-135");
                                break;
                            case 6:
                                if (xtIndex == 1) tags.add("xt-tehillim-78");
                                else if (xtIndex == 2) tags.add("xt-tehillim-75");
                                else if (xtIndex == 3) tags.add("xt-tehillim-66");
                                break;
                            case 7:
                                tags.add("xt-tehillim-18");
                                break;
                            // With hcd.diaspora false, the 22nd has its own list. With it true,
                            // control falls into case 9 with pesachDay 8.
                            case 8: // 22 Nisan
                                if (!hcd.diaspora) {
                                    if (xtIndex == 1) tags.add("xt-tehillim-114");
                                    else if (xtIndex == 2) {
                                        tags.add("xt-tehillim-136");
                                        tags.add("xt-tehillim-114");
                                    } else if (xtIndex == 3) tags.add("xt-tehillim-136");
                                    break;
                                }
                                // otherwise falls through
                            case 9:
                                // Reached with pesachDay 8 when diaspora is true, or with 9 when
                                // it is false. Day 9 with diaspora true falls through to default.
                                if (pesachDay == 8 || !hcd.diaspora) {
                                    if (xtIndex == 1) tags.add("xt-tehillim-75");
                                    else if (xtIndex == 2) tags.add("xt-tehillim-75");
                                    else tags.add("xt-tehillim-none");
                                    break;
                                }
                                // otherwise falls through to xt-tehillim-none
                            default:
                                tags.add("xt-tehillim-none");
                        }
                    } else if (hcd.isHalfHolidayAlt() || hcd.isLagBOmerWeekday() || hcd.isPesachSheniPeriod()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-33");
                        else if (xtIndex == 2) tags.add("xt-tehillim-33");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isFastOfTammuz()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-79");
                        else if (xtIndex == 2) tags.add("xt-tehillim-79");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isTishaBav()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-137");
                        else if (xtIndex == 2) tags.add("xt-tehillim-137");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isErevRoshHashana()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-98");
                        else if (xtIndex == 2) tags.add("xt-tehillim-95");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isFastOfTevet()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-74");
                        else if (xtIndex == 2) tags.add("xt-tehillim-74");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isErevYomKippur()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-107");
                        else if (xtIndex == 2) tags.add("xt-tehillim-100");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isHoshanaRabbah()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-88");
                        else if (xtIndex == 2) { tags.add("xt-tehillim-88"); tags.add("xt-tehillim-61"); }
                        else tags.add("xt-tehillim-82");
                    } else if (hcd.isInTeshuvaPeriod()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-10");
                        else if (xtIndex == 2) tags.add("xt-tehillim-130");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isLateElul()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-89");
                        else if (xtIndex == 2) tags.add("xt-tehillim-89");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isPurim()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-97");
                        else if (xtIndex == 2) tags.add("xt-tehillim-7");
                        else tags.add("xt-tehillim-22");
                    } else if (hcd.isShushanPurim()) {
                        if (xtIndex == 1) tags.add("xt-tehillim-74");
                        else if (xtIndex == 2) tags.add("xt-tehillim-74");
                        else tags.add("xt-tehillim-none");
                    } else if (hcd.isSukkotCholHamoed()) {
                        int sukkotDay = hcd.day - 14;
                        switch (sukkotDay) {
                            case 2:
                                if (xtIndex == 1) tags.add("xt-tehillim-66");
                                else if (xtIndex == 2) tags.add("xt-tehillim-80");
                                else if (xtIndex == 3) tags.add("xt-tehillim-42");
                                break;
                            case 3:
                                if (xtIndex == 1) tags.add("xt-tehillim-97");
                                else if (xtIndex == 2) tags.add("xt-tehillim-77");
                                else if (xtIndex == 3) tags.add("xt-tehillim-29");
                                break;
                            case 4:
                                if (xtIndex == 1) tags.add("xt-tehillim-97");
                                else if (xtIndex == 2) tags.add("xt-tehillim-77");
                                else if (xtIndex == 3) tags.add("xt-tehillim-50");
                                break;
                            case 5:
                                if (xtIndex == 1) tags.add("xt-tehillim-97");
                                else if (xtIndex == 2) tags.add("xt-tehillim-77");
                                else if (xtIndex == 3) tags.add("xt-tehillim-94");
                                break;
                            case 6:
                                if (xtIndex == 1) tags.add("xt-tehillim-97");
                                else if (xtIndex == 2) tags.add("xt-tehillim-77");
                                else if (xtIndex == 3) tags.add("xt-tehillim-81");
                                break;
                            default:
                                tags.add("xt-tehillim-none");
                        }
                    } else {
                        tags.add("xt-tehillim-none");
                    }
                    // Any branch that added "xt-tehillim-none" suppresses the summary tag. So does
                    // the fixed add at line 558 when the feature is off, since that branch never
                    // reaches here.
                    if (!tags.contains("xt-tehillim-none")) {
                        tags.add("xt-tehillim");
                    }
                }
            }

            String shalomRav = PreferenceUtils.getPrefString(activity, R.string.shalom_rav_key);
            if (AppUtils.nullSafeEquals(shalomRav, activity.getString(R.string.shalom_rav_no)))
                tags.add("shalom-rav-no");
            else
                tags.add("shalom-rav");


            String kriasNasiimSetting = PreferenceUtils.getPrefString(activity, R.string.krias_nasiim_key);
            // An unknown or missing setting leaves maxTabs at 0 and adds "krias-nasiim0". Example:
            // Sephard on day 5 of month 0 adds "krias-nasiim13" and "nasi5".
            int maxTabs = 0;
            if (AppUtils.nullSafeEquals(kriasNasiimSetting, activity.getString(R.string.krias_nasiim_ashkenaz_value)))
                maxTabs = 12;
            else if (AppUtils.nullSafeEquals(kriasNasiimSetting, activity.getString(R.string.krias_nasiim_sephard_value)))
                maxTabs = 13;
            tags.add("krias-nasiim" + maxTabs);
            if (maxTabs > 0 && hcd.month == 0 && hcd.day <= maxTabs)
                tags.add("nasi" + hcd.day);


            String tachanunMincha = PreferenceUtils.getPrefString(activity, R.string.tachanun_mincha_key);
            // The fast-day option depends on "avinu", which is only set inside the dramebex-volume
            // block. Outside that block, only the match-shacharis option can add this tag.
            if (AppUtils.nullSafeEquals(tachanunMincha, activity.getString(R.string.tachanun_mincha_match_shacharis)) ||
                    (AppUtils.nullSafeEquals(tachanunMincha, activity.getString(R.string.tachanun_mincha_taanis)) && tags.contains("avinu")))
                tags.add("tachanun-mincha");

            if (PreferenceUtils.getPrefBoolean(activity, R.string.tefillah_ldavid_key))
                tags.add("tefillah-ldavid");

            String ldorvador = PreferenceUtils.getPrefString(activity, R.string.ldor_vador_key);
            // Exactly one of the two tags is added. A missing preference gives "ata-kadosh".
            if (AppUtils.nullSafeEquals(ldorvador, activity.getString(R.string.ldor_vador_adultmale)))
                tags.add("ldor-vador");
            else
                tags.add("ata-kadosh");
        } else
            tags.add("smart-no");


        return tags;
    }

}
