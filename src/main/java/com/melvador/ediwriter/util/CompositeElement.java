/*
 * Holds the sub-elements of one composite element in the order they were added. It writes them
 * joined by the context's sub-delimiter, adding extra delimiters where sequence numbers skip so
 * each value lands at its position. The same text also goes to the callback writer when one is
 * given.
 */
package com.melvador.ediwriter.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class CompositeElement extends SegmentElement {

  private final List<SubElement> list = new ArrayList<>();

  public void add(final SubElement subElement) {
    list.add(subElement);
  }

  @Override
  public boolean isComposite() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    // Empty means no sub-elements were added, even when every added value is itself empty.
    return list.size() == 0;
  }

  @Override
  public void write(final WritingContext context, final Writer callbackWriter) throws IOException {
    int countedSequence = 1;
    for (final SubElement subElement : list) {
      // Example: sequences 1 and 3 with values A and C write A, then two delimiters, then C,
      // giving A::C with ':' as the sub-delimiter. A sequence not above the previous one gets no
      // delimiter before it.
      int delimitersNeeded = 1 + subElement.getSequence() - countedSequence;
      if (countedSequence == 1) { // no delimiter before first sub-element
        delimitersNeeded--;
        countedSequence++;
      }
      final Writer writer = context.getOutputWriter();
      while (delimitersNeeded > 0) {
        final char delimiter = context.getSubDelimiter();
        writer.write(delimiter);
        if (callbackWriter != null) {
          callbackWriter.write(delimiter);
        }
        countedSequence++;
        delimitersNeeded--;
      }
      final String value = context.applyEscaping(subElement.getValue());
      writer.write(value);
      if (callbackWriter != null) {
        callbackWriter.write(value);
      }
    }
  }

}
