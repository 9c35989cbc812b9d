/*
 * Turns page XML into search-index rows and reader metadata. buildSearchIndex starts a background
 * task that finds pages needing indexing through raw queries, parses each page's XML and any
 * original XML it points to with DOM and XPath, and queues phrase rows that
 * LibraryDataStore.insertSearchPhrases writes per page inside a provider transaction.
 * parseMetaData, parseImageRefs, skipElement and collectImageRefs walk XML with a streaming pull
 * parser instead, while findPageBreakPhrase, findPageNumber and findLastStatementType query
 * XPathQuery documents. parseStatements groups phrases by page and attaches their matching
 * footnotes, looking up a content type once per call through findXmlContentType; computeBounds
 * merges phrase rectangles.
 */
package app.data;

import R.AppLog;
import R.AppUtils;
import R.EventTracker;

import app.ui.PriorityAsyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.model2.PhraseBounds;
import app.style.ProgressListener;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.ReaderFragment;
import com.dormedex.digitallibrary.db.DB_Main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class PageXmlParser {
/**
 * Passed as the namespace to the pull parser; a null namespace is not checked by require, which
 * fits parsers created here with namespace processing turned off.
 */
private static final String noNamespace = null;

/**
 * Builds the task, starts it at once and returns it. With includeModified false only pages never
 * indexed (null search_date_modified) are processed; with true, pages whose stored search date
 * differs from the file date are also reindexed after their old phrases are deleted. Progress is
 * reported as a float position against the SKU count, ending with onProgress(1, 1).
 */
public static PriorityAsyncTask buildSearchIndex(final Context context, final boolean includeModified, final ProgressListener progressListener) {
    PriorityAsyncTask task = new PriorityAsyncTask() {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The task's arguments are passed straight through; indexPages does not read them.
            return indexPages((Void[]) objects);
        }

        // Runs on the background thread. Work is grouped first by SKU and then by page, and each
        // page runs in its own provider transaction so one failing page does not undo the others.
        protected Boolean indexPages(Void... params) {
            // Timing messages are produced only when the log level is above zero; benchmarkMS then
            // holds the time of the last checkpoint.
            boolean benchmarking = AppLog.getLevel() > 0;
            long benchmarkMS = 0;
            if (benchmarking) { benchmarkMS = System.currentTimeMillis(); }

            // One InputSource is reused for every parse; each use sets one stream and clears the
            // other so the parser reads the intended source.
            InputSource input = new InputSource();

            if (includeModified) {
                // Stale rows are removed before selection so that a reindexed page does not end up
                // with both old and new phrases; only pages that were indexed before and whose
                // dates now differ are affected.
                context.getContentResolver().delete(DB_Main.DormedexTable.search_phrases.getUri(), "page_id IN (SELECT pages.id FROM pages JOIN files ON pages.filename = files.filename WHERE (pages.search_date_modified IS NOT NULL AND pages.search_date_modified <> pages.file_date_modified) AND files.filetype = 'app_xml')", null);
            }

            String query;
            // Both queries return one row per SKU (GROUP BY) for pages backed by files of type
            // app_xml; they differ only in whether changed pages count.
            if (includeModified) {
                query = "SELECT pages.sku FROM pages JOIN files ON pages.filename = files.filename WHERE  (pages.search_date_modified IS NULL OR pages.search_date_modified <> pages.file_date_modified) AND files.filetype = 'app_xml' GROUP BY pages.sku";
            } else {
                query = "SELECT pages.sku FROM pages JOIN files ON pages.filename = files.filename WHERE pages.search_date_modified IS NULL AND files.filetype = 'app_xml' GROUP BY pages.sku";
            }
            // The statement is sent through the raw-query URI, so the selection argument carries
            // the full SQL text.
            Cursor skusCursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, null, null);

            // The builder and XPath objects are created once and reused for every page.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = null;
            try {
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return false;
            }
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();

            // Declared outside all loops, so a content type set while reading one section or group
            // stays in effect for later ones, including those of later pages and SKUs.
            String contentType = null;
            // Starts at -1 so the first increment gives the zero-based index of the current SKU.
            int numberOfSkus = -1;

            while (skusCursor.moveToNext()) {
                numberOfSkus++;
                String assetId = skusCursor.getString(skusCursor.getColumnIndexOrThrow("sku"));
                // quotes in the sku are doubled so that it stays a single SQL literal
                String escapedSku = assetId == null ? null : assetId.replace("'", "''");

                // Same conditions as the SKU query, narrowed to one SKU and returning the page id
                // and file name needed to load and tag each page.
                String pagesQuery;
                if (includeModified) {
                    pagesQuery = "SELECT pages.id,pages.sku,pages.filename FROM pages JOIN files ON pages.filename = files.filename WHERE pages.sku = '"+escapedSku+"' AND (pages.search_date_modified IS NULL OR pages.search_date_modified <> pages.file_date_modified) AND files.filetype = 'app_xml'";
                } else {
                    pagesQuery = "SELECT pages.id,pages.sku,pages.filename FROM pages JOIN files ON pages.filename = files.filename WHERE pages.sku = '"+escapedSku+"' AND pages.search_date_modified IS NULL AND files.filetype = 'app_xml'";
                }
                Cursor pagesCursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, pagesQuery, null, null);

                // Zero-based index of the current page within this SKU after its first increment.
                // Example: second of 3 SKUs (index 1), second of 4 pages (index 1) gives progress
                // 1 + 1/4 = 1.25 out of 3.
                int numberOfPages = -1;
                // Rows queued for the current page; it is emptied after each write so rows are not
                // written twice.
                ArrayList<HashMap<String,Object>> phrases = new ArrayList<>();
                while (pagesCursor.moveToNext()) {
                    try {
                        // Every page opens a transaction here; the finally block below always ends
                        // it, and only pages that reach a METHOD_TRANS_SUCCESS call are committed.
                        context.getContentResolver().call(DB_Main.CONTENT_URI, "METHOD_TRANS_BEGIN", null, null);

                        numberOfPages++;
                        if (progressListener != null) {
                            progressListener.onProgress((float)numberOfSkus + (float)numberOfPages/(float)pagesCursor.getCount(), skusCursor.getCount(), null);
                        }

                        AppLog.verbose("Progress", numberOfSkus + (float)numberOfPages/(float)pagesCursor.getCount() + " / " + skusCursor.getCount());

                        final String sku = pagesCursor.getString(pagesCursor.getColumnIndexOrThrow("sku"));
                        final String pageId = pagesCursor.getString(pagesCursor.getColumnIndexOrThrow("id"));

                        if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Set up in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }

                        // Loads the page file's raw bytes; when the record or its bytes are
                        // missing the page is skipped by continue, and the finally block still
                        // ends the transaction without a success call.
                        LibraryDataStore.FileRecord fileRecord = LibraryDataStore.loadFileRecord(context, pagesCursor.getString(pagesCursor.getColumnIndexOrThrow("filename")), true, true, false, false);
                        if (fileRecord == null) continue;
                        final byte[] xmlBytes = fileRecord.fileBytes;
                        if (xmlBytes == null) continue;

                        // Clears any character stream left from parsing an original XML file so
                        // the byte stream below is the one read.
                        input.setCharacterStream(null);

                        InputStream inputStream = new ByteArrayInputStream(xmlBytes);
                        input.setByteStream(inputStream);

                        Document xmlDocument = documentBuilder.parse(input);
                        // Each statement element directly under talmud/section becomes one row;
                        // its id attribute is required, and a statement without one throws, which
                        // skips the whole page.
                        NodeList xmlStatements = (NodeList) xpath.evaluate("//talmud/section/statement", xmlDocument, XPathConstants.NODESET);

                        if (benchmarking) { AppLog.verbose("SEARCH INDEX BENCHMARK","num talmud: " + xmlStatements.getLength()); }

                        for (int i = 0; i < xmlStatements.getLength(); i++) {
                            Node statement = xmlStatements.item(i);
                            final String phrase_id = statement.getAttributes().getNamedItem("id").getNodeValue();
                            // The three-character U+FFFD run is replaced with an apostrophe before
                            // cleanText runs; text that cleans to null or empty is not indexed.
                            final String phrase_text = ContentHelper.cleanText(statement.getTextContent().replace("\uFFFD\uFFFD\uFFFD","'"));
                            if (phrase_text == null || phrase_text.length() <= 0) continue;
                            //queue the phrase values, written later with the other phrases for this pageId
                            HashMap<String, Object> phraseContentValues = new HashMap<>();
                            phraseContentValues.put("phrase_id", phrase_id);
                            phraseContentValues.put("page_id", pageId);
                            phraseContentValues.put("sku", sku);
                            phraseContentValues.put("phrase_text", phrase_text);
                            // Rows from the page file use type T; section T marks statements, F
                            // footnotes, and both carry content type english.
                            phraseContentValues.put("type", "T");
                            phraseContentValues.put("section", "T");
                            phraseContentValues.put("contenttype", "english");
                            phrases.add(phraseContentValues);
                        }

                        if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Processed talmud in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }

                        // Footnotes anywhere in any fn-group are read the same way as statements
                        // but tagged with section F.
                        NodeList xmlFooters = (NodeList) xpath.evaluate("//fn-group/footnote", xmlDocument, XPathConstants.NODESET);

                        if (benchmarking) { AppLog.verbose("SEARCH INDEX BENCHMARK","num footnotes: " + xmlFooters.getLength()); }

                        for (int i = 0; i < xmlFooters.getLength(); i++) {
                            Node footnote = xmlFooters.item(i);
                            final String phrase_id = footnote.getAttributes().getNamedItem("id").getNodeValue();
                            // Here cleanText runs before the replacement, so a null result would
                            // throw rather than reach the emptiness check, and the page would be
                            // skipped.
                            final String phrase_text = ContentHelper.cleanText(footnote.getTextContent()).replace("\uFFFD\uFFFD\uFFFD","'");
                            if (phrase_text == null || phrase_text.length() <= 0) continue;
                            //queue the phrase values, written later with the other phrases for this pageId
                            HashMap<String, Object> phraseContentValues = new HashMap<>();
                            phraseContentValues.put("phrase_id", phrase_id);
                            phraseContentValues.put("page_id", pageId);
                            phraseContentValues.put("sku", sku);
                            phraseContentValues.put("phrase_text", phrase_text);
                            phraseContentValues.put("type", "T");
                            phraseContentValues.put("section", "F");
                            phraseContentValues.put("contenttype", "english");
                            phrases.add(phraseContentValues);
                        }

                        if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Processed footnotes in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }

                        //read the page node
                        NodeList pages = (NodeList) xpath.evaluate("/page", xmlDocument, XPathConstants.NODESET);
                        // The root page element may name an original XML file in its originalxml
                        // attribute; only then is the second pass below run.
                        String originalXmlFile = null;
                        Node pageNode = pages.item(0);
                        if (pageNode != null) {
                            if (pages.item(0).getAttributes() != null) {
                                Node originalxmlNode = pages.item(0).getAttributes().getNamedItem("originalxml");
                                if (originalxmlNode != null) {
                                    originalXmlFile = originalxmlNode.getNodeValue();
                                }
                                AppLog.debug("originalXml: " + originalXmlFile);
                            }
                        }

                        if (originalXmlFile != null) {
                            // Unlike the first load, this one asks for the file as text, since the
                            // content is edited as a string before parsing.
                            LibraryDataStore.FileRecord fileRecord1 = LibraryDataStore.loadFileRecord(context, originalXmlFile, true, true, true, false);
                            String originalXml = fileRecord1 == null ? null : fileRecord1.fileText;
                            if (originalXml != null) {
                            // Spaces are inserted after phrase, starting-words and label elements
                            // so that getTextContent, which joins text nodes directly, does not
                            // run neighbouring words together.
                            originalXml = originalXml.replace("</phrase>", "</phrase><phrase> </phrase>").replace("</starting-words>", "</starting-words> ").replace("<label>", "<label> ");
                            // The byte stream from the page file is cleared so the parser reads
                            // the edited string instead.
                            input.setByteStream(null);
                            input.setCharacterStream(new StringReader(originalXml));
                            Document originalxmlDocument = documentBuilder.parse(input);
                            // Each section anywhere under talmud becomes one row of type O and
                            // section T, keyed by the section's required id attribute.
                            NodeList originalSections = (NodeList) xpath.evaluate("//talmud//section", originalxmlDocument, XPathConstants.NODESET);
                            for (int i = 0; i < originalSections.getLength(); i++) {
                                Node section = originalSections.item(i);
                                // Only c-char elements that are direct children of the section are
                                // removed, so their text is left out of the section text; deeper
                                // c-char elements stay.
                                NodeList cChars = (NodeList) xpath.evaluate(".//c-char", section, XPathConstants.NODESET);
                                if (cChars != null) {
                                    for (int j = 0; j < cChars.getLength(); j++) {
                                        Node removeNode = cChars.item(j);
                                        if (removeNode.getParentNode().isSameNode(section))
                                            section.removeChild(removeNode);
                                    }
                                }
                                // A sec-type attribute sets the content type for this and
                                // following sections; without one, the previous value is kept.
                                Node secTypeAttributeNode = section.getAttributes().getNamedItem("sec-type");
                                if (secTypeAttributeNode != null) {
                                    contentType = secTypeAttributeNode.getNodeValue();
                                }

                                // Gemara is used only while no content type has been seen yet in
                                // this run.
                                if (contentType == null) {
                                    contentType = "Gemara";
                                    //is talmud
                                }

                                String phrase_id = section.getAttributes().getNamedItem("id").getNodeValue();
                                String phrase_text = section.getTextContent();

                                //use the words when the section has any
                                NodeList words = (NodeList) xpath.evaluate(".//w", section, XPathConstants.NODESET);
                                // When the section has w elements, their texts joined with leading
                                // spaces replace the whole section text. Example: words "a" and
                                // "b" give " a b", which cleanText then receives.
                                if (words != null && words.getLength() > 0) {
                                    phrase_text = "";
                                    for (int j = 0; j < words.getLength(); j++) {
                                        phrase_text += " " + words.item(j).getTextContent();
                                    }
                                }

                                phrase_text = ContentHelper.cleanText(phrase_text);
                                if (phrase_text == null || phrase_text.length() <= 0) continue;
                                //queue the phrase values, written later with the other phrases for this pageId
                                HashMap<String, Object> phraseContentValues = new HashMap<>();
                                phraseContentValues.put("phrase_id", phrase_id);
                                phraseContentValues.put("page_id", pageId);
                                phraseContentValues.put("sku", sku);
                                phraseContentValues.put("phrase_text", phrase_text);
                                phraseContentValues.put("type", "O");
                                phraseContentValues.put("section", "T");
                                phraseContentValues.put("contenttype", contentType);
                                phrases.add(phraseContentValues);
                            }

                            if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Processed vilna talmud in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }

                            // Each comment-group supplies the content type for all its direct
                            // comment children, each of which becomes a row of type O and section
                            // C.
                            NodeList commentaryGroups = (NodeList) xpath.evaluate("//commentaries//comment-group", originalxmlDocument, XPathConstants.NODESET);
                            for (int j = 0; j < commentaryGroups.getLength(); j++) {
                                Node commentaryGroup = commentaryGroups.item(j);
                                // The content-type attribute is required; a group without it
                                // throws, and the page is skipped without a commit.
                                contentType = commentaryGroup.getAttributes().getNamedItem("content-type").getNodeValue();

                                NodeList commentaries = (NodeList) xpath.evaluate("comment", commentaryGroup, XPathConstants.NODESET);
                                for (int i = 0; i < commentaries.getLength(); i++) {
                                    Node comment = commentaries.item(i);
                                    // The comment is detached from its group before its text is
                                    // read; its own id and text content remain available.
                                    comment.getParentNode().removeChild(comment);
                                    final String phrase_id = comment.getAttributes().getNamedItem("id").getNodeValue();
                                    final String phrase_text = ContentHelper.cleanText(comment.getTextContent());
                                    if (phrase_text == null || phrase_text.length() <= 0)
                                        continue;
                                    //queue the phrase values, written later with the other phrases for this pageId
                                    HashMap<String, Object> phraseContentValues = new HashMap<>();
                                    phraseContentValues.put("phrase_id", phrase_id);
                                    phraseContentValues.put("page_id", pageId);
                                    phraseContentValues.put("sku", sku);
                                    phraseContentValues.put("phrase_text", phrase_text);
                                    phraseContentValues.put("type", "O");
                                    phraseContentValues.put("section", "C");
                                    phraseContentValues.put("contenttype", contentType);
                                    phrases.add(phraseContentValues);
                                }
                            }

                            if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Processed vilna commentaries in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }

                            //footnotes
                            NodeList footnoteGroups = (NodeList) xpath.evaluate("//annotations//note-group", originalxmlDocument, XPathConstants.NODESET);
                            // Each note-group under annotations is detached from the document and
                            // supplies the content type for its direct comment children, which
                            // become rows with section A.
                            for (int j = 0; j < footnoteGroups.getLength(); j++) {
                                Node footnoteGroup = footnoteGroups.item(j);
                                footnoteGroup.getParentNode().removeChild(footnoteGroup);
                                contentType = footnoteGroup.getAttributes().getNamedItem("content-type").getNodeValue();

                                NodeList footnotes = (NodeList) xpath.evaluate("comment", footnoteGroup, XPathConstants.NODESET);
                                for (int i = 0; i < footnotes.getLength(); i++) {
                                    Node footnote = footnotes.item(i);
                                    footnote.getParentNode().removeChild(footnote);

                                    // Only alt-label elements that are direct children of the
                                    // group are removed, and the search is repeated for each
                                    // footnote in the group.
                                    NodeList altLabelsInFootnotes = (NodeList) xpath.evaluate(".//alt-label", footnoteGroup, XPathConstants.NODESET);
                                    if (altLabelsInFootnotes != null) {
                                        for (int k = 0; k < altLabelsInFootnotes.getLength(); k++) {
                                            Node removeNode = altLabelsInFootnotes.item(k);
                                            if (removeNode.getParentNode().isSameNode(footnoteGroup))
                                                footnoteGroup.removeChild(removeNode);
                                        }
                                    }

                                    NamedNodeMap attributes = footnote.getAttributes();
                                    final String phrase_id = attributes.getNamedItem("id").getNodeValue();
                                    final String phrase_text = ContentHelper.cleanText(footnote.getTextContent());
                                    if (phrase_text == null || phrase_text.length() <= 0)
                                        continue;
                                    //queue the phrase values, written later with the other phrases for this pageId
                                    HashMap<String, Object> phraseContentValues = new HashMap<>();
                                    phraseContentValues.put("phrase_id", phrase_id);
                                    phraseContentValues.put("page_id", pageId);
                                    phraseContentValues.put("sku", sku);
                                    phraseContentValues.put("phrase_text", phrase_text);
                                    phraseContentValues.put("type", "O");
                                    phraseContentValues.put("section", "A");
                                    phraseContentValues.put("contenttype", contentType);
                                    phrases.add(phraseContentValues);
                                }
                            }

                            if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Processed vilna notes in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }
                            }
                        }

                        // All rows queued for this page, from the page file and from its original
                        // XML, are written in one call under the page id.
                        LibraryDataStore.insertSearchPhrases(context.getContentResolver(), pageId, phrases);
                        // Emptied after the write so the next page starts with no queued rows.
                        phrases.clear();

                        if (benchmarking) { long now = System.currentTimeMillis(); AppLog.verbose("SEARCH INDEX BENCHMARK","Wrote to database in " + (now - benchmarkMS) + "ms"); benchmarkMS = now; }

                        // When isCancelled() reports true, this page's work is committed, both
                        // cursors are closed and the task returns at once, skipping any remaining
                        // pages and SKUs. The finally block below still issues METHOD_TRANS_FINISH
                        // after the one issued here.
                        if (isCancelled()) {
                            //commit, close the cursors and report completion
                            context.getContentResolver().call(DB_Main.CONTENT_URI, "METHOD_TRANS_SUCCESS", null, null);
                            pagesCursor.close();
                            skusCursor.close();
                            context.getContentResolver().call(DB_Main.CONTENT_URI, "METHOD_TRANS_FINISH", null, null);
                            if (progressListener != null) {
                                progressListener.onProgress(1, 1, null);
                            }
                            return true;
                        }
                        // Marks the page's transaction successful; the finally block then ends it,
                        // committing this page's rows.
                        context.getContentResolver().call(DB_Main.CONTENT_URI, "METHOD_TRANS_SUCCESS", null, null);

                    } catch (Exception e) {
                        // Any failure while reading or writing a page is logged and the page is
                        // skipped; its transaction ends in the finally block without a success
                        // call.
                        e.printStackTrace();
                        AppLog.error(e.getMessage());
                        continue;
                    } finally {
                        try {
                            // Failures while ending the transaction are ignored so that they
                            // cannot stop the loop over the remaining pages.
                            context.getContentResolver().call(DB_Main.CONTENT_URI, "METHOD_TRANS_FINISH", null, null);
                        } catch (Exception e) {}
                    }
                }
                // Each SKU's page cursor is closed before moving to the next SKU.
                pagesCursor.close();
            }
            skusCursor.close();

            // A final full report follows the loops, so listeners see completion even when no SKU
            // needed indexing.
            if (progressListener != null) {
                progressListener.onProgress(1, 1, null);
            }

            return true;
        }
    };

    // The task is started here, and the returned reference can be used to track it or to make
    // isCancelled() report completion.
    task.executeUrgent(new Void[]{null});

    // The returned task has already been started by executeUrgent.
    return task;
}

