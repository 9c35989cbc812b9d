/*
 * Turns stored page XML into the text the reader shows, and pulls short texts back out of it.
 * applyRules and buildPageXml add the enabled rules, generated sections and display preferences to
 * the page element, and disableLinks marks which cross-book links may open. formatCitation,
 * getTocEntries and loadPhraseTextWithFlag parse a page with XPathQuery and read text from chosen
 * elements. The rule set comes from buildDayTags, run once for daytime and once for evening;
 * getCurrentRules merges the two into cachedRules and gives each caller a copy, and rulesAllowed
 * tests an element's rules children against such a set. Static fields keep the last page row, the
 * processed book text, the volume lists and compiled patterns between calls; clearCaches resets
 * the volume lists and the page row, and clearSeenKeys resets the rules.
 */
package app.data;

import static R.AppUtils.nullSafeEquals;
import R.AppLog;
import R.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.ReaderFragment;
import app.data.XPathQuery.XmlDocument;
import app.data.XPathQuery.XmlNode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import com.dormedex.digitallibrary.AppUtil;
import R.EventTracker;
import android.database.Cursor;
import app.db.BaseModel;
import app.model.PersonRecord;
import app.dramebex.DramebexTable;
import app.sync.CloudSync;
import com.dormedex.digitallibrary.R;
import com.zenrirex.siddurlib.DramebexSettings;
import hebrew.calendar.HebrewCalendarDate;
import hebrew.calendar.PhraseTable;
import hebrew.calendar.SedraCalculator;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.dormedex.digitallibrary.AppConstants;
import java.util.Locale;
import java.util.regex.MatchResult;
import R.IoUtils;
import com.dormedex.digitallibrary.AppDirectory;
import app.style.FormParam;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import hebrew.calendar.CalendarFactory;
import java.util.HashSet;

/**
 * Page-XML and text helpers for the reader (one class; it used to stand in eight parts).
 * <ul>
 * <li>Builds the final XML for a page by applying rules, name verses, misheberach lists and
 * today's torah readings.</li>
 * <li>Static helpers for Hebrew text cleanup, tag switching, version parsing and file caching; the
 * cached fields are shared process-wide, so clearing them affects every caller.</li>
 * <li>It turns preferences, device settings and the current Hebrew date into a set of string tags
 * that select which dramebex text is shown.</li>
 * <li>Shared helper for content rules, page labels and Hebrew text detection.</li>
 * </ul>
 */
public abstract class ContentHelper
{
	/**
	 * Compiled patterns keyed by their source string. getCachedPattern creates the map on first
	 * use and never empties it, so each distinct pattern string stays compiled for the life of the
	 * process and is shared by every caller.
	 */
	private static HashMap cache;

	/**
	 * Holds one phrase's texts as loadPhraseTextWithFlag fills them. The fields are public and
	 * mutable, and the constructor takes them in the same order they are declared below, so a
	 * caller swapping two string arguments gets no compile error.
	 */
	public static class PageRef
	{
		public PageRef(String heading, String body, String language, String heading2, String header, JSONObject metadata)
		{
			this.heading = heading;
			this.body = body;
			this.language = language;
			this.heading2 = heading2;
			this.header = header;
			this.metadata = metadata;
		}
		
		public String heading;
		public String body;
		public String language;
		public String heading2;
		public String header;
		public JSONObject metadata;
	}

	/**
	 * True when the third hyphen-separated part of the id starts with h. For example,
	 * tal-bav-heb-01 splits into tal, bav, heb, 01, so parts[2] is heb and the result is true,
	 * while tal-bav-eng-01 gives false. A null id, or one with fewer than three parts, gives false
	 * instead of throwing.
	 */
	public static boolean isHebrewId(String id)
	{
		String [] parts = (id == null) ? null : id.split("-");
		return parts != null && parts.length > 2 && parts[2].startsWith("h");
	}

	/**
	 * One table-of-contents row built by getTocEntries. title holds the bold heading or the first
	 * words, number holds the first five words of the content phrase whose rid matches, and
	 * display holds the id of the orig-phrase the row points to, which may be null.
	 */
	public static class LabelInfo
	{
		public String title;
		public String number;
		public String display;
	}

	/**
	 * Reads only the first node of the list; any later nodes are ignored. With no children, that
	 * node's own text is returned as it is, untrimmed and without cleanText. Otherwise the
	 * children's texts are joined by the rules below, trimmed and passed through cleanText. A null
	 * or empty list gives an empty string.
	 */
	private static String extractPlainText(XmlDocument doc, ArrayList nodes)
	{
		if (nodes == null || nodes.size() <= 0)
			return "";

		// The node's direct children decide how the text is built; a node with no element children
		// falls back to its plain text on the next line.
		ArrayList childNodes = ((XmlNode)nodes.get(0)).selectChildren(doc);
		if (childNodes == null || childNodes.size() <= 0)
			return ((XmlNode)nodes.get(0)).getText(doc);

		StringBuilder sbBody = new StringBuilder("");

		for (XmlNode nodeChild : (ArrayList<XmlNode>)childNodes)
		{
			String childName = nodeChild.getName();
			// Cross-references, big letters and side headings are left out of the joined text
			// entirely, so their content never reaches the caller.
			if (nullSafeEquals(childName, "xref") || nullSafeEquals(childName, "big-letter") || nullSafeEquals(childName, "side-heading"))
				continue;
			// Enlarged, reduced or raised letters belong to the word next to them, so their text
			// is appended with no trailing space and runs straight into the following text.
			if (nullSafeEquals(childName, "drop-cap") || nullSafeEquals(childName, "oversized-letter") || nullSafeEquals(childName, "undersized-letter") || nullSafeEquals(childName, "suspended-letter"))
			{
				sbBody.append(nodeChild.getText(doc));
			}
			else if (nullSafeEquals(childName, "w"))
			{
				// Each w element is one word: its trimmed text plus one space. Blank words add
				// nothing, so the words stay separated by single blanks. Any other child is
				// appended raw, with no added space.
				String text = nodeChild.getText(doc).trim();
				if (!TextUtils.isEmpty(text))
				{
					sbBody.append(text);
					sbBody.append(" ");
				}
			}
			else
				sbBody.append(nodeChild.getText(doc));
		}
		
		// U+FC60 is removed before cleanText, which then normalizes spaces and quotes, drops
		// bracketed digit groups and a final colon, and removes the Hebrew marks U+0591 to U+05C3
		// except the maqaf.
		String body = sbBody.toString().trim();
		body = body.replace("\uFC60", "");
		body = cleanText(body);

		return body;
	}

	/**
	 * Replaces the -eng-, -heb- or -fre- language part of an id. With cantillationOnly or bVoweled
	 * the part becomes -org-, and toggleOrgTag with false then turns any current chumash version
	 * tag back into -org-. Otherwise the part becomes -vil-. For example, a-b-eng-1 gives
	 * a-b-vil-1 when both flags are false. id must not be null.
	 */
	public static String mapLanguageSuffix(Context context, String id, boolean cantillationOnly, boolean bVoweled)
	{
		return (cantillationOnly || bVoweled) ? toggleOrgTag(context, id.replace("-eng-", "-org-").replace("-heb-", "-org-").replace("-fre-", "-org-"), false) : id.replace("-eng-", "-vil-").replace("-heb-", "-vil-").replace("-fre-", "-vil-");
	}

	/**
	 * These three fields cache formatCitation's processed book text. cachedFragment is the path it
	 * was loaded for, cachedCalendar is the loaded record, and cachedPageXml is the text after the
	 * Hebrew content-type, odd-character and link passes. They are refilled only when the path
	 * changes or a piece is missing.
	 */
	private static String cachedPageXml = null;
	private static String cachedFragment = null;
	private static LibraryDataStore.FileRecord cachedCalendar = null;
	/**
	 * Volume rows with equivalence columns, loaded once by disableLinks and reused until
	 * clearCaches sets the field back to null.
	 */
	private static ArrayList cachedLinks = null;
	/**
	 * Volume SKUs that disableLinks sorts into link groups. CHUMASH1 to CHUMASH7 are appended to
	 * it when it is first loaded, and it lives until clearCaches.
	 */
	private static ArrayList cachedItems = null;
	/**
	 * formatCitation's last pages-row lookup and the page name it was made for. When no fragment
	 * is passed, the orig-phrase branch reads cachedPageValues again instead of making a new
	 * query.
	 */
	private static String cachedPageName = null;
	private static ContentValues cachedPageValues = null;
	/**
	 * The merged day and evening tags built by getCurrentRules. Null means the next call must
	 * rebuild them; clearSeenKeys sets it back to null.
	 */
	private static Set cachedRules = null;

