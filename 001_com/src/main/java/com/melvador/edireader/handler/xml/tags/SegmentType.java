package com.melvador.edireader.handler.xml.tags;

/**
 * The kinds of element in the XML that an EDI reader emits, one per element name.
 */
public enum SegmentType {
    INTERCHANGE("interchange"),
    SENDER("sender"),
    RECEIVER("receiver"),
    ADDRESS("address"),
    GROUP("group"),
    TRANSACTION("transaction"),
    LOOP("loop"),
    SEGMENT("segment"),
    ELEMENT("element"),
    SUB_ELEMENT("subelement"),
    /**
     * Any other element, such as the root.
     */
    OTHER("");

    private final String name;

    SegmentType(String name) {
        this.name = name;
    }

    /**
     * @param name an element name
     * @return its kind, or OTHER for a name that is none of the kinds
     */
    public static SegmentType fromName(String name) {
        for (SegmentType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return OTHER;
    }
}