/**
 * For each phrase with a bounds list, stores in mergedBounds a rectangle whose left and right come
 * from the phrase's own boxes and whose top and bottom also take in every phrase sharing its
 * rightmost edge. Phrases with a null list are skipped; an empty list gives all zeros.
 */
public static void computeBounds(ArrayList<Phrase> phrases) {
    for (Phrase phrase : phrases) {
        // A working copy is used so adding other phrases' boxes does not change the phrase's own
        // boundsList.
        ArrayList<PhraseBounds> boundss = new ArrayList<>();
        ArrayList<PhraseBounds> phraseBoundss = phrase.boundsList;
        if (phraseBoundss == null) continue;
        boundss.addAll(phraseBoundss);
        Float maxTop = null;
        Float minLeft = null;
        Float maxRight = null;
        Float minBottom = null;
        // Left and right are taken from the phrase's own boxes only, before any other phrase is
        // added.
        for (PhraseBounds bounds : boundss) {
            if (minLeft == null || bounds.left < minLeft) {
                minLeft = bounds.left;
            }
            if (maxRight == null || bounds.right > maxRight) {
                maxRight = bounds.right;
            }
        }
        //also take in the bounds of phrases that reach the same right edge
        for (Phrase thisPhrase : phrases) {
            ArrayList<PhraseBounds> thisPhraseBoundss = thisPhrase.boundsList;
            if (thisPhraseBoundss == null) continue;
            for (PhraseBounds bounds : thisPhraseBoundss) {
                // Edges match only when the float values are exactly equal.
                if (maxRight != null && bounds.right == maxRight) {
                    boundss.addAll(thisPhrase.boundsList);
                }
            }
        }
        // Top is the largest and bottom the smallest value over the widened set. Example: own box
        // left 10, right 100, top 50, bottom 40, and another phrase's box with right 100, top 80,
        // bottom 20, give left 10, right 100, top 80, bottom 20.
        for (PhraseBounds bounds : boundss) {
            if (minBottom == null || bounds.bottom < minBottom) {
                minBottom = bounds.bottom;
            }
            if (maxTop == null || bounds.top > maxTop) {
                maxTop = bounds.top;
            }
        }
        PhraseBounds pageBounds = new PhraseBounds();
        pageBounds.top = maxTop==null ? 0 : maxTop;
        pageBounds.left = minLeft==null ? 0 : minLeft;
        pageBounds.bottom = minBottom==null ? 0 : minBottom;
        pageBounds.right = maxRight==null ? 0 : maxRight;
        phrase.mergedBounds = pageBounds;
    }
}

