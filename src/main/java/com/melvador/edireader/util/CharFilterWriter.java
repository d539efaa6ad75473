package com.melvador.edireader.util;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes every character through writeChar, where a subclass filters it on to out.
 */
public abstract class CharFilterWriter extends Writer {
  protected final Writer out;

  protected CharFilterWriter(Writer out) {
    this.out = out;
  }

  /**
   * Writes c, or what the filter makes of it, to out.
   */
  protected abstract void writeChar(char c) throws IOException;

  @Override
  public void write(char[] chars, int offset, int length) throws IOException {
    for (int i = offset; i < offset + length; i++)
      writeChar(chars[i]);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
