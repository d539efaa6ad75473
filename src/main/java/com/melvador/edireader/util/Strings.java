package com.melvador.edireader.util;

import java.util.List;

/**
 * Static helpers for the strings of EDI values and names.
 */
public final class Strings {

  private Strings() {
  }

  /**
   * @return true when the value holds at least one character that is not whitespace
   */
  public static boolean hasText(String value) {
    return value != null && !value.isBlank();
  }

  /**
   * @return the value, which must hold text
   * @throws IllegalArgumentException when it holds none
   */
  public static String validate(String value) {
    if (!hasText(value))
      throw new IllegalArgumentException("No value");
    return value;
  }

  /**
   * @return true when the value holds at least one character
   */
  public static boolean isPresent(String value) {
    return FixedLength.isPresent(value);
  }

  /**
   * Pads the value on the left with zeros to the given width: ("1", 2) gives "01". Longer values
   * and null are returned unchanged.
   */
  public static String zeroPad(String value, int width) {
    return value == null ? null : FixedLength.leadingZeros(value, width);
  }

  /**
   * @return the number padded on the left with zeros to the width: (3, 2) gives "03"
   */
  public static String zeroPad(int value, int width) {
    return FixedLength.valueOf(value, width);
  }

  /**
   * @return true when the value holds at least one character that is not whitespace
   */
  public static boolean hasContent(String value) {
    return hasText(value);
  }

  /**
   * @return true when the list holds at least one item
   */
  public static boolean hasContent(List<String> values) {
    return hasItems(values);
  }

  /**
   * @return true when the value holds at least one character, spaces included
   */
  public static boolean nonEmpty(String value) {
    return isPresent(value);
  }

  /**
   * @return the value, or "" for null
   */
  public static String nullToEmpty(String value) {
    return FixedLength.emptyIfNull(value);
  }

  /**
   * @return true when the list holds at least one item
   */
  public static boolean hasItems(List values) {
    return values != null && !values.isEmpty();
  }

  /**
   * @return the number padded on the left with zeros to the width: (42, 9) gives "000000042"
   */
  public static String formatNumber(int value, int width) {
    return zeroPad(value, width);
  }

  /**
   * @return the value padded on the left with zeros to the width: ("1", 2) gives "01"
   */
  public static String padLeft(String value, int width) {
    return zeroPad(value, width);
  }
}