/**
 * Returns a Phrase holding only kind and id for the first phrase after the page break of pgNmbr,
 * or null when the XML cannot be parsed or no such phrase exists; errors are logged, not thrown.
 */
public static Phrase findPageBreakPhrase(int pgNmbr, String xml) {
    Phrase resultPhrase = null;
    try {
        XPathQuery.XmlDocument document = XPathQuery.parseXml(xml);
        if (document == null) {
            AppLog.error("Unable to parse.");
        } else {
            //get the id of the first phrase after the page break for pgNmbr
            String translationPhraseId = null;
            // Original-text breaks are tried first. Example: pgNmbr 7 looks for a pgbrk with id
            // originaltext-7 and takes the id of the first orig-phrase after it in document order.
            String originalTranslationPhraseId = XPathQuery.selectString(document, String.format("string(//pgbrk[@id='originaltext-%d']/following::orig-phrase[1]/@id)", pgNmbr), null);
            String kind = null;
            if (!TextUtils.isEmpty(originalTranslationPhraseId)) {
                translationPhraseId = originalTranslationPhraseId;
                kind = "originaltext";
            } else {
                // Only when no original-text phrase is found is the translation-7 style break
                // tried, with kind translation.
                String phraseId = XPathQuery.selectString(document, String.format("string(//pgbrk[@id='translation-%d']/following::phrase[1]/@id)", pgNmbr), null);
                if (!TextUtils.isEmpty(phraseId)) {
                    translationPhraseId = phraseId;
                    kind = "translation";
                }
            }
            if (!TextUtils.isEmpty(translationPhraseId)) {
                resultPhrase = new Phrase();
                resultPhrase.kind = kind;
                resultPhrase.id = translationPhraseId;
            }
        }
    } catch (Exception e) {
        AppLog.logException(e);
    }
    return resultPhrase;
}

