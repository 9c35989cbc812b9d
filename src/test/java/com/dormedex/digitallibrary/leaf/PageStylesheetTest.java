/*
 * Runs the reader's page stylesheets with the JDK's XSLT processor over sample page XML from the
 * test resources, then searches the resulting HTML as plain text. The translation test first
 * parses the same XML with TalmudParser, so every phrase the parser finds must also come out of
 * translation.xsl as a span carrying its id. The Hebrew test checks only the direction and one
 * word span.
 */
package com.dormedex.digitallibrary.leaf;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.data.TalmudParser;
import app.model2.Phrase;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reader's page stylesheets (assets/htdocs/xsl, loaded by VilnaWebView, VilnaPagingWebView and
 * the translation pane) turn a page into HTML in which every phrase TalmudParser reads stands with
 * its id as SPAN.phrase (what the page script highlights and scrolls to and a tap reports as
 * vilna#id#rid), a footnote reference links to fn#rid (the reader's footnote route) and an external
 * reference to link#name=value;... (its pop-up parameters).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageStylesheetTest {

    /**
     * A relative path, resolved against the directory the tests run from, so the stylesheets are
     * read straight from the app's assets.
     */
    private static final File XSL = new File("src/main/assets/htdocs/xsl");

    private static String readPage(String name) throws Exception {
        // Pages are read from /pages on the test classpath; for a missing page getResourceAsStream
        // returns null and the read fails with a NullPointerException.
        try (InputStream in = PageStylesheetTest.class.getResourceAsStream("/pages/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String transform(String stylesheet, String xml) throws Exception {
        // A fresh transformer is compiled on every call from the stylesheet file itself, so
        // nothing carries over between transforms.
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(XSL, stylesheet)));
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }

    private static boolean hasPhraseSpan(String html, String id) {
        // The class must be phrase followed by one more class made of word characters or hyphens;
        // Pattern.quote keeps the id literal, so a dot in an id matches only a dot, not any
        // character.
        return Pattern.compile("<span class=\"phrase [\\w-]+\" id=\"" + Pattern.quote(id) + "\"").matcher(html).find();
    }

    @Test
    public void translationPageShowsEveryParsedPhraseWithItsLinks() throws Exception {
        String xml = readPage("tal-bav-eng-ber-2a.xml");
        TalmudParser.ParseResult result = new TalmudParser().parseString(xml,
                false, false, false, false, false, true, false, false);
        ArrayList<Phrase> phrases = new ArrayList<>();
        phrases.addAll(result.talmudItems);
        phrases.addAll(result.otherItems);
        // At least two phrases, so the loop below checks more than an empty or single-item result.
        assertTrue(phrases.size() >= 2);

        String html = transform("translation.xsl", xml);

        // Phrases from talmudItems and otherItems are checked alike; the message names the first
        // id with no span.
        for (Phrase phrase : phrases) {
            assertTrue("phrase " + phrase.id + " is tappable", hasPhraseSpan(html, phrase.id));
        }
        assertTrue(html.contains("data-rid=\"tal-bav-vil-ber-2a-p-1\""));
        assertTrue("footnote route", html.contains("href=\"fn#tal-bav-eng-ber-2a-fn-1\""));
        assertTrue("footnote text", html.contains("id=\"tal-bav-eng-ber-2a-fn-1\""));
        assertTrue("external reference", html.contains("href=\"link#ref-type=tanach;book=tanach;vol-id=3;chapter-id=22;verse-id=7;"));
        assertTrue(html.contains("From when may one recite the Shema in the evening?"));
        // The translation page must run left to right and load its script and stylesheet by
        // relative name.
        assertTrue(html.contains("dir=\"ltr\"") && html.contains("src=\"main.js\"") && html.contains("href=\"main.css\""));
    }

    @Test
    public void originalPageIsRightToLeftWithItsWords() throws Exception {
        String html = transform("hebrew.xsl", readPage("tal-bav-vil-ber-2a.xml"));

        assertTrue(html.contains("dir=\"rtl\""));
        assertTrue(html.contains("<span class=\"word w\" id=\"tal-bav-vil-ber-2a-w-1\">מאימתי</span>"));
    }
}
