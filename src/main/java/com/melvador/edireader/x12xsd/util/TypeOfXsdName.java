package com.melvador.edireader.x12xsd.util;

import com.melvador.edireader.util.NameConverter;

public enum TypeOfXsdName {
  GROUP_NAME,
  SEGMENT_NAME,
  SIMPLE_ELEMENT_NAME,
  COMPOSITE_ELEMENT_NAME,
  SUB_ELEMENT_NAME,
  UNKNOWN;

  /**
   * Classifies a name by its shape alone. Checks run in order, so a "Loop_" prefix wins before any
   * length test, and null or empty input gives UNKNOWN.
   */
  public static TypeOfXsdName typeOf(String nodeName) {
    if (nodeName == null || nodeName.length() == 0) {
      return TypeOfXsdName.UNKNOWN;
    }

    // a 'Loop_' prefix marks a group name
    if (nodeName.startsWith("Loop_")) return TypeOfXsdName.GROUP_NAME;

    // String.split drops trailing empty strings, so "N101_" yields one part and is judged as if it
    // had no underscore.
    String[] parts = nodeName.split("_");

    String firstPart = parts[0];

    // the first part must begin with an uppercase letter and be 2 to 5 characters long
    char leader = firstPart.charAt(0);
    if ((!Character.isLetter(leader)) || (!Character.isUpperCase(leader))
        || (firstPart.length() < 2) || (firstPart.length() > 5)) {
      return TypeOfXsdName.UNKNOWN;
    }

    // up to 3 characters: a segment name
    if (firstPart.length() <= 3) return TypeOfXsdName.SEGMENT_NAME;

    // longer names must end in two digits
    if (NameConverter.valueOf2TrailingDigits(firstPart) < 0) return TypeOfXsdName.UNKNOWN;

    // no underscore: a simple element name
    if (parts.length == 1) return TypeOfXsdName.SIMPLE_ELEMENT_NAME;

    // a second part beginning with 'Composite' marks a composite element
    String secondPart = parts[1]; // any further parts are ignored
    if (secondPart.startsWith("Composite")) return TypeOfXsdName.COMPOSITE_ELEMENT_NAME;

    // a second part with trailing digits marks a sub-element
    int digits = NameConverter.valueOf2TrailingDigits("X" + secondPart); // XSD names must begin with alphabetic
    // A trailing value of zero, as in "_00", does not count as a sub-element and falls through.
    if (digits > 0) return TypeOfXsdName.SUB_ELEMENT_NAME;

    // otherwise it is a simple element name
    return TypeOfXsdName.SIMPLE_ELEMENT_NAME;
  }
}