/**
 * Collects image file references from the XML, returning null when parsing fails; a flag event is
 * recorded before the work and an event after it.
 */
public static ArrayList<String> parseImageRefs (String xml) {
    EventTracker.recordFlagEvent("imagesFromXMLData");
    ArrayList<String> imageFilenames = null;
    XmlPullParser parser;
    StringReader reader = null;
    try {
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        reader = new StringReader(xml);
        parser.setInput(reader);
        // Moves to the root start tag, which collectImageRefs requires as its starting event.
        parser.nextTag();
        // Relaxed parsing is turned on only after the root tag has been read.
        parser.setFeature(Xml.FEATURE_RELAXED, true);
        imageFilenames = collectImageRefs(parser);
    } catch (Exception e) {
        AppLog.logException(e);
    } finally {
        if (reader != null) {
            reader.close();
        }
    }
    EventTracker.recordEvent("imagesFromXMLData");
    return imageFilenames;
}

/**
 * Walks backwards from contentId page by page until it finds a page whose file ends in xml and
 * whose name does not contain ".in.", then returns the type of that file's last statement. Returns
 * null when the chain of pages or file names runs out, or on any exception.
 */
private static String findXmlContentType(MainActivity activity, ReaderFragment readerFragment, String contentId) {
    try {
        String pgBeforeId = contentId;
        String filename;
        boolean sourceFound = false;
        do {
            pgBeforeId = LibraryDataStore.getPrevPageId(activity, readerFragment, pgBeforeId);
            ContentValues pgBeforeValues = LibraryDataStore.getPageById(activity, pgBeforeId);
            if (pgBeforeValues == null) {
                filename = null;
                break;
            }
            filename = pgBeforeValues.getAsString("filename");
            if (filename == null) {
                break;
            }
            // The extension is the text after the last dot. Example: "p12.xml" qualifies, while
            // "p12.in.xml" has extension xml but is rejected by the ".in." test.
            String extension = filename.split("\\.")[filename.split("\\.").length-1];
            if (extension.equals("xml") && !filename.contains(".in.")) {
                sourceFound = true;
            }
        } while (!sourceFound);
        if (pgBeforeId == null || filename == null) {
            return null;
        }
        LibraryDataStore.FileRecord fileRecord1 = LibraryDataStore.loadFileRecord(activity, filename, false, true, true, false);
        // A missing file record throws here and is caught below, giving null.
        return findLastStatementType(fileRecord1.fileText);
    } catch (Exception e) {
        e.printStackTrace();
    }
    return null;
}

