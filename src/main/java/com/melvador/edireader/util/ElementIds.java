package com.melvador.edireader.util;

/**
 * Static helpers for element ids, which are a segment tag followed by a two-digit position
 * ("N101", "CLM05"), optionally with a dash between the two ("N1-01").
 */
public final class ElementIds {

  private ElementIds() {
  }

  /**
   * @return the part of the id before the first separator, or the whole id without one: ("N1_01",
   * '_') gives "N1"
   */
  public static String prefix(String id, char separator) {
    if (id == null)
      return null;
    final int i = id.indexOf(separator);
    return i < 0 ? id : id.substring(0, i);
  }

  /**
   * @return the base of a loop id, the part before the separator: ("HL-2000", '-') gives "HL"
   */
  public static String baseId(String loopId, char separator) {
    return prefix(loopId, separator);
  }

  /**
   * @return the segment tag of an element id: "N101" and "N1-01" give "N1"
   */
  public static String toSegmentId(String id) {
    if (id == null)
      return null;
    final int dash = id.indexOf('-');
    if (dash >= 0)
      return id.substring(0, dash);
    return id.length() > 2 ? id.substring(0, id.length() - 2) : id;
  }

  /**
   * @return the number after the last dash, or else in the last two characters: "CLM01" and
   * "N1-01" give 1, "N1-01-2" gives 2
   */
  public static int toIndex(String id) {
    final int dash = id.lastIndexOf('-');
    final String digits = dash >= 0 ? id.substring(dash + 1) : id.substring(Math.max(0, id.length() - 2));
    return Integer.parseInt(digits);
  }

  /**
   * @return the id as tag and two-digit position without a dash: "N1-1" gives "N101"
   */
  public static String normalize(String id) {
    return normalize(id, false);
  }

  /**
   * @return the id as tag and two-digit position, joined by a dash if withDash: ("N101", true) gives
   * "N1-01"
   */
  public static String normalize(String id, boolean withDash) {
    if (id == null)
      return null;
    final int dash = id.indexOf('-');
    final String tag;
    final String position;
    if (dash >= 0) {
      tag = id.substring(0, dash);
      position = Strings.zeroPad(id.substring(dash + 1), 2);
    } else if (id.length() > 2) {
      tag = id.substring(0, id.length() - 2);
      position = id.substring(id.length() - 2);
    } else
      return id;
    return tag + (withDash ? "-" : "") + position;
  }

  /**
   * @return the model name of an element or sub-element: ("N1", 3) gives "N1-3"
   */
  public static String toId(String name, int position) {
    return NameConverter.joinWithHyphen(name, position);
  }

  /**
   * @return the name of a sub-element of a composite: ("SV1-1", 2) gives "SV1-1-2"
   */
  public static String withPosition(String compositeName, int position) {
    return NameConverter.joinWithHyphen(compositeName, position);
  }

  /**
   * @return the position in the last two digits: "N1-03" gives 3, or -1 without two digits
   */
  public static int elementIndex(String id) {
    return NameConverter.valueOf2TrailingDigits(id);
  }

  /**
   * @return the position in the last two digits: "N1-03" gives 3, or -1 without two digits
   */
  public static int elementNumber(String id) {
    return NameConverter.valueOf2TrailingDigits(id);
  }

  /**
   * @return the model name of an element id: ("N103", false) gives "N1-3", ("N103", true) "N1-03"
   */
  public static String normalizeId(String id, boolean leadingZero) {
    return NameConverter.withHyphen(id, leadingZero);
  }

  /**
   * @return the part before the last separator, or the whole name without one: ("SV1-1-2", '-')
   * gives "SV1-1"
   */
  public static String head(String name, char separator) {
    final int i = name.lastIndexOf(separator);
    return i < 0 ? name : name.substring(0, i);
  }

  /**
   * @return the part after the last separator, or the whole name without one: ("N1-03", '-') gives
   * "03"
   */
  public static String tail(String name, char separator) {
    return name.substring(name.lastIndexOf(separator) + 1);
  }

  /**
   * @return the name without the part from the first separator on: ("N1_2", '_') gives "N1"
   */
  public static String normalize(String name, char separator) {
    return prefix(name, separator);
  }

  /**
   * @return the segment tag of a model element name: ("N1-03", '-') gives "N1"
   */
  public static String segmentPart(String name, char separator) {
    return prefix(name, separator);
  }

  /**
   * @return a segment or segment name without its variant suffix: ("N1_2", '_') gives "N1"
   */
  public static String stripSuffix(String name, char separator) {
    return prefix(name, separator);
  }

  /**
   * @return the model name of a sub-element of a composite, for its Sequence: ("SV1-1", "2")
   * gives "SV1-1-2"
   */
  public static String compositeKey(String compositeName, String sequence) {
    try {
      return withPosition(compositeName, Integer.parseInt(sequence));
    } catch (NumberFormatException e) {
      return compositeName + "-" + sequence;
    }
  }

  /**
   * @return the segment tag of an element id: "CLM05" gives "CLM"
   */
  public static String firstPart(String id) {
    return toSegmentId(id);
  }

  /**
   * @return the position in the last two digits of an element id: "CLM05" gives 5
   */
  public static int secondPart(String id) {
    return elementIndex(id);
  }
}