	/**
	 * Builds the display text for one cited element of a page. With a fragment, the book XML comes
	 * from the fragment. Without one, the pages row for pageName and its book file are loaded and
	 * cached, and a missing row or file returns a fixed resource string. The element is found by
	 * the part of sourceRef before any colon, and its tag name picks how its text is gathered. An
	 * empty result falls back to starting words or labels, and bShort adds a title, caps word
	 * counts and strips Hebrew marks. Returns null when no element matches or any step throws.
	 */
	public static String formatCitation(ReaderFragment fragment, MainActivity activity, String sourceRef, String noteId, String pageName, String title, String wordStart, String wordEnd, String citationType, boolean bShort)
	{
		String elementId = sourceRef;
		try
		{
			// True for refs that hold neither -vil- nor -org- and are either not -heb- or come
			// with a fragment whose boldTitle is set. It picks the English-side text and the
			// English translation of the title below. For example, a-b-eng-1 gives true and
			// a-b-vil-1 gives false.
			boolean cantillationUsed = !sourceRef.contains("-vil-") && !sourceRef.contains("-org-") && (fragment != null && fragment.boldTitle || !sourceRef.contains("-heb-"));
			String bookPages = null;
			boolean bIsMishnah = false;
			boolean bIsChumash = false;
			if (fragment != null)
			{
				bIsMishnah = fragment.autoAdvance;
				bIsChumash = fragment.footnoteMode;
				// With a fragment, the mishnah and chumash flags come from the fragment. The value
				// parsed below is its book path or its book file, depending on cantillationUsed.
				bookPages = !cantillationUsed ? fragment.getBookPath() : fragment.getBookFile();
			}
			else
			{
				// The pages row is looked up again only when pageName differs from the last
				// call's. A null result is left in the field, and this null check then forces a
				// new lookup on the next call for the same page.
				if (cachedPageValues == null || cachedPageName == null || !cachedPageName.equals(pageName))
				{
					cachedPageValues = LibraryDataStore.getPageById(activity, pageName);
					cachedPageName = pageName;
				}

				// Returns a fixed resource string rather than null when the pages row is missing,
				// so callers receive text in this case.
				if (cachedPageValues == null)
				{
					return activity.getString(2131886271);
				}

				final String fragmentName = cachedPageValues.getAsString("filename");
				bIsMishnah = (nullSafeEquals(cachedPageValues.getAsString("page_type"), "mishnah"));
				bIsChumash = nullSafeEquals(cachedPageValues.getAsString("page_type"), "chumash");
				String bookPath = null;
				// Chumash pages switch their file name between -org- and -eng-, and other pages
				// between -vil- and -eng-. With cantillationUsed false the English name becomes
				// the original-text name, otherwise the reverse. For example, x-eng-1 on a
				// non-chumash page becomes x-vil-1 when cantillationUsed is false.
				if (bIsChumash)
				{
					bookPath = (!cantillationUsed) ? fragmentName.replace("-eng-", "-org-") : fragmentName.replace("-org-","-eng-");
				}
				else {
					bookPath = (!cantillationUsed) ? fragmentName.replace("-eng-", "-vil-") : fragmentName.replace("-vil-", "-eng-");
				}
				// The book text is rebuilt only when a cached piece is missing or the path
				// changed. The Hebrew content-type pass runs first because the note branch below
				// reads the content-type-hebrew attribute it adds. The odd-character and link
				// passes then run on that output.
				if (cachedCalendar == null || cachedFragment == null || cachedPageXml == null || !cachedFragment.equals(bookPath))
				{
					cachedCalendar = LibraryDataStore.loadFileRecord(activity, bookPath, false, true, true, false);
					cachedFragment = bookPath;
					// cachedFragment is already set at this point, but cachedCalendar stays null,
					// so the next call with the same path tries the load again instead of reusing
					// a failed result.
					if (cachedCalendar == null)
					{
						return activity.getString(2131886271);
					}
					cachedPageXml = ContentHelper.replaceContentTypesWithHebrew2(cachedCalendar.fileText);
					cachedPageXml = ContentHelper.replaceOddChars(cachedPageXml);
					cachedPageXml = ContentHelper.disableLinks(activity, cachedPageXml, false, false);
				}
				bookPages = cachedPageXml;
				if (bookPages == null)
					return activity.getString(2131886271);
			}

			// Everything below queries this one parsed document. The word range, element lookup
			// and fallbacks all share doc.
			XmlDocument doc = XPathQuery.parseXml(bookPages);
			String wordRangeText = null;
			// displayText starts as this fixed prefix. Only the onk-phrase branch with bShort
			// keeps it; every other branch overwrites it.
			String displayText = "אונקלוס: ";
			if (citationType != null)
			{
				// A words citation collects the selected words into wordRangeText before the
				// element itself is read. Other citation types skip this step and leave
				// wordRangeText null.
				if (citationType.equals("words"))
				{
					String wordXPath = null;
					String [] wordRange = null;
					boolean addWords = false;
					// For range, wordStart holds firstId:lastId and every w in the page is scanned
					// until firstId switches adding on. For single, only the w with that id is
					// selected and adding starts at once.
					if (nullSafeEquals(wordEnd, "range"))
					{
						wordRange = wordStart.split(":");
						wordXPath = String.format("//w");
					}
					else if (nullSafeEquals(wordEnd, "single"))
					{
						wordRange = new String[] {wordStart, wordStart};
						wordXPath = String.format("//w[@id='%s']", wordStart);
						addWords = true;
					}

					StringBuilder sb = new StringBuilder();
					ArrayList wordnodes = XPathQuery.selectNodes(doc, wordXPath, null);
					if (bShort && wordStart.contains("-onk-"))
						sb.append("אונקלוס: ");

					// Example for the range a:c over words a, b, c, d: adding switches on at a,
					// appends a, b and c, and stops after c because its id equals wordRange[1].
					// count only rises for non-empty words.
					int count = 0;
					for (int i = 0; i < wordnodes.size(); i++)
					{
						String wordId = XPathQuery.getAttributeValue((XmlNode)wordnodes.get(i), "id");
						if (!addWords && nullSafeEquals(wordId, wordRange[0]))
							addWords = true;
						if (addWords)
						{
							String text = ((XmlNode)wordnodes.get(i)).getText(doc).trim();
							if (!TextUtils.isEmpty(text))
							{
								sb.append(text);
								sb.append(" ");
								count++;
							}
							// A range value without a colon splits into one id, so only the first
							// word is taken.
							if (wordRange.length == 1)
								break;
							if (nullSafeEquals(wordId, wordRange[1]))
								break;
							// In short form the loop ends with ... once six non-empty words have
							// been appended, because the test is count > 5.
							if (bShort && count > 5)
							{
								sb.append("...");
								break;
							}
						}
					}
					wordRangeText = sb.toString().trim();
				}
			}
			// orig-statement moves the query to the cited element's parent, and
			// orig-statement-para to its grandparent, so the branch below reads the enclosing
			// element and its tag name.
			String suffix = "";
			if (citationType.equals("orig-statement"))
			{
				suffix = "/..";
			}
			else if (citationType.equals("orig-statement-para"))
			{
				suffix = "/../..";
			}
			// A ref such as id:extra keeps only the part before the first colon as the element id.
			// elementId is also used for the chumash label language further down.
			if (sourceRef.contains(":"))
				elementId = sourceRef.split(":")[0];
			String xpath = String.format("//*[@id='%s']%s", elementId, suffix);
			ArrayList nodes = XPathQuery.selectNodes(doc, xpath, null);
			if (nodes.size() == 0)
				return null;

			// translationPref is compared below with two resource strings. One match hides the
			// original and ts children, the other hides the translation and ts children, and any
			// other value keeps them all.
			String translationPref = PreferenceUtils.getPrefString(activity, 2131887334);
			String displayName = ((XmlNode)nodes.get(0)).getName();
			// A phrase with no translation child joins its non-c-char children. When a word range
			// was already built, it is left empty instead, so the fallback further down supplies
			// starting words or labels.
			if (nullSafeEquals(displayName, "phrase"))
			{
				ArrayList children = ((XmlNode)nodes.get(0)).selectChildren(doc);
				boolean hasTs = false;
				for (int i = 0; i < children.size(); i++)
				{
					if (nullSafeEquals(((XmlNode)children.get(i)).getName(), "translation"))
					{
						hasTs = true;
						break;
					}
				}

				// hasTs is true as soon as any child is named translation; only then does the
				// language filter below apply.
				if (!hasTs)
				{
					if (wordRangeText != null)
					{
						displayText = "";
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < children.size(); i++)
						{
							XmlNode child = (XmlNode)children.get(i);
							String name = child.getName();
							if (!nullSafeEquals(name, "c-char"))
							{
								appendNodeText(sb, child, doc);
							}
						}
						displayText = sb.toString().trim();
					}
				}
				else
				{
					// Each kept child is read after its xref children are passed to resetTo, and
					// its trimmed text is added with one trailing space.
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < children.size(); i++)
					{
						XmlNode child = (XmlNode)children.get(i);
						String name = child.getName();
						if (translationPref.equals(activity.getString(2131887141)) && (nullSafeEquals(name, "original") || nullSafeEquals(name, "ts")))
							continue;
						if (translationPref.equals(activity.getString(2131887143)))
						{
							if (nullSafeEquals(name, "translation") || nullSafeEquals(name, "ts"))
								continue;
						}
						ArrayList grandKids = child.selectChildren(doc);
						for (int j = 0; j < grandKids.size(); j++)
						{
							XmlNode child2 = (XmlNode)grandKids.get(j);
							if (nullSafeEquals(child2.getName(), "xref"))
								child.resetTo(doc, child2);
						}
						String text = child.getText(doc).trim();
						if (!TextUtils.isEmpty(text))
						{
							sb.append(text);
							sb.append(" ");
						}
					}
					displayText = sb.toString().trim();
				}
			}
			else if (nullSafeEquals(displayName, "footnote"))
			{
				// The footnote text comes from its first non-empty p child. For a mishnah page its
				// subheading children, and on every page its flower children, are passed to
				// resetTo before the paragraph text is read.
				ArrayList paragraphs = getNonEmptyList(doc, (XmlNode)nodes.get(0), "p");
				XmlNode paragraphNode = (XmlNode)paragraphs.get(0);
				if (bIsMishnah)
				{
					ArrayList subheadings = getNonEmptyList(doc, paragraphNode, "subheading");
					if (subheadings != null)
					{
						for (XmlNode subHeading : (ArrayList<XmlNode>)subheadings)
						{
							paragraphNode.resetTo(doc, subHeading);
						}
					}
				}

				ArrayList flowers = getNonEmptyList(doc, paragraphNode, "flower");
				if (flowers != null)
				{
					for (XmlNode flower : (ArrayList<XmlNode>)flowers)
					{
						paragraphNode.resetTo(doc, flower);
					}
				}
				// The paragraph text is split on single spaces and rejoined with one blank per
				// word, so runs of spaces collapse. In short form at most five words are kept,
				// after the first label's text. For example, a  b c d e f g gives a b c d e.
				String [] pieces = paragraphNode.getText(doc).split(" ");
				StringBuilder sb = new StringBuilder();

				if (bShort)
				{
					ArrayList labels = getNonEmptyList(doc, (XmlNode)nodes.get(0), "label");
					if (labels != null && labels.size() > 0)
					{
						appendNodeText(sb, (XmlNode)labels.get(0), doc);
					}
				}

				if (pieces != null && pieces.length > 0)
				{
					int count = 0;
					for (String piece : pieces)
					{
						String item = piece == null ? null : piece.trim();
						if (!TextUtils.isEmpty(item))
						{
							sb.append(item);
							sb.append(" ");
							count++;
						}
						if (bShort && count >= 5)
							break;
					}
				}

				displayText = sb.toString().trim();
			}
			else if (nullSafeEquals(displayName, "orig-phrase"))
			{
				// For orig-phrase, its xref, chazzan-mark, big-letter, extref, daily-reading and
				// eop children go through resetTo before any text is read.
				XmlNode phraseNode = (XmlNode)nodes.get(0);
				ArrayList phraseChildren = phraseNode.selectChildren(doc);
				List<String> ignoredTagNames = Arrays.asList("xref", "chazzan-mark", "big-letter", "extref", "daily-reading", "eop");
				for (int i = 0; i < phraseChildren.size(); i++)
				{
					final XmlNode child = (XmlNode)phraseChildren.get(i);
					final String ctchild = child.getName();
					if (ignoredTagNames.contains(ctchild))
					{
						phraseNode.resetTo(doc, child);
					}
				}

				String verseinfo = "";
				String verseNbr = "";
				// The page values come from the cache when fragment is null, and are looked up by
				// pageName otherwise.
				ContentValues pageValues = (fragment == null) ? cachedPageValues : LibraryDataStore.getPageById(activity, pageName);
				String pageType = (pageValues == null) ? null : pageValues.getAsString("page_type");
				if (bShort && (nullSafeEquals(pageType, "tanach") || nullSafeEquals(pageType, "reference") || nullSafeEquals(pageType, "dramebex")))
				{
					// xpath is overwritten here with the parent step. When the text ends up empty,
					// the fallback below builds its starting-words queries on this new value.
					xpath = String.format("//*[@id='%s']/..", elementId);
					ArrayList vinfo = XPathQuery.selectNodes(doc, xpath, null);
					if (vinfo != null && vinfo.size() > 0)
					{
						verseNbr = ((XmlNode)vinfo.get(0)).getAttribute("orig-verse-nbr");
						// Among the three page types that reach this line, tanach and dramebex get
						// the first Hebrew prefix and reference gets the second.
						verseinfo = ((nullSafeEquals(pageType, "tanach") || nullSafeEquals(pageType, "chumash") || nullSafeEquals(pageType, "dramebex")) ? "פסוק" : "הלכה");
					}
				}

				if (!TextUtils.isEmpty(verseNbr))
				{
					// Example: with orig-verse-nbr 3, the text becomes the prefix, a space, 3, a
					// colon, a space and the phrase text.
					displayText = String.format("%s %s: %s", verseinfo, verseNbr, phraseNode.getText(doc));
				}
				else
				{
					// Without a verse number, the phrase's children are joined by appendNodeText,
					// or its own trimmed text is used when it has no children.
					ArrayList orig = ((XmlNode)nodes.get(0)).selectChildren(doc);
					StringBuilder sb = new StringBuilder();
					if (orig == null || orig.size() <= 0)
						displayText = phraseNode.getText(doc).trim();
					else
					{
						for (XmlNode child : (ArrayList<XmlNode>)orig)
							appendNodeText(sb, child, doc);
						displayText = sb.toString().trim();
					}
				}
			}
			else if (nullSafeEquals(displayName, "sentence"))
			{
				// sentence, orig-sentence and onk-sentence share this shape. xref, extref and tu
				// children go through resetTo, then each remaining child's text plus one space is
				// concatenated. An element with no children uses its own text. The trailing space
				// remains until the final trim.
				XmlNode sentenceNode = (XmlNode)nodes.get(0);
				List<String> ignoredTagNames = Arrays.asList("xref", "extref", "tu");
				ArrayList phraseChildren = sentenceNode.selectChildren(doc);
				for (int i = 0; i < phraseChildren.size(); i++)
				{
					final XmlNode child = (XmlNode)phraseChildren.get(i);
					final String ctchild = child.getName();
					if (ignoredTagNames.contains(ctchild))
					{
						sentenceNode.resetTo(doc, child);
					}
				}

				ArrayList orig = sentenceNode.selectChildren(doc);
				String text = "";
				if (orig != null && orig.size() > 0)
				{
					for (final XmlNode node : (ArrayList<XmlNode>)orig)
					{
						text += String.format("%s ", node.getText(doc));
					}
				}
				else
					text = sentenceNode.getText(doc);

				displayText = text;
			}
			else if (nullSafeEquals(displayName, "orig-sentence"))
			{
				// Same steps as the sentence branch above, for orig-sentence elements.
				XmlNode sentenceNode = (XmlNode)nodes.get(0);
				List<String> ignoredTagNames = Arrays.asList("xref", "extref", "tu");
				ArrayList phraseChildren = sentenceNode.selectChildren(doc);
				for (int i = 0; i < phraseChildren.size(); i++)
				{
					final XmlNode child = (XmlNode)phraseChildren.get(i);
					final String ctchild = child.getName();
					if (ignoredTagNames.contains(ctchild))
					{
						sentenceNode.resetTo(doc, child);
					}
				}

				ArrayList orig = sentenceNode.selectChildren(doc);
				String text = "";
				if (orig != null && orig.size() > 0)
				{
					for (final XmlNode node : (ArrayList<XmlNode>)orig)
					{
						text += String.format("%s ", node.getText(doc));
					}
				}
				else
					text = sentenceNode.getText(doc);

				displayText = text;
			}
			else if (displayName.equals("onk-sentence"))
			{
				// Same steps as the sentence branch above, for onk-sentence elements.
				XmlNode sentenceNode = (XmlNode)nodes.get(0);
				List<String> ignoredTagNames = Arrays.asList("xref", "extref", "tu");
				ArrayList phraseChildren = sentenceNode.selectChildren(doc);
				for (int i = 0; i < phraseChildren.size(); i++)
				{
					final XmlNode child = (XmlNode)phraseChildren.get(i);
					final String ctchild = child.getName();
					if (ignoredTagNames.contains(ctchild))
					{
						sentenceNode.resetTo(doc, child);
					}
				}

				ArrayList orig = sentenceNode.selectChildren(doc);
				String text = "";
				if (orig != null && orig.size() > 0)
				{
					for (final XmlNode node : (ArrayList<XmlNode>)orig)
					{
						text += String.format("%s ", node.getText(doc));
					}
				}
				else
					text = sentenceNode.getText(doc);

				displayText = text;
			}
			else if (displayName.equals("onk-phrase"))
			{
				// Like the sentence branches, except that in short form the text starts with the
				// fixed prefix displayText still holds. With no children, the phrase's own text
				// replaces even that prefix.
				XmlNode phraseNode = (XmlNode)nodes.get(0);
				List<String> ignoredTagNames = Arrays.asList("xref", "extref", "tu");
				ArrayList phraseChildren = phraseNode.selectChildren(doc);
				for (int i = 0; i < phraseChildren.size(); i++)
				{
					final XmlNode child = (XmlNode)phraseChildren.get(i);
					final String ctchild = child.getName();
					if (ignoredTagNames.contains(ctchild))
					{
						phraseNode.resetTo(doc, child);
					}
				}

				ArrayList orig = phraseNode.selectChildren(doc);
				String text = !bShort ? "" : displayText;
				if (orig != null && orig.size() > 0)
				{
					for (final XmlNode node : (ArrayList<XmlNode>)orig)
					{
						text += String.format("%s ", node.getText(doc));
					}
				}
				else
					text = phraseNode.getText(doc);

				displayText = text;
			}
			else if (displayName.equals("w"))
			{
				// For a single word in short form, an -onk- id gets the first prefix. An -rsh- id
				// gets the second prefix and its comment's starting-words, after which the word's
				// children are wrapped in double quotes. wordStart must be non-null when bShort is
				// set.
				XmlNode wordNode = (XmlNode)nodes.get(0);
				ArrayList wordChildren = wordNode.selectChildren(doc);
				StringBuilder sb = new StringBuilder();
				boolean addQuotes = false;
				if (bShort && wordStart.contains("-onk-"))
				{
					sb.append("אונקלוס: ");
				}
				else if (bShort && wordStart.contains("-rsh-"))
				{
					sb.append("\u05e8\u05e9\u05bf\u05f4\u05d9: ");
					ArrayList wordnodes = XPathQuery.selectNodes(doc, String.format("//w[@id='%s']/ancestor::comment/starting-words", wordStart), null);
					if (wordnodes.size() > 0)
					{
						sb.append("ד\"ה ");
						for (int i = 0; i < wordnodes.size(); i++)
							appendNodeText(sb, (XmlNode)wordnodes.get(i), doc);
						addQuotes = true;
					}
				}
				if (wordChildren != null && wordChildren.size() > 0)
				{
					if (addQuotes)
						sb.append("\"");
					// Children named xref, extref, tu or asterisk are skipped. An oversized-letter
					// child is joined with no space, and every other child goes through
					// appendNodeText.
					List<String> ignoredTagNames = Arrays.asList("xref", "extref", "tu", "asterisk");
					for (int i = 0; i < wordChildren.size(); i++)
					{
						final XmlNode child = (XmlNode)wordChildren.get(i);
						final String ctchild = child.getName();
						if (nullSafeEquals(ctchild, "oversized-letter"))
						{
							String text2 = child.getText(doc).trim();
							if (!TextUtils.isEmpty(text2))
							{
								sb.append(text2);
							}
						}
						else if (!ignoredTagNames.contains(ctchild))
							appendNodeText(sb, child, doc);
					}
					if (addQuotes)
						sb.append("\"");
				}
				displayText = sb.toString().trim();
			}
			else if (nullSafeEquals(displayName, "statement"))
			{
				// A statement is read only when it has a statement-para child. Then the first
				// phrase under the element is read with xref children skipped and the same
				// language filter as the phrase branch. The loop stops at the first
				// statement-para.
				ArrayList children = ((XmlNode)nodes.get(0)).selectChildren(doc);
				displayText = "";
				for (int i = 0; i < children.size(); i++)
				{
					if (nullSafeEquals(((XmlNode)children.get(i)).getName(), "statement-para"))
					{
						// xpath is extended in place, so the fallback below queries under this
						// phrase path and not under the statement itself.
						xpath += "//phrase";
						ArrayList phraseNodes = XPathQuery.selectNodes(doc, xpath, null);
						ArrayList phraseChildren = (phraseNodes == null || phraseNodes.size() <= 0 || phraseNodes.get(0) == null) ? null : ((XmlNode)phraseNodes.get(0)).selectChildren(doc);
						StringBuilder sb = new StringBuilder();
						if (phraseChildren == null || phraseChildren.size() <= 0)
							displayText = "";
						else
						{
							for (int j = 0; j < phraseChildren.size(); j++)
							{
								XmlNode child = (XmlNode)phraseChildren.get(j);
								String name = child.getName();
								if (nullSafeEquals(name, "xref"))
									continue;
								if (translationPref.equals(activity.getString(2131887141)) && (nullSafeEquals(name, "original") || nullSafeEquals(name, "ts")))
									continue;
								if (translationPref.equals(activity.getString(2131887143)))
								{
									if (nullSafeEquals(name, "translation") || nullSafeEquals(name, "ts"))
										continue;
								}
								ArrayList grandKids = child.selectChildren(doc);
								for (int k = 0; k < grandKids.size(); k++)
								{
									XmlNode child2 = (XmlNode)grandKids.get(k);
									if (nullSafeEquals(child2.getName(), "xref"))
										child.resetTo(doc, child2);
								}
								appendNodeText(sb, child, doc);
							}
							displayText = sb.toString().trim();
						}
						break;
					}
				}
			}
			else if (nullSafeEquals(displayName, "orig-statement-para"))
			{
				// For orig-statement-para, every orig-phrase below it is visited. A phrase with w
				// children contributes those words, and one without contributes its own text. xref
				// children pass through resetTo on the way.
				xpath += "//orig-phrase";
				ArrayList phraseNodes = XPathQuery.selectNodes(doc, xpath, null);
				StringBuilder sb = new StringBuilder();

				if (phraseNodes != null && phraseNodes.size() > 0)
				{
					for (int j = 0; j < phraseNodes.size(); j++)
					{
						XmlNode child = (XmlNode)phraseNodes.get(j);
						ArrayList phraseChildren = child.selectChildren(doc);
						boolean onlyXref = false;
						for (int k = 0; k < phraseChildren.size(); k++)
						{
							XmlNode child2 = (XmlNode)phraseChildren.get(k);
							String name2 = child2.getName();
							if (nullSafeEquals(name2, "xref"))
								child.resetTo(doc, child2);
							else if (nullSafeEquals(name2, "w"))
							{
								appendNodeText(sb, child2, doc);
								// onlyXref becomes true once any w child has been appended, so the
								// phrase's whole text is not added a second time.
								onlyXref = true;
							}
						}
						if (!onlyXref)
							appendNodeText(sb, child, doc);
					}
				}
				displayText = sb.toString().trim();
			}
			else if (nullSafeEquals(displayName, "note"))
			{
				// A note's children are joined, or its own text is used when it has none, and the
				// result is prefixed with a header and a colon.
				ArrayList children = ((XmlNode)nodes.get(0)).selectChildren(doc);
				StringBuilder sb = new StringBuilder();
				if (children != null && children.size() > 0)
				{
					for (XmlNode child : (ArrayList<XmlNode>)children)
						appendNodeText(sb, child, doc);
				}
				else
					appendNodeText(sb, (XmlNode)nodes.get(0), doc);

				XmlNode noteNode = (XmlNode)nodes.get(0);
				String header = "";
				if (bShort)
				{
					// In short form, chumash pages get a fixed Hebrew header and other pages the
					// content-type-hebrew attribute. In long form the header is empty, so the text
					// begins with a colon and a space.
					if (bIsChumash)
						header = "עיקר שפתי חכמים";
					else
					{
						String contentTypeHeb = noteNode.getAttribute("content-type-hebrew");
						if (contentTypeHeb.length() > 0)
							header = contentTypeHeb;
						else
							header = "";
					}
				}
				else
					header = "";

				displayText = String.format("%s: %s", header, sb.toString().trim());
			}
			else
				displayText = "";
			// When the tag-specific branch produced no text, the element's own children decide:
			// starting-words first, then label, then altlabel, and with none of these a fixed
			// Hebrew string. For label and altlabel, the last child of that kind found is the one
			// used.
			if (TextUtils.isEmpty(displayText))
			{
				ArrayList children = ((XmlNode)nodes.get(0)).selectChildren(doc);
				boolean hasStartingWords = false;
				boolean hasLabel = false;
				boolean hasAltLabel = false;
				XmlNode alternateLabel = null;
				XmlNode label = null;
				for (int i = 0; i < children.size(); i++)
				{
					XmlNode child = (XmlNode)children.get(i);
					if (nullSafeEquals(child.getName(), "starting-words"))
						hasStartingWords = true;
					else if (nullSafeEquals(child.getName(), "label"))
					{
						hasLabel = true;
						label = child;
					}
					else if (nullSafeEquals(child.getName(), "altlabel"))
					{
						hasAltLabel = true;
						alternateLabel = child;
					}
				}

				// In long form with no word range and no w under starting-words, the whole element
				// text is used. Otherwise the words of starting-words//w are used, two at most in
				// short form, or failing that the first child of the first non-empty
				// starting-words, split on spaces.
				if (hasStartingWords)
				{
					ArrayList nodes2 = XPathQuery.selectNodes(doc, xpath + "/starting-words//w", null);
					StringBuilder sb = new StringBuilder();
					if (!bShort && wordRangeText == null && (nodes2 == null || nodes2.size() == 0))
					{
						for (int i = 0; i < nodes.size(); i++)
						{
							appendNodeText(sb, (XmlNode)nodes.get(i), doc);
						}
					}
					else if (nodes2 != null && nodes2.size() > 0)
					{
						int count = 0;
						for (int i = 0; i < nodes2.size(); i++)
						{
							// appendNodeText returns false for blank words, so the two-word cap in
							// short form counts only words that were actually appended.
							if (appendNodeText(sb, (XmlNode)nodes2.get(i), doc))
								count++;
							if (bShort && count >= 2)
								break;
						}
					}
					else
					{
						if (children.size() > 0)
						{
							XmlNode startingWords = null;
							for (int i = 0; i < children.size(); i++)
							{
								XmlNode child = (XmlNode)children.get(i);
								if (nullSafeEquals(child.getName(), "starting-words"))
								{
									if (child.selectChildren(doc).size() > 0)
									{
										startingWords = child.selectChildren(doc).get(0);
										break;
									}
								}
							}
							if (startingWords != null)
							{
								String [] pieces = startingWords.getText(doc).split(" ");
								int count = 0;
								if (pieces != null && pieces.length > 0)
								{
									for (String piece : pieces)
									{
										String item = piece == null ? null : piece.toString();
										if (!TextUtils.isEmpty(item))
										{
											sb.append(item);
											sb.append(" ");
											count++;
										}
										if (bShort && count >= 2)
											break;
									}
								}
							}
						}
					}
					// In long form the words are trimmed and followed by a period and a space. For
					// example, the words a b become a b. (with a trailing space). The element's
					// own w children follow, and the replacements below collapse a doubled period
					// and a colon followed by a period.
					if (!bShort)
					{
						String txt = sb.toString().trim();
						sb = new StringBuilder(txt);
						sb.append(". ");
					}
					if (wordRangeText == null)
					{
						ArrayList wordNodes = XPathQuery.selectNodes(doc, String.format("%s/w", xpath), null);
						if (wordNodes != null && wordNodes.size() > 0)
						{
							int count = 0;
							for (XmlNode wordNode : (ArrayList<XmlNode>)wordNodes)
							{
								appendNodeText(sb, wordNode, doc);
								if (bShort && ++count >= 5)
									break;
							}
						}
					}

					// The enclosing comment-group's content-type, translated to Hebrew, becomes a
					// prefix in short form. With no group the prefix is empty, and the leading
					// space this leaves is removed by the later trim.
					ArrayList commentGroups = XPathQuery.selectNodes(doc, String.format("%s/ancestor::comment-group", xpath), null);
					String groupPrefix = "";
					if (AppUtils.sizeOf(commentGroups) > 0)
					{
						String contentType = XPathQuery.getAttributeValue((XmlNode)commentGroups.get(0), "content-type");
						if (!TextUtils.isEmpty(contentType))
							groupPrefix = stringByReplacingContentTypesWithHebrew(contentType);
					}
					displayText = sb.toString().replace("..", ".");
					displayText = displayText.replace(":.", ":");
					if (bShort)
						displayText = String.format("%s ד\"ה %s", groupPrefix, displayText);
				}
				else if (hasLabel)
				{
					// A label's text comes from its w descendants or, when there are none, from
					// the first child of the label through appendNodeText.
					ArrayList nodes2 = XPathQuery.selectNodes(doc, xpath + "/label//w", null);
					StringBuilder sb = new StringBuilder();
					if (nodes2 == null || nodes2.size() <= 0)
					{
						XmlNode labelWord = label.selectChildren(doc).get(0);
						appendNodeText(sb, labelWord, doc);
					}
					else
					{
						for (int i = 0; i < nodes2.size(); i++)
							appendNodeText(sb, (XmlNode)nodes2.get(i), doc);
					}
					displayText = sb.toString().trim();
				}
				else if (hasAltLabel)
				{
					// An altlabel is handled like a label, except that without w descendants the
					// first child's trimmed text is appended with no trailing space.
					ArrayList nodes2 = XPathQuery.selectNodes(doc, xpath + "/altlabel//w", null);
					StringBuilder sb = new StringBuilder();
					if (nodes2 == null || nodes2.size() <= 0)
					{
						XmlNode labelWord = alternateLabel.selectChildren(doc).get(0);
						String item = labelWord.getText(doc).trim();
						if (!TextUtils.isEmpty(item))
							sb.append(item);
					}
					else
					{
						for (int i = 0; i < nodes2.size(); i++)
							appendNodeText(sb, (XmlNode)nodes2.get(i), doc);
					}
					displayText = sb.toString().trim();
				}
				else
					displayText = "גמ' ";
			}