/**
 * Returns the type attribute of the last statement directly under talmud/section, or null when
 * there is none or the XML cannot be read.
 */
private static String findLastStatementType(String xml) {
    try {
        XPathQuery.XmlDocument document = XPathQuery.parseXml(xml);
        ArrayList<XPathQuery.XmlNode> nodes = XPathQuery.selectNodes(document, "//talmud/section/statement", null);
        if (nodes != null && nodes.size() > 0) {
            XPathQuery.XmlNode last = nodes.get(nodes.size()-1);
            return XPathQuery.getAttributeValue(last, "type");
        }
    } catch (Exception e) {
        AppLog.logException(e);
    }
    return null;
}

/**
 * Reads attributes of the root page element into a map and then the chaptermeta title inside
 * talmud, skipping everything else. Throws when the root is not page or the XML is malformed;
 * absent attributes leave their keys out of the map.
 */
public static HashMap parseMetaData(String xml) throws IOException, XmlPullParserException {
    EventTracker.recordFlagEvent("metaDataForXMLData");
    HashMap<String, Object> metaData = new HashMap<>();
    StringReader reader = new StringReader(xml);
    try {
        XmlPullParser parser;
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(reader);
        parser.nextTag();
        // Fails with XmlPullParserException unless the first tag is page.
        parser.require(XmlPullParser.START_TAG, noNamespace, "page");
        String type = parser.getAttributeValue(noNamespace, "type");
        if (type != null) {
            metaData.put("type", type);
        }
        String originalxml = parser.getAttributeValue(noNamespace, "originalxml");
        if (originalxml != null) {
            metaData.put("originalxml", originalxml);
        }
        String originalpdf = parser.getAttributeValue(noNamespace, "originalpdf");
        if (originalpdf != null) {
            metaData.put("originalpdf", originalpdf);
        }
        String pgnmbr = parser.getAttributeValue(noNamespace, "pgnmbr");
        if (pgnmbr != null) {
            metaData.put("pgnmbr", pgnmbr);
        }
        String pgid = parser.getAttributeValue(noNamespace, "id");
        if (pgid != null) {
            metaData.put("id", pgid);
        }
        String tractate = parser.getAttributeValue(noNamespace, "tractate");
        if (tractate != null) {
            metaData.put("tractate", tractate);
        }
        String language = parser.getAttributeValue(noNamespace, "language");
        if (language != null) {
            metaData.put("language", language);
        }
        String pgnmbrValue = parser.getAttributeValue(noNamespace, "pgnmbr");
        if (pgnmbrValue != null) {
            metaData.put("pgnmbr", pgnmbrValue);
        }
        String origtractate = parser.getAttributeValue(noNamespace, "orig-tractate");
        if (origtractate != null) {
            metaData.put("orig-tractate", origtractate);
        }
        String origpgnmbr = parser.getAttributeValue(noNamespace, "orig-pgnmbr");
        if (origpgnmbr != null) {
            metaData.put("orig-pgnmbr", origpgnmbr);
        }
        String stylesheet = parser.getAttributeValue(noNamespace, "stylesheet");
        if (stylesheet != null) {
            metaData.put("stylesheet", stylesheet);
        }
        // For original pages, missing file names are derived from the page id. Example: id "b1"
        // gives originalxml "b1.xml" and originalpdf "b1.pdf".
        if (AppUtils.nullSafeEquals(type, "original")) {
            if (originalxml == null && pgid != null) {
                originalxml = String.format("%s.xml", pgid);
                metaData.put("originalxml", originalxml);
            }
            if (originalpdf == null && pgid != null) {
                originalpdf = String.format("%s.pdf", pgid);
                metaData.put("originalpdf", originalpdf);
            }
        }
        // Loops over the children of page until its end tag; every child other than talmud is
        // skipped whole so the loop stays at the same depth.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("talmud")) {
                parser.require(XmlPullParser.START_TAG, noNamespace, "talmud");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name2 = parser.getName();
                    // The title of a chaptermeta inside talmud is stored as chaptertitle; a later
                    // chaptermeta replaces an earlier one, and a missing title is stored as null.
                    if (name2.equals("chaptermeta")) {
                        String titleStr = parser.getAttributeValue(noNamespace, "title");
                        metaData.put("chaptertitle", titleStr);
                        skipElement(parser);
                    } else {
                        skipElement(parser);
                    }
                }
                parser.require(XmlPullParser.END_TAG, noNamespace, "talmud");
            } else {
                skipElement(parser);
            }
        }
        // Confirms the loop stopped at the closing page tag rather than some other end tag.
        parser.require(XmlPullParser.END_TAG, noNamespace, "page");
    } finally {
        reader.close();
    }
    EventTracker.recordEvent("metaDataForXMLData");
    return metaData;
}

