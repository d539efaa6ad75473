package com.melvador.ediwriter.util;

import java.io.IOException;
import java.io.Writer;

/**
 * An element of a segment, simple or composite, at a 1-based position within the segment.
 */
public abstract class SegmentElement {

  private int sequence;

  public int getSequence() {
    return sequence;
  }

  public void setSequence(final int sequence) {
    this.sequence = sequence;
  }

  public abstract boolean isComposite();

  public abstract boolean isEmpty();

  /**
   * Writes the element value to the context's output writer and, when not null, to the callback
   * writer.
   */
  public abstract void write(WritingContext context, Writer callbackWriter) throws IOException;

}