			// A title prefix applies only in short form. Footnote becomes a fixed Commentary label
			// on dramebex or tehillim volumes, or the localized chumash note label for a chumash
			// page read from a fragment. Any other title except translation is translated to
			// Hebrew, or to English when cantillationUsed is true.
			String noteTitle = "";
			if (bShort && nullSafeEquals(title, "Footnote") && AppState.isDramebexOrTehillim(activity))
			{
				noteTitle = "Commentary";
			}
			else if (bShort && nullSafeEquals(title, "Footnote") && (fragment != null && bIsChumash))
			{
				String lang = "en";
				// The label language comes from the element id: -org- or -heb- gives he, -fre-
				// gives fr, and anything else en.
				if (elementId.contains("-org-") || elementId.contains("-heb-"))
					lang = "he";
				else if (elementId.contains("-fre-"))
					lang = "fr";

				noteTitle = getNoteLabel("noteChumashLbl", lang);
			}
			else if (bShort && !nullSafeEquals(title, "translation"))
			{
				if (!cantillationUsed)
					noteTitle = stringByReplacingContentTypesWithHebrew(title);
				else
					noteTitle = stringByReplacingContentTypesWithEnglish(title);
			}
			else
				noteTitle = "";
			if (noteTitle == null)
				noteTitle = "";
			// A title already inside the text is dropped so it is not shown twice. An empty title
			// is contained in every string, so it simply stays empty.
			if (displayText.contains(noteTitle))
				noteTitle = "";