/**
 * Returns the page number of the break nearest the phrase, or -1 when parsing fails, no break is
 * found or the id has no dash. Original-text phrases search orig-phrase elements first; all
 * phrases then fall back to phrase elements.
 */
public static int findPageNumber(Phrase phrase, String xml) {
    int pgnmbr = -1;
    try {
        XPathQuery.XmlDocument document = XPathQuery.parseXml(xml);
        if (document == null) {
            AppLog.error("Unable to parse.");
        } else {
            String pageBreakId = null;
            if (AppUtils.nullSafeEquals(phrase.kind, "originaltext")) {
                // A pgbrk before the phrase, picked by the [last()] predicate, is tried first; a
                // break after it is used only when none precedes it.
                pageBreakId = XPathQuery.selectString(document, String.format("string(//orig-phrase[@id='%s']/preceding::pgbrk[last()]/@id)", phrase.id), null);
                if (TextUtils.isEmpty(pageBreakId)) {
                    pageBreakId = XPathQuery.selectString(document, String.format("string(//orig-phrase[@id='%s']/following::pgbrk[1]/@id)", phrase.id), null);
                }
            }
            if (TextUtils.isEmpty(pageBreakId)) {
                pageBreakId = XPathQuery.selectString(document, String.format("string(//phrase[@id='%s']/preceding::pgbrk[last()]/@id)", phrase.id), null);
                if (TextUtils.isEmpty(pageBreakId)) {
                    pageBreakId = XPathQuery.selectString(document, String.format("string(//phrase[@id='%s']/following::pgbrk[1]/@id)", phrase.id), null);
                }
            }
            if (!TextUtils.isEmpty(pageBreakId)) {
                // The number follows the first dash of the break id. Example: "translation-5a"
                // gives "5a"; its last character is not a digit, so it is cut to "5" and gives 5,
                // while "originaltext-12" keeps "12".
                int index = pageBreakId.indexOf("-");
                if (index != -1) {
                    pageBreakId = pageBreakId.substring(index+1);
                    if (pageBreakId.length() > 1) {
                        //5a situation
                        try {
                            Integer.valueOf(pageBreakId.substring(pageBreakId.length()-1));
                        } catch (Exception e) {
                            pageBreakId = pageBreakId.substring(0, pageBreakId.length()-1);
                        }
                    }
                    // A value that still is not a whole number throws here, is logged, and leaves
                    // -1.
                    pgnmbr = Integer.valueOf(pageBreakId);
                }
            }
        }
    } catch (Exception e) {
        AppLog.logException(e);
    }
    return pgnmbr;
}

