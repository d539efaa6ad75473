/*
 * Collects the elements of one segment under their positions. It writes the segment type, then
 * each element preceded by enough element delimiters to reach its position, then the terminator.
 * Elements sharing a position are repeats, joined by the repetition separator. Positions after the
 * last non-empty element are dropped. When the context has a segment callback, a copy of the text
 * is collected in a StringWriter and handed to it with the type.
 */
package com.melvador.ediwriter.util;

import com.melvador.ediwriter.callback.SegmentCallback;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Segment {

  private final String type;
  private final List<SegmentElement> list = new ArrayList<>();
  /**
   * The last position handed out by add(SegmentElement); the positioned add does not change it.
   */
  private int sequence;
  /**
   * The position of the most recently added non-empty element. A value of 0 means there is none,
   * and write then outputs nothing.
   */
  private int lastNonEmptySequence;

  public Segment(final String type) {
    this.type = type;
  }

  public void add(final SegmentElement segmentElement) {
    add(segmentElement, ++sequence);
  }

  public void add(final SegmentElement segmentElement, final int position) {
    segmentElement.setSequence(position);
    list.add(segmentElement);
    if (!segmentElement.isEmpty()) {
      lastNonEmptySequence = position;
    }
  }

  public boolean write(final WritingContext context) throws IOException {
    // Returns false with nothing written when no non-empty element was added.
    if (lastNonEmptySequence == 0) {
      return false;
    }
    final Writer     writer          = context.getOutputWriter();
    Writer           callbackWriter  = null;
    final SegmentCallback segmentCallback = context.getSegmentCallback();
    if (segmentCallback != null) {
      callbackWriter = new StringWriter();
    }
    writer.write(type);
    if (callbackWriter != null) {
      callbackWriter.write(type);
    }
    int countedSequence = 1;
    int previousSequence = -1;
    for (final SegmentElement se : list) {
      final int sequenceNumber = se.getSequence();
      // Elements are assumed to be in ascending position, so the first one past
      // lastNonEmptySequence ends the loop and trailing empty elements are never written.
      if (sequenceNumber > lastNonEmptySequence) {
        break;
      }
      // For a repeat, countedSequence is already past this position, so delimitersNeeded below is
      // 0 and only the separator is written. For example, two elements at position 2 give BEG++B^C
      // with '+' and '^'.
      if (se.getSequence() == previousSequence) {
        final int repetitionSeparator = context.getRepetitionSeparator();
        if (repetitionSeparator > 0) {
          final char rs = (char) repetitionSeparator;
          writer.write(rs);
          if (callbackWriter != null) {
            callbackWriter.write(rs);
          }
        }
      }
      int delimitersNeeded = 1 + se.getSequence() - countedSequence;
      while (delimitersNeeded > 0) {
        char delimiter = context.getDelimiter();
        // Only the element at position 1 takes the first delimiter; every other delimiter uses
        // getDelimiter.
        if (sequenceNumber == 1) {
          delimiter = context.getFirstDelimiter();
        }
        writer.write(delimiter);
        if (callbackWriter != null) {
          callbackWriter.write(context.getDelimiter());
        }
        countedSequence++;
        delimitersNeeded--;
      }
      se.write(context, callbackWriter);
      previousSequence = sequenceNumber;
    }
    // Ensures the type is followed by at least one delimiter even when the loop wrote none.
    if (countedSequence == 1) {
      // no element delimiter written yet
      writer.write(context.getDelimiter());
      if (callbackWriter != null) {
        callbackWriter.write(context.getDelimiter());
      }
    }
    // A char plus a String concatenates rather than adding numbers, so '$' and "\n" give "$\n".
    writer.write(context.getTerminator() + context.getTerminatorSuffix());
    if (callbackWriter != null) {
      callbackWriter.write(context.getTerminator() + context.getTerminatorSuffix());
    }
    if (segmentCallback != null) {
      segmentCallback.onSegment(type, callbackWriter.toString());
    }
    return true;
  }

}
