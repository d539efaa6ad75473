package com.melvador.ediwriter.transform;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;
import com.melvador.ediwriter.callback.SegmentCallback;
import com.melvador.ediwriter.util.CompositeElement;
import com.melvador.ediwriter.util.Segment;
import com.melvador.ediwriter.util.SegmentElement;
import com.melvador.ediwriter.util.SimpleElement;
import com.melvador.ediwriter.util.SubElement;
import com.melvador.ediwriter.util.WritingContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 * This class accepts SAX-style events from EDIReader and builds a {@link Segment} object for each EDI segment,
 * writing it with a fixed set of delimiters when the segment ends.
 */
public class EDIWriterContentHandler extends EDIReaderSAXAdapter {

  private Segment segment; // in-progress segment
  private int elementSequence;
  private CompositeElement composite; // sub-elements of the element in progress
  private int subElementSequence;
  private final boolean trim;
  private final StringWriter stringWriter = new StringWriter(); // every segment written so far

  public EDIWriterContentHandler(final boolean trim) {
    super(new DefaultXMLTags());
    this.trim = trim;
  }

  @Override
  protected void beginAnotherSegment(final Attributes atts) {
    final String segmentId = atts.getValue("Id");
    segment = new Segment(segmentId);
    // Reset here; each element then takes its position from its Id, so BEG05 gets position 5.
    elementSequence = 1;
  }

  @Override
  protected void endSegment(final int charCount, final int segmentCharCount) {
    try {
      final StringWritingContext writingContext = new StringWritingContext();
      writingContext.setWriter(stringWriter);
      segment.write(writingContext);
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the segments written so far, each ended by '$' and a newline.
   */
  public String getOutput() {
    return stringWriter.toString();
  }

  @Override
  protected void beginSegmentElement(final Attributes atts) {
    elementSequence = NameConverter.valueOf2TrailingDigits(atts.getValue("Id"));
  }

  @Override
  protected void endSegmentElement(final String elementString) {
    // With trim set, only trailing spaces are removed; a value of only spaces becomes empty and no
    // longer counts toward the segment's last non-empty position.
    final SegmentElement segmentElement = new SimpleElement(elementString, trim);
    // The position from the Id keeps omitted elements' places; a repeat shares its position.
    segment.add(composite == null ? segmentElement : composite, elementSequence);
    composite = null;
  }

  @Override
  protected void beginSegmentSubElement(final Attributes atts) {
    if (composite == null) composite = new CompositeElement();
    subElementSequence = Integer.parseInt(atts.getValue("Sequence"));
  }

  @Override
  protected void endSegmentSubElement(final String subElementString) {
    composite.add(new SubElement(subElementString, subElementSequence, trim));
  }

  /**
   * Fixed delimiters: '+' between elements, ':' between sub-elements, '^' between repetitions, and
   * '$' plus a newline ending each segment.
   */
  static class StringWritingContext implements WritingContext {

    private Writer writer;

    public Writer getWriter() {
      return writer;
    }

    public void setWriter(final Writer writer) {
      this.writer = writer;
    }

    @Override
    public char getSubDelimiter() {
      return ':';
    }

    @Override
    public int getRepetitionSeparator() {
      // Returned as an int; Segment writes it only when it is greater than zero.
      return '^';
    }

    @Override
    public String applyEscaping(final String value) {
      return value;
    }

    @Override
    public Writer getOutputWriter() {
      return writer;
    }

    @Override
    public SegmentCallback getSegmentCallback() {
      // With no callback, Segment builds no second copy of the segment text.
      return null;
    }

    @Override
    public char getDelimiter() {
      return '+';
    }

    @Override
    public char getFirstDelimiter() {
      return getDelimiter();
    }

    @Override
    public char getTerminator() {
      return '$';
    }

    @Override
    public String getTerminatorSuffix() {
      return "\n";
    }

  }
}
