package com.melvador.edireader.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Forwards JSON text to another writer and places the commas: outside quoted strings, a comma is
 * held back until the next value shows that it separates two values. A comma after an opening
 * bracket, before a closing bracket, after another comma or at the very end is dropped, so writers
 * may close each value with a comma without tracking whether another follows.
 */
public class ForwardingWriter extends Writer {
  private final Writer out;
  private boolean inQuotes;
  private boolean escaped;
  private boolean commaPending;
  /**
   * The last character written outside whitespace; 0 before the first.
   */
  private char last;

  public ForwardingWriter(Writer out) {
    this.out = out;
  }

  @Override
  public void write(char[] chars, int offset, int length) throws IOException {
    for (int i = offset; i < offset + length; i++) {
      final char c = chars[i];
      if (inQuotes) {
        out.write(c);
        if (escaped)
          escaped = false;
        else if (c == '\\')
          escaped = true;
        else if (c == '"')
          inQuotes = false;
        continue;
      }
      if (c == ',') {
        if (last != 0 && last != '[' && last != '{')
          commaPending = true;
        continue;
      }
      if (Character.isWhitespace(c)) {
        out.write(c);
        continue;
      }
      if (c == '}' || c == ']')
        commaPending = false;
      if (commaPending) {
        out.write(',');
        commaPending = false;
      }
      out.write(c);
      last = c;
      if (c == '"')
        inQuotes = true;
    }
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    commaPending = false;
    out.close();
  }
}
