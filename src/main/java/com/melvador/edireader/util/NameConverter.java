package com.melvador.edireader.util;

/**
 * Conversions between EDI names, such as element ids like "N103".
 */
public abstract class NameConverter {

    private NameConverter() {
    }

    /**
     * The number formed by the last two characters, e.g. 3 for "N103", or -1 when they are not
     * two digits.
     */
    public static int valueOf2TrailingDigits(String name) {
        if (name == null || name.length() < 2)
            return -1;
        char tens = name.charAt(name.length() - 2);
        char units = name.charAt(name.length() - 1);
        if (tens < '0' || tens > '9' || units < '0' || units > '9')
            return -1;
        return (tens - '0') * 10 + (units - '0');
    }

    /**
     * The name without its two trailing digits: "CLM01" gives "CLM".
     */
    public static String trim2TrailingDigits(String name) {
        return name.substring(0, name.length() - 2);
    }

    /**
     * The model name of an element: ("CLM", 1) gives "CLM-1".
     */
    public static String joinWithHyphen(String name, int n) {
        return name + "-" + n;
    }

    /**
     * An element id in the hyphenated form, its position with a leading zero or not: ("CLM01",
     * false) gives the model name "CLM-1", ("CLM01", true) gives "CLM-01". An id that does not end
     * in two digits is returned unchanged.
     */
    public static String withHyphen(String id, boolean leadingZero) {
        int n = valueOf2TrailingDigits(id);
        if (n < 0)
            return id;
        String segment = trim2TrailingDigits(id);
        if (segment.endsWith("-"))
            segment = segment.substring(0, segment.length() - 1);
        return leadingZero ? segment + "-" + FixedLength.valueOf(n, 2) : joinWithHyphen(segment, n);
    }

    /**
     * The element id with a hyphen before its two-digit position: "CLM01" gives "CLM-01".
     */
    public static String withHyphen(String id) {
        return withHyphen(id, true);
    }

    /**
     * The element id without hyphen and with a two-digit position: "ST-01" and "ST-1" give "ST01".
     */
    public static String withoutHyphenAndWithLeadingZero(String name) {
        int i = name.lastIndexOf('-');
        return i < 0 ? name : name.substring(0, i) + FixedLength.leadingZeros(name.substring(i + 1), 2);
    }

    /**
     * True when the text before the first hyphen is a segment tag: two or three letters or digits
     * starting with an upper-case letter, as in "HL-2000".
     */
    public static boolean isSegment(String name) {
        return beforeFirstHyphen(name).matches("[A-Z][A-Z0-9]{1,2}");
    }

    /**
     * The text before the first hyphen, or the whole name without one: "CLM-1" gives "CLM".
     */
    public static String beforeFirstHyphen(String name) {
        return ElementIds.prefix(name, '-');
    }

    /**
     * Words of a camel-case name separated by spaces: "MedicalProcedure" gives "Medical Procedure".
     */
    public static String expandCamelCase(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)))
                sb.append(' ');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The text after the first hyphen, or "" without one: "N1-3" gives "3".
     */
    public static String afterFirstHyphen(String name) {
        return SplitUtil.after(name, '-');
    }

    /**
     * The number between the first hyphen and the next one: "SV1-1-2" gives 1. A name without a
     * hyphen, such as "ST01", gives its two trailing digits; 0 when there is no number.
     */
    public static int valueAfterFirstHyphen(String name) {
        int i = name.indexOf('-');
        if (i < 0)
            return Math.max(valueOf2TrailingDigits(name), 0);
        int j = name.indexOf('-', i + 1);
        return number(j < 0 ? name.substring(i + 1) : name.substring(i + 1, j));
    }

    /**
     * The number after the last hyphen: "SV1-1-2" gives 2; 0 when there is no number.
     */
    public static int valueAfterLastHyphen(String name) {
        return number(name.substring(name.lastIndexOf('-') + 1));
    }

    public static boolean hasMultipleHyphens(String name) {
        return name != null && name.indexOf('-') != name.lastIndexOf('-');
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
