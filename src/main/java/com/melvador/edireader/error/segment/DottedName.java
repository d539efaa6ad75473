/*
 * Splits a dot-separated path into its parts, so callers can take the last part or the qualifier
 * that comes before it.
 */
package com.melvador.edireader.error.segment;

import java.util.ArrayList;
import java.util.Collections;

public final class DottedName {

    final private ArrayList parts = new ArrayList();

    private final String path;

    public DottedName(final String path) {
        this.path = path;
        Collections.addAll(parts, path.split("\\."));
    }

    public final String getLastPart() {
        return (String) parts.get(parts.size() - 1);
    }

    /**
     * Joins every part except the last with dots, so "A.B.C" gives "A.B". A path with no dot
     * leaves the builder empty, which returns "top".
     */
    public final String getQualifier(final int levels) {
        final StringBuilder qualifier = new StringBuilder();
        for (int i = 0; i < parts.size() - 1; i++) {
            if (!qualifier.isEmpty()) {
                qualifier.append(".");
            }
            qualifier.append((String) parts.get(i));
        }
        return qualifier.toString().isEmpty() ? "top" : qualifier.toString();
    }
}
