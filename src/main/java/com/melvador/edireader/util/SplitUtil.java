package com.melvador.edireader.util;

/**
 * Static helpers that split a name at the first occurrence of a separator.
 */
public final class SplitUtil {

  private SplitUtil() {
  }

  /**
   * @return the part before the first separator, or the whole name without one: ("NM1_2", '_')
   * gives "NM1"
   */
  public static String before(String name, char separator) {
    return ElementIds.prefix(name, separator);
  }

  /**
   * @return the part after the first separator, or "" without one: ("N1-3", '-') gives "3"
   */
  public static String after(String name, char separator) {
    final int i = name.indexOf(separator);
    return i < 0 ? "" : name.substring(i + 1);
  }
}
