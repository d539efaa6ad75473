package com.melvador.edireader.util.handler;

import com.melvador.edireader.tokenizer.Tokenizer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Passes SAX events on to a content handler, holding back the events of each transaction until the
 * transaction ends, so that attributes can still be written to its open elements (the transaction
 * itself and its loops) while their content is being read.
 */
public class XmlEventWriter implements ValueSink {

  private final ContentHandler handler;
  private final List<Object[]> held = new ArrayList<>();
  /**
   * The open elements, innermost first: the name and, while its start is held, its attributes.
   */
  private final Deque<Object[]> open;

  /**
   * @param handler   receives the events
   * @param depth     the nesting depth expected
   * @param tokenizer the tokenizer of the reader producing the events
   */
  public XmlEventWriter(ContentHandler handler, int depth, Tokenizer tokenizer) {
    this.handler = handler;
    this.open = new ArrayDeque<>(depth);
  }

  public void startDocument() throws SAXException {
    handler.startDocument();
  }

  public void endDocument() throws SAXException {
    release();
    handler.endDocument();
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    final AttributesImpl copy = new AttributesImpl(atts);
    if (held.isEmpty() && !"transaction".equals(localName)) {
      handler.startElement(uri, localName, qName, copy);
      open.push(new Object[]{localName, null});
    } else {
      held.add(new Object[]{"start", uri, localName, qName, copy});
      open.push(new Object[]{localName, copy});
    }
  }

  /**
   * Passes the text of the element just started; null or empty text gives no event.
   */
  public void writeText(String text) throws SAXException {
    if (text == null || text.isEmpty())
      return;
    if (held.isEmpty())
      handler.characters(text.toCharArray(), 0, text.length());
    else
      held.add(new Object[]{"text", text});
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    open.pop();
    if (held.isEmpty())
      handler.endElement(uri, localName, qName);
    else {
      held.add(new Object[]{"end", uri, localName, qName});
      if ("transaction".equals(localName))
        release();
    }
  }

  @Override
  public void write(String elementName, String attributeName, String value) {
    for (Object[] element : open) {
      if (elementName.equals(element[0])) {
        final AttributesImpl atts = (AttributesImpl) element[1];
        if (atts == null)
          break;
        final int index = atts.getIndex(attributeName);
        if (index >= 0)
          atts.setValue(index, value);
        else
          atts.addAttribute("", attributeName, attributeName, "CDATA", value);
        return;
      }
    }
    throw new IllegalStateException("No open " + elementName + " element to take " + attributeName);
  }

  private void release() throws SAXException {
    for (Object[] event : held) {
      switch ((String) event[0]) {
        case "start" -> handler.startElement((String) event[1], (String) event[2], (String) event[3], (Attributes) event[4]);
        case "text" -> handler.characters(((String) event[1]).toCharArray(), 0, ((String) event[1]).length());
        default -> handler.endElement((String) event[1], (String) event[2], (String) event[3]);
      }
    }
    held.clear();
    for (Object[] element : open)
      element[1] = null;
  }
}
