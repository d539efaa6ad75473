/*
 * Lists the data types an element can carry and converts values of the implied-decimal numeric
 * types. decode turns a stored whole number into decimal text by dividing by a power of ten, and
 * encode multiplies the other way. Both return the input unchanged when it is absent, when the
 * type is not encoded, or when the text does not parse. isValidTime checks a time of day given as
 * 2, 4, 6 or 8 digits.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.util.Strings;

import java.text.DecimalFormat;

public enum DataType {
    AN, ID, R, DT, TM, B, N0, N1, N2, N3, N4, N5, N6, N8, N9, A, N;
    /**
     * Each pattern shows up to as many fraction digits as its type implies, drops trailing zeros
     * and keeps at least one integer digit.
     */
    private static final DecimalFormat DECIMAL_FORMAT_N1 = new DecimalFormat("#############0.#");
    private static final DecimalFormat DECIMAL_FORMAT_N2 = new DecimalFormat("#############0.##");
    private static final DecimalFormat DECIMAL_FORMAT_N3 = new DecimalFormat("#############0.###");
    private static final DecimalFormat DECIMAL_FORMAT_N4 = new DecimalFormat("#############0.####");
    private static final DecimalFormat DECIMAL_FORMAT_N5 = new DecimalFormat("#############0.#####");
    private static final DecimalFormat DECIMAL_FORMAT_N6 = new DecimalFormat("#############0.######");
    private static final DecimalFormat DECIMAL_FORMAT_N8 = new DecimalFormat("#############0.########");
    private static final DecimalFormat DECIMAL_FORMAT_N9 = new DecimalFormat("#############0.#########");

    public static boolean hasEncoding(DataType dataType) {
        // Only the types listed below count as encoded; N0 and N do not.
        if (dataType == null) return false;
        switch (dataType) {
            case N1:
            case N2:
            case N3:
            case N4:
            case N5:
            case N6:
            case N8:
            case N9:
                return true;
        }
        return false;
    }

    public static String decode(String input, DataType encoded) {
        if (Strings.isPresent(input) && encoded != null) {
            switch (encoded) {
                case N1:
                    return decode(input, 10.0D, DECIMAL_FORMAT_N1);
                case N2:
                    return decode(input, 100.0D, DECIMAL_FORMAT_N2);
                case N3:
                    return decode(input, 1000.0D, DECIMAL_FORMAT_N3);
                case N4:
                    return decode(input, 10000.0D, DECIMAL_FORMAT_N4);
                case N5:
                    return decode(input, 100000.0D, DECIMAL_FORMAT_N5);
                case N6:
                    return decode(input, 1000000.0D, DECIMAL_FORMAT_N6);
                case N8:
                    return decode(input, 1.0E8D, DECIMAL_FORMAT_N8);
                case N9:
                    return decode(input, 1.0E9D, DECIMAL_FORMAT_N9);
            }
        }
        return input;
    }

    private static String decode(String input, double multiplier, DecimalFormat decimalFormat) {
        try {
            // The input must be a whole number: "12345" as N2 gives 123.45 and prints "123.45",
            // "100" as N2 prints "1", while "12.3" fails to parse and is returned as is.
            long value = Long.parseLong(input);
            double d = value / multiplier;
            return decimalFormat.format(d);
        } catch (NumberFormatException e) {
        }
        return input;
    }

    public static String encode(String input, DataType encoded) {
        if (Strings.isPresent(input) && encoded != null) {
            switch (encoded) {
                case N1:
                    return encode(input, 10, DECIMAL_FORMAT_N1);
                case N2:
                    return encode(input, 100, DECIMAL_FORMAT_N2);
                case N3:
                    return encode(input, 1000, DECIMAL_FORMAT_N3);
                case N4:
                    return encode(input, 10000, DECIMAL_FORMAT_N4);
                case N5:
                    return encode(input, 100000, DECIMAL_FORMAT_N5);
                case N6:
                    return encode(input, 1000000, DECIMAL_FORMAT_N6);
                case N8:
                    return encode(input, 100000000, DECIMAL_FORMAT_N8);
                case N9:
                    return encode(input, 1000000000, DECIMAL_FORMAT_N9);
            }
        }
        return input;
    }

    private static String encode(String input, int multiplier, DecimalFormat decimalFormat) {
        try {
            // Decimal input is accepted: "1.25" as N1 becomes 12.5 and prints "12.5", and "1.5" as
            // N2 becomes 150.0 and prints "150".
            double d = Double.parseDouble(input);
            double v = d * multiplier;
            return decimalFormat.format(v);
        } catch (NumberFormatException e) {
        }
        return input;
    }

    public static boolean isValidTime(String time) {
        int index;
        if (!Strings.isPresent(time)) return false;
        // Only 2, 4, 6 or 8 characters pass; any other length fails before parsing.
        if (time.length() > 8 || time.length() < 2 || time.length() % 2 != 0) return false;
        try {
            index = Integer.parseInt(time);
        } catch (NumberFormatException e) {
            return false;
        }
        // For eight digits the last two are dropped unchecked, leaving HHMMSS: "12304599" becomes
        // 123045.
        if (time.length() == 8) {
            time = time.substring(0, 6);
            index /= 100;
        }
        // Seconds are checked and then removed: 123045 checks 45 and leaves 1230.
        if (time.length() == 6) {
            if (index % 100 > 59) return false;
            index /= 100;
        }
        // Two digits are hours only, so "12" becomes 1200 with zero minutes.
        if (time.length() == 2) index *= 100;
        // Here index is HHMM: "2460" fails on minutes 60, and "2400" passes the minutes but fails
        // on hour 24.
        if (index % 100 > 59) return false;
        int h = index / 100;
        if (h > 23) return false;
        return true;
    }
}
