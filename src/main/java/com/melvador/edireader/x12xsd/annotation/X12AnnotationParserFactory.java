/*
 * Lets XSOM build annotation parsers; create() hands back a new X12AnnotationParser on every call.
 */
package com.melvador.edireader.x12xsd.annotation;

import com.sun.xml.xsom.parser.AnnotationParser;
import com.sun.xml.xsom.parser.AnnotationParserFactory;

public class X12AnnotationParserFactory implements AnnotationParserFactory {

  @Override
  public AnnotationParser create() {
    return new X12AnnotationParser();
  }

}
