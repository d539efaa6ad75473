package com.melvador.ediwriter.callback;

/**
 * Receives the text of each segment as it is written by an EDIWriter.
 */
public interface SegmentCallback {

  /**
   * @param segmentType the segment tag, such as "NM1"
   * @param segmentText the segment as written, including terminator and suffix
   */
  void onSegment(String segmentType, String segmentText);

}