/**
 * Bundles the grouped statements from parseStatements with the last phrase whose content type was
 * filled in there.
 */
public static class ParseResult{
    public ArrayList statements;
    public Phrase lastPhrase;
    public ParseResult(ArrayList statements, Phrase phrase) {
        this.statements = statements;
        this.lastPhrase = phrase;
    }
}
/**
 * Groups by page the footnotes that phrases point to through extref references, returning one list
 * per run of consecutive phrases with the same pageId. The phrases themselves are not added to the
 * lists, and runs that match no footnote produce no list.
 */
public static ParseResult parseStatements(MainActivity activity, ReaderFragment readerFragment, ArrayList<Phrase> phrases, ArrayList<Phrase> footnotes, String contentId) {
    EventTracker.recordFlagEvent("parseStatementsFromPhraseArray");
    ArrayList<ArrayList<Phrase>> statements = new ArrayList<>();

    ArrayList<Phrase> statement = new ArrayList<>();
    String currentPgId = null;
    String contentType = null;
    boolean contentTypeLoaded = false;
    Phrase lastPhrase = null;
    if (phrases != null) {
        for (Phrase phrase : phrases) {
            // A change of pageId closes the current list, so phrases must be ordered by page for
            // each page to form one list.
            if (!AppUtils.nullSafeEquals(currentPgId, phrase.pageId)) {
                //new page...start a new statement
                if (statement.size() > 0) {
                    statements.add(statement);
                }
                statement = new ArrayList<>();
                currentPgId = phrase.pageId;
            }

            // A missing content type is filled from earlier pages, looked up at most once per call
            // and reused even when the lookup returned null.
            if (phrase.contentType == null) {
                if (!contentTypeLoaded) {
                    contentType = findXmlContentType(activity, readerFragment, contentId);
                    contentTypeLoaded = true;
                }
                phrase.contentType = contentType;
                // Only phrases whose content type was filled in here become lastPhrase.
                lastPhrase = phrase;
            }

            ArrayList<FootnoteRef> extrefs = new ArrayList<>();
            if (phrase.refs != null) {
                for (FootnoteRef ref : (ArrayList<FootnoteRef>) phrase.refs) {
                    if (AppUtils.nullSafeEquals(ref.type, "extref")) {
                        extrefs.add(ref);
                    }
                }
            }

            if (extrefs.size() == 0) {
                AppLog.warn("no vilna ref:" + phrase.id);
            }
            // Each extref is matched by id against footnotes, which must not be null when any
            // extref exists; the first match wins.
            for (FootnoteRef ref : extrefs) {
                Phrase foundFootnote = null;
                for (Phrase footnote : footnotes) {
                    if (AppUtils.nullSafeEquals(footnote.id, ref.targetId)) {
                        foundFootnote = footnote;
                        break;
                    }
                }

                // The matched footnote takes the page fields of the phrase that refers to it, so a
                // footnote referenced again later carries the later phrase's values.
                if (foundFootnote != null) {
                    foundFootnote.pageNumber = phrase.pageNumber;
                    foundFootnote.contentType = phrase.contentType;
                    foundFootnote.pageId = phrase.pageId;
                    foundFootnote.tractate = phrase.tractate;
                    foundFootnote.chapterTitle = phrase.chapterTitle;
                    statement.add(foundFootnote);
                } else {
                    // Unmatched references are logged only when their target id contains "-fn-".
                    if (ref.targetId != null && ref.targetId.contains("-fn-")) { //only if it looks like a footnote id
                        AppLog.warn("No match for: " + ref.targetId);
                    }
                }
            }
        }
    }
    if (statement.size() > 0) {
        statements.add(statement);
    }

    EventTracker.recordEvent("parseStatementsFromPhraseArray");
    return new ParseResult(statements, lastPhrase);
}

