/*
 * One extract per parser collects data as SAX events arrive, and getResult hands it back.
 * startElement opens a text buffer at a documentation element and copies any of four known
 * attributes from every element. characters appends only while that buffer is open, and endElement
 * stores the trimmed text and closes the buffer.
 */
package com.melvador.edireader.x12xsd.annotation;

import com.sun.xml.xsom.parser.AnnotationContext;
import com.sun.xml.xsom.parser.AnnotationParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one xs:annotation of an X12 XSD into an X12AnnotationExtract. The text of
 * xs:documentation is the documentation; the attributes stdInfoName, elementNumber, dataType and
 * used, on any element within the annotation (e.g. {@code <xs:appinfo><x12 elementNumber="98"
 * dataType="ID"/></xs:appinfo>}), fill the other fields.
 */
public class X12AnnotationParser extends AnnotationParser {

  /**
   * Every handler returned by getContentHandler writes to this one object, so a later value for
   * the same field replaces an earlier one.
   */
  private final X12AnnotationExtract extract = new X12AnnotationExtract();

  @Override
  public ContentHandler getContentHandler(AnnotationContext context, String parentElementName,
                                          ErrorHandler errorHandler, EntityResolver entityResolver) {
    return new DefaultHandler() {
      private StringBuilder documentation;

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("documentation".equals(localName)) {
          documentation = new StringBuilder();
        }
        String value;
        // Each attribute is read once inside its test, and elements without these attributes leave
        // the extract unchanged.
        if ((value = attributes.getValue("stdInfoName")) != null) extract.setStdInfoName(value);
        if ((value = attributes.getValue("elementNumber")) != null) extract.setElementNumber(value);
        if ((value = attributes.getValue("dataType")) != null) extract.setDataType(value);
        if ((value = attributes.getValue("used")) != null) extract.setUsed(value);
      }

      @Override
      public void characters(char[] ch, int start, int length) {
        if (documentation != null) {
          documentation.append(ch, start, length);
        }
      }

      @Override
      public void endElement(String uri, String localName, String qName) {
        if ("documentation".equals(localName)) {
          // A later documentation element overwrites the text stored from an earlier one.
          extract.setDocumentation(documentation.toString().trim());
          documentation = null;
        }
      }
    };
  }

  @Override
  public Object getResult(Object existing) {
    // The existing argument is ignored, so the same extract is returned on every call.
    return extract;
  }
}
