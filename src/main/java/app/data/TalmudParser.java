/*
 * Turns one page of XML into lists of phrases, commentary items, words, link targets, rectangles
 * and page metadata, using an Android pull parser walked by recursive descent. parse chooses a tag
 * vocabulary and a mode from its flags and allocates only the lists that mode fills. It then hands
 * control to readPage; from there readChildren dispatches every start tag to a read method, which
 * calls readChildren again for its body. Context travels through mutable fields: the open section,
 * statement, header, sentence ids and content type are stamped onto each new Phrase or PopUpStyle
 * by the begin methods. inTalmud, flipped by the tag tests, sends each finished item to the talmud
 * lists or the other lists. An instance parses once, and a second parse call throws.
 */
package app.data;

import R.AppLog;
import R.AppUtils;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.model2.PhraseBounds;
import app.model2.PopUpStyle;

public class TalmudParser {

    /**
     * Set by any footnote element anywhere in the page and never cleared during a parse, so the
     * result reports whether at least one footnote was seen.
     */
    private boolean hasFootnote;

    /**
     * Created in parse with namespace processing off. Every read method expects it to sit on its
     * own start tag on entry and leaves it on its own end tag on exit.
     */
    private XmlPullParser parser;
    /**
     * Allocated only outside original mode, so readPage and readChapterMeta fill it only then; in
     * original mode it is returned as null.
     */
    private PageMeta pageMeta;
    /**
     * Output lists are allocated in parse only for the modes that use them and stay null
     * otherwise. Every add site checks for null, so items meant for an absent list are dropped.
     */
    private ArrayList talmudWords;
    private ArrayList talmudItems;
    private ArrayList otherWords;
    private ArrayList otherItems;
    private ArrayList links;
    /**
     * Allocated in every mode; readSentence appends the ids of sentences that are not talmud text.
     */
    private ArrayList sentenceIds;
    /**
     * Rectangles from the coordinates of the page element and of text-root elements, flattened
     * into one list; null in talmud-only mode.
     */
    private ArrayList pageRects;

    /**
     * Pending cross-references. This is non-null from the first introduction element until the
     * next phrase takes them, and while it is non-null readXref appends here instead of to the
     * current comment.
     */
    private ArrayList introduction;
    /**
     * Translated-vocabulary tag names, set in parse. They are null in original mode, where the
     * !originalMode guards keep them from ever being compared.
     */
    private String talmudTag;
    private String statementTag;
    private String sectionTag;
    private String phraseTag;
    private String statementParaTag;
    private String sentenceTag;

    /**
     * Original-vocabulary tag names, null in talmud-only mode. In original mode without smart or
     * mobile they take the plain names, so "talmud", "section" and the rest then count as original
     * text.
     */
    private String origTalmudTag;
    private String origStatementTag;
    private String origSectionTag;
    private String origPhraseTag;
    private String origStatementParaTag;
    private String origSentenceTag;

    /**
     * Null, so require and getAttributeValue match unprefixed names; this agrees with namespace
     * processing being switched off in parse.
     */
    private final String namespace = null;

    /**
     * Set by whichever tag test last matched and not reset when that element ends, so it holds
     * until another matching start tag. In original mode every assignment is false, so it stays
     * false.
     */
    private boolean inTalmud;

    /**
     * Set only in the last branch of parse's mode choice, so it is never true together with
     * talmudMode. When set, only original tag names are recognised and the talmud lists stay null.
     */
    private boolean originalMode;

    /**
     * Set only for talmud-only parsing; original tag names are then ignored and the other lists
     * and pageRects stay null.
     */
    private boolean talmudMode;

    /**
     * Guard against reuse, set at the start of parse and never cleared.
     */
    private boolean parsing;

    /**
     * Id and rid of the open sentence, copied by beginComment and beginPm into new items and
     * cleared when the sentence ends.
     */
    private String currentId;
    private String currentRid;

    /**
     * Items under construction. Each is non-null only between its begin method and the end of its
     * element, and readChildren gives text to the innermost one: word first, then c-char, then
     * comment.
     */
    private Phrase currentComment;
    private Phrase currentPm;
    private Phrase currentCChar;
    private PopUpStyle currentWord;

    /**
     * Context from the open section, statement and statement paragraph. A nested element of the
     * same kind overwrites its slot, and any closing one sets the slot to null rather than
     * restoring the outer value.
     */
    private SectionInfo currentSection;
    private StatementInfo currentStatement;
    private IdInfo currentHeader;

    /**
     * Content type of the open note-group or comment-group; it becomes the type of every comment
     * and pm begun inside.
     */
    private ContentType currentContent;

