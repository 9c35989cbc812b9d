/*
 * Wraps VTD-XML so callers parse an XML string once and then run XPath queries on it, getting back
 * XmlNode snapshots of token position, name, first text and attributes. An XmlDocument pairs one
 * navigator with one AutoPilot, and every query shares that cursor: it resets the AutoPilot, moves
 * to the root, optionally restores a node's position, then evaluates. Queries collect all results
 * before returning, so nested queries made while walking a result list, as getText's recursion
 * does, leave that list intact. Fragments dropped by resetTo are kept as byte ranges and skipped
 * by selectNodes, selectText and text built from them.
 */
package app.data;

import R.AppLog;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Static helpers for parsing XML and running XPath queries on the parsed document (engine: VTD-XML). */
public abstract class XPathQuery {
    /** Parses xmlData into a queryable document; returns null when xmlData is null. */
    public static XmlDocument parseXml(String xmlData) throws ParseException 
    {
      if (xmlData == null)
      {
        return null;
      }
      try {
        VTDGen parser;
        XmlDocument doc;
        
        parser = new VTDGen();
        // The string is encoded as UTF-8 bytes, and true makes the parse namespace aware. Any
        // failure is logged along with the whole input and rethrown as a ParseException.
        parser.setDoc(xmlData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        parser.parse(true);
        doc = new XmlDocument();
        doc.navigator = parser.getNav();
        doc.iterator = new AutoPilot(doc.navigator);
        return doc;
      } catch (Exception ex) {
        AppLog.error("RBXPath", "Parse Exception : " + ex + " : " + ex.getMessage());
        AppLog.debug("RBXPath", xmlData);
        throw new ParseException("Could Not Parse xmlData");
      }
    }
    
    public static ArrayList<XmlNode> selectNodes(XmlDocument doc, String xpath) 
    {
      return selectNodes(doc, xpath, null);
    }

    /** The name the pop-up views call selectNodes by. */
    public static List findNodes(XmlDocument doc, String xpath)
    {
      return selectNodes(doc, xpath, null);
    }
    
    /** Returns the nodes matched by xpath, evaluated relative to node when one is given; empty on failure. */
    public static ArrayList<XmlNode> selectNodes(XmlDocument doc, String xpath, XmlNode node) 
    {
      // A missing document or cursor yields an empty list, as does any exception below, so an
      // error and no match look the same to callers.
      if (doc == null || doc.iterator == null || doc.navigator==null) {
        AppLog.error("RBXPath","performXPathQuery, No Doc");
        return new ArrayList<XmlNode>();
      }
      try {

        doc.iterator.resetXPath();
        doc.navigator.toElement(VTDNav.ROOT);
        if (node != null)
        {
          // Restoring the node's position makes a relative xpath such as node() evaluate from that
          // node.
          doc.navigator.recoverNode(node.position);
        }
        doc.iterator.selectXPath(xpath);
        
        ArrayList<XmlNode> list = new ArrayList<XmlNode>();
        AutoPilot attributes = new AutoPilot(doc.navigator);
        XmlNode newNode;
        int i;
        int k;
        for (;(i = doc.iterator.evalXPath()) != -1; ) {
          // nodes inside a fragment dropped by resetTo are no longer part of the document
          if (doc.isRemoved(i))
          {
            continue;
          }
          newNode = new XmlNode();
          // Text tokens keep their own index as position. Elements store the navigator's current
          // index, which evalXPath has moved to the matched element.
          newNode.position = (doc.navigator.getTokenType(i) == VTDNav.TOKEN_CHARACTER_DATA) ? i : doc.navigator.getCurrentIndex();
          list.add(newNode);
          // token type 5 carries only a value, no name or attributes
          if (doc.navigator.getTokenType(i) != 5)
          {
            newNode.name = doc.navigator.toString(i);
            // getText gives the index of the element's text token, or -1, in which case value
            // stays null.
            k = doc.navigator.getText();
            if (k != -1)
            {
              newNode.value = doc.navigator.toString(k);
            }
            // This AutoPilot walks the current element's attributes. iterateAttr returns each
            // name's token index, and the value is the next token. Reusing i here works because
            // the outer loop reassigns i from evalXPath.
            attributes.selectAttr("*");
            newNode.attributes = new HashMap();
            for (i = attributes.iterateAttr(); i != -1; i = attributes.iterateAttr())
            {
              String attName = doc.navigator.toString(i);
              String attValue = doc.navigator.toString(i+1);
              newNode.attributes.put(attName, attValue);
            }
          }
          else
          {
            // Text nodes get their text as value and keep a null name and null attributes.
            newNode.value = doc.navigator.toString(i);
          }
        }
        return list;
      } catch (Exception ex) {
        AppLog.exception("RBXPath", ex);
      }
      return new ArrayList<XmlNode>();
    }

    public static String selectString(XmlDocument doc, String xpath) throws XPathParseException, NavException 
    {
      return selectString(doc, xpath, null);
    }
    /**
     * Returns the XPath string value as VTD-XML computes it, without consulting doc.removed. Parse
     * and navigation errors propagate to the caller.
     */
    public static String selectString(XmlDocument doc, String xpath, XmlNode node) throws XPathParseException, NavException 
    {
      if ((doc == null) || (doc.iterator == null)|| (doc.navigator==null)) {
        AppLog.error("RBXPath","performXPathQueryForString, No Doc");
        return null;
      }
      doc.iterator.resetXPath();
      doc.navigator.toElement(VTDNav.ROOT);
      if (node != null)
      {
        doc.navigator.recoverNode(node.position);
      }
      doc.iterator.selectXPath(xpath);
      return doc.iterator.evalXPathToString();
    }


    public static String selectText(XmlDocument doc, String xpath) throws XPathParseException, XPathEvalException, NavException 
    {
      return selectText(doc, xpath, null);
    }
    /** selectText under the name buildPageXml calls it by; node may be null (from the root). */
    public static String selectTextFiltered(XmlDocument doc, String xpath, XmlNode node) throws XPathParseException, XPathEvalException, NavException 
    {
      return selectText(doc, xpath, node);
    }
    public static String selectText(XmlDocument doc, String xpath, XmlNode node) throws XPathParseException, XPathEvalException, NavException 
    {
      if (doc == null || doc.iterator == null|| doc.navigator==null) {
        AppLog.error("RBXPath","performXPathQuery, No Doc");
        return null;
      }
      
      doc.iterator.resetXPath();
      doc.navigator.toElement(VTDNav.ROOT);
      if (node != null)
      {
        doc.navigator.recoverNode(node.position);
      }
      doc.iterator.selectXPath(xpath);
      
      long l;
      int i;
      int j;
      StringBuilder textBuffer;
      
      textBuffer = new StringBuilder();
      // Concatenates each match's content with no separator, unlike evaluate, which joins node
      // text with spaces.
      while ((i = doc.iterator.evalXPath()) != -1) {
        if (doc.isRemoved(i))
        {
          continue;
        }
        i = doc.navigator.getCurrentIndex();
        // low 32 bits hold the offset, high 32 bits the length
        l = doc.navigator.getContentFragment();
        // A match with no content gives -1, whose high half is also -1, so the length test below
        // skips it.
        j = (int)l;
        i = (int)(l >> 32);
        if (i >= 0) {
          appendUnremoved(doc, textBuffer, j, i);
        }
      }
      return textBuffer.toString();
    }

    private static void appendUnremoved(XmlDocument doc, StringBuilder b, int offset, int length) throws NavException
    {
      // Copies [offset, offset+length) in pieces around removed ranges: each step either jumps
      // past the range covering pos or copies up to the nearest range starting after pos. E.g.
      // offset 100, length 50, removed (120,10): copies 100-119, skips to 130, then copies
      // 130-149.
      int end = offset + length;
      int pos = offset;
      while (pos < end)
      {
        int next = end;
        long[] hit = null;
        for (long[] range : doc.removed)
        {
          if (range[0] <= pos && pos < range[0] + range[1])
          {
            hit = range;
            break;
          }
          if (range[0] > pos && range[0] < next)
          {
            next = (int)range[0];
          }
        }
        if (hit != null)
        {
          // A range reaching past end stops the loop, since pos then exceeds end.
          pos = (int)(hit[0] + hit[1]);
          continue;
        }
        b.append(doc.navigator.toString(pos, next - pos));
        pos = next;
      }
    }

    public static String getAttributeValue(XmlNode node, String attributeName)
    {
      if (node != null)
      {
        if (node.attributes != null)
        {
          // Text nodes have no attribute map, so they give null, as do unknown names.
          return (String) node.attributes.get(attributeName);
        }
      }
      return null;
    }
    /**
     * The text of the nodes xpath selects, joined with single spaces ("" when none); the reader
     * reads word and sentence text this way.
     */
    public static String evaluate(XmlDocument doc, String xpath)
    {
      StringBuilder b = new StringBuilder();
      for (XmlNode node : selectNodes(doc, xpath, null))
      {
        // getText rebuilds the text from the node's subtree on each call. Blank results are
        // dropped so no doubled spaces appear.
        String text = node.getText(doc).trim();
        if (text.length() > 0)
        {
          if (b.length() > 0)
          {
            b.append(" ");
          }
          b.append(text);
        }
      }
      return b.toString();
    }

    /** A query's matches together with the document they came from. */
    public static class Result
    {
      public XmlDocument      document;
      public ArrayList<XmlNode> nodes;

      public Result(XmlDocument document, ArrayList<XmlNode> nodes)
      {
        this.document = document;
        this.nodes = nodes;
      }
    }

    public static class XmlDocument
    {
      VTDNav     navigator;
      AutoPilot  iterator;
      // byte ranges (offset, length) of the element fragments resetTo has dropped
      ArrayList<long[]> removed = new ArrayList<long[]>();

      /**
       * A token counts as removed when its byte offset falls inside any recorded range. With no
       * ranges it returns false without touching the navigator.
       */
      boolean isRemoved(int index)
      {
        if (removed.isEmpty())
        {
          return false;
        }
        int offset = navigator.getTokenOffset(index);
        for (long[] range : removed)
        {
          if (offset >= range[0] && offset < range[0] + range[1])
          {
            return true;
          }
        }
        return false;
      }
    }
    
    public static class XmlNode {
      /**
       * Token index handed to recoverNode to bring the shared navigator back to this node. It
       * stays valid because resetTo never moves tokens.
       */
      private int       position;
      private String    name;
      private String    value;
      private HashMap   attributes;

      public String getName()
      {
        return this.name;
      }
      public String getText(XmlDocument doc)
      {
        return getTextOf(doc, true, true);
      }
      /**
       * With traverseChildren, the text is rebuilt from the subtree whenever rebuild is set or no
       * value was captured. Otherwise the captured value, or "", is returned.
       */
      public String getTextOf(XmlDocument doc, boolean rebuild, boolean traverseChildren)
      {
        if (traverseChildren && ((value == null) || rebuild))
        {
          StringBuilder txt = new StringBuilder();
          this.appendText(doc, txt);
          return txt.toString();
        }
        return (value == null) ? "" : value;
      }
      public void appendText(XmlDocument doc, StringBuilder b)
      {
        // Runs one node() query per node visited. A leaf with a non-blank value contributes it
        // trimmed, preceded by one space unless the buffer is empty. A node with children ignores
        // its own value and takes its text from them.
        ArrayList<XmlNode> children = selectChildren(doc);
        if (value != null && (children == null || children.size() == 0) && value.trim().length() > 0)
        {
          if (b.length() != 0)
          {
            b.append(" ");
          }
          b.append(value.trim());
        } else {
          if (children != null)
          {
            for (XmlNode child : children)
            {
              child.appendText(doc, b);
            }
          }
        }
      }
      public String getValue(XmlDocument doc) throws NavException
      {
        doc.navigator.toElement(VTDNav.ROOT);
        doc.navigator.recoverNode(this.position);
        // getContentFragment spans the bytes between the start and end tags, markup included, and
        // is -1 when the element has no content. Dropped fragments are not filtered out here.
        long l = doc.navigator.getContentFragment();
        if (l == -1)
        {
          return "";
        }
        return doc.navigator.toString((int)l, (int)(l >> 32));
      }

      public String getAttribute(String attributeName)
      {
        return XPathQuery.getAttributeValue(this, attributeName);
      }

      public HashMap getAttributes()
      {
        return attributes;
      }
      public ArrayList<XmlNode>  selectChildren(XmlDocument doc)
      {
        return XPathQuery.selectNodes(doc, "node()", this);
      }
      public ArrayList<XmlNode> selectChildrenBy(XmlDocument doc,String xpath)
      {
        return XPathQuery.selectNodes(doc, xpath, this);
      }

      /**
       * Drops node (an element, with everything inside it) from the document, so later queries
       * and text read from doc no longer see it; callers use it to keep xref, flower and
       * subheading text out of the text they read. Token positions stay as they were, so other
       * nodes already selected remain valid.
       */
      public void resetTo(XmlDocument doc, XmlNode node) throws NavException
      {
        doc.navigator.toElement(VTDNav.ROOT);
        doc.navigator.recoverNode(node.position);
        // Text tokens are packed as length<<32 | offset, the layout getElementFragment also
        // returns, so both split the same way below.
        long fragment = (doc.navigator.getTokenType(node.position) == VTDNav.TOKEN_CHARACTER_DATA)
            ? ((long)doc.navigator.getTokenLength(node.position) << 32) | doc.navigator.getTokenOffset(node.position)
            : doc.navigator.getElementFragment();
        // Stored as {offset, length}, the layout that isRemoved and appendUnremoved read.
        doc.removed.add(new long[] {(int)fragment, fragment >> 32});
      }
    }

}
