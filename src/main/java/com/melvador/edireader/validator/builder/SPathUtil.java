/*
 * Static helpers for slash-separated schema paths and their '@' suffixes. They take off one
 * leading slash or one trailing suffix and split a path at its first or last '/'. They also find
 * what follows an '@' and normalize paths by dropping empty and bracketed steps.
 */
package com.melvador.edireader.validator.builder;

public class SPathUtil {
    private static final String AT_BODY = "@Body";
    private static final String AT_VALUE = "@value";

    /**
     * Drops one leading slash, then returns the text before the next '/'; "/ISA/GS" gives "ISA",
     * and "/ISA" gives null.
     */
    public static String firstPart(String path) {
        path = trimLeadingSlash(path);
        int n = path.indexOf('/');
        return n > 0 ? path.substring(0, n) : null;
    }

    /**
     * Drops one trailing slash first; "/a/b/" gives "b", but "/a" gives null because its only '/'
     * is at index 0.
     */
    public static String lastPart(String path) {
        path = trimTrailingSlash(path);
        int n = path.lastIndexOf('/');
        return n > 0 ? path.substring(n+1) : null;
    }

    /**
     * "/a/b" gives "/a"; a path with no '/' past index 0 gives null.
     */
    public static String dropLastPart(String path) {
        path = trimTrailingSlash(path);
        int n = path.lastIndexOf('/');
        return n > 0 ? path.substring(0, n) : null;
    }

    /**
     * Splits at the last '@'; "N1@value" gives "N1", while text with no '@', or with '@' only at
     * index 0, comes back unchanged.
     */
    public static String beforeAt(String text) {
        if (text == null)
            return null;
        int i = text.lastIndexOf('@');
        if (i > 0)
            text = text.substring(0, i);
        return text;
    }

    /**
     * "N1@value" gives "value"; like beforeAt, an '@' at index 0 leaves the text unchanged.
     */
    public static String afterAt(String text) {
        if (text == null)
            return null;
        int i = text.lastIndexOf('@');
        if (i > 0)
            text = text.substring(i + 1);
        return text;
    }

    public static String trimAtBody(String path) {
        return trim(path, AT_BODY);
    }

    public static String trimAtValue(String path) {
        return trim(path, AT_VALUE);
    }

    private static String trimTrailingSlash(String path) {
        return trim(path, "/");
    }

    public static String trimLeadingSlash(String path) {
        if (path == null)
            return null;
        if (path.startsWith("/"))
            path = path.substring(1);
        return path;
    }

    /**
     * Removes only one trailing occurrence; path must be non-null.
     */
    private static String trim(String path, String trailingText) {
        if (path.endsWith(trailingText))
            path = path.substring(0, path.length() - trailingText.length());
        return path;
    }

    /**
     * "N1@value" and "N1@Body" give false, "N1@code" gives true, and a path without '@' gives
     * false.
     */
    public static boolean isAttributeReference(String path) {
        int indexOfAt = path.indexOf('@');
        if (indexOfAt < 0)
            return false;

        String afterAt = afterAt(path);
        switch (afterAt) {
            case "Body":
            case "value":
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns true if a name is enclosed in square brackets.
     */
    public static boolean isBracketExpression(String name) {
        return name.startsWith("[") && name.endsWith("]") ;
    }

    /**
     * Returns a path that is "normalized" by dropping empty names and
     * bracket expressions, each remaining name preceded by a '/'.
     */
    public static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        // "//ST/[1]/N1" splits into "", "", "ST", "[1]", "N1" and becomes "/ST/N1"; an empty path
        // gives "".
        String[] split = path.split("/");
        for (String name : split) {
            if (!isBracketExpression(name) && !"".equals(name))
                result.append("/").append(name);
        }
        return result.toString();
    }


}
