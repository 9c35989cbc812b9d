package app.data;

import R.AppLog;
import R.AppUtils;
import app.activity.ExceptionLogger;
import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class ContentHelper
{
    private static ArrayList __cachedItems = null;
    private static HashMap __cache = null;

    public static class LabelInfo {
        public String display;
        public String number;
        public String title;
    }

    public static String stringByReplacingContentTypesWithEnglish(String label)
    {
        AppLog.debug("stringByReplacingContentTypesWithEnglish");
        String localized = IosLocalizer.translate(label);
        // With no translation, the label is returned unchanged, so callers never get null back for
        // a non-null label.
        if (localized == null) return label;
        // Encoded double quotes in the translated text are turned back into literal quote
        // characters.
        localized = localized.replace("&quot;", "\"");
        AppLog.info("stringByReplacingContentTypesWithEnglish");
        return localized;
    }

    public static String stringByReplacingContentTypesWithFrench(String label)
    {
        AppLog.debug("stringByReplacingContentTypesWithFrench");
        String localized = IosLocalizer.translateFrench(label);
        if (localized == null) return label;
        localized = localized.replace("&quot;", "\"");
        AppLog.info("stringByReplacingContentTypesWithFrench");
        return localized;
    }

    public static String stringByReplacingContentTypesWithHebrew(String label)
    {
        AppLog.debug("stringByReplacingContentTypesWithHebrew");
        String localized = IosLocalizer.translateHebrew(label);
        if (localized == null) return label;
        localized = localized.replace("&quot;", "\"");
        AppLog.info("stringByReplacingContentTypesWithHebrew");
        return localized;
    }

    public static String stringByReplacingContentTypesForLanguage(String label, String userLang)
    {
        // Only French and Hebrew ("iw") have their own tables; every other language code falls
        // through to English.
        switch (AppUtil.normalizeLanguageCode(userLang))
        {
        case "fr":
            return stringByReplacingContentTypesWithFrench(label);
        case "iw":
            return stringByReplacingContentTypesWithHebrew(label);
        }
        return stringByReplacingContentTypesWithEnglish(label);
    }

    public static String stringByLocalizingContentTypesForLanguage(String userLang, String label, boolean isVolume)
    {
        // Volume labels go through pluralization instead of the content-type translation.
        if (isVolume)
        {
            return ContentHelper.pluralize(label, userLang);
        }
        else
        {
            return stringByReplacingContentTypesForLanguage(label, userLang);
        }
    }

    // helper method to remove bracketed digits
    public static String stringByRemovingBracketedDigits(String value)
    {
        // Removes bracket groups that hold only digits and spaces. For example, "Title [12]"
        // becomes "Title ", while "[a1]" is left as it is.
        return value.replaceAll("(?i)\\[[0-9 ]*\\]", "");
    }

    // Helper method to replace '[' and ']' with spaces
    public static String stringByReplacingBracketsWithSpaces(String value)
    {
        return value.replace("[", " ").replace("]", " ");
    }

    public static String unescapeVolumeName(String s)
    {
        // Removes one apostrophe, written as ' or &apos;, from inside a volume-name value that
        // runs up to the next & or ". For example, volume-name=Rosh Ha'shana" becomes
        // volume-name=Rosh Hashana". The lookbehind needs "volume-name=" directly before the
        // match, so only the first apostrophe in each value is removed.
        return s.replaceAll("(?<=volume-name=)((?:.|\n)+?)(?:'|&apos;)((?:.|\n)+?)(?=&|\")", "$1$2");
    }

    // iterate through the toc nodes in the specified doc and return an ArrayList<LabelInfo>
    public static ArrayList getTocEntries(MainActivity act, String docPath)
    {
        ArrayList<LabelInfo> toc = new ArrayList<LabelInfo>();

        try
        {
            XPathQuery.XmlDocument doc = XPathQuery.parseXml(docPath);

            // get current rules
            Set currentRules = ContentHelper.getCurrentRules(act, true);

            // search for nodes
            String searchString = "(//orig-statement-para/orig-sentence/orig-phrase[(first-words and not(first-words[@toc-skip='yes'])) or toc-words]/../.."
                    + " | //orig-statement-para//statement-nbr/..)";
            ArrayList nodes = XPathQuery.selectNodes(doc, searchString, null);

            if (nodes != null && nodes.size() > 0)
            {

                for (int i = 0; i < nodes.size(); i++)
                {
                    XPathQuery.XmlNode nodeElem = (XPathQuery.XmlNode)nodes.get(i);

                    // Check if this rule is applicable here
                    if (!ContentHelper.rulesAllowed(act, nodeElem, doc, currentRules)) continue;

                    // builder to hold the text for our label
                    StringBuilder label = new StringBuilder("");

                    // a bold heading comes from h1-title or statement-nbr, if present
                    // check for h1-title
                    String phraseId = null;
                    // An h1-title heading takes precedence over a statement-nbr. The phrase id
                    // then comes from the first orig-phrase reached through orig-statement,
                    // orig-statement-para and orig-sentence. Each get(0) expects that chain to
                    // exist, and getNonEmptyList returns null when an element is absent.
                    if (ContentHelper.getNonEmptyList(doc, nodeElem, "h1-title") != null)
                    {
                        label.append("<b>");
                        XPathQuery.XmlNode stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-statement").get(0);
                        stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, stmtParaNode, "orig-statement-para").get(0);
                        stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, stmtParaNode, "orig-sentence").get(0);
                        stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, stmtParaNode, "orig-phrase").get(0);
                        phraseId = stmtParaNode.getAttribute("id");

                        ArrayList filteredSourceText = (ArrayList)ContentHelper.getNonEmptyList(doc, nodeElem, "h1-title");
                        XPathQuery.XmlNode titleNode = (XPathQuery.XmlNode)filteredSourceText.get(0);
                        // Individual w word nodes are preferred when present; otherwise the text
                        // of the whole title node is used.
                        if (ContentHelper.getNonEmptyList(doc, titleNode, "w") != null)
                            filteredSourceText = (ArrayList)ContentHelper.getNonEmptyList(doc, titleNode, "w");

                        for (int j = 0; j < filteredSourceText.size(); j++)
                        {
                            // Each piece is followed by a space, and the trailing space is trimmed
                            // when the title is stored.
                            label.append(String.format("%s ", ((XPathQuery.XmlNode)filteredSourceText.get(j)).getText(doc)));
                        }
                        label.append("</b>");
                    }
                    else
                    {
                        // check for statement-nbr
                        if (ContentHelper.getNonEmptyList(doc, nodeElem, "statement-nbr") != null)
                        {
                            label.append("<b>");
                            XPathQuery.XmlNode phraseNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-sentence").get(0);
                            phraseNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, phraseNode, "orig-phrase").get(0);
                            phraseId = phraseNode.getAttribute("id");
                            // If the first phrase of the first sentence has no id, the id of the
                            // first orig-phrase found anywhere under the node is used instead.
                            if (phraseId == null)
                                phraseId = ((XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-phrase").get(0)).getAttribute("id");
                            ArrayList filteredSourceText = (ArrayList)ContentHelper.getNonEmptyList(doc, nodeElem, "statement-nbr");
                            XPathQuery.XmlNode numberNode = (XPathQuery.XmlNode)filteredSourceText.get(0);
                            if (ContentHelper.getNonEmptyList(doc, numberNode, "w") != null)
                                filteredSourceText = (ArrayList)ContentHelper.getNonEmptyList(doc, numberNode, "w");

                            for (int j = 0; j < filteredSourceText.size(); j++)
                            {
                                label.append(String.format("%s ", ((XPathQuery.XmlNode)filteredSourceText.get(j)).getText(doc)));
                            }
                            label.append("</b>");

                        }
                        else
                        {
                            // otherwise the label is built from the first words and toc words of the phrases
                            ArrayList wordsNodes = null;
                            try {
                                wordsNodes = XPathQuery.selectNodes(doc, ".//orig-phrase[(first-words and not(first-words[@toc-skip='yes'])) or toc-words]", nodeElem);
                            } catch (Exception xe) { }
                            // A node with no qualifying first-words or toc-words phrases produces
                            // no entry.
                            if (wordsNodes == null || wordsNodes.size() == 0) continue;

                            // skip this node if one of its ancestors, up to three levels up, is excluded by the rules
                            XPathQuery.XmlNode phraseNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-sentence").get(0);
                            ArrayList phrases = ContentHelper.getNonEmptyList(doc, phraseNode, "orig-phrase");
                            phraseNode = (XPathQuery.XmlNode)phrases.get(0);
                            phraseId = phraseNode.getAttribute("id");
                            // The ancestors three, four and five levels above the phrase are each
                            // checked in turn. If any of them is excluded by the rules, the whole
                            // entry is dropped.
                            String xpath = String.format("//orig-statement-para/orig-sentence/orig-phrase[@id='%s']/../../..", phraseId);
                            ArrayList nodesToSkip = null;
                            try {
                                nodesToSkip = XPathQuery.selectNodes(doc, xpath, null);
                            } catch (Exception xe) { }
                            if (nodesToSkip != null && nodesToSkip.size() > 0)
                            {
                                XPathQuery.XmlNode nodeToSkip = (XPathQuery.XmlNode)nodesToSkip.get(0);
                                if (!ContentHelper.rulesAllowed(act, nodeToSkip, doc, currentRules)) continue;
                            }

                            xpath = String.format("//orig-statement-para/orig-sentence/orig-phrase[@id='%s']/../../../..", phraseId);
                            nodesToSkip = null;
                            try {
                                nodesToSkip = XPathQuery.selectNodes(doc, xpath, null);
                            } catch (Exception xe) { }
                            if (nodesToSkip != null && nodesToSkip.size() > 0)
                            {
                                XPathQuery.XmlNode nodeToSkip = (XPathQuery.XmlNode)nodesToSkip.get(0);
                                if (!ContentHelper.rulesAllowed(act, nodeToSkip, doc, currentRules)) continue;
                            }

                            xpath = String.format("//orig-statement-para/orig-sentence/orig-phrase[@id='%s']/../../../../..", phraseId);
                            nodesToSkip = null;
                            try {
                                nodesToSkip = XPathQuery.selectNodes(doc, xpath, null);
                            } catch (Exception xe) { }
                            if (nodesToSkip != null && nodesToSkip.size() > 0)
                            {
                                XPathQuery.XmlNode nodeToSkip = (XPathQuery.XmlNode)nodesToSkip.get(0);
                                if (!ContentHelper.rulesAllowed(act, nodeToSkip, doc, currentRules)) continue;
                            }

                            // iterate through each of the word nodes
                            int j = 0;
                            while (j < wordsNodes.size())
                            {
                                XPathQuery.XmlNode phw = (XPathQuery.XmlNode)wordsNodes.get(j);

                                ArrayList firstWords = ContentHelper.getNonEmptyList(doc, phw, "first-words");
                                ArrayList tocWords = (ArrayList) ContentHelper.getNonEmptyList(doc, phw, "toc-words");

                                // Within each phrase, first-words are appended before toc-words,
                                // and w children again take precedence over the container's own
                                // text.
                                if (firstWords != null && ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)firstWords.get(0), "w") != null)
                                    firstWords = (ArrayList) ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)firstWords.get(0), "w");
                                if (firstWords != null)
                                {
                                    // iterate through each word node and add into our label array
                                    for (int k = 0; k < firstWords.size(); k++)
                                    {
                                        label.append(String.format("%s ", ((XPathQuery.XmlNode)firstWords.get(k)).getText(doc)));
                                    }
                                }

                                // now check for toc words
                                if (tocWords != null && ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)tocWords.get(0), "w") != null)
                                    tocWords = (ArrayList) ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)tocWords.get(0), "w");
                                if (tocWords != null)
                                {
                                    // iterate through each word node and add into our label array
                                    for (int k = 0; k < tocWords.size(); k++)
                                    {
                                        label.append(String.format("%s ", ((XPathQuery.XmlNode)tocWords.get(k)).getText(doc)));
                                    }
                                }

                                j++;
                            }
                        }
                    }

                    // now, get the first words of the matching content phrase
                    StringBuilder bookBuilder = new StringBuilder();
                    // The page text comes from the content phrase whose rid matches the phrase id.
                    // It is limited to its first five tokens after punctuation is stripped.
                    // Splitting on single spaces means repeated spaces produce empty tokens, and
                    // those count toward the five.
                    if (phraseId != null)
                    {
                        //get matching content phrase
                        String stringByAppendingFormat = String.format("//phrase[@rid='%s']", phraseId);
                        ArrayList foundPhrases = null;
                        try {
                            foundPhrases = XPathQuery.selectNodes(doc, stringByAppendingFormat, null);
                        } catch (Exception xe) { }
                        if (foundPhrases != null && foundPhrases.size() > 0)
                        {
                            // concat first five words
                            XPathQuery.XmlNode foundPhraseNode = (XPathQuery.XmlNode)foundPhrases.get(0);
                            String phraseText = foundPhraseNode.getText(doc);
                            String strippedText = stripPunctuation(phraseText);
                            if (strippedText != null)
                            {
                                String[] nodeText = strippedText.split(" ");

                                int k = 0;
                                while (nodeText != null && k < nodeText.length && k < 5)
                                {
                                    bookBuilder.append(String.format("%s ", nodeText[k]));
                                    k++;
                                }
                            }
                        }
                    }

                    LabelInfo page = new LabelInfo();
                    page.title = stripPunctuation(label.toString().trim());
                    page.number = bookBuilder.toString().trim();
                    // The display value holds the phrase id, which stays null when no heading or
                    // phrase id was found.
                    page.display = phraseId;
                    toc.add(page);
                }
            }
            // A table of contents with fewer than two entries is not worth showing, so it is
            // replaced by an empty list. This check is skipped when an exception is thrown above,
            // so the catch below returns whatever entries were collected before the failure.
            if (toc.size() < 2) toc = new ArrayList<LabelInfo>();
        }
        catch (Exception e)
        {
            // Failures in parsing or querying are logged rather than thrown, so callers always
            // receive a list.
            ExceptionLogger.logException(e);
        }
        return toc;
    }

    public static String getVolumeCode(String volumeId)
    {
        String volumeCode = null;
        if ((volumeId.startsWith("tal-bav-eng")) ||
                (volumeId.startsWith("tal-yer-eng")) ||
                (volumeId.startsWith("tal-bav-heb")) ||
                (volumeId.startsWith("tal-yer-heb")) ||
                (volumeId.startsWith("tal-bav-fre")) ||
                (volumeId.startsWith("tal-yer-fre")) ||
                (volumeId.startsWith("tal-bav-vil")) ||
                (volumeId.startsWith("tal-yer-vil")))
        {
            // parse volume from it
            String[] arr = volumeId.split("-");
            // The id is split on "-", and segment 4 is read as a version. The volume code is
            // segment 3, returned only when that version is nonzero. For example,
            // "tal-bav-eng-12-1" gives "12". An id with one of these prefixes but fewer than five
            // segments throws an index error.
            float version = ContentHelper.stringToFloat(arr[4]);
            if (version != 0)
                volumeCode = arr[3];
        }
        // Null for any id without one of the listed prefixes, or when the version reads as zero.
        return volumeCode;
    }

    public static String formatReference(String reference)
    {
        if (reference == null) reference = "";
        String[] parts = reference.split("-");

        // format the references as "part2:part3:part"
        String t1;
        String t2;
        String t3;

        // The "-onk-s-" test must come before "-s-" because any reference containing "-onk-s-"
        // also contains "-s-". The third field is taken from index 6, 5 or 4 depending on the
        // marker. For example, "a-b-c-d-s-7" gives "c:d:7".
        if (reference.contains("-onk-s-"))
        {
            t1 = (String)AppUtils.getArrayItem(parts, 2);
            t2 = (String)AppUtils.getArrayItem(parts, 3);
            t3 = (String)AppUtils.getArrayItem(parts, 6);
        }
        else if (reference.contains("-s-"))
        {
            t1 = (String)AppUtils.getArrayItem(parts, 2);
            t2 = (String)AppUtils.getArrayItem(parts, 3);
            t3 = (String)AppUtils.getArrayItem(parts, 5);
        }
        else
        {
            t1 = (String)AppUtils.getArrayItem(parts, 2);
            t2 = (String)AppUtils.getArrayItem(parts, 3);
            t3 = (String)AppUtils.getArrayItem(parts, 4);
        }

        if (t1 == null) t1 = "";
        if (t2 == null) t2 = "";
        // A third field of "0" is shown as empty, so "a-b-c-d-0" gives "c:d:". Missing fields also
        // become empty strings, so the result always has two colons.
        if (t3 == null || t3.equals("0")) t3 = "";
        return String.format("%s:%s:%s", t1, t2, t3);
    }

}
