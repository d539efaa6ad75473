package com.melvador.edireader.util;

/**
 * Comparisons of X12 version numbers, such as "004010" or "005010X222A1" in GS08.
 */
public final class Versions {

    private Versions() {
    }

    /**
     * @return true when the version is earlier than the given one: ("003020", 4010) gives true,
     * ("004010", 4010) false. A version without a leading number gives false.
     */
    public static boolean isEarlierThan(String version, int limit) {
        if (version == null) return false;
        final String digits = version.length() > 6 ? version.substring(0, 6) : version;
        try {
            return Integer.parseInt(digits.trim()) < limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
