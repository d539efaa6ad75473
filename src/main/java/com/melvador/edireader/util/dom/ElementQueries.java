package com.melvador.edireader.util.dom;

import com.melvador.edireader.EDIReader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static queries on the child elements of a DOM element.
 */
public final class ElementQueries {

  private ElementQueries() {
  }

  /**
   * @return the child elements of parent with the given tag name, in document order
   */
  public static List<Element> childElements(Element parent, String tagName) {
    return DocumentUtil.getChildren(parent, tagName);
  }

  /**
   * @return the child elements of parent with the given tag name whose attribute has the value
   */
  public static List<Element> childElementsWithAttribute(Element parent, String tagName, String attribute, String value) {
    return DocumentUtil.getChildrenHavingAttribute(parent, tagName, attribute, value);
  }

  /**
   * @return the first child element of parent with the given tag name, or null
   */
  public static Element firstChildElement(Element parent, String tagName) {
    return DocumentUtil.getFirstChild(parent, tagName);
  }

  /**
   * Follows the path of tag names down from start, taking the first match at each step.
   *
   * @return the element at the end of the path, or null if a step has no match
   */
  public static Element findElement(Element start, String[] path) {
    return DocumentUtil.position(start, path);
  }

  /**
   * @return all child elements of parent, in document order
   */
  public static List<Element> childElements(Element parent) {
    return DocumentUtil.getChildren(parent);
  }

  /**
   * @return the descendants of start with the given tag name, in document order. The list is a
   * copy, so the DOM may be changed while it is iterated.
   */
  public static List<Element> findElements(Element start, String tagName) {
    final List<Element> result = new ArrayList<>();
    final NodeList nodes = start.getElementsByTagName(tagName);
    for (int i = 0; i < nodes.getLength(); i++)
      result.add((Element) nodes.item(i));
    return result;
  }

  /**
   * Same as childElements(parent, tagName).
   */
  public static List<Element> getChildElements(Element parent, String tagName) {
    return childElements(parent, tagName);
  }

  /**
   * Same as firstChildElement(parent, tagName).
   */
  public static Element getFirstChildElement(Element parent, String tagName) {
    return firstChildElement(parent, tagName);
  }

  /**
   * Same as findElement(start, path).
   */
  public static Element findByPath(Element start, String[] path) {
    return findElement(start, path);
  }

  /**
   * @return a parser of EDI text into a document of the reader's XML
   */
  public static Parser getParser() {
    return new Parser();
  }

  /**
   * Reads EDI text, all its interchanges, into a document of the reader's XML.
   */
  public static final class Parser {

    /**
     * @param handler decides on the recoverable syntax errors met
     */
    public Document parse(Reader edi, EDIReader.SyntaxExceptionHandler handler) throws TransformerException {
      final EDIReader reader = new EDIReader();
      reader.setSyntaxExceptionHandler(handler);
      final DOMResult result = new DOMResult();
      TransformerFactory.newInstance().newTransformer().transform(new SAXSource(reader, new InputSource(edi)), result);
      return (Document) result.getNode();
    }
  }
}
