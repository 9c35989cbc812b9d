package app.data;
import R.AppLog;
import R.EventTracker;
import R.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import com.dormedex.digitallibrary.AppConstants;
import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class ContentHelper {

    private static HashMap cache;
    private static LibraryDataStore.FileRecord cachedCalendar;
    private static ArrayList cachedItems;
    private static ArrayList cachedLinks;

    public static String disableLinks(Context context, String pageXml, boolean isAvailable, boolean isEnabled) {
        if (pageXml == null) {
            return null;
        }

        EventTracker.recordFlagEvent("xmlByDisablingLinksSync");
        Boolean defaultFlag = AppConstants.DEFAULT_FLAG_OFF;
        if (defaultFlag.booleanValue()) {
            isAvailable = true;
        }
        String xml = pageXml;
        // A page that already has links-enabled="yes" has been processed, so it is returned
        // unchanged. This also skips the nointernet and nointernetlinks marking below.
        if (xml.contains("links-enabled=\"yes\"")) {
            return xml;
        }
        // If the links are unavailable or disabled, the page is only flagged as nointernet. No
        // link attributes are added.
        boolean linksDisabled = !isAvailable || !isEnabled;
        if (linksDisabled) {
            if (!xml.contains("nointernet=\"true\"")) {
                xml = xml.replace("<page", "<page nointernet=\"true\"");
            }
            // This cannot be true here, because the early return above already caught it.
            if (xml.contains("links-enabled=\"yes\"")) {
                xml = xml.replace("links-enabled=\"yes\"", "");
            }
        } else {
            ArrayList availableSkus = new ArrayList();
            // cachedItems and cachedLinks are filled on first use and kept for the life of the
            // process. Later calls ignore changes in the data store and in defaultFlag.
            if (cachedItems == null) {
                if (defaultFlag) {
                    cachedItems = LibraryDataStore.getVolumeIdsWithFootnotes(context);
                } else {
                    cachedItems = LibraryDataStore.getVolumeIdsWithLinks(context);
                }
                // The seven CHUMASH skus are always added to the cached list. They are added only
                // once, because this block runs only while the cache is null.
                cachedItems.add("CHUMASH1");
                cachedItems.add("CHUMASH2");
                cachedItems.add("CHUMASH3");
                cachedItems.add("CHUMASH4");
                cachedItems.add("CHUMASH5");
                cachedItems.add("CHUMASH6");
                cachedItems.add("CHUMASH7");
            }
            if (cachedLinks == null) {
                cachedLinks = LibraryDataStore.getVolumesWithEquivalence(context);
            }
            ArrayList equivalenceVolumes = cachedLinks;
            if (equivalenceVolumes != null) {
                Iterator it = equivalenceVolumes.iterator();
                // Only the first nonempty chumash_equivalence is taken, whether it is CHUMASHALL
                // or a single sku. After that, equivalences on later rows are ignored.
                boolean addedAllChumash = false;
                while (it.hasNext()) {
                    ContentValues contentValues = (ContentValues) it.next();
                    availableSkus.add(contentValues.getAsString("sku"));
                    String equivalence = contentValues.getAsString("chumash_equivalence");
                    if (!TextUtils.isEmpty(equivalence) && !addedAllChumash) {
                        if ("CHUMASHALL".equals(equivalence)) {
                            availableSkus.add("CHUMASH1");
                            availableSkus.add("CHUMASH2");
                            availableSkus.add("CHUMASH3");
                            availableSkus.add("CHUMASH4");
                            availableSkus.add("CHUMASH5");
                            availableSkus.add("CHUMASH6");
                            availableSkus.add("CHUMASH7");
                            addedAllChumash = true;
                        } else if (!availableSkus.contains(equivalence)) {
                            availableSkus.add(equivalence);
                        }
                    }
                    // "ALL" commentary equivalence makes every other volume with the same
                    // chumash_version available too.
                    if ("ALL".equals(contentValues.getAsString("commentary_equivalence"))) {
                        String chumashVersion = contentValues.getAsString("chumash_version");
                        if (!TextUtils.isEmpty(chumashVersion)) {
                            Iterator versionIterator = LibraryDataStore.getVolumesByVersionExcluding(context, contentValues.getAsString("sku"), chumashVersion).iterator();
                            while (versionIterator.hasNext()) {
                                availableSkus.add(((ContentValues) versionIterator.next()).getAsString("sku"));
                            }
                        }
                    }
                }
            }
            if (!AppUtils.isNetworkConnected(context) && !xml.contains("nointernet=\"true\"")) {
                xml = xml.replace("<page", "<page nointernet=\"true\"");
            }
            if (AppUtils.isNetworkConnected(context)) {
                xml = xml.replace("link-type=\"sefaria\"", "link-type=\"sefaria\" category=\"sefaria\" book=\"sefaria\" links-enabled=\"yes\" book-exists=\"true\"");
                // This rewrites app links whose category is "sa" into sefaria links. The
                // attributes must appear in exactly this order, or the tag is left untouched.
                Matcher matcher = getCachedPattern("uri=\"[^\"]+\" link-type=\"app\" verified=\"[^\"]+\" lid=\"([^\"]+)\" category=\"sa\" book=\"sa\" vol-id=\"([^\"]+)\" vol-name=\"([^\"]+)\" chapter-id=\"([^\"]+)\" verse-id=\"([^\"]+)\" idformat=\"([^\"]+)\" comm-id=\"([^\"]+)\"").matcher(xml);
                StringBuffer buffer = new StringBuffer();
                while (matcher.find()) {
                    MatchResult result = matcher.toMatchResult();
                    String lid = result.group(1);
                    // Groups 2 and 4 are parsed without a try. A non-numeric vol-id or chapter-id
                    // therefore throws out of this method.
                    int section = Integer.parseInt(result.group(2));
                    int chapter = Integer.parseInt(result.group(4));
                    String verse = result.group(5);
                    try {
                        // The verse is zero-padded to two digits, so "5" becomes "05". A
                        // non-numeric verse is logged and kept as written.
                        verse = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(Integer.parseInt(verse))});
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    String commId = result.group(7);
                    String uri = "https://www.sefaria.org/api/texts";
                    // For commId SA, section 1 and chapter 3 with verse "05", the uri becomes
                    // ".../Shulchan_Arukh%2C_Orach_Chayim.3.05". A section outside 1–4 adds no
                    // book name, only "3.05".
                    if (AppUtils.nullSafeEquals(commId, "SA") || AppUtils.nullSafeEquals(commId, "SATR")) {
                        switch (section) {
                            case 1:
                                uri = uri + "/Shulchan_Arukh%2C_Orach_Chayim.";
                                break;
                            case 2:
                                uri = uri + "/Shulchan_Arukh%2C_Even_HaEzer.";
                                break;
                            case 3:
                                uri = uri + "/Shulchan_Arukh%2C_Yoreh_De%27ah.";
                                break;
                            case 4:
                                uri = uri + "/Shulchan_Arukh%2C_Choshen_Mishpat.";
                                break;
                            default:
                                break;
                        }
                        uri = uri + String.format(Locale.US, "%d.%s", new Object[]{Integer.valueOf(chapter), verse});
                    }
                    if (AppUtils.nullSafeEquals(commId, "SATR")) {
                        // SATR joins two uris with "~": the Shulchan Arukh text first, then the
                        // Tur text.
                        uri = uri + "~https://www.sefaria.org/api/texts";
                    }
                    if (AppUtils.nullSafeEquals(commId, "TR") || AppUtils.nullSafeEquals(commId, "SATR")) {
                        if (section == 1) {
                            uri = uri + "/Tur%2C_Orach_Chaim.";
                        } else if (section == 2) {
                            uri = uri + "/Tur%2C_Even_HaEzer.";
                        } else if (section == 3) {
                            uri = uri + "/Tur%2C_Yoreh_Deah.";
                        } else if (section == 4) {
                            uri = uri + "/Tur%2C_Choshen_Mishpat.";
                        }
                        // Tur references carry only the chapter number, with no verse.
                        uri = uri + String.format(Locale.US, "%d", new Object[]{Integer.valueOf(chapter)});
                    }
                    // This replaces the whole matched attribute run. Attributes outside the match
                    // are kept.
                    matcher.appendReplacement(buffer, String.format(Locale.US, "category=\"sefaria\" book=\"sefaria\" uri=\"%s\" link-type=\"sefaria\" lid=\"%s\" links-enabled=\"yes\" book-exists=\"true\"", new Object[]{uri, lid}));
                }
                matcher.appendTail(buffer);
                xml = buffer.toString();
            }
            Matcher matcher = getCachedPattern("book=\"mishnah\" vol-id=\"([^\"]+)\" vol-name=\"([^\"]+)\" chapter-id=\"([^\"]+)\" verse-id=\"([^\"]+)\"").matcher(xml);
            StringBuffer mishnahBuffer = new StringBuffer();
            while (matcher.find()) {
                try {
                    MatchResult result = matcher.toMatchResult();
                    // For example, vol-id 3, chapter 12 and verse 4 give rxmlpage
                    // "mis-eng-03-12-04" and book "ME03EI". Any non-numeric id stops the loop, and
                    // the rest of the page keeps its original mishnah tags.
                    String volume = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(result.group(1))});
                    String chapter = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(result.group(3))});
                    String verse = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(result.group(4))});
                    // The last <page ... language="..."> match wins. A nonempty language gives
                    // "eng", an empty one gives "org", and no match falls back to "org".
                    Matcher languageMatcher = getCachedPattern("<page.+ language=\"([^\"]+)\"").matcher(xml);
                    String language = null;
                    while (languageMatcher.find()) {
                        language = TextUtils.isEmpty(languageMatcher.toMatchResult().group(1)) ? "org" : "eng";
                    }
                    if (language == null) {
                        language = "org";
                    }
                    matcher.appendReplacement(mishnahBuffer, String.format(Locale.US, "book=\"ME%sEI\" rxmlpage=\"mis-%s-%s-%s-%s\" vol-id=\"%s\" vol-name=\"%s\" chapter-id=\"%s\" verse-id=\"%s\" rid=\"mis-%s-%s-%s-%s\"", new Object[]{volume, language, volume, chapter, verse, result.group(1), result.group(2), result.group(3), result.group(4), language, volume, chapter, verse}));
                } catch (Exception e) {
                    AppLog.logError("RBUtilities", e, true);
                    break;
                }
            }
            matcher.appendTail(mishnahBuffer);
            // Every <c-char tag is enabled without any check.
            xml = mishnahBuffer.toString().replace("<c-char", "<c-char links-enabled=\"yes\"");
            StringBuilder existingBooks = new StringBuilder("(?i)book=\"(");
            StringBuilder enabledBooks = new StringBuilder("(?i)book=\"(");
            StringBuilder equivalentBooks = new StringBuilder("(?i)book=\"(");
            Matcher typeMatcher = getCachedPattern("<page.+ type=\"([^\"]+)\"").matcher(xml);
            // If no type attribute is found, pageType is "". In that case the edition check for
            // "original" pages is skipped.
            String pageType = typeMatcher.find() ? typeMatcher.group(1) : "";
            ArrayList equivalentSkus = new ArrayList();
            ArrayList volumeIds = cachedItems;
            if (volumeIds != null) {
                Iterator volumeIterator = volumeIds.iterator();
                while (volumeIterator.hasNext()) {
                    String sku = (String) volumeIterator.next();
                    String baseSku;
                    // H, V and F prefixes mark editions of the same base volume
                    if (sku.startsWith("H") || sku.startsWith("V") || sku.startsWith("F")) {
                        baseSku = sku.substring(1);
                    } else {
                        baseSku = sku;
                    }
                    boolean connected = AppUtils.isNetworkConnected(context);
                    boolean contains = availableSkus.contains(sku);
                    String skuFormat = "%s|";
                    // A sku counts as existing when it is in availableSkus. On an "original" page
                    // it also counts when its H, V or F edition is there. Otherwise it is enabled
                    // as a book, or marked equivalent when offline and an edition of its base sku
                    // is owned.
                    if (!(contains || (pageType.equals("original") && (availableSkus.contains(new StringBuilder().append("H").append(sku).toString()) || availableSkus.contains(new StringBuilder().append("V").append(sku).toString()) || availableSkus.contains(new StringBuilder().append("F").append(sku).toString()))))) {
                        // Once a sku is in equivalentSkus, later checks send it to enabledBooks
                        // instead. So a duplicate sku in cachedItems is listed once as equivalent
                        // and once as enabled.
                        if (connected || equivalentSkus.contains(sku) || !availableSkus.contains(new StringBuilder().append("H").append(baseSku).toString())) {
                            if (connected || equivalentSkus.contains(sku) || !availableSkus.contains(new StringBuilder().append("V").append(baseSku).toString())) {
                                if (connected || equivalentSkus.contains(sku) || !availableSkus.contains(new StringBuilder().append("F").append(baseSku).toString())) {
                                    enabledBooks.append(String.format(Locale.US, skuFormat, new Object[]{sku}));
                                } else {
                                    equivalentSkus.add(sku);
                                    equivalentBooks.append(String.format(Locale.US, skuFormat, new Object[]{sku}));
                                }
                            } else {
                                equivalentSkus.add(sku);
                                equivalentBooks.append(String.format(Locale.US, skuFormat, new Object[]{sku}));
                            }
                        } else {
                            equivalentSkus.add(sku);
                            equivalentBooks.append(String.format(Locale.US, skuFormat, new Object[]{sku}));
                        }
                    } else {
                        existingBooks.append(String.format(Locale.US, skuFormat, new Object[]{sku}));
                    }
                }
            }
            // each alternation ends with a placeholder so that an empty list still yields a valid pattern
            xml = xml.replaceAll(existingBooks.append("XXXXXXX)\"").toString(), "$0 links-enabled=\"yes\" book-exists=\"true\"").replaceAll(enabledBooks.append("XXXXXXX)\"").toString(), "$0 links-enabled=\"yes\"").replaceAll(equivalentBooks.append("XXXXXXX)\"").toString(), "$0 links-enabled=\"yes\" equiv-exists=\"true\"");
            if (AppUtils.isNetworkConnected(context)) {
                // When online, enabled links in these categories that have neither book-exists nor
                // equiv-exists are marked book-exists. Matches that already carry either attribute
                // are not replaced, and appendReplacement keeps their text as it was.
                Matcher categoryMatcher = getCachedPattern("category=\"(talmud|mishnah|tanach|rambam|chumash)\" ([^>]+)").matcher(xml);
                StringBuffer categoryBuffer = new StringBuffer();
                while (categoryMatcher.find()) {
                    try {
                        MatchResult result = categoryMatcher.toMatchResult();
                        String attributes = result.group(2);
                        if (attributes.contains("links-enabled=\"yes\"") && !attributes.contains("book-exists=\"true\"")
                                && !attributes.contains("equiv-exists=\"true\"")) {
                            String withBook = attributes + " book-exists=\"true\"";
                            categoryMatcher.appendReplacement(categoryBuffer, String.format(Locale.US, "category=\"%s\" %s", new Object[]{result.group(1), withBook}));
                        }
                    } catch (Exception e) {
                        AppLog.logError("RBUtilities", e, true);
                        break;
                    }
                }
                categoryMatcher.appendTail(categoryBuffer);
                xml = categoryBuffer.toString();
            }
        }
        // Every path ends here, so offline pages are always flagged nointernet exactly once.
        if (!AppUtils.isNetworkConnected(context)) {
            xml = xml.contains("nointernet=\"true\"") ? xml : xml.replace("<page", "<page nointernet=\"true\"");
        }
        // When stored links are not allowed offline, the page is flagged nointernetlinks, at most
        // once.
        if (!PreferenceUtils.getPrefBoolean(context, R.string.pref_no_internet_allow_stored_links)
                && !xml.contains("nointernetlinks=\"true\"")) {
            xml = xml.replace("<page", "<page nointernetlinks=\"true\"");
        }
        EventTracker.recordEvent("xmlByDisablingLinksSync");
        return xml;
    }

    public static String replaceContentTypesWithHebrew2(String pageXml) {
        // Running this twice would append a second set of -hebrew attributes. It is only logged,
        // not prevented.
        if (pageXml.contains("content-type-hebrew")) {
            AppLog.error("Already ran?");
        }
        EventTracker.recordFlagEvent("xmlByReplacingContentTypesWithHebrew");
        HashMap map = new HashMap();
        Matcher matcher = getCachedPattern("(content-type|sec-type)=\"([^\"]+)\"").matcher(pageXml);
        String hebrew;
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            String attribute = result.group(1);
            String value = result.group(2);
            String key = String.format("%s=\"%s\"", new Object[]{attribute, value});
            // Quotes in the translation are escaped so the generated attribute stays well-formed.
            hebrew = IosLocalizer.translateHebrew(value).replace("\"", "&quot;");
            if (!TextUtils.isEmpty(hebrew)) {
                map.put(key, String.format("%s=\"%s\"  %s-hebrew=\"%s\"", new Object[]{attribute, value, attribute, hebrew}));
            }
        }
        String[] types = new String[]{"statement", "question", "answer", "inquiry", "proof"};
        for (String type : types) {
            hebrew = IosLocalizer.translateHebrew(type);
            if (!TextUtils.isEmpty(hebrew)) {
                // The plain type="x" key also matches inside content-type="x" and sec-type="x", so
                // those can get an extra type-hebrew attribute.
                map.put(String.format("type=\"%s\"", new Object[]{type}), String.format("type=\"%s\"  type-hebrew=\"%s\"", new Object[]{type, hebrew}));
            }
        }
        String output = pageXml;
        EventTracker.recordProperty("xmlByReplacingContentTypesWithHebrew", "beforeReplace");
        // Keys are used as regular expressions. Values that contain regex metacharacters, or "$"
        // or "\" in the replacement, change the result. The order of replacement follows HashMap
        // iteration.
        for (String key : (Set<String>) map.keySet()) {
            output = output.replaceAll(key, (String) map.get(key));
        }
        EventTracker.recordEvent("xmlByReplacingContentTypesWithHebrew");
        return output;
    }

    public static String replaceOddChars(String str) {
        EventTracker.recordFlagEvent("xmlByReplacingOddChars");
        str = replaceSpecialSpaces(str);
        // Spaces are added around figures so they do not run into the neighbouring text.
        str = AppUtil.replaceAllOccurrences(str, "<fig", " <fig");
        str = AppUtil.replaceAllOccurrences(str, "</fig>", "</fig> ");
        EventTracker.recordEvent("xmlByReplacingOddChars");
        return str;
    }

    /**
     * Returns false at the first rules child that fails. Without restriction, only enabled="smart"
     * is refused. With restriction, every enabled value must be in the set, and a missing
     * attribute is checked as null. A node without rules children is allowed.
     */
    public static boolean rulesAllowed(Context context, XmlModel.XmlNode xmlNode, XmlModel.XmlDocument xmlDocument, Set set) {
        boolean restrictRulesets;
        String attributeName = "enabled";
        restrictRulesets = PreferenceUtils.getPrefBoolean(context, R.string.pref_restrict_rulesets);
        ArrayList rules = xmlNode.selectChildrenBy(xmlDocument, "rules");
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                String attribute = ((XmlModel.XmlNode) rules.get(i)).getAttribute(attributeName);
                if (!restrictRulesets) {
                    if (AppUtils.nullSafeEquals(attribute, "smart")) {
                        return false;
                    }
                }
                if (restrictRulesets) {
                    if (!set.contains(attribute)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