    private void readFig() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "fig");
        // Links is null in original mode, so the fig id is recorded as a link target only in the
        // other modes; the body is parsed like any other content.
        if (links != null) {
            String id = parser.getAttributeValue(namespace, "id");
            links.add(id);
        }

        readChildren();

        parser.require(XmlPullParser.END_TAG, namespace, "fig");
    }

    private void readFirstWord() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "first-word");
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "first-word");
    }

    private void readFnGroup() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "fn-group");
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "fn-group");
    }

    private void readFootnote() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "footnote");
        hasFootnote = true;
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "footnote");
    }

    private void readParagraph() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "p");
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "p");
    }

    private void readImg() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "img");
        if (links != null) {
            // Every "images/" occurrence is removed, so "images/map.png" becomes "map.png". src
            // must be present, because getAttributeValue returns null for a missing attribute and
            // replace would then throw a NullPointerException.
            String image = parser.getAttributeValue(namespace, "src").replace("images/", "");
            links.add(image);
        }

        readChildren();

        parser.require(XmlPullParser.END_TAG, namespace, "img");
    }

    private void readImg3d() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "img3d");
        if (links != null) {
            // Keeps src from index 11 onward. A src shorter than eleven characters throws
            // StringIndexOutOfBoundsException, and a missing one throws NullPointerException.
            String image = parser.getAttributeValue(namespace, "src").substring(11);
            links.add(image);
        }

        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "img3d");
    }

    private void readIntroduction() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "introduction");
        // The pending list is created only once, so a second introduction before any phrase keeps
        // adding to the same list.
        if (introduction == null) {
            introduction = new ArrayList();
        }

        readChildren();

        parser.require(XmlPullParser.END_TAG, namespace, "introduction");
    }

    private void readLink() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "link");
        if (links != null) {
            String href = parser.getAttributeValue(namespace, "href");
            links.add(href);
        }

        readChildren();

        parser.require(XmlPullParser.END_TAG, namespace, "link");
    }

    private void readNote() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "note");
        // beginComment throws IllegalStateException while a phrase, comment or note is still open,
        // so a note cannot nest inside one. It also copies the open context before the id is set.
        beginComment();
        String id = parser.getAttributeValue(namespace, "id");
        currentComment.id = id;

        String rid = parser.getAttributeValue(namespace, "rid");
        if (rid != null) {
            // Each space-separated target becomes its own "talmud" ref carrying the note's id, so
            // "r1 r2" yields two refs. A doubled space yields an extra ref with an empty rid.
            String[] rids = rid.split(" ");

            FootnoteRef ref;

            for (String r : rids) {
                ref = new FootnoteRef();
                ref.kind = "talmud";
                ref.rid = r;
                ref.id = id;
                currentComment.addRef(ref);
            }
        }

        String coords = parser.getAttributeValue(null, "coordinates");
        // A missing coordinates attribute gives a RectList whose backing list is null.
        currentComment.setRects(parseRects(coords));

        readChildren();


        // Routing reads inTalmud after the body, because tag tests inside readChildren may have
        // changed it.
        if (inTalmud) {
            if (talmudItems != null) {
                talmudItems.add(currentComment);
            }
        } else {
            if (otherItems != null) {
                otherItems.add(currentComment);
            }
        }

        // Must be cleared so the next note, phrase or comment can call beginComment without
        // tripping its IllegalStateException.
        currentComment = null;

        parser.require(XmlPullParser.END_TAG, namespace, "note");
    }

    private void readNoteGroup() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "note-group");

        String contentType = parser.getAttributeValue(namespace, "content-type");
        // Cleared on exit rather than restored, so after a nested group closes the outer group's
        // type no longer applies.
        currentContent = new ContentType(contentType);

        readChildren();
        currentContent = null;
        parser.require(XmlPullParser.END_TAG, namespace, "note-group");
    }

    private void readPage() throws IOException, XmlPullParserException {
        // Root handler, called once from parse after nextTag. require throws
        // XmlPullParserException if the document root is not a page element.
        parser.require(XmlPullParser.START_TAG, namespace, "page");

        if (pageRects != null) {
            String coords = parser.getAttributeValue(null, "coordinates");
            if (coords != null) {
                pageRects.addAll(parseRects(coords).getRects());
            }
        }

        if (pageMeta != null) {
            pageMeta.type = parser.getAttributeValue(namespace, "type");
            pageMeta.originalXml = parser.getAttributeValue(namespace, "originalxml");
            pageMeta.originalPdf = parser.getAttributeValue(namespace, "originalpdf");
            pageMeta.pageNumber = parser.getAttributeValue(namespace, "pgnmbr");
            pageMeta.origPageNumber = parser.getAttributeValue(namespace, "orig-pgnmbr");
            pageMeta.origTractate = parser.getAttributeValue(namespace, "orig-tractate");
            pageMeta.tractate = parser.getAttributeValue(namespace, "tractate");
            pageMeta.language = parser.getAttributeValue(namespace, "language");
            pageMeta.chapterNbr = parser.getAttributeValue(namespace, "chapter-nbr");
            pageMeta.origChapterNbr = parser.getAttributeValue(namespace, "orig-chapter-nbr");
            pageMeta.origStatementNbr = parser.getAttributeValue(namespace, "orig-statement-nbr");
            pageMeta.origChapterName = parser.getAttributeValue(namespace, "orig-chapter-name");
            pageMeta.stylesheet = parser.getAttributeValue(namespace, "stylesheet");
            pageMeta.subStylesheet = parser.getAttributeValue(namespace, "substylesheet");
            pageMeta.id = parser.getAttributeValue(namespace, "id");
            pageMeta.interlinear = parser.getAttributeValue(namespace, "interlinear");
            // Only the literal "&apos;" sequence is turned into an apostrophe, after the XML
            // parser has already decoded standard entities.
            if (pageMeta.origChapterName != null) {
                // the chapter name may still carry an escaped apostrophe
                pageMeta.origChapterName = pageMeta.origChapterName.replace("&apos;", "'");
            }
            pageMeta.halachaNbr = parser.getAttributeValue(namespace, "halacha-nbr");
            pageMeta.origHalachaNbr = parser.getAttributeValue(namespace, "orig-halacha-nbr");

            pageMeta.standardVilnaPages = parser.getAttributeValue(namespace, "standard-vilna-pages");
            pageMeta.origStandardVilnaPages = parser.getAttributeValue(namespace, "orig-standard-vilna-pages");

            // These optional attributes are assigned only when present. On the fresh PageMeta
            // created in parse the field is left null otherwise, the same result as direct
            // assignment.
            String commentary = parser.getAttributeValue(namespace, "commentary");
            if (commentary != null) {
                pageMeta.commentary = commentary;
            }

            String commentaryLocation = parser.getAttributeValue(namespace, "orig-commentary-location");
            if (commentaryLocation != null) {
                pageMeta.commentaryLocation = commentaryLocation;
            }

            String version = parser.getAttributeValue(namespace, "version");
            if (version != null) {
                pageMeta.version = version;
            }

            String commentaryTitle = parser.getAttributeValue(namespace, "commentary-title");
            if (commentaryTitle != null) {
                pageMeta.commentaryTitle = commentaryTitle;
            }

            // For original pages the file names are derived from the id and replace the
            // originalxml and originalpdf attributes; id "p1" gives "p1.xml" and "p1.pdf".
            if ("original".equals(pageMeta.type)) {
                pageMeta.originalXml = pageMeta.id + ".xml";
                pageMeta.originalPdf = pageMeta.id + ".pdf";
            }
        }

        readChildren();

        parser.require(XmlPullParser.END_TAG, namespace, "page");
    }

    /**
     * Serves translated, original and onk phrase tags alike. The exact tag name is passed so that
     * require checks the matching end tag.
     */
    private void readPhrase(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        beginComment();
        currentComment.id = parser.getAttributeValue(null, "id");
        // Forced to "talmud" after beginComment, overriding any type inherited from an open
        // comment-group or note-group.
        currentComment.type = "talmud";
        String rid = parser.getAttributeValue(namespace, "rid");
        currentComment.phraseRid = rid;

        // A rid adds an "eng-sep" ref linking this phrase's id to that rid.
        if (rid != null) {
            FootnoteRef ref = new FootnoteRef();
            ref.kind = "eng-sep";
            ref.refType = "eng-sep";
            ref.id = parser.getAttributeValue(namespace, "id");
            ref.rid = rid;
            currentComment.addRef(ref);
        }

        String coords = parser.getAttributeValue(null, "coordinates");
        currentComment.setRects(parseRects(coords));
        // Pending introduction refs attach to the first phrase after the introduction and the list
        // is then dropped, so later xrefs go to the current comment again.
        if (introduction != null) {
            currentComment.addPendingRefs(introduction);
            introduction = null;
        }
        readChildren();

        if (inTalmud) {
            if (talmudItems != null) {
                talmudItems.add(currentComment);
            }
        } else {
            if (otherItems != null) {
                otherItems.add(currentComment);
            }
        }

        currentComment = null;

        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    private void readPm() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "pm");

        beginPm();

        currentPm.id = parser.getAttributeValue(null, "id");
        String rid = parser.getAttributeValue(null, "rid");
        currentPm.type = "com-phrase";

        // Inside an open comment the pm takes that comment's element id and rid. These replace
        // what beginPm copied from the open sentence, even when the comment's values are null.
        if (currentComment != null) {
            currentPm.elementId = currentComment.elementId;
            currentPm.rid = currentComment.rid;
        }

        String coords = parser.getAttributeValue(null, "coordinates");
        currentPm.setRects(parseRects(coords));

        readChildren();

        // Two refs are added after the body. The com-phrase ref uses "" in place of a missing rid
        // so its rid is never null, and the elucidation ref points the pm at its own id.
        FootnoteRef refCom = new FootnoteRef();

        refCom.refType = "com-phrase";
        refCom.rid = rid;
        if (refCom.rid == null)
            refCom.rid = "";
        refCom.id = currentPm.id;
        currentPm.addRef(refCom);

        refCom = new FootnoteRef();
        refCom.refType = "elucidation";
        refCom.id = refCom.rid = currentPm.id;
        currentPm.addRef(refCom);

        if (inTalmud) {
            if (talmudItems != null) {
                talmudItems.add(currentPm);
            }
        } else {
            if (otherItems != null) {
                otherItems.add(currentPm);
            }
        }

        currentPm = null;
        parser.require(XmlPullParser.END_TAG, namespace, "pm");
    }

    /**
     * Used for translated, original and onk section tags. The new SectionInfo replaces any open
     * one and is cleared, not restored, when this element ends.
     */
    private void readSection(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);

        String id = parser.getAttributeValue(namespace, "id");
        String secType = parser.getAttributeValue(namespace, "sec-type");
        String className = parser.getAttributeValue(namespace, "class");
        currentSection = new SectionInfo(id, secType, className);

        readChildren();

        currentSection = null;
        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    private void readSentence(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);

        // Inside an elucidation section a sentence is identified by its sid and carries no rid;
        // elsewhere id and rid come from the matching attributes.
        if (currentSection != null && "elucidation".equals(currentSection.secType)) {
            currentId = parser.getAttributeValue(namespace, "sid");
            currentRid = null;
        } else {
            currentId = parser.getAttributeValue(namespace, "id");
            currentRid = parser.getAttributeValue(namespace, "rid");
        }

        // isSentenceTag has already set inTalmud for this very tag, so translated sentences are
        // left out and original ones are listed when they have an id. Onk sentences are always
        // left out, and their tag does not change inTalmud.
        if (!inTalmud && currentId != null && !tag.contains("onk-sentence")) {
            sentenceIds.add(currentId);
        }

        readChildren();
        currentId = null;
        currentRid = null;
        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    private void readStartingWords() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "starting-words");
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "starting-words");
    }

    private void readStatement(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        // A null namespace is passed directly here; it has the same effect as the namespace field.
        String id = parser.getAttributeValue(null, "id");
        String type = parser.getAttributeValue(null, "type");
        String className = parser.getAttributeValue(null, "class");

        currentStatement = new StatementInfo(id, type, className);

        readChildren();
        currentStatement = null;

        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    private void readStatementPara(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String id = parser.getAttributeValue(namespace, "id");
        currentHeader = new IdInfo(id);

        readChildren();
        currentHeader = null;
        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    /**
     * Handles the text-root tags, talmudTag or origTalmudTag. Its coordinates go straight into
     * pageRects, and the body is parsed normally.
     */
    private void readSimpleElement(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);

        if (pageRects != null) {
            String coords = parser.getAttributeValue(null, "coordinates");
            if (coords != null) {
                pageRects.addAll(parseRects(coords).getRects());
            }
        }

        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    private void readWord() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "w");

        // beginWord throws IllegalStateException if a word is already open, so w elements cannot
        // nest.
        beginWord();
        currentWord.id = parser.getAttributeValue(namespace, "id");
        // Words take their rectangles from the short attribute "c", and only the first rectangle
        // becomes the word's bounds. An empty or missing value leaves bounds unset.
        String coordinates = parser.getAttributeValue(namespace, "c");
        RectList rectList = parseRects(coordinates);

        if (rectList.size() > 0) {
            currentWord.bounds = (PhraseBounds) rectList.rects.get(0);
        }

        readChildren();

        // readChildren reaches readWord only in original mode or when inTalmud is false; this
        // routing reads inTalmud again after the body.
        if (inTalmud) {
            if (talmudWords != null) {
                talmudWords.add(currentWord);
            }
        } else {
            if (otherWords != null) {
                otherWords.add(currentWord);
            }
        }

        currentWord = null;

        parser.require(XmlPullParser.END_TAG, namespace, "w");
    }

    private void readXref() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "xref");
        FootnoteRef ref = new FootnoteRef();
        ref.rid = parser.getAttributeValue(namespace, "rid");
        // The xref's kind comes from ref-type, and it carries no id of its own.
        ref.kind = parser.getAttributeValue(namespace, "ref-type");
        readChildren();

        // While introduction refs are pending the xref joins them. Otherwise it attaches to the
        // open comment, or is dropped when none is open.
        if (introduction != null) {
            introduction.add(ref);
        } else if (currentComment != null) {
            currentComment.addRef(ref);
        }

        parser.require(XmlPullParser.END_TAG, namespace, "xref");
    }

    // Parses "[x1,y1,x2,y2];[...];..." into a list of bounds
    private static RectList parseRects(String coordinates) {
        // Null input gives RectList(null). Its getRects returns a fresh empty list, and its count
        // is 0.
        if (coordinates == null) {
            return new RectList(null);
        }

        ArrayList rects = new ArrayList();
        // Splitting on "];" leaves a trailing "]" only on the last chunk, so both brackets are
        // stripped from every chunk before the numbers are parsed.
        String[] rectArray = coordinates.split("];");
        for (String rect : rectArray) {
            rect = rect.replace("[", "").replace("]", "");

            // Chunks without exactly four comma-separated values are dropped, so "" or "[1,2,3]"
            // adds nothing, and non-numeric values throw NumberFormatException. For example,
            // "[10,20,30,40];[50,60,70,80]" gives two bounds, the first with x1 10, y1 20, x2 30
            // and y2 40.
            String[] values = rect.split(",");
            if (values.length == 4) {
                PhraseBounds p = new PhraseBounds();
                p.y1 = Float.parseFloat(values[1]);
                p.x1 = Float.parseFloat(values[0]);

                p.y2 = Float.parseFloat(values[3]);
                p.x2 = Float.parseFloat(values[2]);
                rects.add(p);
            }
        }

        // Building the RectList also numbers these bounds through their order field.
        return new RectList(rects);
    }

    /**
     * Builds an external reference from the element's attributes and attaches it to the open
     * comment after the body. With no comment open it is discarded.
     */
    private void readExtref() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "extref");

        FootnoteRef ref = new FootnoteRef();
        ref.kind = "extref";
        ref.refType = parser.getAttributeValue(namespace, "ref-type");
        ref.rid = parser.getAttributeValue(namespace, "rid");

        String coordinates = parser.getAttributeValue(namespace, "coordinates");
        RectList rectList = parseRects(coordinates);
        ref.setRects(rectList);

        ref.uri = parser.getAttributeValue(namespace, "uri");
        ref.linkType = parser.getAttributeValue(namespace, "link-type");
        ref.refine = parser.getAttributeValue(namespace, "refine");

        ref.verified = parser.getAttributeValue(namespace, "verified");

        ref.lid = parser.getAttributeValue(namespace, "lid");

        if (currentComment != null) {
            // phraseId links the ref back to the enclosing phrase. Both lid and id are filled from
            // the lid attribute.
            ref.phraseId = currentComment.id;
        }
        ref.id = parser.getAttributeValue(namespace, "lid");

        ref.category = parser.getAttributeValue(namespace, "category");

        ref.rxmlPage = parser.getAttributeValue(namespace, "rxmlpage");
        ref.rxmlPagePrefix = parser.getAttributeValue(namespace, "rxmlpagePrefix");

        ref.location = parser.getAttributeValue(namespace, "location");

        ref.book = parser.getAttributeValue(namespace, "book");
        ref.bookExists = parseBool(parser.getAttributeValue(namespace, "book-exists"));

        ref.linksEnabled = parseBool(parser.getAttributeValue(namespace, "links-enabled"));

        ref.idFormat = parser.getAttributeValue(namespace, "idformat");

        // A ref is unresolved when book-exists is not a true value under parseBool and location is
        // neither "paired" nor "volume".
        ref.unresolved = !ref.bookExists &&
                !AppUtils.nullSafeEqualsOrDefault(ref.location, "paired", false) &&
                !AppUtils.nullSafeEqualsOrDefault(ref.location, "volume", false);

        ref.contentType = parser.getAttributeValue(namespace, "content-type");


        // For tanach and rambam the target is rebuilt from vol-id, chapter-id and verse-id. Take
        // tanach with vol-id 1, chapter-id 2 and verse-id 3: rxmlPage becomes "tan-1-2". With
        // idformat "single", rid is "tan-1-2-eng-s-3" and contentType is "tanach"; otherwise rid
        // is "3" and contentType is "eng-s".
        if (AppUtils.nullSafeEquals(ref.book, "tanach") || AppUtils.nullSafeEquals(ref.book, "rambam")) {

            String language = "eng";

            String prefix;
            if (AppUtils.nullSafeEquals(ref.book, "tanach")) {
                prefix = "tan";
            } else {
                prefix = "rmbm";
            }

            ref.verseId = parser.getAttributeValue(namespace, "verse-id");
            // Replaces the rxmlpage attribute read earlier. String.format writes a missing vol-id
            // or chapter-id as the text "null".
            ref.rxmlPage = String.format("%s-%s-%s", prefix, parser.getAttributeValue(namespace, "vol-id"), parser.getAttributeValue(namespace, "chapter-id"));

            if (AppUtils.nullSafeEquals(ref.book, "rambam")) {
                // Rambam targets use "heb" where tanach uses "eng", so the single-format rid
                // becomes, for example, "rmbm-1-2-heb-s-3".
                language = "heb";
            }

            if (AppUtils.nullSafeEquals(ref.idFormat, "single")) {
                ref.rid = String.format("%s-%s-%s-%s-s-%s", prefix, parser.getAttributeValue(namespace, "vol-id"), parser.getAttributeValue(namespace, "chapter-id"), language, ref.verseId);
                ref.contentType = ref.book;
            } else {
                ref.rid = ref.verseId;
                ref.contentType = String.format("%s-s", language);
            }
        }

        readChildren();

        if (currentComment != null) {
            currentComment.addRef(ref);
        }

        parser.require(XmlPullParser.END_TAG, namespace, "extref");
    }


    /**
     * Reports whether tag is a phrase name of an enabled vocabulary and, as a side effect, sets
     * inTalmud to the vocabulary that matched. A false result leaves inTalmud untouched.
     */
    private boolean isPhraseTag(String tag) {
        if (!originalMode && AppUtils.nullSafeEquals(tag, phraseTag)) {
            inTalmud = true;
            return true;
        }

        if (!talmudMode && AppUtils.nullSafeEquals(tag, origPhraseTag)) {
            inTalmud = false;
            return true;
        }

        return false;
    }

    /**
     * Same test for section names. readChildren calls it only after the fixed tag names have
     * failed, so its side effect happens only when readSection is about to run.
     */
    private boolean isSectionTag(String tag) {
        if (!originalMode && AppUtils.nullSafeEquals(tag, sectionTag)) {
            inTalmud = true;
            return true;
        }

        if (!talmudMode && AppUtils.nullSafeEquals(tag, origSectionTag)) {
            inTalmud = false;
            return true;
        }

        return false;
    }

    /**
     * Same test for sentence names. readSentence depends on inTalmud already being updated by this
     * call when it decides whether to list the sentence id.
     */
    private boolean isSentenceTag(String tag) {
        if (!originalMode && AppUtils.nullSafeEquals(tag, sentenceTag)) {
            inTalmud = true;
            return true;
        }

        if (!talmudMode && AppUtils.nullSafeEquals(tag, origSentenceTag)) {
            inTalmud = false;
            return true;
        }

        return false;
    }

    /**
     * Same test for statement names; a match sets inTalmud for everything read inside the
     * statement until another tag test matches.
     */
    private boolean isStatementTag(String tag) {
        if (!originalMode && AppUtils.nullSafeEquals(tag, statementTag)) {
            inTalmud = true;
            return true;
        }

        if (!talmudMode && AppUtils.nullSafeEquals(tag, origStatementTag)) {
            inTalmud = false;
            return true;
        }

        return false;
    }

    /**
     * Same test for statement-paragraph names, with the same effect on inTalmud.
     */
    private boolean isStatementParaTag(String tag) {
        if (!originalMode && AppUtils.nullSafeEquals(tag, statementParaTag)) {
            inTalmud = true;
            return true;
        }

        if (!talmudMode && AppUtils.nullSafeEquals(tag, origStatementParaTag)) {
            inTalmud = false;
            return true;
        }

        return false;
    }

    /**
     * readChildren runs this test first, so a text-root name wins over every fixed tag name.
     */
    private boolean isTalmudTag(String tag) {
        if (!originalMode && AppUtils.nullSafeEquals(tag, talmudTag)) {
            inTalmud = true;
            return true;
        }

        if (!talmudMode && AppUtils.nullSafeEquals(tag, origTalmudTag)) {
            inTalmud = false;
            return true;
        }

        return false;
    }

    /**
     * Like beginComment, but with fixed type "cchar" and without content type, element id or rid.
     * It has its own slot so a c-char can sit inside an open comment.
     */
    private void beginCChar() {
        if (currentCChar != null) {
            throw new IllegalStateException();
        }

        currentCChar = new Phrase();
        currentCChar.type = "cchar";

        if (currentSection != null) {
            // sectionTypeAlias and sectionType get the same section type.
            currentCChar.sectionTypeAlias = currentCChar.sectionType = currentSection.secType;
            currentCChar.sectionId = currentSection.id;
            currentCChar.sectionClass = currentSection.className;
        }

        if (currentStatement != null) {
            currentCChar.statementId = currentStatement.id;
            currentCChar.statementType = currentStatement.type;
            currentCChar.statementClass = currentStatement.className;
        }

        if (currentHeader != null) {
            currentCChar.headerId = currentHeader.id;
        }
    }


    /**
     * Stamps the new comment with all open context, leaving fields unset where that context is
     * absent. Callers override afterwards as needed: readPhrase sets type, and readComment may
     * replace elementId.
     */
    private void beginComment() {
        if (currentComment != null) {
            throw new IllegalStateException();
        }

        currentComment = new Phrase();

        if (currentSection != null) {
            currentComment.sectionTypeAlias = currentComment.sectionType = currentSection.secType;
            currentComment.sectionId = currentSection.id;
            currentComment.sectionClass = currentSection.className;
        }

        if (currentContent != null) {
            currentComment.type = currentContent.contentType;
        }

        if (currentStatement != null) {
            currentComment.statementId = currentStatement.id;
            currentComment.statementType = currentStatement.type;
            currentComment.statementClass = currentStatement.className;
        }

        if (currentHeader != null) {
            currentComment.headerId = currentHeader.id;
        }

        if (currentId != null) {
            currentComment.elementId = currentId;
        }

        if (currentRid != null) {
            currentComment.rid = currentRid;
        }
    }

    /**
     * Mirrors beginComment for pm items. The separate slot lets a pm open inside a comment without
     * tripping the comment's IllegalStateException.
     */
    private void beginPm() {
        if (currentPm != null) {
            throw new IllegalStateException();
        }

        currentPm = new Phrase();

        if (currentSection != null) {
            currentPm.sectionTypeAlias = currentPm.sectionType = currentSection.secType;
            currentPm.sectionId = currentSection.id;
            currentPm.sectionClass = currentSection.className;
        }

        if (currentContent != null) {
            currentPm.type = currentContent.contentType;
        }

        if (currentStatement != null) {
            currentPm.statementId = currentStatement.id;
            currentPm.statementType = currentStatement.type;
            currentPm.statementClass = currentStatement.className;
        }

        if (currentHeader != null) {
            currentPm.headerId = currentHeader.id;
        }

        if (currentId != null) {
            currentPm.elementId = currentId;
        }

        if (currentRid != null) {
            currentPm.rid = currentRid;
        }
    }

    /**
     * A word inherits type and phrase id from the open comment and the section id from the open
     * section. It does not copy statement, header or sentence context.
     */
    private void beginWord() {
        if (currentWord != null) {
            throw new IllegalStateException();
        }

        currentWord = new PopUpStyle();
        if (currentComment != null) {
            currentWord.type = currentComment.type;
            currentWord.phraseId = currentComment.id;
        }

        if (currentSection != null) {
            currentWord.sectionId = currentSection.id;
        }
    }

    /**
     * Case-sensitive: only "yes", "1" and "true" count as true, while null, "TRUE" and "no" give
     * false.
     */
    private static boolean parseBool(String value) {
        return value != null && (value.equals("yes") || value.equals("1") || value.equals("true"));
    }

    private void readAnnotations() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "annotations");

        // Synthetic section whose id and type are both "annotations", so every item inside reports
        // that section type. No attributes of the element are read.
        currentSection = new SectionInfo("annotations", "annotations", null);

        readChildren();

        currentSection = null;
        parser.require(XmlPullParser.END_TAG, namespace, "annotations");
    }

    /**
     * The body still goes through readChildren, so known nested elements are handled and their
     * items collected; only the element itself adds nothing. Text directly inside it lands on the
     * innermost open item.
     */
    private void skipElement(String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    private void readCChar() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "c-char");

        beginCChar();
        currentCChar.id = parser.getAttributeValue(namespace, "id");

        // The first ref, with content-type as kind plus rid and id, goes to the enclosing comment.
        // A "talmud" ref pointing back at the comment's id goes to the c-char, and a second ref
        // with the same kind and rid but no id goes to the comment. With no comment open the
        // c-char gets no refs.
        FootnoteRef ref = new FootnoteRef();
        String contentRef = ref.kind = parser.getAttributeValue(namespace, "content-type");
        String rid = ref.rid = parser.getAttributeValue(namespace, "rid");
        String id = ref.id = parser.getAttributeValue(namespace, "id");

        if (currentComment != null) {
            currentComment.addRef(ref);

            ref = new FootnoteRef();
            ref.kind = "talmud";
            ref.rid = currentComment.id;
            ref.id = id;
            currentCChar.addRef(ref);

            ref = new FootnoteRef();
            ref.kind = contentRef;
            ref.rid = rid;
            currentComment.addRef(ref);
        }

        String coords = parser.getAttributeValue(namespace, "coordinates");
        currentCChar.setRects(parseRects(coords));

        readChildren();

        if (inTalmud) {
            if (talmudItems != null) {
                talmudItems.add(currentCChar);
            }
        } else {
            if (otherItems != null) {
                otherItems.add(currentCChar);
            }
        }

        currentCChar = null;

        parser.require(XmlPullParser.END_TAG, namespace, "c-char");
    }

    private void readChapterMeta() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "chapter-meta");

        // Only the title is taken from chapter-meta, and only outside original mode where pageMeta
        // exists.
        if (pageMeta != null) {
            pageMeta.title = parser.getAttributeValue(namespace, "title");
        }

        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "chapter-meta");
    }

    /**
     * Loops until an END_TAG. Each handler consumes its own end tag, so the first END_TAG seen
     * here belongs to the caller's element, which the caller then checks with require.
     */
    private void readChildren() throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                // Each text event replaces the previous text rather than appending, so with mixed
                // content only the last run survives. Text outside any open item is ignored.
                String textResult = parser.getText();
                if (currentWord != null) {
                    currentWord.text = textResult;
                } else if (currentCChar != null) {
                    currentCChar.text = textResult;
                } else if (currentComment != null) {
                    currentComment.text = textResult;
                }

                continue;
            }

            // Any other event type is passed over without action.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag == null) {
                continue;
            }

            // The vocabulary tests are interleaved with the fixed names in this order, and each
            // changes inTalmud only when it matches. Moving a branch can therefore change which
            // handler runs and which list receives items.
            if (isTalmudTag(tag)) {
                readSimpleElement(tag);
            } else if (tag.equals("commentaries")) {
                readCommentaries();
            } else if (tag.equals("annotations")) {
                readAnnotations();
            } else if (tag.equals("fn-group")) {
                readFnGroup();
            } else if (tag.equals("footnote")) {
                readFootnote();
            } else if (tag.equals("p")) {
                readParagraph();
            } else if (tag.equals("fig")) {
                readFig();
            } else if (tag.equals("img")) {
                readImg();
            } else if (tag.equals("link")) {
                readLink();
            } else if (tag.equals("img3d")) {
                readImg3d();
            } else if (tag.equals("note-group")) {
                readNoteGroup();
            } else if (tag.equals("note")) {
                readNote();
            } else if (tag.equals("extref")) {
                readExtref();
            } else if (tag.equals("c-char")) {
                readCChar();
            } else if (tag.equals("starting-words")) {
                readStartingWords();
            } else if (tag.equals("w")) {
                // words inside the translated text are skipped unless only the original is parsed
                if (originalMode || !inTalmud) {
                    readWord();
                } else {
                    skipElement(tag);
                }
            } else if (tag.equals("comment-group")) {
                readCommentGroup();
            } else if (tag.equals("comment")) {
                readComment();
            } else if (isSectionTag(tag)) {
                readSection(tag);
            } else if (isStatementTag(tag)) {
                readStatement(tag);
            } else if (isPhraseTag(tag)) {
                readPhrase(tag);
            } else if (tag.equals("introduction")) {
                readIntroduction();
            } else if (isStatementParaTag(tag)) {
                readStatementPara(tag);
            } else if (isSentenceTag(tag)) {
                readSentence(tag);
            } else if (tag.equals("xref")) {
                readXref();
            } else if (tag.equals("comment-sep")) {
                readCommentSep();
            } else if (tag.equals("comment-sepx")) {
                readCommentSepx();
            } else if (tag.equals("first-word")) {
                readFirstWord();
            } else if (tag.equals("chapter-meta")) {
                readChapterMeta();
            } else if (tag.equals("com-phrase")) {
                readComPhrase();
            } else if (tag.equals("onkelostext")) {
                // The onkelostext body is still parsed through skipElement. onk-section,
                // onk-sentence and onk-phrase reach the shared handlers without touching inTalmud,
                // so they inherit the value left by the last vocabulary tag.
                skipElement(tag);
            } else if (tag.equals("onk-section")) {
                readSection(tag);
            } else if (tag.equals("onk-sentence")) {
                readSentence(tag);
            } else if (tag.equals("onk-phrase")) {
                readPhrase(tag);
            } else if (tag.equals("pm")) {
                readPm();
            } else {
                // Unknown tags are descended into, not discarded, so recognised elements nested
                // inside them are still read.
                skipElement(tag);
            }
        }
    }

    /**
     * A transparent wrapper with no item of its own; its body is parsed in the current context.
     */
    private void readComPhrase() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "com-phrase");
        readChildren();
        parser.require(XmlPullParser.END_TAG, namespace, "com-phrase");
    }

    private void readComment() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "comment");
        beginComment();
        String id = parser.getAttributeValue(namespace, "id");
        currentComment.id = id;

        String rid = parser.getAttributeValue(namespace, "rid");
        // As in readNote, each space-separated target becomes a "talmud" ref carrying this
        // comment's id.
        if (rid != null) {
            String[] rids = rid.split(" ");

            FootnoteRef ref;

            for (String r : rids) {
                ref = new FootnoteRef();
                ref.kind = "talmud";
                ref.rid = r;
                ref.id = id;
                currentComment.addRef(ref);
            }
        }

        // A sid replaces the element id that beginComment copied from the open sentence.
        rid = parser.getAttributeValue(namespace, "sid");
        if (rid != null) {
            currentComment.elementId = rid;
        }

        String coords = parser.getAttributeValue(null, "coordinates");
        currentComment.setRects(parseRects(coords));

        readChildren();


        if (inTalmud) {
            if (talmudItems != null) {
                talmudItems.add(currentComment);
            }
        } else {
            if (otherItems != null) {
                otherItems.add(currentComment);
            }
        }

        currentComment = null;

        parser.require(XmlPullParser.END_TAG, namespace, "comment");
    }

    private void readCommentGroup() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "comment-group");

        String contentType = parser.getAttributeValue(namespace, "content-type");
        // Sets the type for comments and pm items inside the group. Like note-group it is cleared,
        // not restored, on exit.
        currentContent = new ContentType(contentType);

        readChildren();
        currentContent = null;
        parser.require(XmlPullParser.END_TAG, namespace, "comment-group");
    }

    /**
     * Builds a ref of type "comment-sep" from the element's attributes and attaches it to the open
     * comment after the body, or drops it when none is open.
     */
    private void readCommentSep() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "comment-sep");
        FootnoteRef ref = new FootnoteRef();
        ref.refType = "comment-sep";
        ref.rid = parser.getAttributeValue(namespace, "rid");
        ref.kind = parser.getAttributeValue(namespace, "content-type");
        ref.id = parser.getAttributeValue(namespace, "id");
        ref.setRects(parseRects(parser.getAttributeValue(namespace, "coordinates")));
        readChildren();

        if (currentComment != null) {
            currentComment.addRef(ref);
        }

        parser.require(XmlPullParser.END_TAG, namespace, "comment-sep");
    }


    /**
     * Identical to readCommentSep except that refType is "comment-sepx".
     */
    private void readCommentSepx() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "comment-sepx");
        FootnoteRef ref = new FootnoteRef();
        ref.refType = "comment-sepx";
        ref.rid = parser.getAttributeValue(namespace, "rid");
        ref.kind = parser.getAttributeValue(namespace, "content-type");
        ref.id = parser.getAttributeValue(namespace, "id");
        ref.setRects(parseRects(parser.getAttributeValue(namespace, "coordinates")));
        readChildren();

        if (currentComment != null) {
            currentComment.addRef(ref);
        }

        parser.require(XmlPullParser.END_TAG, namespace, "comment-sepx");
    }

    private void readCommentaries() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "commentaries");
        // Synthetic section whose id and type are both "commentaries"; every item inside reports
        // that section type until the element closes.
        currentSection = new SectionInfo("commentaries", "commentaries", null);

        readChildren();
        currentSection = null;

        parser.require(XmlPullParser.END_TAG, namespace, "commentaries");
    }

    /**
     * Holds the content-type attribute of a group, which may be null.
     */
    private static class ContentType {
        public final String contentType;

        private ContentType(String contentType) {
            this.contentType = contentType;
        }
    }

    /**
     * Snapshot of a section's id, sec-type and class attributes, copied onto items begun inside
     * it.
     */
    private static class SectionInfo {
        public final String id;
        public final String secType;
        public final String className;

        private SectionInfo(String id, String secType, String className) {
            this.id = id;
            this.secType = secType;
            this.className = className;
        }
    }

    /**
     * Snapshot of a statement's id, type and class attributes, copied onto items begun inside it.
     */
    private static class StatementInfo {
        public final String id;
        public final String type;
        public final String className;

        private StatementInfo(String id, String type, String className) {
            this.id = id;
            this.type = type;
            this.className = className;
        }
    }

    /**
     * Id of the open statement paragraph, copied as headerId.
     */
    private static class IdInfo {
        public final String id;

        private IdInfo(String id) {
            this.id = id;
        }
    }

    /**
     * Strings read straight from the page element's attributes, null where absent, plus title from
     * chapter-meta. For original pages originalXml and originalPdf are derived from id.
     */
    public static class PageMeta {
        public String type;
        public String originalXml;
        public String originalPdf;
        public String id;
        public String tractate;
        public String language;

        public String pageNumber;

        public String origTractate;
        public String origPageNumber;
        public String stylesheet;
        public String subStylesheet;
        public String title;
        public String chapterNbr;
        public String origChapterNbr;
        public String origChapterName;
        public String origStatementNbr;
        public String halachaNbr;
        public String origHalachaNbr;
        public String standardVilnaPages;
        public String origStandardVilnaPages;
        public String commentary;
        public String commentaryTitle;
        public String commentaryLocation;
        public String version;
        /** Set when the page carries interlinear (scholia) text, which gets its own layout. */
        public String interlinear;
    }

    public static class RectList {
        public final ArrayList rects;
        public final int count;

        /**
         * Numbers the bounds in the list and counts how many got a number. The x2 values 30, 20,
         * 50 give orders 1, none and 2, and a count of 2.
         */
        public RectList(ArrayList rects) {
            this.rects = rects;
            int cnt = 0;
            float lastright = 0;
            if (rects != null) {
                for (Object pbobj : rects) {
                    PhraseBounds pb = (PhraseBounds) pbobj;
                    // lastright starts at 0, so a rectangle with x2 at or below 0 is never
                    // numbered. A rectangle whose x2 does not pass the running maximum keeps
                    // whatever order it already had.
                    if (lastright < pb.x2) {
                        lastright = pb.x2;
                        cnt++;
                        pb.order = cnt;
                    }
                }
            }
            this.count = cnt;
        }

        /**
         * Never returns null. With no backing list it returns a new empty list each call, so
         * adding to that list changes nothing.
         */
        public ArrayList getRects() {
            return rects != null ? rects : new ArrayList();
        }

        public int size() {
            return AppUtils.sizeOf(rects);
        }
    }

    /**
     * Lists the chosen mode does not fill are null: the other lists and pageRects in talmud-only
     * mode, and links, the talmud lists and pageMeta in original mode. sentenceIds is always
     * present.
     */
    public static class ParseResult {
        public final PageMeta pageMeta;

        public final ArrayList talmudItems;
        public final ArrayList talmudWords;
        public final ArrayList otherItems;
        public final ArrayList otherWords;
        public final ArrayList links;
        public final ArrayList pageRects;

        public final boolean hasFootnote;
        public final boolean isOriginal;
        public final boolean isTalmud;
        public final ArrayList sentenceIds;

        public ParseResult(PageMeta pageMeta, ArrayList talmudItems, ArrayList talmudWords,
                           ArrayList otherItems, ArrayList otherWords, ArrayList links, ArrayList pageRects,
                           boolean hasFootnote, boolean isTalmud, boolean isOriginal, ArrayList sentenceIds) {
            this.pageMeta = pageMeta;
            this.talmudItems = talmudItems;
            this.talmudWords = talmudWords;
            this.otherItems = otherItems;
            this.otherWords = otherWords;
            this.links = links;
            this.pageRects = pageRects;
            this.hasFootnote = hasFootnote;
            this.isOriginal = isOriginal;
            this.isTalmud = isTalmud;
            this.sentenceIds = sentenceIds;
        }
    }

    /**
     * Configures the tag vocabulary and mode from the flags, allocates the matching output lists,
     * parses the whole page and returns what was collected. smart and isMobile matter only when no
     * translation flag and not isTalmudOnly is set.
     */
    public ParseResult parse(Reader reader,
                             boolean isArSigned,
                             boolean smart,
                             boolean isHeToEn,
                             boolean isFrToEn,
                             boolean isFrToOriginal,
                             boolean isEnToEn,
                             boolean isMobile,
                             boolean isTalmudOnly)
        throws IOException, XmlPullParserException {
        try {
            // A second call throws here. The exception is logged and rethrown by the catch below,
            // and the reader is still closed.
            if (parsing) {
                throw new IllegalStateException("Parser can only be used once, create new");
            }

            parsing = true;

            // Any translation flag enables both vocabularies with neither mode flag set. The text
            // root is named "translation" for the Hebrew-to-English and French-to-English cases
            // and "talmud" otherwise.
            if (isArSigned || isHeToEn || isFrToEn || isFrToOriginal || isEnToEn) {
                talmudTag = (isHeToEn || isFrToEn) ? "translation" : "talmud";
                statementTag = "statement";
                sectionTag = "section";
                phraseTag = "phrase";
                statementParaTag = "statement-para";
                sentenceTag = "sentence";

                origTalmudTag = "originaltext";
                origStatementTag = "orig-statement";
                origSectionTag = "orig-section";
                origPhraseTag = "orig-phrase";
                origStatementParaTag = "orig-statement-para";
                origSentenceTag = "orig-sentence";
            } else if (isTalmudOnly) {
                talmudMode = true;
                talmudTag = "talmud";
                statementTag = "statement";
                sectionTag = "section";
                phraseTag = "phrase";
                statementParaTag = "statement-para";
                sentenceTag = "sentence";
            } else {
                // Fallback is original mode. Smart or mobile selects the orig- names; otherwise
                // the plain names are read as original text.
                originalMode = true;
                if (smart || isMobile) {
                    origTalmudTag = "originaltext";
                    origStatementTag = "orig-statement";
                    origSectionTag = "orig-section";
                    origPhraseTag = "orig-phrase";
                    origStatementParaTag = "orig-statement-para";
                    origSentenceTag = "orig-sentence";
                } else {
                    origTalmudTag = "talmud";
                    origStatementTag = "statement";
                    origSectionTag = "section";
                    origPhraseTag = "phrase";
                    origStatementParaTag = "statement-para";
                    origSentenceTag = "sentence";
                }
            }

            hasFootnote = false;
            sentenceIds = new ArrayList();

            // Allocation mirrors the modes: with neither flag set, all lists and pageMeta exist.
            if (!talmudMode) {
                otherWords = new ArrayList();
                otherItems = new ArrayList();
                pageRects = new ArrayList();
            }

            if (!originalMode) {
                links = new ArrayList();
                talmudWords = new ArrayList();
                talmudItems = new ArrayList();
                pageMeta = new PageMeta();
            }

            parser = Xml.newPullParser();

            // With namespaces off, element and attribute names match as plain strings under the
            // null namespace used throughout.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            // nextTag moves past the prolog to the root start tag, which readPage then requires to
            // be page.
            parser.nextTag();

            readPage();

            return new ParseResult(pageMeta, talmudItems, talmudWords, otherItems,
                                   otherWords, links, pageRects, hasFootnote, talmudMode,
                                   originalMode, sentenceIds);

        } catch (Exception ex) {
            // Every failure, including the reuse check, is logged and rethrown unchanged to the
            // caller.
            AppLog.error("RBXMLParserNew", "Error Parsing xml", ex);
            throw ex;
        } finally {
            // The reader is closed on success too, so the caller must not read from it afterwards.
            reader.close();
        }
    }

    public ParseResult parseString(String xml,
                                   boolean isArSigned,
                                   boolean smart,
                                   boolean isHeToEn,
                                   boolean isFrToEn,
                                   boolean isFrToOriginal,
                                   boolean isEnToEn,
                                   boolean isMobile,
                                   boolean isTalmudOnly)
        throws IOException, XmlPullParserException {
        // Wraps the string in a StringReader, which parse closes when it finishes.
        Reader r = new StringReader(xml);

        return parse(r, isArSigned, smart, isHeToEn, isFrToEn, isFrToOriginal, isEnToEn, isMobile, isTalmudOnly);
    }
}
