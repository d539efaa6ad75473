package com.melvador.edireader.util;

/**
 * Static helpers for the sample values of EDI elements.
 */
public final class StringUtil {

  private StringUtil() {
  }

  /**
   * @return true when the value holds at least one character
   */
  public static boolean isPresent(String value) {
    return FixedLength.isPresent(value);
  }

  /**
   * @return the value padded on the left with zeros to the width: ("1", 2) gives "01"
   */
  public static String padLeft(String value, int width) {
    return FixedLength.leadingZeros(value, width);
  }
}
