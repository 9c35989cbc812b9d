package app.data;

import R.AppLog;

import xpath.DocumentException;
import xpath.NavigationException;
import xpath.NodeIterator;
import xpath.PositionTracker;
import xpath.XPathCompileException;
import xpath.XPathEvaluationException;
import xpath.XPathNavigator;
import xpath.XPathParser;
import xpath.XPathStateException;

import java.util.ArrayList;
import java.util.HashMap;

/** Static helpers for parsing XML and running XPath queries on the parsed document. */
public abstract class XPathQuery {
    /** Parses xmlData into a queryable document; returns null when xmlData is null. */
    public static XmlDocument parseXml(String xmlData) throws DocumentException 
    {
      // A null input gives a null document rather than an exception; callers must check.
      if (xmlData == null)
      {
        return null;
      }
      try {
        XPathParser parser;
        XmlDocument doc;
        
        parser = new XPathParser();
        parser.setDocument(xmlData.getBytes());
        parser.parse(true);
        doc = new XmlDocument();
        doc.navigator = parser.getNavigator();
        doc.iterator = new NodeIterator(doc.navigator);
        return doc;
      } catch (Exception ex) {
        AppLog.error("RBXPath", "Parse Exception : " + ex + " : " + ex.getMessage());
        AppLog.debug("RBXPath", xmlData);
        throw new DocumentException("Could Not Parse xmlData");
      }
    }
    
    public static ArrayList<XmlNode> selectNodes(XmlDocument doc, String xpath) 
    {
      return selectNodes(doc, xpath, null);
    }
    
    /** Returns the nodes matched by xpath, evaluated relative to node when one is given; empty on failure. */
    public static ArrayList<XmlNode> selectNodes(XmlDocument doc, String xpath, XmlNode node) 
    {
      if (doc == null || doc.iterator == null || doc.navigator==null) {
        AppLog.error("RBXPath","performXPathQuery, No Doc");
        return new ArrayList<XmlNode>();
      }
      try {

        // Every query starts from the root, so a node argument is a position restored from the
        // root, not the navigator's current state.
        doc.iterator.reset();
        doc.navigator.moveToElement(0);
        if (node != null)
        {
          doc.navigator.restorePosition(node.position);
        }
        doc.iterator.selectXPath(xpath);
        
        ArrayList<XmlNode> list = new ArrayList<XmlNode>();
        XmlNode newNode;
        int i;
        int k;
        // Each match records its navigator position so it can later be the context for child
        // queries and getValue.
        for (;(i = doc.iterator.next()) != -1; list.add(newNode)) {
          newNode = new XmlNode();
          newNode.position = doc.navigator.getPosition();
          // token type 5 carries only a value, no name or attributes
          if (doc.navigator.getTokenType(i) != 5)
          {
            newNode.name = doc.navigator.tokenToString(i);
            k = doc.navigator.getTextIndex();
            if (k != -1)
            {
              newNode.value = doc.navigator.tokenToString(k);
            }
            // Attribute tokens come in name, value pairs, so the value is read at index i+1.
            doc.iterator.selectAttributes("*");
            newNode.attributes = new HashMap();
            for (i = doc.iterator.nextAttribute(); i != -1; i = doc.iterator.nextAttribute())
            {
              String attName = doc.navigator.tokenToString(i);
              String attValue = doc.navigator.tokenToString(i+1);
              newNode.attributes.put(attName, attValue);
            }
          }
          else
          {
            newNode.value = doc.navigator.tokenToString(i);
          }
        }
        return list;
      } catch (Exception ex) {
        AppLog.exception("RBXPath", ex);
      }
      return new ArrayList<XmlNode>();
    }

    public static String selectString(XmlDocument doc, String xpath) throws XPathEvaluationException, XPathStateException 
    {
      return selectString(doc, xpath, null);
    }
    /**
     * Unlike selectNodes, evaluation errors propagate to the caller.
     */
    public static String selectString(XmlDocument doc, String xpath, XmlNode node) throws XPathEvaluationException, XPathStateException 
    {
      if ((doc == null) || (doc.iterator == null)|| (doc.navigator==null)) {
        AppLog.error("RBXPath","performXPathQueryForString, No Doc");
        return null;
      }
      doc.iterator.reset();
      doc.navigator.moveToElement(0);
      if (node != null)
      {
        doc.navigator.restorePosition(node.position);
      }
      doc.iterator.selectXPath(xpath);
      return doc.iterator.evaluateString();
    }


    public static String selectText(XmlDocument doc, String xpath) throws XPathCompileException, XPathEvaluationException, XPathStateException 
    {
      return selectText(doc, xpath, null);
    }
    public static String selectText(XmlDocument doc, String xpath, XmlNode node) throws XPathCompileException, XPathEvaluationException, XPathStateException 
    {
      if (doc == null || doc.iterator == null|| doc.navigator==null) {
        AppLog.error("RBXPath","performXPathQuery, No Doc");
        return null;
      }
      
      doc.iterator.reset();
      doc.navigator.moveToElement(0);
      if (node != null)
      {
        doc.navigator.restorePosition(node.position);
      }
      doc.iterator.selectXPath(xpath);
      
      long l;
      int i;
      int j;
      StringBuilder textBuffer;
      
      textBuffer = new StringBuilder();
      while ((i = doc.iterator.next()) != -1) {
        i = doc.navigator.getCurrentIndex();
        // low 32 bits hold the offset, high 32 bits the length
        l = doc.navigator.getContentFragment();
        // For example l = (5L << 32) | 120 reads 5 characters starting at offset 120.
        j = (int)l;
        i = (int)(l >> 32);
        // A negative length marks a node with no content and is skipped.
        if (i >= 0) {
          textBuffer.append(doc.navigator.readString(j, i));
        }
      }
      return textBuffer.toString();
    }

    public static String getAttributeValue(XmlNode node, String attributeName)
    {
      if (node != null)
      {
        if (node.attributes != null)
        {
          return (String) node.attributes.get(attributeName);
        }
      }
      return null;
    }
    public static class XmlDocument
    {
      XPathNavigator  navigator;
      NodeIterator    iterator;
    }
    
    public static class XmlNode {
      private int       position;
      private String    name;
      private String    value;
      private HashMap   attributes;

      public String getName()
      {
        return this.name;
      }
      /**
       * Always rebuilds from descendants, so the cached value is used only for leaves.
       */
      public String getText(XmlDocument doc)
      {
        return getTextOf(doc, true, true);
      }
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
      /**
       * Leaf text is trimmed and joined with single spaces; whitespace-only leaves add nothing.
       * Each level runs a new XPath query, so deep trees cost one query per node.
       */
      public void appendText(XmlDocument doc, StringBuilder b)
      {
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
      public String getValue(XmlDocument doc) throws XPathStateException
      {
        doc.navigator.moveToElement(0);
        doc.navigator.restorePosition(this.position);
        long l = doc.navigator.getContentFragment();
        return doc.navigator.readString((int)l, (int)(l >> 32));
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
       * Replaces the document's navigator with one scoped to node, so later queries on doc see
       * only that subtree.
       */
      public void resetTo(XmlDocument doc, XmlNode node) throws NavigationException, XPathStateException, DocumentException
      {
        PositionTracker    posTrack;
        posTrack = new PositionTracker(doc.navigator);
        doc.navigator.moveToElement(0);
        doc.navigator.restorePosition(node.position);
        posTrack.track(doc.navigator.getCurrentIndex());
        doc.navigator = posTrack.buildNavigator();
        doc.iterator.bind(doc.navigator);
        
      }
    }

}