			// Only the short form loses the marks; long-form text keeps every Hebrew point and
			// accent.
			if (bShort)
			{
				// strip Hebrew cantillation marks and points, keeping the maqaf
				for (int i = 1425; i <= 1475; i++)
				{
					if (i == 1470)
						continue;
					// Each pass removes one code point from the whole string, 50 passes in all,
					// since 1425 to 1475 spans 51 values and 1470 is skipped.
					displayText = displayText.replace("" + (char) i, "");
				}
			}
			if (displayText != null)
				displayText = displayText.trim();
			if (noteTitle != null)
				noteTitle = noteTitle.trim();
			// word holds the trimmed word-range text when a words citation built one, and null
			// otherwise.
			String word = (wordRangeText != null) ? wordRangeText.trim() : wordRangeText;
			if (word != null)
			{
				if (bShort)
				{
					// A chumash fragment in footnote mode returns only the selected words, with
					// cantillation stripped, and skips the title, the element text and the closing
					// mark.
					if (fragment != null && fragment.footnoteMode)
					{
						word = stripCantillation(word);
						return word;
					}
					// Example: title T, text X and words W give T X "W". In long form with a word
					// range, word keeps just the selected words, because it is not reformatted.
					word = String.format("%s%s %s \"%s\"", noteTitle, "", displayText, word);
				}
			}
			else
				word = String.format("%s%s %s", noteTitle, "", displayText);
			// A left-to-right mark, U+200E, is appended after the text, and escaped quotes and
			// apostrophes from the XML are turned back into plain characters.
			word = (word + "\u200e").replace("&quot;", "\"").replace("&apos;", "'");
			return word;
		}
		catch (Exception e)
		{
			// Any exception in the steps above, including an unchecked get(0) on an empty list, is
			// logged here, and the method returns null.
			AppLog.logException(e);
			return null;
		}
	}


    private static ArrayList __cachedItems = null;
    private static HashMap __cache = null;


    /**
     * Looks up label with IosLocalizer.translate. When that gives null, label itself is returned
     * unchanged; otherwise each &quot; in the result becomes a plain double quote. The French and
     * Hebrew variants below follow the same steps with their own lookup.
     */
    public static String stringByReplacingContentTypesWithEnglish(String label)
    {
        AppLog.debug("stringByReplacingContentTypesWithEnglish");
        String localized = IosLocalizer.translate(label);
        if (localized == null) return label;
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

    /**
     * After AppUtil.normalizeLanguageCode, fr selects French, iw selects Hebrew, and every other
     * code falls through to English.
     */
    public static String stringByReplacingContentTypesForLanguage(String label, String userLang)
    {
        switch (AppUtil.normalizeLanguageCode(userLang))
        {
        case "fr":
            return stringByReplacingContentTypesWithFrench(label);
        case "iw":
            return stringByReplacingContentTypesWithHebrew(label);
        }
        return stringByReplacingContentTypesWithEnglish(label);
    }

    /**
     * Volume labels are made plural through pluralize; other labels are translated as they are.
     */
    public static String stringByLocalizingContentTypesForLanguage(String userLang, String label, boolean isVolume)
    {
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
        // Example: a [1 2] b becomes a  b with both blanks kept, and an empty [] is removed too,
        // since the class allows zero characters.
        return value.replaceAll("(?i)\\[[0-9 ]*\\]", "");
    }

    // Helper method to replace '[' and ']' with spaces
    public static String stringByReplacingBracketsWithSpaces(String value)
    {
        // Example: x[1] becomes x 1 followed by a space; bracket count and string length are
        // unchanged.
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
        // Each row comes from one matched node that passes the current rules. A list with fewer
        // than two rows is replaced by an empty one. An exception thrown part way through returns
        // the rows built so far, without the two-row check.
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
                    if (ContentHelper.getNonEmptyList(doc, nodeElem, "h1-title") != null)
                    {
                        label.append("<b>");
                        // The row's target id is the first orig-phrase reached by walking the
                        // first orig-statement, orig-statement-para and orig-sentence children in
                        // turn. A missing level makes get(0) throw into the outer catch, which
                        // ends the whole listing.
                        XPathQuery.XmlNode stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-statement").get(0);
                        stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, stmtParaNode, "orig-statement-para").get(0);
                        stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, stmtParaNode, "orig-sentence").get(0);
                        stmtParaNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, stmtParaNode, "orig-phrase").get(0);
                        phraseId = stmtParaNode.getAttribute("id");

                        ArrayList filteredSourceText = ContentHelper.getNonEmptyList(doc, nodeElem, "h1-title");
                        XPathQuery.XmlNode titleNode = (XPathQuery.XmlNode)filteredSourceText.get(0);
                        // The title words are the w children of h1-title when there are any, else
                        // the h1-title element itself, each followed by a space and wrapped in the
                        // b markers.
                        if (ContentHelper.getNonEmptyList(doc, titleNode, "w") != null)
                            filteredSourceText = ContentHelper.getNonEmptyList(doc, titleNode, "w");

                        for (int j = 0; j < filteredSourceText.size(); j++)
                        {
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
                            // When the orig-phrase found through orig-sentence has no id, the
                            // node's own first orig-phrase child supplies it.
                            if (phraseId == null)
                                phraseId = ((XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-phrase").get(0)).getAttribute("id");
                            ArrayList filteredSourceText = ContentHelper.getNonEmptyList(doc, nodeElem, "statement-nbr");
                            XPathQuery.XmlNode numberNode = (XPathQuery.XmlNode)filteredSourceText.get(0);
                            if (ContentHelper.getNonEmptyList(doc, numberNode, "w") != null)
                                filteredSourceText = ContentHelper.getNonEmptyList(doc, numberNode, "w");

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
                                // Words come from every orig-phrase below this node that qualifies
                                // for the contents. A node with none, or a query that throws, adds
                                // no row.
                                wordsNodes = XPathQuery.selectNodes(doc, ".//orig-phrase[(first-words and not(first-words[@toc-skip='yes'])) or toc-words]", nodeElem);
                            } catch (Exception xe) { }
                            if (wordsNodes == null || wordsNodes.size() == 0) continue;

                            // skip this node if one of its ancestors, up to three levels up, is excluded by the rules
                            XPathQuery.XmlNode phraseNode = (XPathQuery.XmlNode)ContentHelper.getNonEmptyList(doc, nodeElem, "orig-sentence").get(0);
                            ArrayList phrases = ContentHelper.getNonEmptyList(doc, phraseNode, "orig-phrase");
                            phraseNode = (XPathQuery.XmlNode)phrases.get(0);
                            phraseId = phraseNode.getAttribute("id");
                            // Only the first orig-phrase of the first orig-sentence is used, both
                            // for these ancestor checks and as the row's id.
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
                            // Each qualifying phrase adds its first-words and then its toc-words,
                            // using their w children when present, with one space after each word.
                            while (j < wordsNodes.size())
                            {
                                XPathQuery.XmlNode phw = (XPathQuery.XmlNode)wordsNodes.get(j);

                                ArrayList firstWords = ContentHelper.getNonEmptyList(doc, phw, "first-words");
                                ArrayList tocWords = ContentHelper.getNonEmptyList(doc, phw, "toc-words");

                                if (firstWords != null && ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)firstWords.get(0), "w") != null)
                                    firstWords = ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)firstWords.get(0), "w");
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
                                    tocWords = ContentHelper.getNonEmptyList(doc, (XPathQuery.XmlNode)tocWords.get(0), "w");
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
                                // Example: one, two three four five six loses its punctuation and
                                // is split on spaces, keeping one two three four five.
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
                    page.display = phraseId;
                    toc.add(page);
                }
            }
            // Fewer than two rows count as no contents, so a page with a single heading returns an
            // empty list.
            if (toc.size() < 2) toc = new ArrayList<LabelInfo>();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
        return toc;
    }

    /**
     * Only ids of the eight talmud families (bav or yer, in eng, heb, fre or vil) are parsed. For
     * tal-bav-eng-ber-2, the fifth part 2 parses to a non-zero number, so the fourth part ber is
     * returned. A fifth part that parses to 0, or does not parse, gives null, as does any other
     * id. An id of these families with fewer than five parts throws.
     */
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
            float version = ContentHelper.stringToFloat(arr[4]);
            if (version != 0)
                volumeCode = arr[3];
        }
        return volumeCode;
    }

    public static String formatReference(String reference)
    {
        if (reference == null) reference = "";
        // Example: a-b-c-d-0 contains no -s- part, so parts 2, 3 and 4 are used. The third value 0
        // is dropped, giving c:d:. Parts that getArrayItem gives as null become empty strings.
        String[] parts = reference.split("-");

        // format the references as "part2:part3:part"
        String t1;
        String t2;
        String t3;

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
        if (t3 == null || t3.equals("0")) t3 = "";
        return String.format("%s:%s:%s", t1, t2, t3);
    }




	/**
	 * Works in two passes. First, every element with type="dramebex" gets a smart-dramebex flag
	 * and an enabled-rules list built from getCurrentRules. Then, only with smart dramebex on, the
	 * Hashem term is swapped for the chosen word, and each processing-instruction placeholder
	 * found in the input is replaced in the result by generated XML. That XML holds rule content,
	 * name verses, the misheberach list or today's torah reading. Placeholders that are not
	 * handled stay in the text.
	 */
	public static String applyRules(MainActivity context, String text)
	{
        EventTracker.recordFlagEvent("xmlByApplyingRules");
		boolean smartDramebex = PreferenceUtils.getPrefBoolean(context, 2131887324);
        Set<String> rules = getCurrentRules(context, true);

		// add the smart-dramebex attribute and the enabled rules to the dramebex element
        Pattern pattern = getCachedPattern(" type=\"dramebex\"([^>]*)?>");
        // Example: rules a and b join to a"/><rule name="b, so the list reads <rule
        // name="a"/><rule name="b"/> in the set's iteration order. With no rules, the list holds
        // one rule with an empty name.
        String rulesClause = AppUtils.joinIterable(rules, "\"/><rule name=\"");
        // $1 keeps whatever attributes followed type="dramebex" in the original tag, so only the
        // two new items are inserted.
        String replace = String.format(" type=\"dramebex\" smart-dramebex=\"%s\"$1>" +
                                       "<enabled-rules><rule name=\"%s\"/></enabled-rules>",
				smartDramebex ? "on" : "off", rulesClause == null ? "" : rulesClause);
		String result = pattern.matcher(text).replaceAll(replace);

		if (smartDramebex)
		{
			// replacement for the name of Hashem
			String languageHashem = PreferenceUtils.getPrefString(context, 2131887167);
			String[] hashemTerms = context.getResources().getStringArray(R.array.language_hashem_array);
			// The position of the stored value in the resource array picks the term. Index 0, or
			// an unknown value giving -1, leaves the text alone, and indexes above 3 write HASHEM
			// back.
			int selected = Arrays.asList(hashemTerms).indexOf(languageHashem);
			if (selected > 0)
			{
                // Matches a Hashem element holding HASHEM, optionally wrapped in bold, italic or
                // bold-italic tags or other text. Those wrappers are kept as $1 and $2 around the
                // new term, and the case-insensitive flag from getCachedPattern also matches other
                // capitalizations.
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
			// Placeholders are searched in the original text, but the replacements are applied to
			// result, which already carries the dramebex and Hashem changes.
			Matcher matcher = pattern.matcher(text);

			while (matcher.find())
			{
                // A placeholder is replaced only when written with exactly one space before ?>,
                // because the search string is this trimmed directive followed by a space and ?>.
                String directive = text.substring( matcher.start(), matcher.end() ).trim();

                if( directive.contains("<?rule") )
                {
                    if( smartDramebex )
                    {
                        // A rule placeholder reads <?rule name file xpath ?>. tokens[1] is the
                        // rule that must be enabled, tokens[2] is the file loaded as
                        // tokens[2].xml, and tokens[3] is the XPath whose node values are
                        // inserted. An XPath containing a space is cut at that space.
                        String[] ruleTokens = directive.split( " " );
                        if( rules.contains(ruleTokens[1]) )
                        {
                            LibraryDataStore.FileRecord record = LibraryDataStore.loadFileRecord(context, String.format("%s.xml", ruleTokens[2] ), true, true, true, false);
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
                                    // The matched nodes' values are concatenated after
                                    // replaceOddChars. A file or query that fails is only logged,
                                    // and the placeholder then stays in place.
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
                else if( directive.equals("<?name_verses") )
                {
                    // Name verses are generated only when the amidah verses setting is on and
                    // initials are stored; otherwise the placeholder stays.
                    if (DramebexSettings.isShowPesukimAmidahEnabled(context) && (DramebexSettings.getNameVerseInitials(context) != null))
                    {
                        ArrayList<String> names = new ArrayList<>();

                        // A stored value like [a, b] loses its brackets, is split on commas, and
                        // each trimmed item becomes a key such as namea or nameb in
                        // PhraseTable.entries. Unknown keys add nothing, so the result can be an
                        // empty name_verses element.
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
                            String v = PhraseTable.entries.get(n);
                            if (v != null)
                                tdlg.append(String.format("<verse>%s</verse>", v));
                        }

                        tdlg.append("</name_verses>");

                        result = result.replace(String.format("%s ?>", directive), tdlg.toString());
                    }
                }
                else if( directive.equals("<?misheberachlist") )
                {
                    // The list is built only when getMisheberachFormula is positive. Rows with
                    // isDeleted = 0 are read; people with gender M go to males and every other
                    // value to females, and males are written first.
                    int publicMissisNum = DramebexSettings.getMisheberachFormula(context);
                    if (publicMissisNum > 0)
                    {
                        int numPeople = 0;
                        StringBuilder tdlg = new StringBuilder();

                        // add the section header
                        tdlg.append("<misheberachlist>");

                        String query = String.format("isDeleted = ?");
                        String[] args = new String[]{"0"};
                        Cursor c = context.getContentResolver().query(DramebexTable.misheberach.getUri(), null, query, args, null);
                        if (c.getCount() > 0)
                        {
                            ArrayList<PersonRecord> males = new ArrayList<>();
                            ArrayList<PersonRecord> females = new ArrayList<>();

                            while (c.moveToNext())
                            {
                                PersonRecord record = (PersonRecord)(BaseModel.fromCursor(PersonRecord.class, c));
                                if (record.gender.equals("M"))
                                    males.add(record);
                                else
                                    females.add(record);
                            }
                            c.close();

                            if (males.size() != 0)
                            {
                                // The heading's wording follows the count: one Hebrew/English pair
                                // for a single person and another for several.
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
                                // '{' follows z in ASCII, so a first name beginning with any code
                                // point below it (ASCII letters, digits, most punctuation) is
                                // marked eng with an English relation word. Names beginning above
                                // it, such as Hebrew letters, are marked heb.
                                if (m.firstName.charAt(0) < '{')
                                {
                                    encoding = "eng";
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
                                // The female heading has two forms: one when no male was listed,
                                // and one whose English starts with and when it follows the male
                                // list.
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
                                    relationship = m.gender.equals("M") ? "son of" : "daughter of";
                                }
                                else
                                {
                                    encoding = "heb";
                                    relationship = m.gender.equals("M") ? "\u05d1\u05b6\u05bc\u05df" : "\u05d1\u05b7\u05bc\u05ea";
                                }
                                tdlg.append(String.format("<misheberach id=\"%s\" class=\"%s\">%s %s %s</misheberach>", m.guid, encoding, m.firstName, relationship, m.motherName));
                            }
                            numPeople = males.size() + females.size();
                        } else
                            c.close();

                        // The public entry, a Loading... placeholder with class
                        // public_mishaberach, is added only when online, public misheberach is on
                        // and a sync token exists. Its heading starts with and when private names
                        // came before.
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

                        // The closing instruction and end tag are always added, so even with no
                        // names and no public entry the placeholder is replaced by headings alone.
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
                    // Picks one reading page id, checking in this order: Chanukah, a special
                    // reading day, a fast day, the mincha directives, Tisha B'Av, Rosh Chodesh and
                    // nearby days, Chol Hamoed, other non-yom-tov days by sedra, and otherwise a
                    // yom tov page.
                    boolean inIsrael = DramebexSettings.isInIsrael(context);
                    boolean inJerusalem = DramebexSettings.isInJerusalem(context);
                    boolean pronunciation = DramebexSettings.isPronunciationSet(context);

                    String sedraPageID = null;

                    // properly initialize the calendar
                    HebrewCalendarDate hd = new HebrewCalendarDate();
                    // A Jerusalem setting also sets Israel, so a Jerusalem-only choice gets the
                    // Israel readings as well.
                    if( inJerusalem && !inIsrael )
                        inIsrael = true;
                    hd.setInIsrael( inIsrael );
                    hd.setInJerusalem( inJerusalem );
                    hd.setPronunciation( pronunciation );

                    if (hd.isChanukah())
                    {
                        // Day of Chanukah counted from 1: in month 8, day 25 gives 1. In the next
                        // month, days are shifted by 5 or 6 depending on isKislevShort. For
                        // example, month 8 day 28 gives relDay 4 and id sae-26-64, or sae-26-64i
                        // in Israel.
                        int relDay = (hd.month == 8) ? (hd.day - 24) : (hd.isKislevShort() ? hd.day + 5 : hd.day + 6);
                        // The seventh day has two page variants, a and b, picked by
                        // isSpecialReadingDay, each with an i added in Israel.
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
                        // Chol Hamoed days count from day 15 as 1. Day 18 with festival 1 becomes
                        // 3 and day 19 with festival 2 becomes 4, and 80 is added. For example,
                        // day 17 gives 3 and id sae-26-83.
                        int absDay = hd.day - 14;
                        if ((absDay == 4) && (hd.festival == 1))
                            absDay = 3;
                        else if ((absDay == 5) && (hd.festival == 2))
                            absDay = 4;
                        sedraPageID = String.format("sae-26-%d", (80 + absDay));
                    }
                    else if (!hd.isYomTov())
                    {
                        // For other non-yom-tov days, the reading is the sedra of the coming plain
                        // Shabbos. A copy of the date, with the same location, pronunciation and
                        // custom settings, is stepped forward one day at a time until a Shabbos of
                        // none of the listed special kinds.
                        SedraCalculator sc = new SedraCalculator();
                        sc.setDate(hd);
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

                            // getCalendar's result is moved one day and set back, so the next loop
                            // test sees the new date.
                            Calendar calendar = shabbosDate.getCalendar();
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            shabbosDate.setCalendar( calendar );
                        }

                        // sedrah1 comes from today's date with false, and sedrah2 from the found
                        // Shabbos with true. When today has none (-1) and the Shabbos gives 0,
                        // index 53 is used instead.
                        int sedrah1 = sc.getSedraIndex(false);
                        sc.setDate(shabbosDate);
                        int sedrah2 = sc.getSedraIndex(true);
                        if ((sedrah1 == -1) && (sedrah2 == 0))
                            sedrah2 = 53;

                        if (sedrah2 != -1)
                        {
                            // The id is the index plus one in two digits; for example, index 0
                            // gives sae-26-01 and index 53 gives sae-26-54.
                            sedraPageID = String.format("sae-26-%02d", (sedrah2 + 1));
                        }
                        else
                            sedraPageID = null;
                    }
                    else
                        sedraPageID = String.format("sae-26-%d%s", (76 + hd.day), (hd.inIsrael ? "i" : ""));

                    LibraryDataStore.FileRecord record = LibraryDataStore.loadFileRecord(context, String.format("%s.xml", sedraPageID), true, true, true, false);
                    if (record != null)
                    {
                        try
                        {
                            XPathQuery.XmlDocument doc = XPathQuery.parseXml(record.fileText);
                            // Original-text placeholders take /page/originaltext/orig-section and
                            // translation placeholders take /page/translation/section. Each node's
                            // value is cleaned with replaceOddChars before it is inserted.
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




    /**
     * Adds link attributes to page XML. A page that already contains links-enabled="yes" is
     * returned as it is. With links unavailable or disabled, the page is only flagged nointernet.
     * Otherwise the SKU lists decide which book attributes get links-enabled, book-exists or
     * equiv-exists, and pages read online also rewrite app links into the sefaria form. In both
     * cases, offline and stored-link flags are checked at the end.
     */
    public static String disableLinks(Context context, String pageXml, boolean isAvailable, boolean isEnabled) {
        if (pageXml == null) {
            return null;
        }

        EventTracker.recordFlagEvent("xmlByDisablingLinksSync");
        // With DEFAULT_FLAG_OFF true, isAvailable is forced on, and the SKU list comes from
        // volumes with footnotes instead of volumes with links.
        Boolean defaultFlag = AppConstants.DEFAULT_FLAG_OFF;
        if (defaultFlag.booleanValue()) {
            isAvailable = true;
        }
        String xml = pageXml;
        // The early return fires for links-enabled="yes" anywhere in the text, including on
        // elements marked by an earlier pass, such as c-char or book attributes.
        if (xml.contains("links-enabled=\"yes\"")) {
            return xml;
        }
        boolean linksDisabled = !isAvailable || !isEnabled;
        if (linksDisabled) {
            if (!xml.contains("nointernet=\"true\"")) {
                // The attribute is inserted after every occurrence of <page in the text, not only
                // the first page tag.
                xml = xml.replace("<page", "<page nointernet=\"true\"");
            }
            if (xml.contains("links-enabled=\"yes\"")) {
                xml = xml.replace("links-enabled=\"yes\"", "");
            }
        } else {
            ArrayList availableSkus = new ArrayList();
            // The SKU list is loaded once and kept until clearCaches, and CHUMASH1 to CHUMASH7 are
            // added to it, so those seven are always sorted below.
            if (cachedItems == null) {
                if (defaultFlag) {
                    cachedItems = LibraryDataStore.getVolumeIdsWithFootnotes(context);
                } else {
                    cachedItems = LibraryDataStore.getVolumeIdsWithLinks(context);
                }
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
            // availableSkus is rebuilt on every call from the cached rows. Each row adds its own
            // sku, its chumash equivalence and, when commentary_equivalence is ALL, every other
            // volume with the same chumash_version.
            if (equivalenceVolumes != null) {
                Iterator it = equivalenceVolumes.iterator();
                boolean addedAllChumash = false;
                while (it.hasNext()) {
                    ContentValues contentValues = (ContentValues) it.next();
                    availableSkus.add(contentValues.getAsString("sku"));
                    String equivalence = contentValues.getAsString("chumash_equivalence");
                    // CHUMASHALL adds CHUMASH1 to CHUMASH7 once. After that, the chumash
                    // equivalences of later rows are no longer read at all; other values are added
                    // only if not already present.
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
                // Links already of the sefaria type are marked enabled and existing, with category
                // and book set to sefaria.
                xml = xml.replace("link-type=\"sefaria\"", "link-type=\"sefaria\" category=\"sefaria\" book=\"sefaria\" links-enabled=\"yes\" book-exists=\"true\"");
                // Rewrites app links of category sa whose attributes come in exactly this order.
                // The groups are 1 lid, 2 vol-id, 4 chapter-id, 5 verse-id and 7 comm-id; vol-name
                // and idformat are matched but not reused. The old uri is inside the match, so the
                // element ends up with the new uri.
                Matcher matcher = getCachedPattern("uri=\"[^\"]+\" link-type=\"app\" verified=\"[^\"]+\" lid=\"([^\"]+)\" category=\"sa\" book=\"sa\" vol-id=\"([^\"]+)\" vol-name=\"([^\"]+)\" chapter-id=\"([^\"]+)\" verse-id=\"([^\"]+)\" idformat=\"([^\"]+)\" comm-id=\"([^\"]+)\"").matcher(xml);
                StringBuffer buffer = new StringBuffer();
                while (matcher.find()) {
                    MatchResult result = matcher.toMatchResult();
                    String lid = result.group(1);
                    // vol-id and chapter-id must be integers, since their parse has no catch of
                    // its own and a failure leaves disableLinks. Only the verse has its own catch.
                    int section = Integer.parseInt(result.group(2));
                    int chapter = Integer.parseInt(result.group(4));
                    String verse = result.group(5);
                    try {
                        // Example: verse 7 becomes 07. A non-numeric verse is logged and kept as
                        // written.
                        verse = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(Integer.parseInt(verse))});
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    String commId = result.group(7);
                    String uri = "https://www.sefaria.org/api/texts";
                    // SA and SATR point at the section's Shulchan Arukh book followed by
                    // chapter.verse. SATR then appends a tilde and a second API base so the Tur
                    // part follows, and TR alone adds only the Tur book and chapter. Example:
                    // comm-id SA, vol-id 1, chapter 3, verse 7 ends with the Orach Chayim name and
                    // 3.07. Sections outside 1 to 4 add no book name.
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
                        uri = uri + String.format(Locale.US, "%d", new Object[]{Integer.valueOf(chapter)});
                    }
                    matcher.appendReplacement(buffer, String.format(Locale.US, "category=\"sefaria\" book=\"sefaria\" uri=\"%s\" link-type=\"sefaria\" lid=\"%s\" links-enabled=\"yes\" book-exists=\"true\"", new Object[]{uri, lid}));
                }
                matcher.appendTail(buffer);
                xml = buffer.toString();
            }
            // Each mishnah book link is rewritten to point at a mis-<language>-VV-CC-NN page with
            // two-digit numbers, and the original four attribute values are kept. For example,
            // volume 3, chapter 2, verse 10 gives book="ME03EI" and rxmlpage mis-eng-03-02-10 when
            // a page language attribute exists.
            Matcher matcher = getCachedPattern("book=\"mishnah\" vol-id=\"([^\"]+)\" vol-name=\"([^\"]+)\" chapter-id=\"([^\"]+)\" verse-id=\"([^\"]+)\"").matcher(xml);
            StringBuffer mishnahBuffer = new StringBuffer();
            while (matcher.find()) {
                try {
                    MatchResult result = matcher.toMatchResult();
                    String volume = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(result.group(1))});
                    String chapter = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(result.group(3))});
                    String verse = String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(result.group(4))});
                    // The greedy DOTALL match finds the last language attribute after a <page tag.
                    // Its group needs at least one character, so a found attribute gives eng; when
                    // none is found the value is org.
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
                    // A failed match is logged and ends the loop. appendTail then copies
                    // everything after the last replacement unchanged, so the later mishnah links
                    // keep their old form.
                    break;
                }
            }
            matcher.appendTail(mishnahBuffer);
            // Every c-char element is marked links-enabled, whatever the SKU lists hold.
            xml = mishnahBuffer.toString().replace("<c-char", "<c-char links-enabled=\"yes\"");
            StringBuilder existingBooks = new StringBuilder("(?i)book=\"(");
            StringBuilder enabledBooks = new StringBuilder("(?i)book=\"(");
            StringBuilder equivalentBooks = new StringBuilder("(?i)book=\"(");
            // pageType is the type of the first page tag; an original page also counts a SKU as
            // existing when its H, V or F edition is available.
            Matcher typeMatcher = getCachedPattern("<page[^>]* type=\"([^\"]+)\"").matcher(xml);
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
                    // Each SKU lands in one of three groups. It is existing when it is itself
                    // available, or on an original page when its H, V or F edition is. It is
                    // equivalent when offline and the H, V or F edition of its base SKU is
                    // available. Otherwise it is enabled, which covers every remaining SKU while
                    // online. Example: offline, SKU X, only HX available, non-original page: X
                    // becomes equivalent.
                    if (!(contains || (pageType.equals("original") && (availableSkus.contains(new StringBuilder().append("H").append(sku).toString()) || availableSkus.contains(new StringBuilder().append("V").append(sku).toString()) || availableSkus.contains(new StringBuilder().append("F").append(sku).toString()))))) {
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
                // Online, talmud, mishnah, tanach, rambam and chumash links that are enabled but
                // marked neither existing nor equivalent get book-exists too. Matches failing that
                // test get no replacement and are copied unchanged by the next append.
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
        // The nointernet flag is checked again here because the enabled branch adds it only before
        // its sefaria rewrite; both branches end with this check.
        if (!AppUtils.isNetworkConnected(context)) {
            xml = xml.contains("nointernet=\"true\"") ? xml : xml.replace("<page", "<page nointernet=\"true\"");
        }
        // With the stored-links preference off, the page gets nointernetlinks, added once like
        // nointernet.
        if (!PreferenceUtils.getPrefBoolean(context, R.string.pref_no_internet_allow_stored_links)
                && !xml.contains("nointernetlinks=\"true\"")) {
            xml = xml.replace("<page", "<page nointernetlinks=\"true\"");
        }
        EventTracker.recordEvent("xmlByDisablingLinksSync");
        return xml;
    }

    /**
     * Adds a Hebrew twin after each content-type or sec-type attribute, and after type attributes
     * whose value is statement, question, answer, inquiry or proof. For example, content-type="x"
     * becomes content-type="x", two spaces, then content-type-hebrew with the translation. A page
     * that already has content-type-hebrew is logged and still processed.
     */
    public static String replaceContentTypesWithHebrew2(String pageXml) {
        if (pageXml.contains("content-type-hebrew")) {
            AppLog.error("Already ran?");
        }
        EventTracker.recordFlagEvent("xmlByReplacingContentTypesWithHebrew");
        HashMap map = new HashMap();
        // Each distinct attribute and value pair becomes one map key, so repeated attributes are
        // translated once and then replaced everywhere by the replaceAll below.
        Matcher matcher = getCachedPattern("(content-type|sec-type)=\"([^\"]+)\"").matcher(pageXml);
        String hebrew;
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            String attribute = result.group(1);
            String value = result.group(2);
            String key = String.format("%s=\"%s\"", new Object[]{attribute, value});
            hebrew = IosLocalizer.translateHebrew(value).replace("\"", "&quot;");
            if (!TextUtils.isEmpty(hebrew)) {
                map.put(key, String.format("%s=\"%s\"  %s-hebrew=\"%s\"", new Object[]{attribute, value, attribute, hebrew}));
            }
        }
        // These five type values get type-hebrew attributes whenever their translation is
        // non-empty, whether or not the page uses them.
        String[] types = new String[]{"statement", "question", "answer", "inquiry", "proof"};
        for (String type : types) {
            hebrew = IosLocalizer.translateHebrew(type);
            if (!TextUtils.isEmpty(hebrew)) {
                map.put(String.format("type=\"%s\"", new Object[]{type}), String.format("type=\"%s\"  type-hebrew=\"%s\"", new Object[]{type, hebrew}));
            }
        }
        String output = pageXml;
        EventTracker.recordProperty("xmlByReplacingContentTypesWithHebrew", "beforeReplace");
        // Each key is used as a regular expression over the whole text. HashMap order decides
        // which replacement runs first.
        for (String key : (Set<String>) map.keySet()) {
            output = output.replaceAll(key, (String) map.get(key));
        }
        EventTracker.recordEvent("xmlByReplacingContentTypesWithHebrew");
        return output;
    }

    /**
     * Special spaces are normalized first. Then every fig start tag gets a blank before it and
     * every fig end tag a blank after it, so text next to a figure stays separated by a space.
     */
    public static String replaceOddChars(String str) {
        EventTracker.recordFlagEvent("xmlByReplacingOddChars");
        str = replaceSpecialSpaces(str);
        str = AppUtil.replaceAllOccurrences(str, "<fig", " <fig");
        str = AppUtil.replaceAllOccurrences(str, "</fig>", "</fig> ");
        EventTracker.recordEvent("xmlByReplacingOddChars");
        return str;
    }

    /**
     * Checks the node's rules children. With the restrict preference off, any rules child whose
     * enabled attribute is smart rejects the node. With it on, every rules child's enabled value
     * must be in set. No rules children means allowed. Example: restrict on, set {a}, one rules
     * child with enabled="b" gives false.
     */
    public static boolean rulesAllowed(Context context, XmlNode xmlNode, XmlDocument xmlDocument, Set set) {
        boolean restrictRulesets;
        String attributeName = "enabled";
        restrictRulesets = PreferenceUtils.getPrefBoolean(context, R.string.pref_restrict_rulesets);
        ArrayList rules = xmlNode.selectChildrenBy(xmlDocument, "rules");
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                String attribute = ((XmlNode) rules.get(i)).getAttribute(attributeName);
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



    private static LibraryDataStore.FileRecord fileRecord;

    /**
     * Collects the display options into one attribute string and inserts it after every <page in
     * pageXml. Along the way it may append translation, footnote, xref or commentary blocks before
     * </page> and rewrite the original text for tikun modes. state is compared with vilna, popup,
     * notes and translation; other values take the default branches. readerFragment and state must
     * not be null.
     */
    public static String buildPageXml(final MainActivity context, final ReaderFragment readerFragment, String state, String pageXml) {
        String customParmsXML = "";
        String translationLayout = "";
        String showTranslationInline = "sentence-by-sentence";
        String translation = "interlinear";
        boolean isTikunMode = false;
        boolean isShnayimMikraEnabled = false;
        boolean showShnayimMikraTranslation = false;

        // The vilna view always gets the main chumash view and linked book icons, whatever the
        // preferences hold.
        if (state.equals("vilna")) {
            customParmsXML += " chumashview=\"chumashmain\"";
            customParmsXML += " linked_book_icons=\"always\"";
        }

        // The onkelos, interlinear, shnayim mikra, tikun and rashi-font options are written only
        // when the fragment has no notes. Later checks still read isTikunMode and the shnayim
        // mikra flags, which then keep their false defaults.
        if (!readerFragment.hasNotes) {
            String highlightOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886893)
                    ? "yes" : "no";
            customParmsXML += String.format(" onk_highlight_differences=\"%s\"", highlightOnkelos);
            String highlightOnkelosColor = AppUtil.toHexColor(PreferenceUtils.getPrefInt(context, 2131886938));
            customParmsXML += String.format(" onk_highlight_differences_color=\"%s\"", highlightOnkelosColor);

            boolean interlinearView;
            if (state.equals("popup")) {
                interlinearView = PreferenceUtils.isPrefEqualTo(context, 2131886907, 2131887039);
            } else if (state.equals("notes")) {
                interlinearView = PreferenceUtils.isPrefEqualTo(context, 2131886897, 2131887039);
            } else {
                interlinearView = PreferenceUtils.isPrefEqualTo(context, 2131886892, 2131887039);
            }
            String interlinearValue;
            if (interlinearView) {
                interlinearValue = "yes";
            } else {
                translation = "default";
                interlinearValue = "no";
            }
            // A popup that is not interlinear writes no onk_interlinear attribute at all; every
            // other case writes yes or no.
            if (state.equals("popup") && !interlinearValue.equals("yes")) {
                //Do nothing
            } else {
                customParmsXML += String.format(" onk_interlinear=\"%s\"", interlinearValue);
            }

            String textVariants = PreferenceUtils.getPrefBoolean(context, 2131886911)
                    ? "yes" : "no";
            customParmsXML += String.format(" onk_text_variants=\"%s\"", textVariants);

            customParmsXML += String.format(" display_format=\"%s\"", translation);

            isShnayimMikraEnabled = PreferenceUtils.isPrefEqualTo(context, 2131886909, 2131887050);
            customParmsXML += String.format(" shnyanim_mikra=\"%s\"", isShnayimMikraEnabled ? "yes" : "no");

            showShnayimMikraTranslation = PreferenceUtils.getPrefBoolean(context, 2131886910);
            customParmsXML += String.format(" shnyanim_mikra_show_translation=\"%s\"", showShnayimMikraTranslation ? "yes" : "no");

            // The five checks run in turn, so with one stored value exactly one mode, or none,
            // results. isTikunMode is true for every mode except none.
            String tikunMode = "none";
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887052)) {
                tikunMode = "intermediate1";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887053)) {
                tikunMode = "intermediate2";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887054)) {
                tikunMode = "intermediate3";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887055)) {
                tikunMode = "intermediate4";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887056)) {
                tikunMode = "full";
                isTikunMode = true;
            }
            customParmsXML += String.format(" tikun_mode=\"%s\"", tikunMode);

            if (state.equals("vilna")) {
                // Rewrite the original text section according to the selected tikun mode
                int startPos = pageXml.indexOf("<originaltext");
                // Only the first originaltext element is rewritten. endPos is the index after the
                // 15-character end tag plus one more character. When the element is missing,
                // startPos is -1 and the whole page is rewritten; a start at index 0 is treated
                // the same way.
                int endPos = pageXml.indexOf("</originaltext>") + 16;
                String newTags = pageXml;
                if (startPos > 0) {
                    newTags = pageXml.substring(startPos, endPos);
                }
                String oldTags = newTags;
                // full and intermediate4 both use stripInvalidChars, intermediate2 stripPointing
                // and intermediate3 stripVowels, while intermediate1 leaves the text as it is.
                if (tikunMode.equals("full")) {
                    newTags = stripInvalidChars(oldTags);
                } else if (tikunMode.equals("intermediate1")) {
                } else if (tikunMode.equals("intermediate2")) {
                    newTags = stripPointing(oldTags);
                } else if (tikunMode.equals("intermediate3")) {
                    newTags = stripVowels(oldTags);
                } else if (tikunMode.equals("intermediate4")) {
                    newTags = stripInvalidChars(oldTags);
                }
                // This is a reference comparison. It skips the page-wide replace for
                // intermediate1, where newTags is still the same object as oldTags.
                if (oldTags != newTags) {
                    pageXml = pageXml.replace(oldTags, newTags);
                }
            }

            String rashiView = PreferenceUtils.isPrefEqualTo(context, 2131886908, 2131887047)
                    ? "block" : "rashi";
            customParmsXML += String.format(" rashi_font=\"%s\"", rashiView);
            if (PreferenceUtils.getPrefBoolean(context, 2131886865)) {
                customParmsXML += String.format(" show_comment_indicator=\"%s\"", "yes");
            }

        }

        // Numeric verse numbers apply only to the vilna and notes views.
        if ((state.equals("vilna") || state.equals("notes")) &&
                PreferenceUtils.getPrefBoolean(context, 2131886903)) {
            customParmsXML += String.format(" verse-nbr-fmt=\"%s\"", "numeric");
        }

        // Each later match overrides the earlier one, and the default is off.
        String breakByPara = "off";
        if (PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887044)) {
            breakByPara = "break";
        }
        if (PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887045)) {
            breakByPara = "symbol";
        }
        if (PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887046)) {
            breakByPara = "flower";
        }
        customParmsXML += String.format(" break_by_para=\"%s\"", breakByPara);

        // Verse mode for vilna and translation comes from one preference and for notes from
        // another; popup never uses verse mode here.
        boolean showVerse = false;
        if ((state.equals("vilna") || state.equals("translation")) &&
                PreferenceUtils.isPrefEqualTo(context, 2131886932, 2131887060)) {
            showVerse = true;
        }
        if (state.equals("notes") &&
                PreferenceUtils.isPrefEqualTo(context, 2131886902, 2131887060)) {
            showVerse = true;
        }
        customParmsXML += String.format(" page_mode=\"%s\"", showVerse ? "verse" : "chapter");

        // The notes view always hides the header and uses the lower window, and
        // only_show_highlighted follows verse mode.
        if (state.equals("notes")) {
            customParmsXML += " chumashview=\"lowerwindow\"";
            customParmsXML += " hide_header=\"yes\"";

            customParmsXML += String.format(" only_show_highlighted=\"%s\"", showVerse ? "yes" : "no");

            boolean showOriginalText = PreferenceUtils.getPrefBoolean(context, 2131886854);
            customParmsXML += String.format(" show_original=\"%s\"", showOriginalText ? "yes" : "no");

            boolean showTranslation = PreferenceUtils.getPrefBoolean(context, 2131886857);
            customParmsXML += String.format(" show_translation_inline=\"%s\"", showTranslation ? "sentence-by-sentence" : "off");

            boolean showCommentInline = PreferenceUtils.getPrefBoolean(context, 2131886852);
            customParmsXML += String.format(" show_commentary_inline=\"%s\"", showCommentInline ? "yes" : "no");

            boolean notesTextView = PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);

            // In verse mode, the notes view appends the current sentence and, with inline
            // commentary, footnotes. All footnotes are added when a current commentary is set,
            // otherwise only those the sentence's xrefs point to. A failed query only prints a
            // stack trace, and that block is then left out.
            if (showVerse) {

                try {
                    String xpathQuery1 = String.format("//sentence[@rid='%s']", readerFragment.currentCommentId);
                    XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                    String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery1);
                    pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (showCommentInline) {
                    String xpathQuery2 = "//footnote";
                    if (!ChumashVersions.hasCurrentCommentary(context)) {
                        xpathQuery2 = String.format("//footnote[@id=//sentence[@rid='%s']//xref[@ref-type='footnote']/@rid]", readerFragment.currentCommentId);
                    }
                    try {
                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery2);
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Outside verse mode, every sentence is appended once any of the three notes
                // options is on, and footnotes are appended only when
                // AppState.isSampleUpdateNeeded is also true.
                if (showCommentInline || showTranslation || notesTextView) {
                    try {
                        String xpathQuery1 = "//sentence";

                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery1);
                        pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (showCommentInline && AppState.isSampleUpdateNeeded(context)) {
                    try {
                        String xpathQuery2 = "//footnote";
                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery2);
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Views other than translation and popup get the current commentary's comment-groups
        // inserted before </commentaries>. show_original_commentary is set only when that query
        // found something.
        if (ChumashVersions.hasCurrentCommentary(context) &&
                !AppUtils.nullSafeEquals(state, "translation") && !AppUtils.nullSafeEquals(state, "popup")) {

            try {
                String xpathQuery = String.format("//comment-group[@content-type='%s']", ChumashVersions.getCurrentCommentary(context));
                XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery);

                if (queryResult.length() > 0) {
                    pageXml = pageXml.replace("</commentaries>", String.format("%s</commentaries>", queryResult));
                    customParmsXML += " show_original_commentary=\"yes\"";
                }
            } catch (Exception e) {
                AppLog.error("RBUtilities", e);
            }
        }


        // Commentary stays on unless a tikun mode is active and the preference read here is set.
        // All later commentary and footnote blocks depend on this flag.
        boolean showCommentary = !isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886921);

        // The talmud block and the elucidated options need commentary shown, a current commentary,
        // and page info that names one.
        if (showCommentary && ChumashVersions.hasCurrentCommentary(context) && readerFragment.pageInfo.commentary != null) {
            try {
                if (!AppUtils.nullSafeEquals(state, "translation") && !AppUtils.nullSafeEquals(state, "popup")) {
                    XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                    String queryResult = XPathQuery.selectText(xmlDoc, "//talmud");
                    pageXml = pageXml.replace("</page>", String.format("%s</page>", queryResult));
                }

                PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);

                // The defaults come from the verse-mode or chapter-mode keys. The translation,
                // notes and popup states replace all three with their own keys, and popup never
                // intersperses.
                boolean digPref = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886929 : 2131886846);
                boolean interspersedPref = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886931 : 2131886848);
                String type = PreferenceUtils.getPrefString(context, showVerse ? 2131886930 : 2131886847);
                if (state.equals("translation")) {
                    digPref = PreferenceUtils.getPrefBoolean(context, 2131886926);
                    interspersedPref = PreferenceUtils.getPrefBoolean(context, 2131886928);
                    type = PreferenceUtils.getPrefString(context, 2131886927);
                } else if (state.equals("notes")) {
                    digPref = PreferenceUtils.getPrefBoolean(context, 2131886895);
                    interspersedPref = PreferenceUtils.getPrefBoolean(context, 2131886898);
                    type = PreferenceUtils.getPrefString(context, 2131886896);
                } else if (state.equals("popup")) {
                    digPref = PreferenceUtils.getPrefBoolean(context, 2131886905);
                    type = PreferenceUtils.getPrefString(context, 2131886906);
                    interspersedPref = false;
                }

                // Example: digPref true, interspersed false and type T give
                // elucidated-commentary="on" interspersed="off" elucidated-layout="T".
                customParmsXML += String.format(" elucidated-commentary=\"%s\" interspersed=\"%s\" elucidated-layout=\"%s\"",
                        digPref ? "on" : "off", interspersedPref ? "on" : "off", type);

                if (state.equals("popup") && digPref) {
                    customParmsXML += " elucidated_commentary=\"yes\"";
                }

                // Only the vilna and notes views also carry the commentary name, version, title
                // and location, with empty strings for a missing title or location.
                if (state.equals("vilna") || state.equals("notes")) {
                    customParmsXML += String.format(" commentary=\"%s\" version=\"%s\" commentary-title=\"%s\" orig-commentary-location=\"%s\"",
                            ChumashVersions.getCurrentCommentary(context), ChumashVersions.getCurrentChumashVersion(context),
                            readerFragment.pageInfo.commentaryTitle != null ? readerFragment.pageInfo.commentaryTitle : "",
                            readerFragment.pageInfo.commentaryLocation != null ? readerFragment.pageInfo.commentaryLocation : "");
                }
                AppLog.info("RBUtilities", "additionalAttrib=" + customParmsXML);


            } catch (Exception e) {
                AppLog.error("RBUtilities", e);
            }
        }

        // The verse-mode and chapter-mode blocks both write show_onkelos, show_side_headings and
        // show_mesoretic_note. They differ in the default-state preference keys, in how tikun mode
        // hides onkelos, and in which translation blocks they append.
        if (showVerse) {

            // In verse mode, a tikun mode without the onkelos preference hides onkelos only in
            // vilna and translation; other states read their own keys.
            if ((isTikunMode && !PreferenceUtils.getPrefBoolean(context, 2131886924)) && (state.equals("vilna") || state.equals("translation"))) {
                customParmsXML += String.format(" show_onkelos=\"%s\"", "no");
            } else {
                boolean hasOnkelos;
                switch (state) {
                    case "translation":
                        hasOnkelos = false;
                        break;
                    case "notes":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886853);
                        break;
                    case "popup":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886878);
                        break;
                    default:
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886871);
                        break;
                }
                customParmsXML += String.format(" show_onkelos=\"%s\"", hasOnkelos ? "yes" : "no");
            }

            // vilna and translation compare one preference with a fixed value, popup reads a
            // boolean, and notes compares the notes text-view preference. Any other state gets no
            // side headings.
            boolean showSideHeadings;
            if (state.equals("translation") || state.equals("vilna")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886925, 2131887058);
            } else if (state.equals("popup")) {
                showSideHeadings = PreferenceUtils.getPrefBoolean(context, 2131886881);
            } else if (state.equals("notes")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);
            } else {
                showSideHeadings = false;
            }
            customParmsXML += String.format(" show_side_headings=\"%s\"", showSideHeadings ? "yes" : "no");

            boolean showMesoretic;
            switch (state) {
                case "translation":
                    showMesoretic = false;
                    break;
                case "notes":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886851);
                    break;
                case "popup":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886876);
                    break;
                default:
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886869);
                    break;
            }
            customParmsXML += String.format(" show_mesoretic_note=\"%s\"", showMesoretic ? "yes" : "no");

            // current-verse-id tells the page which verse is current, and popup does not get it.
            if (state.equals("vilna") || state.equals("translation") || state.equals("notes")) {
                customParmsXML += String.format(" current-verse-id=\"%s\"", readerFragment.currentCommentId);
            }

            if ("translation".equals(state)) {
                if (PreferenceUtils.getPrefBoolean(context, 2131886884)) {
                    customParmsXML += " footnotes=\"inline\"";
                }
                if (!PreferenceUtils.getPrefBoolean(context, 2131886883)) {
                    customParmsXML += " hidenoteindicator=\"yes\"";
                }
            }
            // The notes view writes neither inline translation attribute in verse mode.
            if (!state.equals("notes")) {
                String translationViewMode;
                String inlineLayout = "off";
                if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887032)) {
                    translationViewMode = "phrase-by-phrase|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887033)) {
                    translationViewMode = "phrase-by-phrase|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887034)) {
                    translationViewMode = "phrase-by-phrase|stacked";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887035)) {
                    translationViewMode = "sentence-by-sentence|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887036)) {
                    translationViewMode = "sentence-by-sentence|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887037)) {
                    translationViewMode = "sentence-by-sentence|stacked";
                } else {
                    translationViewMode = "off";
                }
                // The view mode value holds "<inline mode>|<layout>"
                String viewMode;
                // The mode string splits at the bar: phrase-by-phrase|stacked gives the view mode
                // phrase-by-phrase and the layout stacked, and off skips the split.
                if (!translationViewMode.equals("off") && translationViewMode.contains("|")) {
                    String[] tokens = translationViewMode.split("\\|");
                    if (tokens.length >= 1) {
                        translationLayout = tokens[1];
                    }
                    viewMode = tokens[0];
                } else {
                    viewMode = "off";
                    translationLayout = "off";
                }
                // Inline translation needs footnotes hidden, no notes, and no tikun mode that
                // hides translation. With shnayim mikra translation on, the inline mode keeps its
                // sentence-by-sentence default and the layout stays off.
                if (!readerFragment.footnotesShown && !readerFragment.hasNotes && (!isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886922))) {
                    if (!isShnayimMikraEnabled || !showShnayimMikraTranslation) {
                        showTranslationInline = viewMode;
                        inlineLayout = translationLayout;
                    }
                } else {
                    showTranslationInline = "off";
                }
                customParmsXML += String.format(" show_translation_inline=\"%s\"", showTranslationInline);
                customParmsXML += String.format(" translation_inline_layout=\"%s\"", inlineLayout);
            }

            // In verse mode the vilna view appends the current sentence, then footnotes when
            // commentary is shown and its preference is on, then xref phrases when theirs is. One
            // parsed document serves all three queries.
            if ("vilna".equals(state) && readerFragment.getBookPath() != null) {

                try {

                    String xpathQuery1 = String.format("//sentence[@rid='%s']", readerFragment.currentCommentId);

                    XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                    String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery1);
                    pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));

                    // With no current commentary, only the footnotes referenced from the current
                    // sentence's xrefs are appended; with one, all footnotes are.
                    if (showCommentary && PreferenceUtils.getPrefBoolean(context, 2131886870)) {
                        String xpathQuery2 = "//footnote";
                        if (!ChumashVersions.hasCurrentCommentary(context)) {
                            xpathQuery2 = String.format("//footnote[@id=//sentence[@rid='%s']//xref[@ref-type='footnote']/@rid]", readerFragment.currentCommentId);
                        }
                        queryResult = XPathQuery.selectText(xmlDoc, xpathQuery2);
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    }

                    if (PreferenceUtils.getPrefBoolean(context, 2131886866)) {
                        queryResult = XPathQuery.selectText(xmlDoc, "//phrase/xref/..");
                        pageXml = pageXml.replace("</page>", String.format("<xref-group>%s</xref-group></page>", queryResult));
                    }
                } catch (Exception e) {
                    AppLog.error("RBUtilities", e);
                }
            }

        } else {

            // In chapter mode a tikun mode hides onkelos in every state unless the preference is
            // set.
            if (isTikunMode && !PreferenceUtils.getPrefBoolean(context, 2131886924)) {
                customParmsXML += String.format(" show_onkelos=\"%s\"", "no");
            } else {
                boolean hasOnkelos;
                switch (state) {
                    case "translation":
                        hasOnkelos = false;
                        break;
                    case "notes":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886853);
                        break;
                    case "popup":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886878);
                        break;
                    default:
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886862);
                        break;
                }
                customParmsXML += String.format(" show_onkelos=\"%s\"", hasOnkelos ? "yes" : "no");
            }

            if (!state.equals("notes")) {

                String translationViewMode;
                if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887032)) {
                    translationViewMode = "phrase-by-phrase|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887033)) {
                    translationViewMode = "phrase-by-phrase|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887034)) {
                    translationViewMode = "phrase-by-phrase|stacked";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887035)) {
                    translationViewMode = "sentence-by-sentence|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887036)) {
                    translationViewMode = "sentence-by-sentence|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887037)) {
                    translationViewMode = "sentence-by-sentence|stacked";
                } else {
                    translationViewMode = "off";
                }

                String viewMode;
                // Here the tikun check also guards the split, so a hiding tikun mode turns both
                // the view mode and the layout off.
                if (!translationViewMode.equals("off") && translationViewMode.contains("|") && (!isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886922))) {
                    String[] tokens = translationViewMode.split("\\|");
                    if (tokens.length >= 1) {
                        translationLayout = tokens[1];
                    }
                    viewMode = tokens[0];
                } else {
                    viewMode = "off";
                    translationLayout = "off";
                }
                // With shnayim mikra translation on, only the layout is turned off and the inline
                // mode keeps its sentence-by-sentence default; footnotes or notes turn both off.
                if (!readerFragment.footnotesShown && !readerFragment.hasNotes && (!isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886922))) {
                    if (isShnayimMikraEnabled && showShnayimMikraTranslation) {
                        translationLayout = "off";
                    } else {
                        showTranslationInline = viewMode;
                    }
                } else {
                    translationLayout = "off";
                    showTranslationInline = "off";
                }
                customParmsXML += String.format(" show_translation_inline=\"%s\"", showTranslationInline);
                customParmsXML += String.format(" translation_inline_layout=\"%s\"", translationLayout);
            }

            boolean showSideHeadings;
            if (state.equals("translation") || state.equals("vilna")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886925, 2131887058);
            } else if (state.equals("popup")) {
                showSideHeadings = PreferenceUtils.getPrefBoolean(context, 2131886881);
            } else if (state.equals("notes")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);
            } else {
                showSideHeadings = false;
            }
            customParmsXML += String.format(" show_side_headings=\"%s\"", showSideHeadings ? "yes" : "no");

            boolean showMesoretic;
            switch (state) {
                case "translation":
                    showMesoretic = false;
                    break;
                case "notes":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886851);
                    break;
                case "popup":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886876);
                    break;
                default:
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886860);
                    break;
            }
            customParmsXML += String.format(" show_mesoretic_note=\"%s\"", showMesoretic ? "yes" : "no");
            if ("translation".equals(state)) {
                if (PreferenceUtils.getPrefBoolean(context, 2131886884)) {
                    customParmsXML += " footnotes=\"inline\"";
                }
                if (!PreferenceUtils.getPrefBoolean(context, 2131886883)) {
                    customParmsXML += " hidenoteindicator=\"yes\"";
                }
            }

            if ("vilna".equals(state) && readerFragment.getBookPath() != null) {

                // In chapter mode, the vilna view's inputs are read again here from the same
                // preference keys as above.
                boolean isTranslInterlven = PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887031);
                boolean isShnayimMikraEnabled2 = PreferenceUtils.isPrefEqualTo(context, 2131886909, 2131887050);
                boolean showShnayimMikraTranslation2 = PreferenceUtils.getPrefBoolean(context, 2131886910);
                boolean sidebySidePasuk = PreferenceUtils.isPrefEqualTo(context, 2131886925, 2131887058);
                boolean individualCommentary = PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887043);
                try {
                    // The full //section translation is appended unless isTranslInterlven and
                    // individualCommentary are both true, sidebySidePasuk is false, and shnayim
                    // mikra translation is not on.
                    if (!isTranslInterlven || (isShnayimMikraEnabled2 && showShnayimMikraTranslation2) || sidebySidePasuk || !individualCommentary) {
                        String xpathQuery2 = "//section";
                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectTextFiltered(xmlDoc, xpathQuery2, null);
                        pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));
                    }
                    if (showCommentary && PreferenceUtils.getPrefBoolean(context, 2131886861)) {
                        String queryResult = XPathQuery.selectText(XPathQuery.parseXml(readerFragment.getBookPath()), "//footnote");
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    }
                    if (PreferenceUtils.getPrefBoolean(context, 2131886866)) {
                        String queryResult = XPathQuery.selectText(XPathQuery.parseXml(readerFragment.getBookPath()), "//phrase/xref/..");
                        pageXml = pageXml.replace("</page>", String.format("<xref-group>%s</xref-group></page>", queryResult));
                    }
                } catch (Exception e) {
                    AppLog.error("RBUtilities", e);
                }
            }
        }

        // Each state has its own four commentary preference keys; the default state picks the
        // verse-mode or chapter-mode key for each.
        if (showCommentary) {

            boolean hasRashi;
            boolean hasBaalHaturim;
            boolean hasPirush;
            boolean hasIsch;

            switch (state) {
                case "notes":
                    hasRashi = PreferenceUtils.getPrefBoolean(context, 2131886856);
                    hasBaalHaturim = PreferenceUtils.getPrefBoolean(context, 2131886849);
                    hasPirush = PreferenceUtils.getPrefBoolean(context, 2131886855);
                    hasIsch = PreferenceUtils.getPrefBoolean(context, 2131886850);
                    break;
                case "popup":
                    hasRashi = PreferenceUtils.getPrefBoolean(context, 2131886880);
                    hasBaalHaturim = PreferenceUtils.getPrefBoolean(context, 2131886874);
                    hasPirush = PreferenceUtils.getPrefBoolean(context, 2131886879);
                    hasIsch = PreferenceUtils.getPrefBoolean(context, 2131886875);
                    break;
                default:
                    hasRashi = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886873 : 2131886864);
                    hasBaalHaturim = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886867 : 2131886858);
                    hasPirush = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886872 : 2131886863);
                    hasIsch = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886868 : 2131886859);
                    break;
            }

            customParmsXML += String.format(" show_rashi=\"%s\"", hasRashi ? "yes" : "no");
            customParmsXML += String.format(" show_baal_haturim=\"%s\"", hasBaalHaturim ? "yes" : "no");
            customParmsXML += String.format(" show_pirush=\"%s\"", hasPirush ? "yes" : "no");
            customParmsXML += String.format(" show_isch=\"%s\"", hasIsch ? "yes" : "no");

        }

        // Every occurrence of <page gets the attributes, each of which starts with a space. For
        // example, ' a="1"' turns <page ...> into <page a="1" ...>.
        return pageXml.replace("<page", "<page" + customParmsXML);
    }


    // region Static Variables

    // endregion Static Variables

    private static boolean appendNodeText(StringBuilder sbXml, XmlNode node, XmlDocument document) {
        // Returns whether anything was appended; callers use this to count words. Null inputs and
        // blank text append nothing.
        if (node == null || document == null) {
            return false;
        }

        String text = node.getText(document).trim();
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // Decoration letters are appended without a trailing space so they join the following
        // text; every other node gets one space after it.
        String name = node.getName();
        if (AppUtils.nullSafeEquals(name, "drop-cap")
                || AppUtils.nullSafeEquals(name, "oversized-letter")
                || AppUtils.nullSafeEquals(name, "undersized-letter")
                || AppUtils.nullSafeEquals(name, "suspended-letter")) {
            sbXml.append(text);
        } else {
            sbXml.append(text).append(" ");
        }
        return true;
    }

    /**
     * With toOrg, -org- becomes the current chumash version tag; without it, the version tag
     * becomes -org-. For example, version v with toOrg true turns a-org-1 into a-v-1. With no
     * current version, data is returned unchanged.
     */
    public static String toggleOrgTag(Context context, String data, boolean toOrg) {
        String prefChumashTab = ChumashVersions.getCurrentChumashVersion(context);
        if (prefChumashTab != null) {
            if (toOrg) {
                return data.replace("-org-", String.format("-%s-", prefChumashTab));
            }
            return data.replace(String.format("-%s-", prefChumashTab), "-org-");
        }
        return data;
    }

    /**
     * Tags are checked in this order: the commentary tags, then -onk-, then -eng- outside
     * footnotes unless the tab is translation, then -org- unless the tab is vilna, then -fn-. The
     * first match returns its own preference. A null string gives false, and a string matching
     * none of them gives true.
     */
    public static boolean shouldShowTagWarning(Context context, String data, String prefChumashTab) {
        if (data == null) {
            return false;
        }

        for (String warningTag : new String[]{"-rsh-", "-bht-", "-pirush-", "-isch-"}) {
            if (data.contains(warningTag)) {
                return PreferenceUtils.getPrefBoolean(context, 2131886912);
            }
        }
        if (data.contains("-onk-")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886914);
        }
        if (data.contains("-eng-") && !data.contains("-fn-") && !AppUtils.nullSafeEquals(prefChumashTab, "translation")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886916);
        }
        if (data.contains("-org-") && !AppUtils.nullSafeEquals(prefChumashTab, "vilna")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886915);
        }
        if (data.contains("-fn-")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886913);
        }
        return true;
    }

    /**
     * Special spaces go first, so the collapse of repeated blanks sees plain spaces. For example,
     * a  ( ) b: becomes a b: the empty parentheses turn into a space, the blank run collapses, and
     * the final colon is dropped.
     */
    public static String cleanText(String data) {
        EventTracker.recordFlagEvent("cleanString");

        data = replaceOddChars(data);
        // Paired single quotes, two apostrophes, curly and low double quotes all become a straight
        // double quote, and each em dash gets a space on both sides.
        data = data.replace("‘‘", "\"").replace("''", "\"").replace("“", "\"").replace("„", "\"");
        data = data.replace("—", " — ");
        data = data.replaceAll("\\(\\s*\\)", " ");
        data = data.replaceAll("[ ]{2,}", " ");

        data = data.replaceAll("\\[[0-9 ]*\\]", "");
        data = data.replaceAll(":$", "");

        // The class lists U+0591 to U+05C3 except the maqaf, U+05BE, so hyphen-joined Hebrew words
        // keep their joiner while points and accents are removed.
        StringBuilder accentedChars = new StringBuilder("[");
        for (int i = 0x591; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                accentedChars.append((char) i);
            }
        }

        accentedChars.append("]");
        data = data.replaceAll(accentedChars.toString(), "");

        data = data.trim();

        EventTracker.recordEvent("cleanString");
        return data;
    }
    /**
     * Drops the volume lists and the cached page row, so the next disableLinks and formatCitation
     * calls reload them. The processed book text, the compiled patterns and the rules are kept;
     * clearSeenKeys drops the rules.
     */
    public static void clearCaches() {
        cachedItems = null;
        cachedLinks = null;
        cachedPageValues = null;
    }

    /**
     * Makes getCurrentRules rebuild the day and evening tags on its next call.
     */
    public static void clearSeenKeys() {
        cachedRules = null;
    }

    /**
     * Removes the same character class as the last step of cleanText, plus every | character. Null
     * or empty input is returned as it is.
     */
    public static String stripCantillation(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        StringBuilder regex = new StringBuilder("[");
        int start = 0x591;

        for (int i = start; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");

        data = data.replaceAll(regex.toString(), "");
        data = data.replace("|", "");

        return data;
    }

    /**
     * Removes colons, asterisks and | together with U+0591 to U+05C3 except the maqaf. Each maqaf
     * then becomes a space, so joined words come apart.
     */
    public static String stripInvalidChars(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        StringBuilder regex = new StringBuilder("[:*\\|");
        int start = 0x591;
        for (int i = start; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");
        data = data.replaceAll(regex.toString(), "");
        // Runs after the class removal, which left the maqaf in place, so each maqaf can become a
        // space here.
        data = data.replace("־", " ");
        return data;
    }

    /**
     * The range starts at U+05AF instead of U+0591, so U+0591 to U+05AE stay and only U+05AF to
     * U+05C3, minus the maqaf, are removed.
     */
    public static String stripPointing(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder regex = new StringBuilder("[");
        int start = 0x05AF;

        for (int i = start; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");

        text = text.replaceAll(regex.toString(), "");
        return text;
    }

    /**
     * Removes only U+0591 to U+05AE; together with stripPointing this splits the U+0591 to U+05C3
     * range at U+05AF.
     */
    public static String stripVowels(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        StringBuilder regex = new StringBuilder("[");
        int start = 0x591;

        for (int i = start; i <= 0x5AE; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");
        data = data.replaceAll(regex.toString(), "");

        return data;
    }

    /**
     * Returns containsHebrew's result: true only for non-empty text with at least one character
     * from the Hebrew block.
     */
    public static boolean isEmptyText(CharSequence text) {
        return containsHebrew(text);
    }

    /**
     * Example: 12b.xml becomes 12.5 and 12a.xml becomes 12. Input that is not a number after these
     * replacements throws NumberFormatException.
     */
    public static float parseVersionFloat(String versionString) {
        return Float.valueOf(versionString.replace("a", "").replace("b", ".5").replace(".xml", ""));
    }

    /**
     * Both suffix letters are dropped, so 12b.xml and 12a.xml both give 12.
     */
    public static int parseVersionInt(String versionString) {
        return Integer.valueOf(versionString.replace("a", "").replace("b", "").replace(".xml", ""));
    }

    /**
     * Turns an empty child list into null, so callers only test for null. A null from
     * selectChildrenBy passes through unchanged.
     */
    public static ArrayList getNonEmptyList(XmlDocument template, XmlNode node, String childPath) {
        ArrayList list = node.selectChildrenBy(template, childPath);
        if ((list != null) && (list.size() == 0))
            return null;
        return list;
    }

    /**
     * Keeps only ASCII letters and digits, the Hebrew letters alef to tav, the listed quote marks,
     * colon, double quote, hyphen, parentheses, brackets, period and space. Every other character,
     * including Hebrew points, is removed before cleanText runs.
     */
    public static String sanitizeText(String text) {
        Pattern cleaner = getCachedPattern("[^a-zA-Z0-9א-ת‘‘’“„:\"\\-\\(\\)\\[\\]\\. ]");
        Matcher matcher = cleaner.matcher(text);
        String ret = matcher.replaceAll("");
        return cleanText(ret);
    }

    /**
     * Converts a number, or a list split by commas (checked first) or hyphens, with
     * formatHebrewYearPlain. Commas are rejoined as a comma and a space, and hyphens as a hyphen.
     * For example, 5,7 gives the two converted values joined by a comma and a space. A part that
     * fails to parse is logged; a single number that fails leaves data unchanged.
     */
    public static String numbersToText(String data) {
        String output = data;

        if (!TextUtils.isEmpty(data)) {
            String delimeter = null;
            if (data.contains(",")) {
                delimeter = ",";
                output = ", ";
            } else if (data.contains("-")) {
                delimeter = "-";
                output = "-";
            }

            if (delimeter != null) {
                StringBuilder sbData = new StringBuilder();
                boolean delim = false;
                // Parts go to Integer.valueOf untrimmed, so a part with a space after the comma
                // does not parse.
                for (String date : data.split(delimeter)) {
                    try {
                        if (delim) {
                            sbData.append(output);
                        }

                        sbData.append(HebrewCalendarDate.formatHebrewYearPlain(Integer.valueOf(date)));
                        delim = true;
                    } catch (Exception e) {
                        AppLog.logError("RBUtilities", e);
                    }
                }
                output = sbData.toString();
            } else {
                try {
                    output = HebrewCalendarDate.formatHebrewYearPlain(Integer.valueOf(data));
                } catch (Exception e) {
                    AppLog.logError("RBUtilities", e);
                }
            }
        }

        return (output != null ? output : data);
    }

    /**
     * Creates the storage directory if needed, deletes an existing file of that name, then copies
     * data into a new file. An IOException is logged and printed instead of thrown, and both
     * streams are closed in every case.
     */
    public static void writeBytesToCache(String fileName, byte[] data) {
        AppLog.logDebug("RBUtilities", "file2CachesDir: mkDirs: " + AppDirectory.getStorageDir().mkdirs());
        String filePath = AppDirectory.getStoragePath() + File.separator + fileName;
        File file = new File(filePath);

        // The delete runs only when the directory listing already holds fileName, so a first write
        // skips it.
        if (Arrays.asList(AppDirectory.getStorageDir().list()).contains(fileName)) {
            AppLog.logDebug("RBUtilities", "file2CachesDir: delete: " + file.delete());
        }

        ByteArrayInputStream in = null;
        FileOutputStream out = null;
        try {
            AppLog.logDebug("RBUtilities", "file2CachesDir: createNewFile: " + file.createNewFile());

            in = new ByteArrayInputStream(data);
            out = new FileOutputStream(file);
            IoUtils.copyStream(in, out, null);
        } catch (IOException e) {
            AppLog.logErrorMessage(e.getMessage());
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    public static ArrayList buildStatementLabels(Context ctx) {
        // Returns five FormParam pairs in the fixed order statement, question, answer, inquiry,
        // proof, each with a hex color taken from a preference.
        ArrayList labels = new ArrayList();
        // In theme 2 (the night theme, AppCompatDelegate.MODE_NIGHT_YES) all five labels share one
        // color preference; other themes give each label its own.
        if (androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES) {
            labels.add(new FormParam("statement", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("question", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("answer", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("inquiry", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("proof", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
        } else {
            labels.add(new FormParam("statement", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886943))));
            labels.add(new FormParam("question", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886940))));
            labels.add(new FormParam("answer", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886933))));
            labels.add(new FormParam("inquiry", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886937))));
            labels.add(new FormParam("proof", AppUtil.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886939))));
        }

        return labels;
    }



    /**
     * Builds the tag set for one moment. With isDaytime false and hcd.hour above 6, the date is
     * moved one day ahead. The instruction, chazzan and misheberach tags come first. With smart
     * dramebex on, dramebex volumes add the calendar tags, dramebex or tehillim volumes add psalm
     * tags, and every smart call adds shalom rav, krias nasiim, mincha tachanun, tefillah ldavid
     * and ldor vador tags. Most choices come in pairs, such as tachanun and tachanun-no, so rule
     * text can test either.
     */
    public static Set<String> buildDayTags(MainActivity activity, boolean isDaytime, boolean isTanya) {
        boolean isSmartDramebex = PreferenceUtils.getPrefBoolean(activity, R.string.smartsiddur_key);
        Set<String> tags = new HashSet<>();
        boolean isInIsrael = DramebexSettings.isInIsrael(activity);
        boolean inJerusalem = DramebexSettings.isInJerusalem(activity);
        boolean isAshkenazi = DramebexSettings.isPronunciationSet(activity);
        if (inJerusalem) isInIsrael = true;
        HebrewCalendarDate hcd = new HebrewCalendarDate();
        // hcd.diaspora below is set from isInIsrael, so it is true for an Israel or Jerusalem
        // setting, and every tag chosen from it, such as minyan-israel or inside-israel, follows
        // that value.
        hcd.setDiaspora(isInIsrael);
        hcd.setAdjustedPurim(inJerusalem);
        hcd.setAshkenazi(isAshkenazi);
        if (PreferenceUtils.getPrefBoolean(activity, R.string.prayer_instructions_key)) tags.add("instructions");
        if (PreferenceUtils.getPrefBoolean(activity, R.string.general_chazzan_enabled_key))
            tags.add("chazzan-enabled");
        // The misheberach tags depend on the formula setting, the number of stored names and
        // whether a public list is possible.
        int mprMode = DramebexSettings.getMisheberachFormula(activity);

        String[] selectionArgs = new String[]{ "0" };
        String[] projection = new String[]{ "_id" };
        Cursor cursor = activity.getContentResolver().query(DramebexTable.misheberach.getUri(), projection, "isDeleted = ?",
                                                            selectionArgs, null);
        int nRows = 0;
        if (cursor != null) { // check for cursor first!
            nRows = cursor.getCount();
            cursor.close();
        }
        int pubRefaeinuCount = 0;
        if (AppUtils.isNetworkConnected(activity)) {
            if (DramebexSettings.isPublicMisheberach(activity)) {
                pubRefaeinuCount = 1;
            }
        }
        // misheberach-refaeinu is added only when the formula setting is exactly 1 and there are
        // stored names, or online public misheberach is on. Every other case gets
        // misheberach-not-shown.
        if (mprMode == 1 && (nRows > 0 || pubRefaeinuCount != 0)) {
            tags.add("misheberach-refaeinu");
        } else {
            tags.add("misheberach-not-shown");
        }

        // Every date-dependent tag sits behind the smart dramebex preference. With it off, the set
        // holds only the instruction, chazzan and misheberach tags plus "smart-no".
        if (isSmartDramebex) {
            tags.add("smart");

            // Calendar, minyan, gender and location tags come only on dramebex volumes.
            if (AppState.isDramebexVolume(activity)) {
                tags.add("geshem");
                String kelerech = PreferenceUtils.getPrefString(activity, R.string.hammizbe_key);
                // A null setting turns on both kelerech tags. A set value adds A for the sa or
                // both option and B for the as or both option, and an unknown value adds neither.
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
                // A null, empty or both setting adds both male and female; an unknown value adds
                // neither.
                if (gender == null || gender.equals("") || gender.equals(activity.getString(R.string.prayergender_both))) {
                    tags.add("male");
                    tags.add("female");
                } else if (gender.equals(activity.getString(R.string.prayergender_male))) {
                    tags.add("male");
                } else if (gender.equals(activity.getString(R.string.prayergender_female))) {
                    tags.add("female");
                }
                // With a minyan, repetition is also added, which getCurrentRules later keeps or
                // swaps for repetition-no.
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
                // The name-verses tags follow the same two settings that applyRules checks before
                // filling the name_verses placeholder.
                if (!DramebexSettings.isShowPesukimAmidahEnabled(activity) || DramebexSettings.getNameVerseInitials(activity) == null) {
                    tags.add("name-verses-no");
                } else {
                    tags.add("name-verses");
                }
                if (isInIsrael)
                    tags.add("israel");
                else
                    tags.add("israel-no");

                // With useLocationDates, the calendar is set to the current time plus one day
                // before any date test below.
                if (activity.useLocationDates) {
                    Calendar c = CalendarFactory.now();
                    c.add(Calendar.DATE, 1);
                    hcd.setFromCalendar(c);
                }
                // doTachanun is computed before the evening shift, and isWorkPermitted is asked
                // again after it. Tachanun therefore needs the day before and after the shift both
                // to allow it, and no house of mourning.
                boolean doTachanun = hcd.isWorkPermitted(DramebexSettings.getTachanunTishrei(activity)) &&
                        !PreferenceUtils.getPrefBoolean(activity, R.string.house_of_mourning_key);
                // An evening call with hcd.hour above 6 moves the date one day ahead, so every
                // later test, including the Omer count, sees the next day.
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
                // 2 and 5 are Calendar.MONDAY and Calendar.THURSDAY. vidui is added every day for
                // the daily option, only on those two days for the musaf option, and never for any
                // other option.
                if (doTachanun && hcd.isWorkPermitted(DramebexSettings.getTachanunTishrei(activity))) {
                    tags.add("tachanun");
                    String tac = PreferenceUtils.getPrefString(activity, R.string.tachanuncommon_key);
                    if (tac == null)
                        tac = activity.getString(R.string.tachanuncommon_monthu);
                    int dow = hcd.dayOfWeek;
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
                    // When tachanun is not said, the evening before erev Rosh Hashana, erev Yom
                    // Kippur or Pesach Sheni still gets it. Otherwise tachanun-no is added, plus
                    // hallel-no-tachanun-no with a minyan on a day that is not special.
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
                // tachanun-toc is added unless the gender setting is exactly female without the
                // women preference. Without tachanun, a Pesach Sheni evening adds it, and
                // otherwise a minyan adds tachanun-no-minyan.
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
                // Each seasonal test adds one of two tags, and a narrower window inside it adds a
                // first-30 variant.
                if (hcd.isYearEndWindow()) {
                    tags.add("tal-maatar");
                    if (hcd.isMoladWindow())
                        tags.add("tal-maatar-first-30");
                } else {
                    tags.add("tal-maatar-no");
                    if (hcd.isInPesachSeason())
                        tags.add("tal-maatar-no-first-30");
                }
                // Both branches add repentance-hashalom-no and repentance-hamivarech; only
                // repentance versus repentance-no depends on the date.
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
                // With diaspora true only day 15 is pesach-first; with it false, days 15 and 16
                // are. Every other Pesach day is pesach-last.
                if (hcd.isInPesach()) {
                    tags.add("pesach");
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
                    // Day 15 gives succot-day1 up to day 21 giving succot-day7. With diaspora
                    // true, day 17 gives succot2; with it false, days 15 and 16 are first and day
                    // 17 gives succot1.
                    int cholHamoedNum = (hcd.day - 14);
                    if (cholHamoedNum >= 1 && cholHamoedNum <= 7) {
                        tags.add(String.format("succot-day%d", cholHamoedNum));
                    }

                    if (hcd.diaspora && hcd.day == 15) {
                        tags.add("succot-first");
                    } else if (!hcd.diaspora && (hcd.day == 15 || hcd.day == 16)) {
                        tags.add("succot-first");
                    } else {
                        int succotDay = hcd.diaspora ? (hcd.day - 15) : (hcd.day - 16);
                        tags.add(String.format("succot%d", succotDay));
                    }
                } else {
                    tags.add("succot-no");
                }
                // yaaleh-veyavow uses the same three tests that later add mussaf.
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
                // ledovid covers all of month 5 and month 6 up to day 21.
                if (hcd.month == 5 || (hcd.month == 6 && hcd.day <= 21))
                    tags.add("ledovid");

                if (hcd.isInMidRange()) {
                    tags.add("kiddush-levana");
                }
                // Without a wedding restriction, only veyehi-noam-no is added. Otherwise
                // atah-chonantanu is added. On Saturday, or Sunday with hour under 6, veyehi-noam
                // is added unless adarDay flags the date through the windows below, which differ
                // by one day between diaspora settings.
                if (!hcd.isWeddingRestricted()) {
                    tags.add("veyehi-noam-no");
                } else {
                    tags.add("atah-chonantanu");
                    int dow = hcd.dayOfWeek;
                    if (dow == Calendar.SATURDAY || (dow == Calendar.SUNDAY && hcd.hour < 6)) {
                        // The windows are: month 0 days 6 to 21 or 22, month 6 days 6 to 22 or 23,
                        // month 5 from day 23, month 1 from day 26, and month 2 up to day 6 or 7.
                        // Example: Saturday in month 1 on day 27 gives adarDay 1 and
                        // veyehi-noam-no.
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

                // vatah-kadosh reads the veyehi-noam tag added above, so this must stay after that
                // block.
                if (tags.contains("veyehi-noam") || hcd.isTishaBavShifted() || hcd.isErevPurim())
                    tags.add("vatah-kadosh");
                // The first branch adds nothing; kaddish shalem after maariv is added in every
                // other case.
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

                // Yom Kippur counts as a fast but never adds torah-reading-mincha, which the other
                // fasts add with a minyan.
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

                if (hcd.isFridayOrEveOfHoliday()) tags.add("eruv-chatzeiros");

                if (hcd.isFridayOrEveOfHoliday()) tags.add("eruv-chatzeiros");

                if (hcd.isTishaBav()) {
                    tags.add("tishabav");
                    tags.add("purim-or-tishabav");
                } else {
                    tags.add("tishabav-no");
                }
                // avinu covers the teshuva period except erev Yom Kippur, the four listed fasts,
                // and erev Yom Kippur on a Friday. avinu-not-monday-thursday narrows that to the
                // other weekdays.
                if ((hcd.isInTeshuvaPeriod() && !hcd.isErevYomKippur()) || hcd.isTaanitEsther() || hcd.isFastOfGedalia() || hcd.isFastOfTevet() || hcd.isFastOfTammuz() || (hcd.isErevYomKippur() && hcd.dayOfWeek == Calendar.FRIDAY)) {
                    tags.add("avinu");
                    if (hcd.dayOfWeek != Calendar.MONDAY && hcd.dayOfWeek != Calendar.THURSDAY)
                        tags.add("avinu-not-monday-thursday");
                } else {
                    tags.add("avinu-no");
                }

                // Same days as avinu, except that the three minor fasts count only off Fridays,
                // and Taanit Esther only on day 11.
                if ((hcd.isInTeshuvaPeriod() && !hcd.isErevYomKippur()) || (hcd.isFastOfGedalia() && hcd.dayOfWeek != Calendar.FRIDAY) || (hcd.isFastOfTevet() && hcd.dayOfWeek != Calendar.FRIDAY) || (hcd.isFastOfTammuz() && hcd.dayOfWeek != Calendar.FRIDAY) || (hcd.isTaanitEsther() && hcd.day == 11) || (hcd.isErevYomKippur() && hcd.dayOfWeek == Calendar.FRIDAY))
                    tags.add("avinu-mincha");

                // laminaseach is added only when none of the listed days apply; the first branch
                // adds nothing. House of mourning removes it again further down.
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

                // migdol covers Rosh Chodesh, Pesach, Sukkot chol hamoed, Saturday, and Sunday
                // before hour 4; every other time gets magdil.
                if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed() || hcd.dayOfWeek == Calendar.SATURDAY || (hcd.dayOfWeek == Calendar.SUNDAY && hcd.hour < 4))
                    tags.add("migdol");
                else
                    tags.add("magdil");
                // Special days get hallel, with hallel-long on Chanukah and Sukkot chol hamoed,
                // and hallel-tiskabel on Rosh Chodesh, Pesach and Sukkot chol hamoed.
                if (hcd.isSpecialDay()) {
                    tags.add("hallel");
                    if (hcd.isChanukah() || hcd.isSukkotCholHamoed())
                        tags.add("hallel-long");
                    if (hcd.isRoshChodesh() || hcd.isInPesach() || hcd.isSukkotCholHamoed())
                        tags.add("hallel-tiskabel");
                } else {
                    tags.add("hallel-no");
                }
                // Only the first of the three behab cases that applies is added, and each also
                // needs the selichot preference.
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
                // This runs after laminaseach was decided, so a house of mourning always removes
                // it.
                if (PreferenceUtils.getPrefBoolean(activity, R.string.house_of_mourning_key)) {
                    tags.add("house-of-mourning");
                    if (tags.contains("laminaseach")) tags.remove("laminaseach");
                }
                // inside-israel and outside-israel follow hcd.diaspora, which was set from the
                // Israel setting.
                if (hcd.diaspora)
                    tags.add("inside-israel");
                else
                    tags.add("outside-israel");
                if (hcd.isLeapYear(hcd.year)) tags.add("leap");

                if (!hcd.isInPesach() && !hcd.isErevPesach() && !hcd.isErevYomKippur()) {
                    tags.add("mizmor-letodah");
                }
                // israelrain needs hcd.diaspora and month 8 or later, or month 0 up to day 14.
                if (hcd.diaspora) {
                    if (hcd.month >= 8 || (hcd.month == 0 && hcd.day <= 14)) {
                        tags.add("israelrain");
                    }
                }
                if (hcd.isFirstSukkotDay()) {
                    tags.add("yom-tov-or-hoshana-rabbah");
                }

                // Hoshana Rabbah adds four hoshana tags at once. Chol hamoed days pick one tag
                // each by their offset from day 16 and, for offsets 0 and 2, by the weekday.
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
                    int cholHamoedStart = 16;
                    // Example: day 18 gives offset 2, and on a Thursday that adds hoshana-om-ani.
                    // Offsets past 4, or an offset-2 weekday not listed, add no hoshana tag.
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

                // Before hour 6 the count is one lower, so a count of 10 read at hour 5 gives
                // sefira-9.
                if (hcd.hasOmerCount()) {
                    int day = hcd.getOmerCount();
                    if (hcd.hour < 6) {
                        day -= 1;
                    }
                    tags.add("sefira");
                    tags.add(String.format("sefira-%d", day));
                }
            }

            // Psalm tags apply to dramebex and tehillim volumes and sit inside the smart block
            // like the calendar tags.
            if (AppState.isDramebexOrTehillim(activity)) {
                String dailyTehillim = PreferenceUtils.getPrefString(activity, R.string.tehillim_key);
                int tehillimIndex = Arrays.asList(activity.getResources().getStringArray(R.array.array_tehillim)).indexOf(dailyTehillim);
                // Index 1 in the tehillim array is the weekly cycle and index 2 the monthly cycle.
                // Every number from start to end inclusive becomes a tehillim-N tag; for example,
                // start 1 and end 3 give tehillim-1, tehillim-2 and tehillim-3.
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
                    while (dailyTehillimDayForStart <= dailyTehillimDayForEnd) {
                        tags.add(String.format("tehillim-%d", dailyTehillimDayForStart));

                        // Psalm 119 also gets 119a in the weekly cycle or on day 25, and 119b only
                        // in the monthly cycle on day 26, since the weekly cycle always takes the
                        // first test.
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
                // A missing or first array value gives both off tags. Indexes 1 to 3 name a custom
                // and pick the psalms below, with xt-tehillim-none for days without one.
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

                    // pesachDay is the day minus 14, so day 16 gives 2. Day 23 is also handled
                    // here, only with diaspora false.
                    if (hcd.isInPesach() || (hcd.month == 0 && hcd.day == 23 && !hcd.diaspora)) {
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
                            // With diaspora false, case 8 adds its own tags and stops. With it
                            // true it falls into case 9, whose test then passes because pesachDay
                            // is 8.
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
                                // Reached directly only for day 23, and applies only with diaspora
                                // false; otherwise it falls through to default.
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
                    // xt-tehillim marks that some extra psalm was chosen. A day that added
                    // xt-tehillim-none never gets it.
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


            // The ashkenaz value allows 12 days and the sephard value 13. krias-nasiimN is always
            // added, with krias-nasiim0 when neither is set, and month 0 days 1 to N also add
            // nasiN. For example, sephard on month 0 day 13 adds nasi13.
            String kriasNasiimSetting = PreferenceUtils.getPrefString(activity, R.string.krias_nasiim_key);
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

            // Only the adult-male value adds ldor-vador; every other value, including null, adds
            // ata-kadosh.
            String ldorvador = PreferenceUtils.getPrefString(activity, R.string.ldor_vador_key);
            if (AppUtils.nullSafeEquals(ldorvador, activity.getString(R.string.ldor_vador_adultmale)))
                tags.add("ldor-vador");
            else
                tags.add("ata-kadosh");
        } else
            tags.add("smart-no");


        return tags;
    }



    /**
     * Day tags and evening tags prefixed with leil- are built once and kept in cachedRules. Each
     * call works on a copy, so the removals below never touch the cache. The cache keeps the set
     * built with the first caller's includeTemp, which is passed on as buildDayTags' third
     * argument.
     */
    public static Set getCurrentRules(MainActivity activity, boolean includeTemp) {
        EventTracker.recordFlagEvent("getCurrentRulesForXML");
        if (cachedRules == null) {
            Set rules = ContentHelper.buildDayTags(activity, true, includeTemp);
            // Evening rules are added with a "leil-" prefix
            for (Object tag : ContentHelper.buildDayTags(activity, false, includeTemp)) {
                rules.add(String.format("leil-%s", tag));
            }
            // leil-tachanun is removed whenever the day set lacks tachanun-mincha.
            if (!rules.contains("tachanun-mincha")) {
                rules.remove("leil-tachanun");
            }
            cachedRules = rules;
        }
        Set rules = new HashSet(cachedRules);
        String fragment = activity.getCurrentPage() != null ? activity.getCurrentPage().getAsString("fragment") : null;
        // With includeTemp, the three repetition tags are swapped for repetition-no unless the
        // current page's fragment asks for one of them (repetition+, rosh-chodesh-repetition+ or
        // chol-hamoed-repetition+) and that tag is present. For example, fragment repetition+ with
        // repetition present keeps all three.
        if (!includeTemp || !rules.contains("repetition") || !AppUtils.nullSafeEquals(fragment, "repetition+")) {
            if (!includeTemp || !rules.contains("rosh-chodesh-repetition") || !AppUtils.nullSafeEquals(fragment, "rosh-chodesh-repetition+")) {
                if (!includeTemp || !rules.contains("chol-hamoed-repetition") || !AppUtils.nullSafeEquals(fragment, "chol-hamoed-repetition+")) {
                    if (includeTemp) {
                        rules.remove("repetition");
                        rules.remove("rosh-chodesh-repetition");
                        rules.remove("chol-hamoed-repetition");
                        rules.add("repetition-no");
                    }
                } else {
                    AppLog.debug("RBUtilities", "keep repetition");
                }
            } else {
                AppLog.debug("RBUtilities", "keep repetition");
            }
        } else {
            AppLog.debug("RBUtilities", "keep repetition");
        }
        AppLog.debug("rules= " + rules.toString());
        EventTracker.recordEvent("getCurrentRulesForXML");
        return rules;
    }

    /**
     * Returns IosLocalizer's Hebrew form of input directly. Unlike
     * stringByReplacingContentTypesWithHebrew, it does not fall back to input and does not
     * unescape quotes.
     */
    public static String toPlainText(String input) {
        return IosLocalizer.translateHebrew(input);
    }


    /**
     * Every pattern is compiled with DOTALL and CASE_INSENSITIVE, so callers' patterns match
     * across lines and ignore ASCII case. A pattern that fails to compile throws on every call,
     * since nothing is stored for it.
     */
    public static Pattern getCachedPattern(String input) {
        if (cache == null) cache = new HashMap();
        Pattern compiledPattern = (Pattern)cache.get(input);
        if (compiledPattern == null) {
            compiledPattern = Pattern.compile(input, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            cache.put(input, compiledPattern);
        }
        return compiledPattern;
    }

    /**
     * Gives the Hebrew numeral for number, followed by a period for side a and a colon for any
     * other side; empty input gives an empty string. For example, (5, b) gives
     * formatHebrewYearPlain(5) followed by a colon.
     */
    public static String formatPageLabel(int number, String input) {
        if (TextUtils.isEmpty(input)) return "";
        try {
            return String.format("%s%s", HebrewCalendarDate.formatHebrewYearPlain(number), input.equals("a") ? "." : ":");
        } catch (Exception e) {
            AppLog.reportException(e, true);
            return "";
        }
    }

    public static String parsePageReference(String reference) {
        if (TextUtils.isEmpty(reference)) return "";
        try {
            String pairNum = reference;
            // A pg prefix is dropped. The last character is the side and the rest the number, so
            // pg12a gives page 12 side a. A one-character reference is only a number, and -1 from
            // parseIntOrDefault gives an empty string.
            if (pairNum.startsWith("pg")) pairNum = pairNum.replace("pg", "");
            if (pairNum.length() > 1) {
                int n = AppUtil.parseIntOrDefault(pairNum.substring(0, pairNum.length() - 1));
                if (n == -1) return "";
                return formatPageLabel(n, pairNum.substring(pairNum.length() - 1));
            }
            if (pairNum.length() == 1) {
                return HebrewCalendarDate.formatHebrewYearPlain(AppUtil.parseIntOrDefault(pairNum));
            }
            return "";
        } catch (Exception e) {
            AppLog.reportException(e, true);
            return "";
        }
    }

    public static boolean containsHebrew(CharSequence text) {
        // Null and empty text give false; a single Hebrew-block character anywhere is enough for
        // true.
        if (!TextUtils.isEmpty(text)) {
            // regex matching the Hebrew Unicode block
            return getCachedPattern("\\p{InHebrew}").matcher(text).find();
        }
        return false;
    }

	// ---- members the callers use that no part held ----

	/** A phrase's content as getPhraseContent gives it: its id and its text or inner markup. */
	public static class PhraseContent
	{
		public String id;
		public String text;

		public PhraseContent(String id, String text)
		{
			this.id = id;
			this.text = text;
		}
	}

	/**
	 * The XML of the page with id pageId (the file its pages row names), or null when the page or
	 * its file is missing.
	 */
	private static String loadPageXml(Context context, String pageId)
	{
		if (context == null || pageId == null)
			return null;
		ContentValues page = LibraryDataStore.getPageById(context, pageId);
		if (page == null || page.getAsString("filename") == null)
			return null;
		LibraryDataStore.FileRecord record = LibraryDataStore.loadFileRecord(context, page.getAsString("filename"), true, true, true, true);
		return record == null ? null : record.fileText;
	}

	/**
	 * The texts history and bookmarks keep for a phrase of a page: heading = the phrase's English
	 * (translation) text, body = its original Hebrew text, language = the page number, heading2 and
	 * header = the English and Hebrew chapter numbers of the page, metadata = the ids. Fields stay
	 * "" when the page or phrase is missing, so callers can read them without null checks.
	 */
	public static PageRef loadPhraseText(Context context, String phraseId, String pageId)
	{
		return loadPhraseTextWithFlag(context, phraseId, pageId, false);
	}

	/** loadPhraseText; with nullWhenMissing a missing page or phrase gives null instead of "" fields. */
	public static PageRef loadPhraseTextWithFlag(Context context, String phraseId, String pageId, boolean nullWhenMissing)
	{
		// metadata always holds both ids, even when the result is the empty PageRef.
		JSONObject metadata = new JSONObject();
		try
		{
			metadata.put("phrase_id", phraseId);
			metadata.put("page_id", pageId);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		// With nullWhenMissing false, one empty PageRef is made up front and returned by every
		// early exit and the catch, carrying the ids in its metadata.
		PageRef empty = nullWhenMissing ? null : new PageRef("", "", "", "", "", metadata);
		try
		{
			String pageXml = loadPageXml(context, pageId);
			if (pageXml == null || phraseId == null)
				return empty;
			XmlDocument doc = XPathQuery.parseXml(pageXml);
			ArrayList<XmlNode> pages = XPathQuery.selectNodes(doc, "/page");
			XmlNode page = pages.isEmpty() ? null : pages.get(0);
			ArrayList phrase = XPathQuery.selectNodes(doc, String.format("//*[@id='%s']", phraseId));
			if (phrase.isEmpty())
				return empty;
			ArrayList translation = XPathQuery.selectNodes(doc, "translation", (XmlNode)phrase.get(0));
			ArrayList original = XPathQuery.selectNodes(doc, "original", (XmlNode)phrase.get(0));
			// a phrase without translation/original children holds one language: its own text
			String english = translation.isEmpty() ? (isHebrewId(phraseId) || containsHebrew(((XmlNode)phrase.get(0)).getText(doc)) ? "" : extractPlainText(doc, phrase)) : extractPlainText(doc, translation);
			String hebrew = original.isEmpty() ? (english.length() == 0 ? extractPlainText(doc, phrase) : "") : extractPlainText(doc, original);
			// Missing page attributes become empty strings, so every PageRef field is non-null
			// when a phrase was found.
			String pageNumber = page == null ? null : page.getAttribute("pgnmbr");
			String chapter = page == null ? null : page.getAttribute("chapter-nbr");
			String origChapter = page == null ? null : page.getAttribute("orig-chapter-nbr");
			return new PageRef(english, hebrew, pageNumber == null ? "" : pageNumber, chapter == null ? "" : chapter, origChapter == null ? "" : origChapter, metadata);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
			return empty;
		}
	}

	/**
	 * The element with id phraseId on page pageId: with markup, its inner XML (callers strip the
	 * tags), otherwise its plain text. Text is "" when it is missing.
	 */
	public static PhraseContent getPhraseContent(Context context, String phraseId, String pageId, boolean markup)
	{
		try
		{
			String pageXml = loadPageXml(context, pageId);
			if (pageXml != null && phraseId != null)
			{
				XmlDocument doc = XPathQuery.parseXml(pageXml);
				ArrayList<XmlNode> nodes = XPathQuery.selectNodes(doc, String.format("//*[@id='%s']", phraseId));
				if (!nodes.isEmpty())
					return new PhraseContent(phraseId, markup ? nodes.get(0).getValue(doc) : nodes.get(0).getText(doc));
			}
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
		// Every failure, including a missing page or id, ends here with the id kept and empty
		// text, so callers never get null.
		return new PhraseContent(phraseId, "");
	}

	/**
	 * The text of a reader selection, as formatCitation builds it for the current page: a
	 * "single" selection cites sourceId's element of class elementClass, a "range" selection the
	 * words from startId to endId. The character offsets are not used: the whole phrase is cited.
	 */
	public static String getSelectionText(ReaderFragment fragment, MainActivity activity, String startId, String endId, String startOffset, String endOffset, String sourceId, String selectionType, String elementClass, boolean bShort)
	{
		// For a range, wordStart becomes startId:endId, which formatCitation splits at the colon.
		// selectionType goes in as wordEnd and elementClass as citationType, and the page comes
		// from AppState.getCurrentPageId.
		String wordStart = nullSafeEquals(selectionType, "range") ? String.format("%s:%s", startId, endId) : startId;
		return formatCitation(fragment, activity, sourceId, null, AppState.getCurrentPageId(), null, wordStart, selectionType, elementClass, bShort);
	}

	/** The label key (such as "noteChumashLbl") in language lang ("en", "he" or "fr"). */
	public static String getNoteLabel(String key, String lang)
	{
		return IosLocalizer.translateForLanguage(key, lang);
	}

	/** The key in the language a volume's language code names ("heb"/"he"/"iw", "fre"/"fr", else English). */
	public static String getLocalizedString(String key, String language)
	{
		return IosLocalizer.translateForLanguage(key, shortLanguage(language));
	}

	/** A statement type (an element name such as "mishnah") in the volume language languageCode. */
	public static String localizeStatementType(String statementType, String languageCode)
	{
		return stringByReplacingContentTypesForLanguage(statementType, shortLanguage(languageCode));
	}

	// "heb"/"hebrew"/"iw" -> "he", "fre"/"french" -> "fr", anything else -> "en"
	private static String shortLanguage(String language)
	{
		if (language == null)
			return "en";
		String l = language.toLowerCase(Locale.US);
		if (l.startsWith("he") || l.equals("iw"))
			return "he";
		if (l.startsWith("fr"))
			return "fr";
		return "en";
	}

	/**
	 * The plural of a content-type label in userLang: the table's "&lt;label&gt;s" entry when it has
	 * one, else the label's own translation.
	 */
	public static String pluralize(String label, String userLang)
	{
		// Example: label chapter looks up chapters. When that lookup comes back unchanged, there
		// is no plural entry, and the singular translation is returned instead.
		if (label == null)
			return null;
		String plural = label + "s";
		String localized = stringByReplacingContentTypesForLanguage(plural, userLang);
		if (localized == null || localized.equals(plural))
			return stringByReplacingContentTypesForLanguage(label, userLang);
		return localized;
	}

	/** Drops punctuation (ASCII and Hebrew geresh/gershayim/sof pasuq/maqaf), then trims. */
	public static String stripPunctuation(String text)
	{
		if (text == null)
			return null;
		// \p{Punct} covers only ASCII punctuation, so the Hebrew marks and the en and em dashes
		// are listed as well. Whitespace runs then collapse to one space; for example, a, b—c
		// gives a bc.
		return text.replaceAll("[\\p{Punct}\u05be\u05c0\u05c3\u05f3\u05f4\u2013\u2014]", "").replaceAll("\\s+", " ").trim();
	}

	/** The number text parses to, or 0 when it is null or no number. */
	public static float stringToFloat(String text)
	{
		try
		{
			// Surrounding blanks are trimmed first. For example, ' 2.5 ' gives 2.5 and x gives 0,
			// so a result of 0 can also mean unparseable input.
			return text == null ? 0f : Float.parseFloat(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0f;
		}
	}

	/** Non-breaking, thin, zero-width and other special spaces become a plain space (zero-width: nothing). */
	public static String replaceSpecialSpaces(String text)
	{
		if (text == null)
			return null;
		return text.replaceAll("[\u00a0\u2000-\u200a\u202f\u205f\u3000]", " ").replaceAll("[\u200b\ufeff]", "");
	}

	/** Markup removed: tags dropped, the five XML entities decoded. */
	public static String stripTags(String markup)
	{
		if (markup == null)
			return null;
		// &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
		return markup.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Page markup tidied before display: comments and processing instructions left over from
	 * applyRules dropped, empty phrase/w elements collapsed, runs of blank space between tags
	 * cut to one.
	 */
	public static String cleanupMarkup(String xml)
	{
		if (xml == null)
			return null;
		xml = xml.replaceAll("(?s)<!--.*?-->", "");
		// The lookahead keeps the <?xml declaration. Every other processing instruction, including
		// any applyRules placeholder that was not replaced, is removed.
		xml = xml.replaceAll("<\\?(?!xml)[^>]*\\?>", "");
		// Example: <w id="a">  </w> becomes <w id="a"/>. The back-reference makes the closing tag
		// match the opening name.
		xml = xml.replaceAll("<(phrase|w)([^>]*)>\\s*</\\1>", "<$1$2/>");
		// Whitespace of two or more characters between tags becomes one space, and a single blank
		// is left as it is.
		xml = xml.replaceAll(">\\s{2,}<", "> <");
		return xml;
	}
}
