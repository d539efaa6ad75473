package com.melvador.ediwriter.util;

import com.melvador.ediwriter.callback.SegmentCallback;

import java.io.Writer;

public interface WritingContext {

  public Writer getOutputWriter();

  public SegmentCallback getSegmentCallback();

  /**
   * Applied to every element and sub-element value just before it is written.
   */
  public String applyEscaping(String value);

  public char getDelimiter();

  /**
   * The first delimiter of a segment can be special.
   *
   * @return The first delimiter of a segment
   */
  public char getFirstDelimiter();

  public char getSubDelimiter();

  /**
   * An int so that zero or less can mean no separator; repetitions are then written back to back.
   */
  public int getRepetitionSeparator();

  public char getTerminator();

  /**
   * Written after the terminator, such as "\n" for one segment per line.
   */
  public String getTerminatorSuffix();

}
