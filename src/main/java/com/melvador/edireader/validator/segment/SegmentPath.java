package com.melvador.edireader.validator.segment;

import com.melvador.edireader.error.segment.DottedName;

/**
 * A dotted name of a segment or group, such as "top.N1": the last part is its own name, the parts
 * before it its qualifier.
 */
public class SegmentPath {
    private final DottedName dottedName;

    public SegmentPath(String path) {
        dottedName = new DottedName(path);
    }

    /**
     * All parts but the last, joined by dots; "top" for a path without a dot.
     */
    public String getQualifier() {
        return dottedName.getQualifier(1);
    }

    /**
     * The last part of the path.
     */
    public String withoutQualifier() {
        return dottedName.getLastPart();
    }
}