/**
 * Must be called on a start tag and returns on its matching end tag, counting depth. Example: at
 * <a><b/></a>, the <b> start raises depth to 2, its end lowers it to 1, and </a> brings it to 0.
 */
private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
        throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
        switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
        }
    }
}

/**
 * Walks the whole element the parser is on, counting depth as skipElement does, and collects one
 * reference per fig, img, link or img3d element at any depth, in document order.
 */
private static ArrayList collectImageRefs(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
        throw new IllegalStateException();
    }
    ArrayList<String> imageRefs = new ArrayList<>();
    int depth = 1;
    while (depth != 0) {
        switch (parser.next()) {
            case XmlPullParser.START_TAG:
                depth++;
                String name = parser.getName();
                if (name.equals("fig")) {
                    String refvalue = parser.getAttributeValue(noNamespace, "id");
                    // A fig's id is added even when absent, so null entries can appear.
                    imageRefs.add(refvalue);
                } else if (name.equals("img")) {
                    String refvalue = parser.getAttributeValue(noNamespace, "src");
                    // img src values lose every "images/" occurrence; a missing src throws, and
                    // parseImageRefs then returns null.
                    refvalue = refvalue.replace("images/", "");
                    imageRefs.add(refvalue);
                } else if (name.equals("link")) {
                    String refvalue = parser.getAttributeValue(noNamespace, "href");
                    imageRefs.add(refvalue);
                } else if (name.equals("img3d")) {
                    String refvalue = parser.getAttributeValue(noNamespace, "src");
                    // img3d src values lose their first 11 characters; a value shorter than that
                    // throws, and parseImageRefs then returns null.
                    refvalue = refvalue.substring(11);
                    imageRefs.add(refvalue);
                }
                break;
            case XmlPullParser.END_TAG:
                depth--;
                break;
        }
    }
    return imageRefs;
}
}
