package app.data;

import R.AppLog;
import R.EventTracker;
import R.AppUtils;
import android.database.Cursor;
import android.text.TextUtils;
import app.db.BaseModel;
import app.model.PersonRecord;
import app.dramebex.DramebexTable;
import app.sync.CloudSync;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.zenrirex.siddurlib.DramebexSettings;
import hebrew.calendar.HebrewCalendarDate;
import hebrew.calendar.PhraseTable;
import hebrew.calendar.SedraCalculator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Builds the final XML for a page by applying rules, name verses, misheberach lists and
// today's torah readings.
public abstract class ContentHelper
{
    private static HashMap cache;

	private static LibraryDataStore.FileRecord cachedCalendar;

	public static String applyRules(MainActivity context, String text)
	{
        EventTracker.recordFlagEvent("xmlByApplyingRules");
		boolean smartDramebex = PreferenceUtils.getBoolean(context, 2131887324);
        Set<String> rules = getCurrentRules(context, true);

		// add the smart-dramebex attribute and the enabled rules to the dramebex element
        Pattern pattern = getCachedPattern(" type=\"dramebex\"([^>]*)?>");
        String rulesClause = AppUtils.joinIterable(rules, "\"/><rule name=\"");
        String replace = String.format(" type=\"dramebex\" smart-dramebex=\"%s\"$1>" +
                                       "<enabled-rules><rule name=\"%s\"/></enabled-rules>",
				smartDramebex ? "on" : "off", rulesClause == null ? "" : rulesClause);
		String result = pattern.matcher(text).replaceAll(replace);

		if (smartDramebex)
		{
			// replacement for the name of Hashem
			String languageHashem = PreferenceUtils.getString(context, 2131887167);
			String[] hashemTerms = context.getResources().getStringArray(R.array.language_hashem_array);
			int selected = Arrays.asList(hashemTerms).indexOf(languageHashem);
			if (selected > 0)
			{
                pattern = getCachedPattern("<Hashem>(<bold>|<italic>|<bold-italic>|[^H]*)?HASHEM(<\\/bold>|<\\/italic>|<\\/bold-italic>|[^<]*)?<\\/Hashem>");
				String x;
				switch (selected)
				{
				default:
					x = "HASHEM";
					break;
				case 1:
					x = "God";
					break;
				case 2:
					x = "Lord";
					break;
				case 3:
					x = "Ad\u014dnoy";
					break;
				}
				result = pattern.matcher(result).replaceAll(String.format("<Hashem>$1%s$2</Hashem>", x));
			}

			// processing-instruction placeholders, found in the original text
            pattern = getCachedPattern("<\\?(todays-torah-reading-origtext|todays-torah-reading-translation|mincha-torah-reading-origtext|mincha-torah-reading-translation|" +
                "name_verses|" +
                "rule|" +
                "misheberachlist)[^?]+");
			Matcher matcher = pattern.matcher(text);

			while (matcher.find())
			{
                // The match runs up to the first '?', so the directive is the name plus any
                // arguments, trimmed of the space before "?>".
                String directive = text.substring( matcher.start(), matcher.end() ).trim();

                if( directive.contains("<?rule") )
                {
                    if( smartDramebex )
                    {
                        // A rule directive is split on single spaces as "<?rule", rule name, page
                        // name and XPath query; fewer than four tokens throws, and an XPath
                        // containing a space is cut short.
                        String[] ruleTokens = directive.split( " " );
                        // Only rules that are currently enabled pull in content; a disabled rule
                        // leaves its placeholder in place.
                        if( rules.contains(ruleTokens[1]) )
                        {
                            // The third token names the page; ".xml" is appended here, so the
                            // directive gives the bare page name.
                            LibraryDataStore.FileRecord record = LibraryDataStore.loadPage(context, String.format("%s.xml", ruleTokens[2] ), true, true, true, false);
                            if (record != null)
                            {
                                try
                                {
                                    XPathQuery.XmlDocument doc = XPathQuery.parseXml(record.fileText);
                                    ArrayList<XPathQuery.XmlNode> xmlNodes = XPathQuery.selectNodes(doc, ruleTokens[3], null);

                                    StringBuilder xsl = new StringBuilder();
                                    if ( xmlNodes != null ) {
                                        for (int ii = 0; ii < xmlNodes.size(); ++ii) {
                                            xsl.append(replaceOddChars(xmlNodes.get(ii).getValue(doc)));
                                        }
                                    }
                                    // If the query selects no nodes, the placeholder is still
                                    // replaced, by an empty string.
                                    result = result.replace(String.format("%s ?>", directive), xsl.toString());
                                }
                                catch (Exception exception)
                                {
                                    // A parse or query failure is only logged, and the placeholder
                                    // stays in the result.
                                    AppLog.logException(exception);
                                }
                            }
                        }
                    }
                }
                else if( directive.equals("<?name_verses") )
                {
                    // The initials setting is read twice; both reads must return a value for the
                    // section to be built.
                    if (DramebexSettings.isShowPesukimAmidahEnabled(context) && (DramebexSettings.getNameVerseInitials(context) != null))
                    {
                        ArrayList<String> names = new ArrayList<>();

                        // The stored initials may be wrapped in square brackets, as a list's
                        // string form is; for example "[1, 5]" becomes the keys "name1" and
                        // "name5".
                        String srcText = DramebexSettings.getNameVerseInitials(context);
                        if( srcText.startsWith("[") )
                            srcText = srcText.substring( 1 );
                        if( srcText.endsWith("]") )
                            srcText = srcText.substring( 0, srcText.length() - 1 );
                        Collections.addAll( names, srcText.split(",") );

                        StringBuilder tdlg = new StringBuilder();
                        tdlg.append("<name_verses>");

                        for( String ni : names )
                        {
                            String n = String.format("name%s", ni.trim());
                            String v = (String) PhraseTable.entries.get(n);
                            // Initials with no entry in the phrase table are skipped, so the
                            // section can end up with no verses.
                            if (v != null)
                                tdlg.append(String.format("<verse>%s</verse>", v));
                        }

                        tdlg.append("</name_verses>");

                        result = result.replace(String.format("%s ?>", directive), tdlg.toString());
                    }
                }
                else if( directive.equals("<?misheberachlist") )
                {
                    int publicMissisNum = DramebexSettings.getMisheberachFormula(context);
                    if (publicMissisNum > 0)
                    {
                        int numPeople = 0;
                        StringBuilder tdlg = new StringBuilder();

                        // add the section header
                        tdlg.append("<misheberachlist>");

                        // Only rows not marked deleted are listed.
                        String query = String.format("isDeleted = ?");
                        String[] args = new String[]{"0"};
                        Cursor c = context.getContentResolver().query(DramebexTable.misheberach.getUri(), null, query, args, null);
                        // The cursor is closed on both branches; an exception while reading rows
                        // leaves it open.
                        if (c.getCount() > 0)
                        {
                            ArrayList<PersonRecord> males = new ArrayList<>();
                            ArrayList<PersonRecord> females = new ArrayList<>();

                            while (c.moveToNext())
                            {
                                PersonRecord record = (PersonRecord)(BaseModel.fromCursor(PersonRecord.class, c));
                                // Any gender other than "M", including empty, is treated as
                                // female.
                                if (record.gender.equals("M"))
                                    males.add(record);
                                else
                                    females.add(record);
                            }
                            c.close();

                            // The header is worded by count: singular for one male, plural for
                            // more.
                            if (males.size() != 0)
                            {
                                if (males.size() == 1)
                                    tdlg.append("<misheberach-instructions><hebrew>\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05b6\u05d4</hebrew><english>to the patient</english></misheberach-instructions>");
                                else
                                    tdlg.append("<misheberach-instructions><hebrew>\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05b4\u05d9\u05dd</hebrew><english>to the patients</english></misheberach-instructions>");
                            }
                            for (PersonRecord m : males)
                            {
                                // determine the encoding (Hebrew vs. English)
                                String encoding;
                                String relationship;
                                // A first name whose first character is below '{' is treated as
                                // English and all others as Hebrew; an empty first name throws
                                // here.
                                if (m.firstName.charAt(0) < '{')
                                {
                                    encoding = "eng";
                                    // In this loop gender is always "M", so the daughter branch is
                                    // never taken.
                                    relationship = m.gender.equals("M") ? "son of" : "daughter of";
                                }
                                else
                                {
                                    encoding = "heb";
                                    relationship = m.gender.equals("M") ? "\u05d1\u05b6\u05bc\u05df" : "\u05d1\u05b7\u05bc\u05ea";
                                }
                                tdlg.append(String.format("<misheberach id=\"%s\" class=\"%s\">%s %s %s</misheberach>", m.guid, encoding, m.firstName, relationship, m.motherName));
                            }
                            if (females.size() != 0)
                            {
                                // The female header begins with "and" only when males were listed
                                // before it, so the joined list reads as one sentence.
                                if (males.size() == 0)
                                {
                                    if (females.size() == 1)
                                        tdlg.append("<misheberach-instructions><hebrew>\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05b8\u05d4</hebrew><english>to the patient</english></misheberach-instructions>");
                                    else
                                        tdlg.append("<misheberach-instructions><hebrew>\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05d5\u05b9\u05ea</hebrew><english>to the patients</english></misheberach-instructions>");
                                }
                                else
                                {
                                    if (females.size() == 1)
                                        tdlg.append("<misheberach-instructions><hebrew>\u05d5\u05b0\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05b8\u05d4</hebrew><english>and to the patient</english></misheberach-instructions>");
                                    else
                                        tdlg.append("<misheberach-instructions><hebrew>\u05d5\u05b0\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05d5\u05b9\u05ea</hebrew><english>and to the patients</english></misheberach-instructions>");
                                }
                            }
                            for (PersonRecord m : females)
                            {
                                String encoding;
                                String relationship;
                                if (m.firstName.charAt(0) < '{')
                                {
                                    encoding = "eng";
                                    // In this loop gender is never "M", so the son branch is never
                                    // taken.
                                    relationship = m.gender.equals("M") ? "son of" : "daughter of";
                                }
                                else
                                {
                                    encoding = "heb";
                                    relationship = m.gender.equals("M") ? "\u05d1\u05b6\u05bc\u05df" : "\u05d1\u05b7\u05bc\u05ea";
                                }
                                tdlg.append(String.format("<misheberach id=\"%s\" class=\"%s\">%s %s %s</misheberach>", m.guid, encoding, m.firstName, relationship, m.motherName));
                            }
                            // The count decides whether the public section below begins with
                            // "and".
                            numPeople = males.size() + females.size();
                        } else
                            c.close();

                        // The public list is added only when online, the public option is on and a
                        // sync token exists; it starts as a "Loading..." entry, which is filled in
                        // at display time.
                        if (AppUtils.isNetworkConnected(context))
                        {
                            if ((DramebexSettings.isPublicMisheberach(context)) && !TextUtils.isEmpty(CloudSync.getToken(context)))
                            {
                                if (numPeople > 0)
                                    tdlg.append("<misheberach-instructions><hebrew>\u05d5\u05b0\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05b4\u05d9\u05dd \u05d1\u05b8\u05bc\u05e2\u05d5\u05b9\u05dc\u05b8\u05dd</hebrew><english>and to the public patients of the world</english></misheberach-instructions>");
                                else
                                    tdlg.append("<misheberach-instructions><hebrew>\u05dc\u05b7\u05d7\u05d5\u05b9\u05dc\u05b4\u05d9\u05dd \u05d1\u05b8\u05bc\u05e2\u05d5\u05b9\u05dc\u05b8\u05dd</hebrew><english>to the public patients of the world</english></misheberach-instructions>");
                                tdlg.append("<misheberach class=\"public_mishaberach\">Loading...</misheberach>");
                            }
                        }

                        // The closing line is always added, so the section is never empty even
                        // with no people and no public list.
                        tdlg.append("<misheberach-instructions><hebrew>\u05d1\u05b0\u05bc\u05ea\u05d5\u05b9\u05da\u05b0 \u05e9\u05b0\u05c1\u05d0\u05b8\u05e8 \u05d7\u05d5\u05b9\u05dc\u05b5\u05d9 \u05d9\u05b4\u05e9\u05b0\u05c2\u05e8\u05b8\u05d0\u05b5\u05dc.</hebrew><english>among the other patients of Israel.</english></misheberach-instructions>");
                        tdlg.append("</misheberachlist>");

                        // don't replace the placeholder if we don't have anything to show
                        if (tdlg.length() > 0)
                            result = result.replace(String.format("%s ?>", directive), tdlg.toString());
                    }
                }
				else if( directive.equals("<?todays-torah-reading-origtext") || directive.equals("<?todays-torah-reading-translation") ||
                    directive.equals("<?mincha-torah-reading-origtext") || directive.equals("<?mincha-torah-reading-translation") )
				{
                    // Being in Jerusalem implies being in Israel, so the Israel flag is forced on
                    // before the date is set up, keeping the two flags in step.
                    boolean inIsrael = DramebexSettings.isInIsrael(context);
                    boolean inJerusalem = DramebexSettings.isInJerusalem(context);
                    boolean pronunciation = DramebexSettings.isPronunciationSet(context);

                    String sedraPageID = null;

                    // properly initialize the calendar
                    HebrewCalendarDate hd = new HebrewCalendarDate();
                    if( inJerusalem && !inIsrael )
                        inIsrael = true;
                    hd.setInIsrael( inIsrael );
                    hd.setInJerusalem( inJerusalem );
                    hd.setPronunciation( pronunciation );

                    // The order of these checks sets priority: Chanukah first, then special
                    // reading days, fast days, the afternoon reading, Tisha B'Av, Rosh Chodesh,
                    // Chol Hamoed, weekdays, and last Yom Tov.
                    if (hd.isChanukah())
                    {
                        // relDay counts the day of Chanukah from the month number and day. When
                        // month is 8, day 25 gives 1. Otherwise a short Kislev adds 5 and a full
                        // one adds 6, so day 2 gives 7 or 8.
                        int relDay = (hd.month == 8) ? (hd.day - 24) : (hd.isKislevShort() ? hd.day + 5 : hd.day + 6);
                        // The seventh day has separate pages: 'a' for special reading days and 'b'
                        // otherwise, each with an 'i' suffix in Israel.
                        if ((relDay == 7) && hd.isSpecialReadingDay())
                        {
                            sedraPageID = String.format("sae-26-67%s", (hd.inIsrael ? "ai" : "a"));
                        }
                        else if (relDay == 7)
                        {
                            sedraPageID = String.format("sae-26-67%s", (hd.inIsrael ? "bi" : "b"));
                        }
                        else
                        {
                            // Other days map from 61 upward, for example relDay 3 in Israel gives
                            // "sae-26-63i".
                            sedraPageID = String.format("sae-26-%d%s", (relDay + 60), (hd.inIsrael ? "i" : ""));
                        }
                    }
                    else if (hd.isSpecialReadingDay())
                    {
                        sedraPageID = "sae-26-60";
                    }
                    else if (hd.isFastDay())
                    {
                        sedraPageID = "sae-26-70";
                    }
                    else if (directive.equals("<?mincha-torah-reading-origtext") || directive.equals("<?mincha-torah-reading-translation"))
                    {
                        sedraPageID = "sae-26-72";
                    }
                    else if (hd.isTishaBav())
                    {
                        sedraPageID = "sae-26-73";
                    }
                    else if (hd.isRoshChodesh() || hd.isRoshChodeshEve() || hd.isNewMonthDay() || hd.isRoshChodeshSecondDay())
                    {
                        sedraPageID = "sae-26-71";
                    }
                    else if (hd.isCholHamoed())
                    {
                        // absDay is the day number counted from the 15th. Day 4 of festival 1 and
                        // day 5 of festival 2 are moved down one, so for example the 19th in
                        // festival 2 maps to "sae-26-84".
                        int absDay = hd.day - 14;
                        if ((absDay == 4) && (hd.festival == 1))
                            absDay = 3;
                        else if ((absDay == 5) && (hd.festival == 2))
                            absDay = 4;
                        sedraPageID = String.format("sae-26-%d", (80 + absDay));
                    }
                    else if (!hd.isYomTov())
                    {
                        SedraCalculator sc = new SedraCalculator();
                        sc.setDate(hd);
                        // The search copies the settings of the current date, so the Israel and
                        // Jerusalem rules also apply to the weekly portion it finds.
                        HebrewCalendarDate shabbosDate = new HebrewCalendarDate();
                        shabbosDate.setInIsrael( sc.date.inIsrael );
                        shabbosDate.setInJerusalem( sc.date.inJerusalem );
                        shabbosDate.setPronunciation( hd.pronunciation );
                        shabbosDate.setAltCustom( hd.altCustom );
                        shabbosDate.setCalendar( sc.date.getCalendar() );

                        // move forward day by day until a plain Shabbos
                        while (true)
                        {
                            if (shabbosDate.isShabbos() && !shabbosDate.isHolidayShabbos() && !shabbosDate.isSpecialShabbos() && !shabbosDate.isCholHamoedShabbos() &&
                                    !shabbosDate.isRoshChodeshShabbos() && !shabbosDate.isChanukahShabbos() && !shabbosDate.isFestivalShabbos() && !shabbosDate.isFastShabbos()) {
                                break;
                            }

                            Calendar calendar = shabbosDate.getCalendar();
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            shabbosDate.setCalendar( calendar );
                        }

                        // Index -1 on the current date followed by 0 on the coming Shabbos is
                        // changed to 53, so that case gives page "sae-26-54".
                        int sedrah1 = sc.getSedraIndex(false);
                        sc.setDate(shabbosDate);
                        int sedrah2 = sc.getSedraIndex(true);
                        if ((sedrah1 == -1) && (sedrah2 == 0))
                            sedrah2 = 53;

                        if (sedrah2 != -1)
                        {
                            // Indices are shown 1-based and padded to two digits, so index 0 gives
                            // "sae-26-01".
                            sedraPageID = String.format("sae-26-%02d", (sedrah2 + 1));
                        }
                        else
                            sedraPageID = null;
                    }
                    else
                        sedraPageID = String.format("sae-26-%d%s", (76 + hd.day), (hd.inIsrael ? "i" : ""));

                    LibraryDataStore.FileRecord record = LibraryDataStore.loadPage(context, String.format("%s.xml", sedraPageID), true, true, true, false);
                    if (record != null)
                    {
                        try
                        {
                            XPathQuery.XmlDocument doc = XPathQuery.parseXml(record.fileText);
                            // The origtext directives take original-text sections and the
                            // translation directives take translation sections.
                            ArrayList<XPathQuery.XmlNode> xmlNodes = XPathQuery.selectNodes(doc,
                                (directive.equals("<?todays-torah-reading-origtext") || directive.equals("<?mincha-torah-reading-origtext") ?
                                    "/page/originaltext/orig-section" :
                                    "/page/translation/section"), null);

                            StringBuilder xsl = new StringBuilder();
                            if ( xmlNodes != null ) {
                                for (int ii = 0; ii < xmlNodes.size(); ++ii) {
                                    xsl.append(replaceOddChars(xmlNodes.get(ii).getValue(doc)));
                                }
                            }
                            result = result.replace(String.format("%s ?>", directive), xsl.toString());
                        }
                        catch (Exception exception)
                        {
                            AppLog.logException(exception);
                        }
                    }
                }
			}
		}

        EventTracker.recordEvent("xmlByApplyingRules");
		return result;
	}
}
