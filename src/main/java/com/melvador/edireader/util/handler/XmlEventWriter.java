package com.melvador.edireader.util.handler;

import com.melvador.edireader.tokenizer.Tokenizer;
import com.melvador.edireader.util.sax.QueuedContentHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Passes SAX events on to a content handler, holding back the events of each transaction until the
 * transaction ends, so that attributes can still be written to its open elements (the transaction
 * itself and its loops) while their content is being read.
 */
public class XmlEventWriter extends QueuedContentHandler implements ValueSink {

  /**
   * @param handler   receives the events
   * @param depth     the nesting depth expected
   * @param tokenizer the tokenizer of the reader producing the events
   */
  public XmlEventWriter(ContentHandler handler, int depth, Tokenizer tokenizer) {
    setOutputHandler(handler);
  }

  /**
   * Passes the text of the element just started; null or empty text gives no event.
   */
  public void writeText(String text) throws SAXException {
    if (text != null && !text.isEmpty())
      characters(text.toCharArray(), 0, text.length());
  }

  @Override
  public void write(String elementName, String attributeName, String value) {
    if (!addAttribute(elementName, attributeName, value))
      throw new IllegalStateException("No open " + elementName + " element to take " + attributeName);
  }
}
