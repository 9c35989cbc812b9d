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
import data.PageMetadata.FileRecord;
import app.data.XPathQuery.XmlDocument;
import app.data.XPathQuery.XmlNode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class ContentHelper
{
	private static HashMap cache;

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
	 * This is true when the third dash-separated part of the id starts with "h". For example,
	 * "a-b-heb-1" is true, while null or an id with fewer than three parts is false.
	 */
	public static boolean isHebrewId(String id)
	{
		String [] parts = (id == null) ? null : id.split("-");
		return parts != null && parts.length > 2 && parts[2].startsWith("h");
	}

	public static class LabelInfo
	{
		public String title;
		public String number;
		public String display;
	}

	/**
	 * Builds plain text from the first node. It skips xref, big-letter and side-heading children.
	 * Word elements are trimmed and joined with one space, while letter-style elements are
	 * appended with no space so letters stay joined to their word. It returns "" for null or empty
	 * input.
	 */
	private static String extractPlainText(XmlDocument doc, ArrayList nodes)
	{
		if (nodes == null || nodes.size() <= 0)
			return "";

		ArrayList childNodes = ((XmlNode)nodes.get(0)).selectChildren(doc);
		if (childNodes == null || childNodes.size() <= 0)
			return ((XmlNode)nodes.get(0)).getText(doc);

		StringBuilder sbBody = new StringBuilder("");

		for (XmlNode nodeChild : (ArrayList<XmlNode>)childNodes)
		{
			String childName = nodeChild.getName();
			if (nullSafeEquals(childName, "xref") || nullSafeEquals(childName, "big-letter") || nullSafeEquals(childName, "side-heading"))
				continue;
			if (nullSafeEquals(childName, "drop-cap") || nullSafeEquals(childName, "oversized-letter") || nullSafeEquals(childName, "undersized-letter") || nullSafeEquals(childName, "suspended-letter"))
			{
				sbBody.append(nodeChild.getText(doc));
			}
			else if (nullSafeEquals(childName, "w"))
			{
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
		
		String body = sbBody.toString().trim();
		// U+FC60 is removed before cleanText runs.
		body = body.replace("\uFC60", "");
		body = cleanText(body);

		return body;
	}

	/**
	 * The language segment "-eng-", "-heb-" or "-fre-" becomes "-org-" for cantillation or voweled
	 * text, which then goes through toggleOrgTag. Otherwise it becomes "-vil-". For example,
	 * "x-eng-1" becomes "x-vil-1".
	 */
	public static String mapLanguageSuffix(Context context, String id, boolean cantillationOnly, boolean bVoweled)
	{
		return (cantillationOnly || bVoweled) ? toggleOrgTag(context, id.replace("-eng-", "-org-").replace("-heb-", "-org-").replace("-fre-", "-org-"), false) : id.replace("-eng-", "-vil-").replace("-heb-", "-vil-").replace("-fre-", "-vil-");
	}

	private static String cachedPageXml = null;
	private static String cachedFragment = null;
	private static FileRecord cachedCalendar = null;
	private static ArrayList cachedLinks = null;
	private static ArrayList cachedItems = null;
	private static String cachedPageName = null;
	private static ContentValues cachedPageValues = null;
	private static Set cachedRules = null;

	/**
	 * Builds display text for a citation. bShort limits word counts and adds prefixes and titles.
	 * Returns null when the id is not found or an exception occurs, and a string resource when the
	 * page or book cannot be loaded. When fragment is null, the page and book are taken from the
	 * static caches, so this path is not thread-safe.
	 */
	public static String formatCitation(ReaderFragment fragment, MainActivity activity, String sourceRef, String noteId, String pageName, String title, String wordStart, String wordEnd, String citationType, boolean bShort)
	{
		String elementId = sourceRef;
		try
		{
			// Cantillation is treated as used when the reference has neither "-vil-" nor "-org-",
			// and either the fragment's boldTitle is set or the reference is not "-heb-". The flag
			// picks the book variant below and whether note titles come out in Hebrew or English.
			boolean cantillationUsed = !sourceRef.contains("-vil-") && !sourceRef.contains("-org-") && (fragment != null && fragment.boldTitle || !sourceRef.contains("-heb-"));
			String bookPages = null;
			boolean bIsMishnah = false;
			boolean bIsChumash = false;
			if (fragment != null)
			{
				bIsMishnah = fragment.autoAdvance;
				bIsChumash = fragment.footnoteMode;
				bookPages = !cantillationUsed ? fragment.getBookPath() : fragment.getBookFile();
			}
			else
			{
				// Page metadata is cached by page name. It is reloaded when the name changes or
				// when an earlier lookup returned null, so a missing page is looked up again on
				// the next call.
				if (cachedPageValues == null || cachedPageName == null || !cachedPageName.equals(pageName))
				{
					cachedPageValues = PageMetadata.getPageById(activity, pageName);
					cachedPageName = pageName;
				}

				if (cachedPageValues == null)
				{
					// Shows a fixed string resource when no page record exists for pageName.
					return activity.getString(2131886271);
				}

				final String fragmentName = cachedPageValues.getAsString("filename");
				bIsMishnah = (nullSafeEquals(cachedPageValues.getAsString("page_type"), "mishnah"));
				bIsChumash = nullSafeEquals(cachedPageValues.getAsString("page_type"), "chumash");
				String bookPath = null;
				if (bIsChumash)
				{
					// Chumash books switch between "-eng-" and "-org-" variants. Other books
					// switch between "-eng-" and "-vil-", mirroring mapLanguageSuffix.
					bookPath = (!cantillationUsed) ? fragmentName.replace("-eng-", "-org-") : fragmentName.replace("-org-","-eng-");
				}
				else {
					bookPath = (!cantillationUsed) ? fragmentName.replace("-eng-", "-vil-") : fragmentName.replace("-vil-", "-eng-");
				}
				// The parsed book XML is cached by book path, so repeated citations from one book
				// reuse it. The cache stays valid only while cachedFragment, cachedCalendar and
				// cachedPageXml are all set and the path matches.
				if (cachedCalendar == null || cachedFragment == null || cachedPageXml == null || !cachedFragment.equals(bookPath))
				{
					cachedCalendar = PageMetadata.loadFileRecord(activity, bookPath, false, true, true, false);
					cachedFragment = bookPath;
					if (cachedCalendar == null)
					{
						return activity.getString(2131886271);
					}
					// The order matters: content-type replacement, then odd-character replacement,
					// then link disabling. Each step works on the output of the one before.
					cachedPageXml = ContentHelper.replaceContentTypesWithHebrew2(cachedCalendar.fileText);
					cachedPageXml = ContentHelper.replaceOddChars(cachedPageXml);
					cachedPageXml = ContentHelper.disableLinks(activity, cachedPageXml, false, false);
				}
				bookPages = cachedPageXml;
				if (bookPages == null)
					return activity.getString(2131886271);
			}

			XmlDocument doc = XPathQuery.parseXml(bookPages);
			String wordRangeText = null;
			String displayText = "אונקלוס: ";
			if (citationType != null)
			{
				if (citationType.equals("words"))
				{
					String wordXPath = null;
					String [] wordRange = null;
					boolean addWords = false;
					if (nullSafeEquals(wordEnd, "range"))
					{
						// A "range" wordStart has the form "firstId:lastId". If it has no colon,
						// the loop below stops after the first matching word, because
						// wordRange.length is 1.
						wordRange = wordStart.split(":");
						// For a range, all words are scanned in document order. Collection starts
						// at wordRange[0] and ends at wordRange[1].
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
					// Short citations of Onkelos words get the Onkelos prefix.
					if (bShort && wordStart.contains("-onk-"))
						sb.append("אונקלוס: ");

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
							if (wordRange.length == 1)
								break;
							if (nullSafeEquals(wordId, wordRange[1]))
								break;
							// Short citations stop after more than 5 non-empty words and append an
							// ellipsis. Words are counted only when their text is not empty.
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
			String suffix = "";
			// citationType is dereferenced here without a null check. A null value ends up in the
			// catch block, which returns null.
			if (citationType.equals("orig-statement"))
			{
				// Each "/.." climbs to the parent, so the query selects the element that contains
				// the referenced id rather than the id itself.
				suffix = "/..";
			}
			else if (citationType.equals("orig-statement-para"))
			{
				suffix = "/../..";
			}
			// Only the id part before the first colon is used. For example, "x-eng-1:5" looks up
			// "x-eng-1".
			if (sourceRef.contains(":"))
				elementId = sourceRef.split(":")[0];
			String xpath = String.format("//*[@id='%s']%s", elementId, suffix);
			ArrayList nodes = XPathQuery.selectNodes(doc, xpath, null);
			if (nodes.size() == 0)
				return null;

			String translationPref = PreferenceUtils.getPrefString(activity, 2131887334);
			String displayName = ((XmlNode)nodes.get(0)).getName();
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
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < children.size(); i++)
					{
						XmlNode child = (XmlNode)children.get(i);
						String name = child.getName();
						// The two preference values hide different parts. One hides original and
						// ts children, the other hides translation and ts, so only the chosen
						// language remains.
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
							// resetTo is applied with each xref child so that reference text is
							// kept out of the text read from the node.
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
				ArrayList paragraphs = getNonEmptyList(doc, (XmlNode)nodes.get(0), "p");
				// This assumes the footnote has at least one non-empty p element.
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
						// Short footnote citations keep at most 5 non-empty words.
						if (bShort && count >= 5)
							break;
					}
				}

				displayText = sb.toString().trim();
			}
			else if (nullSafeEquals(displayName, "orig-phrase"))
			{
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
				// cachedPageValues is read here even when fragment is not null. In that case it
				// holds whatever the last fragment-less call left, or null.
				String pageType = cachedPageValues.getAsString("page_type");
				if (bShort && (nullSafeEquals(pageType, "tanach") || nullSafeEquals(pageType, "reference") || nullSafeEquals(pageType, "dramebex")))
				{
					xpath = String.format("//*[@id='%s']/..", elementId);
					ArrayList vinfo = XPathQuery.selectNodes(doc, xpath, null);
					if (vinfo != null && vinfo.size() > 0)
					{
						verseNbr = ((XmlNode)vinfo.get(0)).getAttribute("orig-verse-nbr");
						verseinfo = ((nullSafeEquals(pageType, "tanach") || nullSafeEquals(pageType, "chumash") || nullSafeEquals(pageType, "dramebex")) ? "פסוק" : "הלכה");
					}
				}

				if (!TextUtils.isEmpty(verseNbr))
				{
					displayText = String.format("%s %s: %s", verseinfo, verseNbr, phraseNode.getText(doc));
				}
				else
				{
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
				// In short mode this text starts from the current displayText, which carries the
				// Onkelos prefix set earlier.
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
				ArrayList children = ((XmlNode)nodes.get(0)).selectChildren(doc);
				displayText = "";
				for (int i = 0; i < children.size(); i++)
				{
					if (nullSafeEquals(((XmlNode)children.get(i)).getName(), "statement-para"))
					{
						// xpath is extended in place. Later code that builds on xpath, such as the
						// starting-words lookup, uses this longer path.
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
								// onlyXref is set once a w child has been appended, so the whole
								// phrase is not appended a second time. A phrase with no w
								// children is appended whole.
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
					if (bIsChumash)
						header = "עיקר שפתי חכמים";
					else
					{
						String contentTypeHeb = noteNode.getAttribute("content-type-hebrew");
						// getAttribute is assumed to return non-null here. An empty attribute
						// leaves the header empty.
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
			// This is the fallback when the element kind gave no text. It is tried in order:
			// starting-words, then label, then altlabel, and finally a fixed label.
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
							if (appendNodeText(sb, (XmlNode)nodes2.get(i), doc))
								count++;
							// Short mode keeps at most 2 starting words, counting only appends
							// that return true.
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
										startingWords = (XmlNode)(child.selectChildren(doc).get(0));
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
								// Short mode adds at most 5 body words after the starting words.
								if (bShort && ++count >= 5)
									break;
							}
						}
					}

					ArrayList commentGroups = XPathQuery.selectNodes(doc, String.format("%s/ancestor::comment-group", xpath), null);
					String groupPrefix = "";
					if (AppUtils.sizeOf(commentGroups) > 0)
					{
						String contentType = XPathQuery.getAttributeValue((XmlNode)commentGroups.get(0), "content-type");
						if (!TextUtils.isEmpty(contentType))
							groupPrefix = ContentTypeNames.translateHebrew(contentType);
					}
					// This collapses ".." and ":." left where the appended ". " meets text that
					// already ends in punctuation. For example, "abc.. def" becomes "abc. def".
					displayText = sb.toString().replace("..", ".");
					displayText = displayText.replace(":.", ":");
					if (bShort)
						displayText = String.format("%s ד\"ה %s", groupPrefix, displayText);
				}
				else if (hasLabel)
				{
					ArrayList nodes2 = XPathQuery.selectNodes(doc, xpath + "/label//w", null);
					StringBuilder sb = new StringBuilder();
					if (nodes2 == null || nodes2.size() <= 0)
					{
						// This assumes the label has at least one child when it contains no w
						// descendants.
						XmlNode labelWord = (XmlNode)((label.selectChildren(doc).get(0)));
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
					ArrayList nodes2 = XPathQuery.selectNodes(doc, xpath + "/altlabel//w", null);
					StringBuilder sb = new StringBuilder();
					if (nodes2 == null || nodes2.size() <= 0)
					{
						XmlNode labelWord = (XmlNode)(alternateLabel.selectChildren(doc).get(0));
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

			String noteTitle = "";
			if (bShort && nullSafeEquals(title, "Footnote") && AppState.isDramebexOrTehillim(activity))
			{
				noteTitle = "Commentary";
			}
			else if (bShort && nullSafeEquals(title, "Footnote") && (fragment != null && bIsChumash))
			{
				String lang = "en";
				if (elementId.contains("-org-") || elementId.contains("-heb-"))
					lang = "he";
				else if (elementId.contains("-fre-"))
					lang = "fr";

				noteTitle = getNoteLabel("noteChumashLbl", lang);
			}
			else if (bShort && !nullSafeEquals(title, "translation"))
			{
				if (!cantillationUsed)
					noteTitle = replaceContentTypesWithHebrew(title);
				else
					noteTitle = replaceContentTypesWithEnglish(title);
			}
			else
				noteTitle = "";
			// The title is dropped when the text already contains it. An empty title is always
			// contained, so it stays empty.
			if (displayText.contains(noteTitle))
				noteTitle = "";
			if (noteTitle == null)
				noteTitle = "";

			if (bShort)
			{
				// strip Hebrew cantillation marks and points, keeping the maqaf
				for (int i = 1425; i <= 1475; i++)
				{
					if (i == 1470)
						continue;
					displayText = displayText.replace("" + (char) i, "");
				}
			}
			if (displayText != null)
				displayText = displayText.trim();
			if (noteTitle != null)
				noteTitle = noteTitle.trim();
			String word = (wordRangeText != null) ? wordRangeText.trim() : wordRangeText;
			if (word != null)
			{
				if (bShort)
				{
					if (fragment != null && fragment.footnoteMode)
					{
						word = stripCantillation(word);
						return word;
					}
					word = String.format("%s%s %s \"%s\"", noteTitle, "", displayText, word);
				}
			}
			else
				word = String.format("%s%s %s", noteTitle, "", displayText);
			// A trailing U+200E left-to-right mark is added. Escaped quote and apostrophe entities
			// are turned back into plain characters.
			word = (word + "\u200e").replace("&quot;", "\"").replace("&apos;", "'");
			return word;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing child or a null argument, is logged and returns null
			// instead of propagating.
			AppLog.logException(e);
			return null;
		}
	}
}
