/*
 * Holds one element value, stripped of trailing spaces when trim is set. It writes the value
 * through the context's escaping to the output and, when one is given, to the callback writer.
 */
package com.melvador.ediwriter.util;

import java.io.IOException;
import java.io.Writer;

public class SimpleElement extends SegmentElement {

  private String value;

  public SimpleElement(final String value, final boolean trim) {
    setValue(value, trim);
  }

  public String getValue() {
    return value;
  }

  public void setValue(final String value, final boolean trim) {
    if (value == null) {
      this.value = null;
    } else if (trim) {
      this.value = trimRightSpaces(value);
    } else {
      this.value = value;
    }
  }

  public static String trimRightSpaces(final String value) {
    // Only ' ' is removed, not other whitespace. For example, "AB  " gives "AB" and a string of
    // only spaces such as "   " gives "".
    if (value == null || !value.endsWith(" ")) {
      return value;
    }
    int finalLength = value.length();
    while (finalLength > 0 && value.charAt(finalLength - 1) == ' ') {
      finalLength--;
    }
    return finalLength > 0 ? value.substring(0, finalLength) : "";
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    // Null and empty values both count as empty, which is what lets Segment drop them from the
    // tail of a segment.
    return value == null || value.length() == 0;
  }

  @Override
  public void write(final WritingContext context, final Writer callbackWriter) throws IOException {
    final String value = context.applyEscaping(getValue());
    context.getOutputWriter().write(value);
    if (callbackWriter != null) {
      callbackWriter.write(value);
    }
  }

}
