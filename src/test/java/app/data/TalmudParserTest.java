package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.model2.PhraseBounds;
import app.model2.PopUpStyle;

/**
 * A bilingual page (translation and original text) read by TalmudParser: its phrases, the
 * footnote references they carry, and their bounds on the page image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TalmudParserTest {

    /**
     * Loads a page from the classpath under /pages and decodes it as UTF-8, closing the stream. A
     * missing resource gives a null stream and fails with an exception. The search and XPath tests
     * use it too.
     */
    static String readPage(String name) throws Exception {
        try (InputStream in = TalmudParserTest.class.getResourceAsStream("/pages/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first reference in the phrase's refs whose kind equals the given kind, or null
     * if none does. Every element of refs is cast to FootnoteRef.
     */
    private static FootnoteRef findRef(Phrase phrase, String kind) {
        for (Object o : phrase.refs) {
            if (kind.equals(((FootnoteRef) o).kind)) {
                return (FootnoteRef) o;
            }
        }
        return null;
    }

    /**
     * Parses one English page and checks its metadata, its two translation phrases with their
     * references and rectangles, and the original phrase with its words and sentence id.
     */
    @Test
    public void pageIsParsedIntoPhrasesFootnoteRefsAndBounds() throws Exception {
        // English-to-English mode reads both sides: <talmud> phrases and <originaltext> orig-phrases
        TalmudParser.ParseResult result = new TalmudParser().parseString(readPage("tal-bav-eng-ber-2a.xml"),
                false, false, false, false, false, true, false, false);

        // pageMeta gives the page number, the tractate and, through originalXml, the file name of
        // the Vilna original that the page points to.
        assertEquals("2a", result.pageMeta.pageNumber);
        assertEquals("Berakhot", result.pageMeta.tractate);
        assertEquals("tal-bav-vil-ber-2a.xml", result.pageMeta.originalXml);
        assertTrue(result.hasFootnote);

        // translation side: two phrases with their section and statement context
        assertEquals(2, result.talmudItems.size());
        // The first phrase carries the ids of its enclosing section, statement and sentence
        // element, and it also records the type of each.
        Phrase first = (Phrase) result.talmudItems.get(0);
        assertEquals("tal-bav-eng-ber-2a-p-1", first.id);
        assertEquals("talmud", first.type);
        assertEquals("Mishnah", first.sectionType);
        assertEquals("tal-bav-eng-ber-2a-st-1", first.statementId);
        assertEquals("question", first.statementType);
        assertEquals("tal-bav-eng-ber-2a-s-1", first.elementId);

        // the footnote reference (xref) and the link to the original phrase (rid)
        FootnoteRef footnote = findRef(first, "fn");
        assertNotNull(footnote);
        assertEquals("tal-bav-eng-ber-2a-fn-1", footnote.rid);
        FootnoteRef original = findRef(first, "eng-sep");
        assertEquals("tal-bav-vil-ber-2a-p-1", original.rid);

        // "[x1,y1,x2,y2];..." becomes one bounds entry per rectangle, numbered left to right
        assertEquals(2, first.boundsList.size());
        // Index 1 is the second rectangle, and its order is 2, which shows that numbering starts
        // at 1.
        PhraseBounds b = (PhraseBounds) first.boundsList.get(1);
        assertEquals(35f, b.x1, 0f);
        assertEquals(20f, b.y1, 0f);
        assertEquals(60f, b.x2, 0f);
        assertEquals(40f, b.y2, 0f);
        assertEquals(2, b.order);

        // a Tanach extref is resolved to its verse id and page
        FootnoteRef verse = findRef((Phrase) result.talmudItems.get(1), "extref");
        assertEquals("tan-3-22", verse.rxmlPage);
        assertEquals("tan-3-22-eng-s-7", verse.rid);
        assertEquals("tal-bav-eng-ber-2a-p-2", verse.phraseId);
        assertTrue(verse.bookExists);

        // original side: the orig-phrase, its words with their bounds, the sentence id
        assertEquals(1, result.otherItems.size());
        assertEquals("tal-bav-vil-ber-2a-p-1", ((Phrase) result.otherItems.get(0)).id);
        assertEquals(2, result.otherWords.size());
        PopUpStyle word = (PopUpStyle) result.otherWords.get(0);
        assertEquals("מאימתי", word.text);
        assertEquals("tal-bav-vil-ber-2a-p-1", word.phraseId);
        assertEquals(131f, word.bounds.x1, 0f);
        assertEquals(new ArrayList<>(java.util.Arrays.asList("tal-bav-vil-ber-2a-s-1")), result.sentenceIds);
        // the page rectangle of <talmud> is kept for the original side
        assertEquals(1, result.pageRects.size());
    }

    @Test
    public void talmudOnlyModeSkipsTheOriginalText() throws Exception {
        // A different flag combination from the first test, with the last of the eight flags set.
        TalmudParser.ParseResult result = new TalmudParser().parseString(readPage("tal-bav-eng-ber-2a.xml"),
                false, false, false, false, false, false, false, true);

        // This mode reports the page as Talmud and still collects both translation phrases.
        assertTrue(result.isTalmud);
        assertEquals(2, result.talmudItems.size());
        // the lists of the side this mode does not collect stay null
        assertEquals(null, result.otherItems);
        assertEquals(null, result.pageRects);
    }
}
