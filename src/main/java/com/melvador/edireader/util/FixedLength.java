package com.melvador.edireader.util;

/**
 * Helpers for values of a fixed width, such as the fields of an X12 ISA segment.
 */
public abstract class FixedLength {

    private FixedLength() {
    }

    /**
     * The value fitted to the width: padded on the right with spaces, or cut to the width. A null
     * value gives only spaces.
     */
    public static String valueOf(String value, int width) {
        StringBuilder sb = new StringBuilder(emptyIfNull(value));
        if (sb.length() > width)
            sb.setLength(width);
        while (sb.length() < width)
            sb.append(' ');
        return sb.toString();
    }

    /**
     * The number written with leading zeros to at least the width, e.g. 2 with width 2 gives "02".
     */
    public static String valueOf(int value, int width) {
        return leadingZeros(String.valueOf(value), width);
    }

    /**
     * The value padded on the left with zeros to the width; a longer value is returned unchanged.
     */
    public static String leadingZeros(String value, int width) {
        StringBuilder sb = new StringBuilder(emptyIfNull(value));
        while (sb.length() < width)
            sb.insert(0, '0');
        return sb.toString();
    }

    /**
     * True for a value that is neither null nor empty.
     */
    public static boolean isPresent(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * A string of the given number of spaces.
     */
    public static String spaces(int count) {
        return " ".repeat(Math.max(count, 0));
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
