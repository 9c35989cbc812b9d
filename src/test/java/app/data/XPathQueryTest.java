/*
 * Checks XPathQuery on a parsed page. It selects nodes, reads their attributes and text, runs
 * queries relative to a node, and evaluates string expressions. It then shows that resetTo changes
 * the shared document, so the text of the node and later queries on the same document no longer
 * see the dropped child.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * XPath queries on a page through VTD-XML: nodes with their attributes and text, relative
 * queries, and resetTo dropping a child (an xref) from the text read afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XPathQueryTest {

    @Test
    public void queriesPageTextAndDropsReferenceMarks() throws Exception {
        // Every node and query below runs against this one document, so the change resetTo makes
        // is visible to everything after it.
        XPathQuery.XmlDocument doc = XPathQuery.parseXml(TalmudParserTest.readPage("tal-bav-eng-ber-2a.xml"));

        ArrayList<XPathQuery.XmlNode> phrases = XPathQuery.selectNodes(doc, "//phrase");
        assertEquals(2, phrases.size());
        XPathQuery.XmlNode first = phrases.get(0);
        assertEquals("tal-bav-vil-ber-2a-p-1", first.getAttribute("rid"));
        // The phrase text includes its xref's "1", separated by a space.
        assertEquals("From when may one recite the Shema in the evening? 1", first.getText(doc));

        // relative query from a node, and a string expression
        assertEquals(1, first.selectChildrenBy(doc, "xref").size());
        assertEquals("2a", XPathQuery.selectString(doc, "string(/page/@pgnmbr)"));
        // evaluate joins the texts of both matched w elements with a single space.
        assertEquals("מאימתי קורין", XPathQuery.evaluate(doc, "//orig-phrase//w"));

        // resetTo drops the xref: its "1" is no longer part of the phrase text nor found by queries
        first.resetTo(doc, first.selectChildrenBy(doc, "xref").get(0));
        assertEquals("From when may one recite the Shema in the evening?", first.getText(doc));
        assertEquals(0, XPathQuery.selectNodes(doc, "//xref").size());
        // nodes after the dropped one are still found at their positions
        assertEquals("Leviticus 22:7", XPathQuery.selectNodes(doc, "//extref").get(0).getText(doc));
    }
}
