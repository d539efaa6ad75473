package com.melvador.edireader.elaborator.sax.model;

/**
 * The kinds of XML element in which EDI is reported, each with its tag name. Any other tag name
 * is OTHER.
 */
public enum XmlTagType {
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
    OTHER(null);

    private final String tagName;

    XmlTagType(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * The kind of element with the tag name; never null.
     */
    public static XmlTagType fromName(String name) {
        for (XmlTagType type : values()) {
            if (type.tagName != null && type.tagName.equals(name))
                return type;
        }
        return OTHER;
    }
}
