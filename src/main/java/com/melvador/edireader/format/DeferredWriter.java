/*
 * Wraps a Writer so that text can be held back and written later. flushBuffer starts holding, each
 * write then appends to the pending string, and writePending sends it to the delegate in one call.
 * While pending is null, writes pass straight through to the delegate.
 */
package com.melvador.edireader.format;

import com.melvador.edireader.util.Strings;

import java.io.IOException;
import java.io.Writer;

public final class DeferredWriter extends Writer {
  private final Writer delegate;
  /**
   * Null means pass-through; any non-null value, even an empty one, means writes are being held.
   */
  private String pending;

  public DeferredWriter(Writer delegate) {
    this.delegate = delegate;
  }

  private boolean hasPending() {
    return pending != null;
  }

  public void flushBuffer() {
    if (Strings.hasText(pending))
      writePending();
    try {
      delegate.flush();
    } catch (IOException e) {
      throw new RuntimeException("Unable to flush Writer used to emit JSON", e);
    }
    // Setting an empty string here, after any held text has been written out, starts a new holding
    // period.
    pending = "";
  }

  public void writePending() {
    if (!hasPending())
      return;

    try {
      if (Strings.hasText(pending))
        delegate.write(pending);
    } catch (IOException e) {
      throw new RuntimeException("Unable to write to Writer used to emit JSON", e);
    }
    pending = null;
  }

  @Override
  public void write(char[] chars, int offset, int length) throws IOException {
    if (hasPending())
      pending = pending + String.valueOf(chars, offset, length);
    else
      delegate.write(chars, offset, length);
  }

  @Override
  public void flush() throws IOException {
    writePending();
    delegate.flush();
  }

  @Override
  public void close() throws IOException {
    // Held text is released before the delegate is closed.
    writePending();
    delegate.close();
  }
}
